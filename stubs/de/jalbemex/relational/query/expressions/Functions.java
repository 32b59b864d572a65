/*
 * Stand-in for the host query engine's API, which is not rebuilt here: function expressions.
 */
package de.jalbemex.relational.query.expressions;

import de.jalbemex.relational.query.Node;

public final class Functions {

    public enum Type { CASE, CHAR_LENGTH, CAST_AS }

    private Functions() {
    }

    public static Type getType(Node function) {
        return (Type) function.getMetaData().get(Node.SUBTYPE);
    }
}
