/*
 * Stand-in for the host query engine's API, which is not rebuilt here: socket operators; the stand-in builds none of them, so these attributes are never set.
 */
package de.jalbemex.relational.query.operators;

import de.jalbemex.relational.query.Node;

public final class Sockets {

    private Sockets() {
    }

    public static Object getType(Node node) {
        return node.getMetaData().get("SOCKET_TYPE");
    }

    public static Object getHost(Node node) {
        return node.getMetaData().get("SOCKET_HOST");
    }

    public static Object getPort(Node node) {
        return node.getMetaData().get("SOCKET_PORT");
    }
}
