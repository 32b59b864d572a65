/*
 * Checks that a DOUBLE-typed expression is built only from constant parts. verifyExpression
 * applies the DOUBLE type check and then dispatches on node kind. A constant passes unless it is a
 * star, arithmetic goes to verifyOperation, and a CAST_AS function goes through verifyFunction to
 * verifyCast. A renamed field is unwrapped and checked again. Operands and cast sources are passed
 * back to ConstantVerification, which picks the verifier for each child's own type, so the tree is
 * checked recursively.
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

class DoubleConstantVerification {

	static <K extends Comparable<K>> VerificationResult verifyExpression(Node expression, TranslationContext<K> ctx) {
		return Verifications.verifyCorrectType(expression, RTMType.DOUBLE).andOnSuccess(() -> {
			switch (Expressions.getType(expression)) {
			case "CONSTANT":
				return ConstantVerification.verifyConstant(expression, ctx, Double.class);
			case "OPERATION":
				return verifyOperation(expression, ctx);
			case "FUNCTION":
				return verifyFunction(expression, ctx);
			case "RENAMED_FIELD":
				// A renamed field is checked through its source in child 0 with the same DOUBLE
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
	 * Binary arithmetic needs exactly two children and unary MINUS exactly one, and each child may
	 * be an INTEGER, LONG or DOUBLE expression. For 2 + 3.5, the left child goes to
	 * IntConstantVerification and the right child back to this class.
	 */
	private static <K extends Comparable<K>> VerificationResult verifyOperation(Node operation, TranslationContext<K> ctx) {
		switch (Operations.getType(operation)) {
		case ADDITION:
		case SUBTRACTION:
		case MULTIPLICATION:
		case DIVISION:
		case MODULUS:
			return Verifications.verifyNumberOfChildren(operation, 2).andOnSuccess(() -> {
				// Java evaluates the argument of and before the call, so both children are always
				// verified and their results are merged.
				return ConstantVerification.verifyCastToConstantDouble(operation.getChild(0), ctx, false)
						.and(ConstantVerification.verifyCastToConstantDouble(operation.getChild(1), ctx, false));
			});
		case MINUS:
			return Verifications.verifyNumberOfChildren(operation, 1).andOnSuccess(() -> {
				return ConstantVerification.verifyCastToConstantDouble(operation.getChild(0), ctx, false);
			});
		// Any other operation type is rejected with a message naming the operation type and the
		// field name.
		default:
			return VerificationResult.failure(
					Messages.newMessage(Messages.msgId("WEPRME1953"), Operations.getType(operation), FieldMetaDatas.getFieldMetaData(operation).getName()));
		}
	}

	private static <K extends Comparable<K>> VerificationResult verifyFunction(Node function, TranslationContext<K> ctx) {
		switch (Functions.getType(function)) {
		case CAST_AS:
			return verifyCast(function, ctx);
		default:
			return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1953"), Functions.getType(function), FieldMetaDatas.getFieldMetaData(function).getName()));
		}
	}

	private static <K extends Comparable<K>> VerificationResult verifyCast(Node function, TranslationContext<K> ctx) {
		Node childNode = function.getChild(0);
		RTMType originalType = FieldMetaDatas.getFieldMetaData(childNode).getRTMType();
		// An operand with no known type is accepted without further checks.
		if (originalType == null) {
			return VerificationResult.SUCCESS;
		} else if (RTMType.isNumericType(originalType)) {
			return ConstantVerification.verifyCastToConstantDouble(childNode, ctx, false);
		} else if (originalType == RTMType.STRING) {
			return ConstantVerification.verifyCastToConstantString(childNode, ctx);
		}
		return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1952"), originalType, RTMType.DOUBLE));
	}
}
