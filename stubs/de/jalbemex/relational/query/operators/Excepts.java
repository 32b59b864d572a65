/*
 * Stand-in for the host query engine's API, which is not rebuilt here: except operators; the stand-in builds none of them, so these attributes are never set.
 */
package de.jalbemex.relational.query.operators;

import de.jalbemex.relational.query.Node;

public final class Excepts {

    private Excepts() {
    }

    public static Object getMode(Node node) {
        return node.getMetaData().get("EXCEPT_MODE");
    }
}
