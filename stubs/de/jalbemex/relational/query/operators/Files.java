/*
 * Stand-in for the host query engine's API, which is not rebuilt here: file operators; the stand-in builds none of them, so these attributes are never set.
 */
package de.jalbemex.relational.query.operators;

import de.jalbemex.relational.query.Node;

public final class Files {

    private Files() {
    }

    public static Object getType(Node node) {
        return node.getMetaData().get("FILE_TYPE");
    }

    public static Object getPath(Node node) {
        return node.getMetaData().get("FILE_PATH");
    }
}
