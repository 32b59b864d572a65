/*
 * Checks that a CHARACTER-typed expression can be used as a constant. Once the type check passes,
 * a constant is accepted unless it is a star, and a renamed field is re-checked through its child.
 * Operations, functions and all other kinds fail with a message naming the node kind and the field
 * name.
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

public class CharConstantVerification {

	static <K extends Comparable<K>> VerificationResult verifyExpression(Node expression, TranslationContext<K> ctx) {
		return Verifications.verifyCorrectType(expression, RTMType.CHARACTER).andOnSuccess(() -> {
			switch (Expressions.getType(expression)) {
			case "CONSTANT":
				return ConstantVerification.verifyConstant(expression, ctx, char[].class);
			case "RENAMED_FIELD":
				// Recurse into child 0, the renamed field's source, keeping the CHARACTER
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
