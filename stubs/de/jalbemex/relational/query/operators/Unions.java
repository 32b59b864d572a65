/*
 * Stand-in for the host query engine's API, which is not rebuilt here: union operators; the stand-in builds none of them, so these attributes are never set.
 */
package de.jalbemex.relational.query.operators;

import de.jalbemex.relational.query.Node;

public final class Unions {

    private Unions() {
    }

    public static Object getMode(Node node) {
        return node.getMetaData().get("UNION_MODE");
    }
}
