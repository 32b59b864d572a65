/*
 * Stand-in for the host query engine's API, which is not rebuilt here: user defined operators; the stand-in builds none of them, so these attributes are never set.
 */
package de.jalbemex.relational.query.operators;

import de.jalbemex.relational.query.Node;

public final class UserDefinedOperators {

    private UserDefinedOperators() {
    }

    public static Object getUserDefinedOperatorName(Node node) {
        return node.getMetaData().get("USER_DEFINED_OPERATOR_NAME");
    }
}
