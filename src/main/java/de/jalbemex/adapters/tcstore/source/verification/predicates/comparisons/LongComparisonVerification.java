/*
 * Checks whether a comparison over long-typed operands can be translated. The six equality and
 * ordering comparisons need exactly one constant side that casts to a long constant, and a
 * non-constant side that is a key field or castable to a long function. IS and IS_NOT check the
 * left operand alone, and other comparison types fail. Operand checks are chained onto the
 * constant's check through andOnSuccess.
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

class LongComparisonVerification {
  
  static<K extends Comparable<K>> VerificationResult verify (TranslationContext<K> ctx, Node comparison, Node leftArgument, Node rightArgument, Comparisons.Type type) {
    switch (type) {
    case EQUAL:
    case UNEQUAL:
    case LESS:
    case LESS_EQUAL:
    case GREATER:
    case GREATER_EQUAL:
      // With a constant left side, its long cast is verified, and the chained step then looks at
      // the right side.
      if (ConstantTranslation.isConstant(leftArgument)) {
        return ConstantVerification.verifyCastToConstantLong (leftArgument, ctx, false)
            .andOnSuccess(()->{
              if (ConstantTranslation.isConstant(rightArgument)) {
                return ConstantVerification.verifyCastToConstantLong(rightArgument, ctx, false);
              }
              else if (!ConstantTranslation.translateAndCastToConstantLong(leftArgument, ctx, false).isPresent()) {             
                return ComparisonVerification.nullComparisonResult(ctx);
              }
              return verifyCastToLongKeyOrField(rightArgument, ctx);
            });     
      }
      else {
        // With a variable left side, only a constant right side is accepted, and the left operand
        // is then checked as key or field.
        if (ConstantTranslation.isConstant(rightArgument)) {
          return ConstantVerification.verifyCastToConstantLong(rightArgument, ctx, false)
              .andOnSuccess(()->{
                if (!ConstantTranslation.translateAndCastToConstantLong(rightArgument, ctx, false).isPresent()) {             
                  return ComparisonVerification.nullComparisonResult(ctx);
                }
                return verifyCastToLongKeyOrField(leftArgument, ctx);
              });
        }
        else {
          // Neither side is constant, so the comparison fails with the comparison node's field
          // name in the message.
          return VerificationResult.failure(
              Messages.newMessage(Messages.msgId("WEPRME1950"),
              FieldMetaDatas.getFieldMetaData(comparison).getName()));
        }
      }
    // For IS and IS_NOT only the left operand is verified, either as a long constant or as a key
    // or long field expression.
    case IS:
    case IS_NOT:
      if (ConstantTranslation.isConstant(leftArgument)) {
        return ConstantVerification.verifyCastToConstantLong (leftArgument, ctx, false);
      }
      return verifyCastToLongKeyOrField(leftArgument, ctx);
    default:
      return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1951"), type));      
    }
  }
  
  /**
   * Key fields succeed directly, while other expressions must verify as castable to a long
   * function.
   */
  private static<K extends Comparable<K>> VerificationResult verifyCastToLongKeyOrField (Node expression, TranslationContext<K> ctx) {
    if (KeyFieldTranslation.isKeyField(expression, ctx)) {
      return VerificationResult.SUCCESS;
    }
    return ExpressionVerification.verifyCastToLongFunction(expression, ctx, false);
  }
  
}
