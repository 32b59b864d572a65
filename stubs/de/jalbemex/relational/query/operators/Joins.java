/*
 * Stand-in for the host query engine's API, which is not rebuilt here: join operators; the stand-in builds none of them, so these attributes are never set.
 */
package de.jalbemex.relational.query.operators;

import de.jalbemex.relational.query.Node;

public final class Joins {

    private Joins() {
    }

    public static Object getType(Node node) {
        return node.getMetaData().get("JOIN_TYPE");
    }

    public static Object getSubtype(Node node) {
        return node.getMetaData().get("JOIN_SUBTYPE");
    }
}
