/*
 * Stand-in for the host query engine's API, which is not rebuilt here: external sub-query operators: the part of a plan that a source runs.
 */
package de.jalbemex.relational.query.operators;

import de.jalbemex.relational.query.Node;
import de.jalbemex.util.functional.predicates.unary.UnaryPredicate;

public final class ExternalSubqueries {

    public static final UnaryPredicate<Node> TYPE_CHECK = n -> "EXTERNAL_SUBQUERY".equals(Operators.getType(n));

    private ExternalSubqueries() {
    }
}
