/*
 * Stand-in for the host query engine's API, which is not rebuilt here: constant expressions.
 */
package de.jalbemex.relational.query.expressions;

import de.jalbemex.push.adapters.Adapters;
import de.jalbemex.relational.query.Node;
import de.jalbemex.util.functional.predicates.unary.UnaryPredicate;
import de.jalbemex.util.records.metadata.FieldMetaDatas;
import de.jalbemex.util.records.types.RTMType;

public final class Constants {

    /** The value of the constant *, as in COUNT(*). */
    public static final Object STAR = new Object() {
        @Override
        public String toString() {
            return "*";
        }
    };

    public static final UnaryPredicate<Node> TYPE_CHECK = n -> "CONSTANT".equals(Expressions.getType(n));
    public static final UnaryPredicate<Node> IS_NULL = n -> TYPE_CHECK.test(n) && getValue(n) == null;
    public static final UnaryPredicate<Node> IS_STAR = n -> TYPE_CHECK.test(n) && getValue(n) == STAR;

    private static final String CONSTANT_VALUE = "CONSTANT_VALUE";

    private Constants() {
    }

    /** The constant's value; null for NULL and for any other node. */
    public static Object getValue(Node constant) {
        return constant.getMetaData().get(CONSTANT_VALUE);
    }

    /** A constant of the given value (null for NULL, or STAR) and type. */
    public static Node constant(Object value, RTMType type) {
        return new Node("CONSTANT").with(CONSTANT_VALUE, value)
                .with(FieldMetaDatas.FIELD_META_DATA, Adapters.createFieldMetaData(String.valueOf(value), type, value == null, true));
    }
}
