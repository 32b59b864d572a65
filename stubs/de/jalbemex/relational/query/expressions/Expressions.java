/*
 * Stand-in for the host query engine's API, which is not rebuilt here: the kind of an expression node.
 */
package de.jalbemex.relational.query.expressions;

import de.jalbemex.push.adapters.Adapters;
import de.jalbemex.relational.query.Node;
import de.jalbemex.util.records.metadata.FieldMetaDatas;
import de.jalbemex.util.records.types.RTMType;

public final class Expressions {

    private Expressions() {
    }

    /** FIELD, RENAMED_FIELD, CONSTANT, OPERATION, FUNCTION, AGGREGATE or WINDOW_FUNCTION. */
    public static String getType(Node expression) {
        return (String) expression.getMetaData().get(Node.TYPE);
    }

    /** An expression node of the given type and sub-type over its operands, with a nullable result of the given name and type. */
    static Node expression(String type, Object subtype, RTMType resultType, String name, Node... operands) {
        return new Node(type, operands).with(Node.SUBTYPE, subtype)
                .with(FieldMetaDatas.FIELD_META_DATA, Adapters.createFieldMetaData(name, resultType, true, true));
    }
}
