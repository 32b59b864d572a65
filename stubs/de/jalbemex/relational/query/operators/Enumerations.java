/*
 * Stand-in for the host query engine's API, which is not rebuilt here: enumeration operators, the value lists of IN.
 */
package de.jalbemex.relational.query.operators;

import de.jalbemex.relational.query.Node;
import de.jalbemex.util.functional.predicates.unary.UnaryPredicate;

public final class Enumerations {

    public static final UnaryPredicate<Node> TYPE_CHECK = n -> "ENUMERATION".equals(Operators.getType(n));

    private Enumerations() {
    }
}
