/*
 * Stand-in for the host query engine's API, which is not rebuilt here: operation expressions.
 */
package de.jalbemex.relational.query.expressions;

import de.jalbemex.relational.query.Node;
import de.jalbemex.util.records.types.RTMType;

public final class Operations {

    public enum Type { ADDITION, SUBTRACTION, MULTIPLICATION, DIVISION, MODULUS, MINUS, CONCATENATION }

    private Operations() {
    }

    public static Type getType(Node operation) {
        return (Type) operation.getMetaData().get(Node.SUBTYPE);
    }

    public static Node operation(Type type, RTMType resultType, String name, Node... arguments) {
        return Expressions.expression("OPERATION", type, resultType, name, arguments);
    }
}
