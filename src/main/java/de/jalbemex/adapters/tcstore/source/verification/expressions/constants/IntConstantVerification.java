/*
 * Checks that an INTEGER-typed expression is built only from constant parts. After the INTEGER
 * type check, a constant passes unless it is a star, and arithmetic and unary minus are checked
 * child by child. CAST_AS and CHAR_LENGTH are the only accepted functions, and a renamed field is
 * unwrapped. Children are handed to ConstantVerification, which dispatches on each child's own
 * type, so the walk recurses down the tree.
 */
package de.jalbemex.adapters.tcstore.source.verification.expressions.constants;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.verification.VerificationResult;
import de.jalbemex.adapters.tcstore.source.verification.Verifications;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.expressions.Expressions;
import de.jalbemex.relational.query.expressions.Functions;
import de.jalbemex.relational.query.expressions.Operations;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.metadata.FieldMetaDatas;
import de.jalbemex.util.records.types.RTMType;

class IntConstantVerification {

	static <K extends Comparable<K>> VerificationResult verifyExpression(Node expression, TranslationContext<K> ctx) {
		return Verifications.verifyCorrectType(expression, RTMType.INTEGER).andOnSuccess(() -> {
			switch (Expressions.getType(expression)) {
			case "CONSTANT":
				return ConstantVerification.verifyConstant(expression, ctx, Integer.class);
			case "OPERATION":
				return verifyOperation(expression, ctx);
			case "FUNCTION":
				return verifyFunction(expression, ctx);
			case "RENAMED_FIELD":
				// A renamed field is checked through its source in child 0 with the same INTEGER
				// requirement.
				return verifyExpression(expression.getChild(0), ctx);
			case "FIELD":
			case "AGGREGATE":
			case "WINDOW_FUNCTION":
			default:
				return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1953"), Expressions.getType(expression), FieldMetaDatas.getFieldMetaData(expression).getName()));
			}
		});
	}

	/**
	 * Operands are checked with allowDownCast false, so each one must itself be INTEGER. For 1 +
	 * 2L, the LONG child fails in verifyCastToConstantInteger with a message naming LONG and
	 * INTEGER, while 1 + 2 passes.
	 */
	private static <K extends Comparable<K>> VerificationResult verifyOperation(Node operation,
			TranslationContext<K> ctx) {
		switch (Operations.getType(operation)) {
		case ADDITION:
		case SUBTRACTION:
		case MULTIPLICATION:
		case DIVISION:
		case MODULUS:
			return Verifications.verifyNumberOfChildren(operation, 2).andOnSuccess(() -> {
				return ConstantVerification.verifyCastToConstantInteger(operation.getChild(0), ctx, false)
						.and(ConstantVerification.verifyCastToConstantInteger(operation.getChild(1), ctx, false));
			});
		// MINUS is unary, so exactly one child is required.
		case MINUS:
			return Verifications.verifyNumberOfChildren(operation, 1).andOnSuccess(() -> {
				return ConstantVerification.verifyCastToConstantInteger(operation.getChild(0), ctx, false);
			});
		// Other operation types fail with a message naming the operation type and the field name.
		default:
			return VerificationResult.failure(
					Messages.newMessage(Messages.msgId("WEPRME1953"), Operations.getType(operation), FieldMetaDatas.getFieldMetaData(operation).getName()));
		}
	}

	private static <K extends Comparable<K>> VerificationResult verifyFunction(Node function, TranslationContext<K> ctx) {
		switch (Functions.getType(function)) {
		case CAST_AS:
			return verifyCast(function, ctx);
		// CHAR_LENGTH takes exactly one child, which only has to be castable to string. Its
		// argument may therefore be a string, numeric or boolean constant expression, but not a
		// CHARACTER or BYTE_ARRAY one.
		case CHAR_LENGTH:
			return Verifications.verifyNumberOfChildren(function, 1).andOnSuccess(() -> {
				return ConstantVerification.verifyCastToConstantString(function.getChild(0), ctx);
			});
		default:
			return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1953"), Functions.getType(function), FieldMetaDatas.getFieldMetaData(function).getName()));
		}
	}

	private static <K extends Comparable<K>> VerificationResult verifyCast(Node function, TranslationContext<K> ctx) {
		Node childNode = function.getChild(0);
		RTMType originalType = FieldMetaDatas.getFieldMetaData(childNode).getRTMType();
		// A source with no known type is accepted without further checks.
		if (originalType == null) {
			return VerificationResult.SUCCESS;
		} else if (RTMType.isNumericType(originalType)) {
			return ConstantVerification.verifyCastToConstantInteger(childNode, ctx, false);
		} else if (originalType == RTMType.STRING) {
			return ConstantVerification.verifyCastToConstantString(childNode, ctx);
		}
		// Any other source type fails with a message giving the source type and INTEGER.
		return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1952"), originalType, RTMType.INTEGER));
	}
}
