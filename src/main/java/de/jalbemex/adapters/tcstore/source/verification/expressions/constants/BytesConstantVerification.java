/*
 * Checks that a byte-array expression can be used as a constant. After the BYTE_ARRAY type check,
 * a constant passes unless it is a star, a renamed field is unwrapped and checked again, and every
 * other kind, functions and operations included, fails with a message naming the node kind and the
 * field name.
 */
package de.jalbemex.adapters.tcstore.source.verification.expressions.constants;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.verification.VerificationResult;
import de.jalbemex.adapters.tcstore.source.verification.Verifications;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.expressions.Expressions;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.metadata.FieldMetaDatas;
import de.jalbemex.util.records.types.RTMType;

public class BytesConstantVerification {

	static <K extends Comparable<K>> VerificationResult verifyExpression(Node expression, TranslationContext<K> ctx) {
		return Verifications.verifyCorrectType(expression, RTMType.BYTE_ARRAY).andOnSuccess(() -> {
			switch (Expressions.getType(expression)) {
			case "CONSTANT":
				return ConstantVerification.verifyConstant(expression, ctx, byte[].class);
			case "RENAMED_FIELD":
				// Recurse into child 0, the renamed field's source, keeping the BYTE_ARRAY
				// requirement.
				return verifyExpression(expression.getChild(0), ctx);
			case "OPERATION":
			case "FIELD":
			case "AGGREGATE":
			case "FUNCTION":
			case "WINDOW_FUNCTION":
			default:
				return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1953"), Expressions.getType(expression), FieldMetaDatas.getFieldMetaData(expression).getName()));
			}
		});
	}
}
