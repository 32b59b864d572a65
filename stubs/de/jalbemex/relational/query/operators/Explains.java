/*
 * Stand-in for the host query engine's API, which is not rebuilt here: explain operators; the stand-in builds none of them, so these attributes are never set.
 */
package de.jalbemex.relational.query.operators;

import de.jalbemex.relational.query.Node;

public final class Explains {

    private Explains() {
    }

    public static Object getExplainOptions(Node node) {
        return node.getMetaData().get("EXPLAIN_OPTIONS");
    }
}
