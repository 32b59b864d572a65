/*
 * Stand-in for the host query engine's API, which is not rebuilt here: random operators; the stand-in builds none of them, so these attributes are never set.
 */
package de.jalbemex.relational.query.operators;

import de.jalbemex.relational.query.Node;

public final class Randoms {

    private Randoms() {
    }

    public static Object getNumberOfElements(Node node) {
        return node.getMetaData().get("RANDOM_NUMBER_OF_ELEMENTS");
    }
}
