/*
 * Stand-in for the host query engine's API, which is not rebuilt here: selection operators.
 */
package de.jalbemex.relational.query.operators;

import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.Nodes;

public final class Selections {

    private static final String PREDICATE = "SELECTION->PREDICATE";

    private Selections() {
    }

    public static Node getPredicate(Node selection) {
        return Nodes.getNode(selection, PREDICATE);
    }

    public static Node selection(Node input, Node predicate) {
        return Operators.operator("SELECTION", input).with(PREDICATE, predicate);
    }
}
