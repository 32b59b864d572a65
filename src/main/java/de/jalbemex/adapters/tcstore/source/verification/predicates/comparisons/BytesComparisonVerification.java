/*
 * Verifies comparisons whose common type is a byte array. Only EQUAL and UNEQUAL are accepted, and
 * at least one side must be a constant that can be cast to bytes. The other side is either a
 * second constant or an expression that can be cast to a bytes function. Unlike the boolean,
 * character and double verifiers, this one has no key-field shortcut, so every non-constant side
 * goes through the function cast check.
 */
package de.jalbemex.adapters.tcstore.source.verification.predicates.comparisons;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.translation.expressions.constants.ConstantTranslation;
import de.jalbemex.adapters.tcstore.source.verification.VerificationResult;
import de.jalbemex.adapters.tcstore.source.verification.expressions.constants.ConstantVerification;
import de.jalbemex.adapters.tcstore.source.verification.expressions.primitive.ExpressionVerification;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.predicates.Comparisons;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.metadata.FieldMetaDatas;

public class BytesComparisonVerification {

  static <K extends Comparable<K>> VerificationResult verify(
      final TranslationContext<K> ctx, final Node comparison, final Node leftArgument,
      final Node rightArgument, final Comparisons.Type type) {
    switch (type) {
    case EQUAL:
    case UNEQUAL:
      // The check of the other side is chained through andOnSuccess behind the cast check of the
      // left constant.
      if (ConstantTranslation.isConstant(leftArgument)) {
        return ConstantVerification.verifyCastToConstantBytes(leftArgument, ctx)
            .andOnSuccess(() -> {
              if (ConstantTranslation.isConstant(rightArgument)) {
                return ConstantVerification.verifyCastToConstantBytes(rightArgument,
                    ctx);
              } else {
                // If the left constant translates to no bytes value, the comparison is verified as
                // a null comparison, meaning the constant false, and the right expression is not
                // checked.
                if (!ConstantTranslation
                    .translateAndCastToConstantBytes(leftArgument, ctx)
                    .isPresent()) {
                  return ComparisonVerification.nullComparisonResult(ctx);
                } else {
                  return ExpressionVerification.verifyCastToBytesFunction(
                      rightArgument, ctx);
                }
              }
            });
      } else if (ConstantTranslation.isConstant(rightArgument)) {
        return ConstantVerification.verifyCastToConstantBytes(rightArgument, ctx)
            .andOnSuccess(() -> {
              if (!ConstantTranslation
                  .translateAndCastToConstantBytes(rightArgument, ctx)
                  .isPresent()) {
                return ComparisonVerification.nullComparisonResult(ctx);
              } else {
                return ExpressionVerification.verifyCastToBytesFunction(
                    leftArgument, ctx);
              }
            });
      } else {
        return VerificationResult.failure(Messages.newMessage(
            Messages.msgId("WEPRME1950"),
            new Object[] {FieldMetaDatas.getFieldMetaData(comparison).getName()}));
      }

    // The right argument is null for IS and IS_NOT, so only the left side is verified.
    case IS:
    case IS_NOT:
      if (ConstantTranslation.isConstant(leftArgument)) {
        return ConstantVerification.verifyCastToConstantBytes(leftArgument, ctx);
      } else {
        return ExpressionVerification.verifyCastToBytesFunction(leftArgument, ctx);
      }

    // The ordering operators such as LESS or GREATER end here, because byte arrays accept only
    // equality tests.
    default:
      return VerificationResult.failure(Messages.newMessage(
          Messages.msgId("WEPRME1951"), new Object[] {type}));
    }
  }

}
