/*
 * Verifies comparisons whose common type is boolean. For the equality and ordering operators, at
 * least one side must be a constant that can be cast to a boolean. The other side is either a
 * second constant, a key field, or an expression that can be cast to a boolean function. IS and
 * IS_NOT look only at the left argument, because ComparisonVerification passes a null right
 * argument for them.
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

class BooleanComparisonVerification {

	static <K extends Comparable<K>> VerificationResult verify(final TranslationContext<K> ctx, final Node comparison,
			final Node leftArgument, final Node rightArgument, final Comparisons.Type type) {
		switch (type) {
		case EQUAL:
		case UNEQUAL:
		case LESS:
		case LESS_EQUAL:
		case GREATER:
		case GREATER_EQUAL:
			// The left constant's cast check comes first, and the check of the other side is
			// chained behind it through andOnSuccess.
			if (ConstantTranslation.isConstant(leftArgument)) {
				return ConstantVerification.verifyCastToConstantBoolean(leftArgument, ctx).andOnSuccess(
						() -> {
							if (ConstantTranslation.isConstant(rightArgument)) {
								return ConstantVerification.verifyCastToConstantBoolean(rightArgument, ctx);
							} else {
								// The left constant passes the cast check but translates to no
								// value. The comparison is then treated as a null comparison and
								// verified as the constant false, and the right side is not
								// inspected.
								if (!ConstantTranslation.translateAndCastToConstantBoolean(leftArgument, ctx)
										.isPresent()) {
									return ComparisonVerification.nullComparisonResult(ctx);
								} else {
									return verifyCastToBooleanKeyOrField(rightArgument, ctx);
								}
							}
						});
			} else if (ConstantTranslation.isConstant(rightArgument)) {
				return ConstantVerification.verifyCastToConstantBoolean(rightArgument, ctx).andOnSuccess(
						() -> {
							if (!ConstantTranslation.translateAndCastToConstantBoolean(rightArgument, ctx)
									.isPresent()) {
								return ComparisonVerification.nullComparisonResult(ctx);
							} else {
								return verifyCastToBooleanKeyOrField(leftArgument, ctx);
							}
						});
			} else {
				return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1950"),
						new Object[] { FieldMetaDatas.getFieldMetaData(comparison).getName() }));
			}

		// The right argument is null for these types, so only the left argument is checked.
		case IS:
		case IS_NOT:
			if (ConstantTranslation.isConstant(leftArgument)) {
				return ConstantVerification.verifyCastToConstantBoolean(leftArgument, ctx);
			} else {
				return verifyCastToBooleanKeyOrField(leftArgument, ctx);
			}

		default:
			return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1951"),
					new Object[] { type }));
		}
	}

	/**
	 * A key field passes without a cast check; any other expression must be castable to a boolean
	 * function.
	 */
	private static <K extends Comparable<K>> VerificationResult verifyCastToBooleanKeyOrField(
			final Node expression, final TranslationContext<K> ctx) {
		if (KeyFieldTranslation.isKeyField(expression, ctx)) {
			return VerificationResult.SUCCESS;
		} else {
			return ExpressionVerification.verifyCastToBooleanFunction(expression, ctx);
		}
	}

}
