/*
 * Verifies comparisons whose common type is character. For the equality and ordering operators,
 * both arguments must be case sensitive, and at least one side must be a constant that can be cast
 * to a character. The other side is either a second constant, a key field, or an expression that
 * can be cast to a char function. IS and IS_NOT check only the left argument.
 */
package de.jalbemex.adapters.tcstore.source.verification.predicates.comparisons;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.translation.expressions.KeyFieldTranslation;
import de.jalbemex.adapters.tcstore.source.translation.expressions.constants.ConstantTranslation;
import de.jalbemex.adapters.tcstore.source.verification.VerificationResult;
import de.jalbemex.adapters.tcstore.source.verification.expressions.constants.ConstantVerification;
import de.jalbemex.adapters.tcstore.source.verification.expressions.primitive.ExpressionVerification;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.predicates.Comparisons;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.metadata.FieldMetaDatas;

class CharComparisonVerification {

	static <K extends Comparable<K>> VerificationResult verify(final TranslationContext<K> ctx, final Node comparison,
			final Node leftArgument, final Node rightArgument, final Comparisons.Type type) {
		switch (type) {
		case EQUAL:
		case UNEQUAL:
		case LESS:
		case LESS_EQUAL:
		case GREATER:
		case GREATER_EQUAL:
			// Both arguments must report case sensitivity; if either does not, the comparison
			// fails before any constant is inspected. The right argument is non-null here because
			// ComparisonVerification fetches it for every type other than IS and IS_NOT.
			if (!FieldMetaDatas.getFieldMetaData(leftArgument).isCaseSensitive()
					|| !FieldMetaDatas.getFieldMetaData(rightArgument).isCaseSensitive()) {
				return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1993"), new Object[] {}));
			}
			// A left constant is verified first, and the check of the right side is chained behind
			// it through andOnSuccess.
			if (ConstantTranslation.isConstant(leftArgument)) {
				return ConstantVerification.verifyCastToConstantCharacter(leftArgument, ctx).andOnSuccess(
						() -> {
							if (ConstantTranslation.isConstant(rightArgument)) {
								return ConstantVerification.verifyCastToConstantCharacter(rightArgument, ctx);
							} else {
								// A left constant that translates to no character makes this a
								// null comparison, verified as the constant false, so the right
								// side is not checked.
								if (!ConstantTranslation.translateAndCastToConstantCharacter(leftArgument, ctx)
										.isPresent()) {
									return ComparisonVerification.nullComparisonResult(ctx);
								} else {
									return verifyCastToCharKeyOrField(rightArgument, ctx);
								}
							}
						});
			} else if (ConstantTranslation.isConstant(rightArgument)) {
				return ConstantVerification.verifyCastToConstantCharacter(rightArgument, ctx).andOnSuccess(
						() -> {
							if (!ConstantTranslation.translateAndCastToConstantCharacter(rightArgument, ctx)
									.isPresent()) {
								return ComparisonVerification.nullComparisonResult(ctx);
							} else {
								return verifyCastToCharKeyOrField(leftArgument, ctx);
							}
						});
			} else {
				return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1950"),
						new Object[] { FieldMetaDatas.getFieldMetaData(comparison).getName() }));
			}

		// For these types there is no right argument and no case-sensitivity check; only the left
		// side is verified.
		case IS:
		case IS_NOT:
			if (ConstantTranslation.isConstant(leftArgument)) {
				return ConstantVerification.verifyCastToConstantCharacter(leftArgument, ctx);
			} else {
				return verifyCastToCharKeyOrField(leftArgument, ctx);
			}

		// Any comparison type not listed above fails with a message that carries the type.
		default:
			return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1951"),
					new Object[] { type }));
		}
	}

	/**
	 * A key field passes without a cast check; any other expression must be castable to a char
	 * function.
	 */
	private static <K extends Comparable<K>> VerificationResult verifyCastToCharKeyOrField(
			final Node expression, final TranslationContext<K> ctx) {
		if (KeyFieldTranslation.isKeyField(expression, ctx)) {
			return VerificationResult.SUCCESS;
		} else {
			return ExpressionVerification.verifyCastToCharFunction(expression, ctx);
		}
	}

}
