/*
 * Provides the shared entry points that decide whether a child expression can serve as an operand
 * of a given target type inside a constant expression. Each verifyCastToConstant method reads the
 * child's RTMType and maps its Java type to the verifier for that type. Otherwise it returns a
 * failure naming the child type, the target type and the child's field name. The type-specific
 * verifiers call back here for their operands and cast sources. The tree is therefore checked
 * recursively until the walk reaches constants, which verifyConstant checks, or a rejected node
 * kind.
 */
package de.jalbemex.adapters.tcstore.source.verification.expressions.constants;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.verification.VerificationResult;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.expressions.Constants;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.metadata.FieldMetaDatas;
import de.jalbemex.util.records.types.RTMType;

public class ConstantVerification {
	/**
	 * Only an INTEGER child is accepted unless allowDownCast is true, which also sends LONG and
	 * DOUBLE children to their own verifiers. For example, a LONG child with allowDownCast false
	 * hits the break and ends in the failure below.
	 */
	public static <K extends Comparable<K>> VerificationResult verifyCastToConstantInteger(Node expression,
			TranslationContext<K> ctx, boolean allowDownCast) {
		RTMType rtmType = FieldMetaDatas.getFieldMetaData(expression).getRTMType();
		switch (rtmType.getJavaType()) {
		case INTEGER:
			return IntConstantVerification.verifyExpression(expression, ctx);
		case LONG:
			if (allowDownCast) {
				return LongConstantVerification.verifyExpression(expression, ctx);
			}
			break;
		case DOUBLE:
			if (allowDownCast) {
				return DoubleConstantVerification.verifyExpression(expression, ctx);
			}
			break;
		default:
			break;
		}

		return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1952"),
				rtmType, RTMType.INTEGER, FieldMetaDatas.getFieldMetaData(expression).getName()));
	}

	/**
	 * An INTEGER or LONG child is always accepted, while a DOUBLE child needs allowDownCast; a
	 * LONG child of an integer-to-long cast therefore passes whatever the flag says.
	 */
	public static <K extends Comparable<K>> VerificationResult verifyCastToConstantLong(Node expression,
			TranslationContext<K> ctx, boolean allowDownCast) {
		RTMType rtmType = FieldMetaDatas.getFieldMetaData(expression).getRTMType();
		switch (rtmType.getJavaType()) {
		case INTEGER:
			return IntConstantVerification.verifyExpression(expression, ctx);
		case LONG:
			return LongConstantVerification.verifyExpression(expression, ctx);
		case DOUBLE:
			if (allowDownCast) {
				return DoubleConstantVerification.verifyExpression(expression, ctx);
			}
			break;
		default:
			break;
		}

		return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1952"),
				rtmType, RTMType.LONG, FieldMetaDatas.getFieldMetaData(expression).getName()));
	}

	/**
	 * All three numeric Java types are accepted whatever allowDownCast says, each checked against
	 * its own type by its own verifier.
	 */
	public static <K extends Comparable<K>> VerificationResult verifyCastToConstantDouble(Node expression,
			TranslationContext<K> ctx, boolean allowDownCast) {
		RTMType rtmType = FieldMetaDatas.getFieldMetaData(expression).getRTMType();
		switch (rtmType.getJavaType()) {
		case INTEGER:
			return IntConstantVerification.verifyExpression(expression, ctx);
		case LONG:
			return LongConstantVerification.verifyExpression(expression, ctx);
		case DOUBLE:
			return DoubleConstantVerification.verifyExpression(expression, ctx);
		default:
			break;
		}

		return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1952"),
				rtmType, RTMType.DOUBLE, FieldMetaDatas.getFieldMetaData(expression).getName()));

	}

	/**
	 * Numeric, string and boolean children are accepted, each checked by the verifier for its own
	 * type. A CAST or CHAR_LENGTH over a boolean constant passes, while a CHARACTER or BYTE_ARRAY
	 * child falls to the default and fails.
	 */
	public static <K extends Comparable<K>> VerificationResult verifyCastToConstantString(Node expression,
			TranslationContext<K> ctx) {

		RTMType rtmType = FieldMetaDatas.getFieldMetaData(expression).getRTMType();
		switch (rtmType.getJavaType()) {
		case INTEGER:
			return IntConstantVerification.verifyExpression(expression, ctx);
		case LONG:
			return LongConstantVerification.verifyExpression(expression, ctx);
		case DOUBLE:
			return DoubleConstantVerification.verifyExpression(expression, ctx);
		case STRING:
			return StringConstantVerification.verifyExpression(expression, ctx);
		case BOOLEAN:
			return BooleanConstantVerification.verifyExpression(expression, ctx);
		default:
			return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1952"),
					rtmType, RTMType.STRING, FieldMetaDatas.getFieldMetaData(expression).getName()));
		}
	}

	/**
	 * Character targets accept only a child whose Java type is CHARACTER; there is no conversion
	 * from any other type.
	 */
	public static <K extends Comparable<K>> VerificationResult verifyCastToConstantCharacter(Node expression,
			TranslationContext<K> ctx) {
		RTMType rtmType = FieldMetaDatas.getFieldMetaData(expression).getRTMType();
		switch (rtmType.getJavaType()) {
		case CHARACTER:
			return CharConstantVerification.verifyExpression(expression, ctx);
		default:
			return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1952"),
					rtmType, RTMType.CHARACTER, FieldMetaDatas.getFieldMetaData(expression).getName()));
		}
	}

	/**
	 * Boolean targets likewise accept only a BOOLEAN child.
	 */
	public static <K extends Comparable<K>> VerificationResult verifyCastToConstantBoolean(Node expression,
			TranslationContext<K> ctx) {
		RTMType rtmType = FieldMetaDatas.getFieldMetaData(expression).getRTMType();
		switch (rtmType.getJavaType()) {
		case BOOLEAN:
			return BooleanConstantVerification.verifyExpression(expression, ctx);
		default:
			return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1952"),
					rtmType, RTMType.BOOLEAN, FieldMetaDatas.getFieldMetaData(expression).getName()));
		}
	}

	/**
	 * Byte-array targets accept only a BYTE_ARRAY child.
	 */
	public static <K extends Comparable<K>> VerificationResult verifyCastToConstantBytes(Node expression,
			TranslationContext<K> ctx) {
		RTMType rtmType = FieldMetaDatas.getFieldMetaData(expression).getRTMType();
		switch (rtmType.getJavaType()) {
		case BYTE_ARRAY:
			return BytesConstantVerification.verifyExpression(expression, ctx);
		default:
			return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1952"),
					rtmType, RTMType.BYTE_ARRAY, FieldMetaDatas.getFieldMetaData(expression).getName()));
		}
	}

	/**
	 * A constant passes unless Constants.IS_STAR matches it, in which case a failure is returned
	 * instead of SUCCESS.
	 */
	static <T> VerificationResult verifyConstant(Node constant, TranslationContext<?> ctx, Class<T> targetType) {
		if (Constants.IS_STAR.test(constant)) {
			return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1955")));
		}

		return VerificationResult.SUCCESS;
	}
}
