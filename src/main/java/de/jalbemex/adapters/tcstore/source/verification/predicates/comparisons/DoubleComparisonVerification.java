/*
 * Verifies comparisons whose common type is double. For the equality and ordering operators, at
 * least one side must be a constant that can be cast to a double. The other side is either a
 * second constant, a key field, or an expression that can be cast to a double function. IS and
 * IS_NOT check only the left argument. Every cast check and translation here passes false as the
 * third argument.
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

class DoubleComparisonVerification {

	static <K extends Comparable<K>> VerificationResult verify(final TranslationContext<K> ctx, final Node comparison,
			final Node leftArgument, final Node rightArgument, final Comparisons.Type type) {
		switch (type) {
		case EQUAL:
		case UNEQUAL:
		case LESS:
		case LESS_EQUAL:
		case GREATER:
		case GREATER_EQUAL:
			// The left constant's cast check comes first, and the check of the right side is
			// chained behind it through andOnSuccess.
			if (ConstantTranslation.isConstant(leftArgument)) {
				return ConstantVerification.verifyCastToConstantDouble(leftArgument, ctx, false).andOnSuccess(
						() -> {
							if (ConstantTranslation.isConstant(rightArgument)) {
								return ConstantVerification.verifyCastToConstantDouble(rightArgument, ctx, false);
							} else {
								// The left constant passes the cast check but translates to no
								// double. The comparison then becomes a null comparison verified
								// as the constant false, and the right side is not inspected.
								if (!ConstantTranslation.translateAndCastToConstantDouble(leftArgument, ctx, false)
										.isPresent()) {
									return ComparisonVerification.nullComparisonResult(ctx);
								} else {
									return verifyCastToDoubleKeyOrField(rightArgument, ctx);
								}
							}
						});
			} else if (ConstantTranslation.isConstant(rightArgument)) {
				return ConstantVerification.verifyCastToConstantDouble(rightArgument, ctx, false).andOnSuccess(
						() -> {
							if (!ConstantTranslation.translateAndCastToConstantDouble(rightArgument, ctx, false)
									.isPresent()) {
								return ComparisonVerification.nullComparisonResult(ctx);
							} else {
								return verifyCastToDoubleKeyOrField(leftArgument, ctx);
							}
						});
			} else {
				return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1950"),
						new Object[] { FieldMetaDatas.getFieldMetaData(comparison).getName() }));
			}

		// The right argument is null for these types, so only the left argument is verified.
		case IS:
		case IS_NOT:
			if (ConstantTranslation.isConstant(leftArgument)) {
				return ConstantVerification.verifyCastToConstantDouble(leftArgument, ctx, false);
			} else {
				return verifyCastToDoubleKeyOrField(leftArgument, ctx);
			}

		// A comparison type outside the listed cases fails with a message carrying that type.
		default:
			return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1951"),
					new Object[] { type }));
		}
	}

	/**
	 * A key field passes without a cast check; any other expression must be castable to a double
	 * function, with the same false argument as the constant checks.
	 */
	private static <K extends Comparable<K>> VerificationResult verifyCastToDoubleKeyOrField(
			final Node expression, final TranslationContext<K> ctx) {
		if (KeyFieldTranslation.isKeyField(expression, ctx)) {
			return VerificationResult.SUCCESS;
		} else {
			return ExpressionVerification.verifyCastToDoubleFunction(expression, ctx, false);
		}
	}

}
