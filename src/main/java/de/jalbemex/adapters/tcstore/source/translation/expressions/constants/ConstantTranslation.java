package de.jalbemex.adapters.tcstore.source.translation.expressions.constants;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.expressions.Constants;
import de.jalbemex.relational.query.expressions.Expressions;
import de.jalbemex.relational.query.expressions.Functions;
import de.jalbemex.util.exception.RTMIllegalStateException;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.metadata.FieldMetaDatas;
import de.jalbemex.util.records.types.RTMType;

import java.util.Optional;

/**
 * Entry point that converts constant expression subtrees into Java values, widening or narrowing
 * numeric types where allowed.
 */
public class ConstantTranslation {
	public static boolean isConstant(Node child) {
		switch (Expressions.getType(child)) {
			case "CONSTANT":
				return true;
			case "RENAMED_FIELD":
				return isConstant(child.getChild(0));
			case "FUNCTION":
				// A CASE function is never treated as constant, even when all its children are
				// constant.
				if (Functions.getType(child) == Functions.Type.CASE) {
					return false;
				}
				/* no break */
			case "OPERATION":
				// This returns true for a node with no children. A single non-constant child makes
				// the whole subtree non-constant.
				return child.streamChildren()
						.filter(c -> !isConstant(c))
						.findAny()
						.map(n -> false)
						.orElse(true);
			case "AGGREGATE":
			case "FIELD":
			case "WINDOW_FUNCTION":
			default:
				// Anything else, including unknown expression types, is treated as non-constant.
				return false;
		}
	}

	/**
	 * Starting from a field treats that expression as constant, the underlying values are used
	 * to return an Integer or empty if the value in the Database was also empty.
	 *
	 * @param expression   the field that should be translated as Integer constant.
	 * @param ctx          the context of this query
	 * @param allowDownCast defines, if a Long or DOUBLE should also be translated to Integer by the use of an explicit cast
	 * @param <K>          the type of the row-names
	 * @return an empty Optional if the underlying value was also empty else an Integer.
	 */
	public static <K extends Comparable<K>> Optional<Integer> translateAndCastToConstantInteger(Node expression, TranslationContext<K> ctx, boolean allowDownCast) {
		RTMType rtmType = FieldMetaDatas.getFieldMetaData(expression).getRTMType();
		// Dispatch is on the Java type behind the RTM type, so every RTM type sharing a Java type
		// takes the same branch.
		switch (rtmType.getJavaType()) {
			case INTEGER:
				return IntConstantTranslation.translateExpression(expression, ctx);
			case LONG:
				if (allowDownCast) {
					// Long.intValue keeps only the low 32 bits, so out-of-range values wrap. For
					// example, 4294967297L becomes 1.
					return LongConstantTranslation.translateExpression(expression, ctx).map(Long::intValue);
				}
				break;
			case DOUBLE:
				if (allowDownCast) {
					// Double.intValue truncates toward zero and saturates at the int range, so 2.9
					// becomes 2, -2.9 becomes -2, and NaN becomes 0.
					return DoubleConstantTranslation.translateExpression(expression, ctx).map(Double::intValue);
				}
				break;
			default:
				break;
		}
		// This is reached when the type is not numeric, or when a narrowing cast was needed but
		// not allowed.
		throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WERME1952"),
				new Object[]{rtmType,
				RTMType.INTEGER,
				FieldMetaDatas.getFieldMetaData(expression).getName()}));
	}
	
	/**
	 * Starting from a field treats that expression as constant, the underlying values are used
	 * to return a Long or empty if the value in the Database was also empty.
	 *
	 * @param expression   the field that should be translated as Long constant.
	 * @param ctx          the context of this query
	 * @param allowDownCast defines, if a DOUBLE should also be translated to Long by the use of an explicit cast
	 * @param <K>          the type of the row-names
	 * @return an empty Optional if the underlying value was also empty else a Long.
	 */
	public static <K extends Comparable<K>> Optional<Long> translateAndCastToConstantLong(Node expression, TranslationContext<K> ctx, boolean allowDownCast) {
		RTMType rtmType = FieldMetaDatas.getFieldMetaData(expression).getRTMType();
		switch (rtmType.getJavaType()) {
			case INTEGER:
				// Widening from int to long is lossless, so it needs no allowDownCast permission.
				return IntConstantTranslation.translateExpression(expression, ctx).map(Integer::longValue);
			case LONG:
				return LongConstantTranslation.translateExpression(expression, ctx);
			case DOUBLE:
				if (allowDownCast) {
					// Double.longValue truncates toward zero and saturates at the long range, so
					// 7.8 becomes 7.
					return DoubleConstantTranslation.translateExpression(expression, ctx).map(Double::longValue);
				}
				break;
			default:
				break;
		}
		throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WERME1952"),
				new Object[]{rtmType,
				RTMType.LONG,
				FieldMetaDatas.getFieldMetaData(expression).getName()}));
	}

	/**
	 * Starting from a field treats that expression as constant, the underlying values are used
	 * to return a double or empty if the value in the Database was also empty.
	 *
	 * @param expression   the field that should be translated as Double constant.
	 * @param ctx          the context of this query
	 * @param ignored      not used; INTEGER and LONG values are always widened to Double
	 * @param <K>          the type of the row-names
	 * @return an empty Optional if the underlying value was also empty else a double.
	 */
	public static <K extends Comparable<K>> Optional<Double> translateAndCastToConstantDouble(Node expression, TranslationContext<K> ctx, boolean ignored) {
		RTMType rtmType = FieldMetaDatas.getFieldMetaData(expression).getRTMType();
		switch (rtmType.getJavaType()) {
			case INTEGER:
				return IntConstantTranslation.translateExpression(expression, ctx).map(Integer::doubleValue);
			case LONG:
				// Longs with a magnitude above 2^53 may lose precision when widened to double.
				return LongConstantTranslation.translateExpression(expression, ctx).map(Long::doubleValue);
			case DOUBLE:
				return DoubleConstantTranslation.translateExpression(expression, ctx);
			default:
				throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WERME1952"),
						new Object[]{rtmType,
						RTMType.DOUBLE,
						FieldMetaDatas.getFieldMetaData(expression).getName()}));
		}
	}

	/**
	 * Starting from a field treats that expression as constant, the underlying values are used
	 * to return a String or empty if the value in the Database was also empty.
	 * If the requested field has a different type, it will be (possibly) casted to the appropriate type.
	 *
	 * @param expression the field that should be translated as String constant.
	 * @param ctx        the context of this query
	 * @param <K>        the type of the row-names
	 * @return an empty Optional if the underlying value was also empty else a String.
	 */
	public static <K extends Comparable<K>> Optional<String> translateAndCastToConstantString(Node expression, TranslationContext<K> ctx) {
		RTMType rtmType = FieldMetaDatas.getFieldMetaData(expression).getRTMType();
		switch (rtmType.getJavaType()) {
			case INTEGER:
				return IntConstantTranslation.translateExpression(expression, ctx).map(String::valueOf);
			case LONG:
				return LongConstantTranslation.translateExpression(expression, ctx).map(String::valueOf);
			case DOUBLE:
				// String.valueOf on a Double uses Java's formatting, so 1.0 becomes "1.0" and very
				// large values use exponent notation, such as "1.0E10".
				return DoubleConstantTranslation.translateExpression(expression, ctx).map(String::valueOf);
			case STRING:
				return StringConstantTranslation.translateExpression(expression, ctx);
			case BOOLEAN:
				// Booleans become "true" or "false". Characters and byte arrays have no string
				// conversion and fall through to the exception.
				return BooleanConstantTranslation.translateExpression(expression, ctx).map(String::valueOf);
			default:
				throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WERME1952"),
						new Object[]{rtmType,
						RTMType.STRING,
						FieldMetaDatas.getFieldMetaData(expression).getName()}));
		}
	}
	
	/**
	 * Starting from a field treats that expression as constant, the underlying values are used
	 * to return a character or empty if the value in the Database was also empty.
	 *
	 * @param expression the field that should be translated as Character constant.
	 * @param ctx        the context of this query
	 * @param <K>        the type of the row-names
	 * @return an empty Optional if the underlying value was also empty else a Character.
	 */
	public static <K extends Comparable<K>> Optional<Character> translateAndCastToConstantCharacter(Node expression, TranslationContext<K> ctx) {
		RTMType rtmType = FieldMetaDatas.getFieldMetaData(expression).getRTMType();
		switch (rtmType.getJavaType()) {
			case CHARACTER:
				return CharConstantTranslation.translateExpression(expression, ctx);
			default:
				throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WERME1952"),
						new Object[]{rtmType,
						RTMType.CHARACTER,
						FieldMetaDatas.getFieldMetaData(expression).getName()}));
		}
	}

	/**
	 * Starting from a field treats that expression as constant, the underlying values are used
	 * to return a boolean or empty if the value in the Database was also empty.
	 *
	 * @param expression the field that should be translated as Boolean constant.
	 * @param ctx        the context of this query
	 * @param <K>        the type of the row-names
	 * @return an empty Optional if the underlying value was also empty else a Boolean.
	 */
	public static <K extends Comparable<K>> Optional<Boolean> translateAndCastToConstantBoolean(Node expression, TranslationContext<K> ctx) {
		RTMType rtmType = FieldMetaDatas.getFieldMetaData(expression).getRTMType();
		switch (rtmType.getJavaType()) {
			case BOOLEAN:
				return BooleanConstantTranslation.translateExpression(expression, ctx);
			default:
				throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WERME1952"),
						new Object[]{rtmType,
						RTMType.BOOLEAN,
						FieldMetaDatas.getFieldMetaData(expression).getName()}));
		}
	}

	/**
	 * Starting from a field treats that expression as constant, the underlying values are used
	 * to return a byte-array or empty if the value in the Database was also empty.
	 *
	 * @param expression the field that should be translated as byte-array constant.
	 * @param ctx        the context of this query
	 * @param <K>        the type of the row-names
	 * @return an empty Optional if the underlying value was also empty else a byte-array.
	 */
	public static <K extends Comparable<K>> Optional<byte[]> translateAndCastToConstantBytes(Node expression, TranslationContext<K> ctx) {
		RTMType rtmType = FieldMetaDatas.getFieldMetaData(expression).getRTMType();
		switch (rtmType.getJavaType()) {
			case BYTE_ARRAY:
				return BytesConstantTranslation.translateExpression(expression, ctx);
			default:
				throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WERME1952"),
						new Object[]{rtmType,
						RTMType.BYTE_ARRAY,
						FieldMetaDatas.getFieldMetaData(expression).getName()}));
		}
	}

	/**
	 * Returns an Optional of either the expected type or an empty Optional iff the constant is null (as tested by {@link Constants#IS_NULL}).
	 * A star constant is rejected with an exception.
	 *
	 * @param constant   the constant node to process.
	 * @param ctx        the context of this query
	 * @param targetType the preferred target type of the result. The constant will be casted to that type.
	 * @param <T>        the type of the result.
	 * @return See description above.
	 */
	static <T> Optional<T> translateConstant(Node constant, TranslationContext<?> ctx, Class<T> targetType) {
		// The star check comes first, so a star constant throws even though it might also match
		// the null test.
		if (Constants.IS_STAR.test(constant)) {
			throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1955"), new Object[0]));
		}
		if (Constants.IS_NULL.test(constant)) {
			return Optional.<T>empty();
		}
		// targetType.cast throws ClassCastException if the stored value is not exactly of the
		// requested class. For example, an Integer value requested as Double fails here.
		return Optional.of(targetType.cast(Constants.getValue(constant)));
	}
}
