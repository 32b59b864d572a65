/*
 * Checks that a boolean-typed query expression is built only from constant parts. verifyExpression
 * first checks that the node's type is BOOLEAN and then dispatches on the node kind. A constant
 * passes unless it is a star, a renamed field is unwrapped, and a function goes to verifyFunction,
 * where only CAST_AS is accepted. verifyCast sends a string operand to ConstantVerification, and
 * every other kind fails with a message naming the node kind and its field name.
 */
package de.jalbemex.adapters.tcstore.source.verification.expressions.constants;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.verification.VerificationResult;
import de.jalbemex.adapters.tcstore.source.verification.Verifications;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.expressions.Expressions;
import de.jalbemex.relational.query.expressions.Functions;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.metadata.FieldMetaDatas;
import de.jalbemex.util.records.types.RTMType;

class BooleanConstantVerification {

	public static <K extends Comparable<K>> VerificationResult verifyExpression(Node expression,
			TranslationContext<K> ctx) {
		// The node-kind switch is chained behind the BOOLEAN type check with andOnSuccess, so a
		// node of the wrong type is reported by that check rather than by the switch.
		return Verifications.verifyCorrectType(expression, RTMType.BOOLEAN)
				.andOnSuccess(() -> {
					switch (Expressions.getType(expression)) {
					case "CONSTANT":
						return ConstantVerification.verifyConstant(expression, ctx, Boolean.class);
					case "RENAMED_FIELD":
						// A renamed field holds its source in child 0, so verification recurses
						// there with the same BOOLEAN requirement.
						return verifyExpression(expression.getChild(0), ctx);
					case "FUNCTION":
						return verifyFunction(expression, ctx);
					// Operations, fields, aggregates, window functions and any unlisted kind are
					// rejected together.
					case "OPERATION":
					case "FIELD":
					case "AGGREGATE":
					case "WINDOW_FUNCTION":
					default:
						return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1953"),
								Expressions.getType(expression), FieldMetaDatas.getFieldMetaData(expression).getName()));
					}
				});
	}

	private static <K extends Comparable<K>> VerificationResult verifyFunction(Node function,
			TranslationContext<K> ctx) {
		switch (Functions.getType(function)) {
		case CAST_AS:
			return verifyCast(function, ctx);
		default:
			return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1953"),
					Functions.getType(function), FieldMetaDatas.getFieldMetaData(function).getName()));
		}
	}

	private static <K extends Comparable<K>> VerificationResult verifyCast(Node function, TranslationContext<K> ctx) {
		Node childNode = function.getChild(0);
		RTMType originalType = FieldMetaDatas.getFieldMetaData(childNode).getRTMType();
		// An operand with no known type cannot be checked further and is accepted as is.
		if (originalType == null) {
			return VerificationResult.SUCCESS;
		} else if (originalType == RTMType.STRING) {
			return ConstantVerification.verifyCastToConstantString(childNode, ctx);
		}
		// Only a STRING operand may be cast to BOOLEAN; any other operand, such as an INTEGER,
		// fails with a message giving its original type and BOOLEAN.
		return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1952"), originalType, RTMType.BOOLEAN));
	}
}
