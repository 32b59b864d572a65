/*
 * Checks whether a comparison over string-typed operands can be translated. For the six equality
 * and ordering comparisons, both operands must first be case sensitive. After that, exactly one
 * side must be a constant castable to a string and the other a key field or an expression castable
 * to a string function. IS and IS_NOT look only at the left operand, and other comparison types
 * fail. Unlike the numeric variants, the string cast checks take no third argument.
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

class StringComparisonVerification {
  
  static<K extends Comparable<K>> VerificationResult verify (TranslationContext<K> ctx, Node comparison, Node leftArgument, Node rightArgument, Comparisons.Type type) {
    switch (type) {
    case EQUAL:
    case UNEQUAL:
    case LESS:
    case LESS_EQUAL:
    case GREATER:
    case GREATER_EQUAL:
      // Case sensitivity is required on both sides. A comparison in which either operand's field
      // metadata is not case sensitive fails before any constant check, even when the other side
      // is a literal.
      if (!FieldMetaDatas.getFieldMetaData(leftArgument).isCaseSensitive() ||
          !FieldMetaDatas.getFieldMetaData(rightArgument).isCaseSensitive()) {
        return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1993")));
      }
      if (ConstantTranslation.isConstant(leftArgument)) {
        return ConstantVerification.verifyCastToConstantString (leftArgument, ctx)
            .andOnSuccess(()->{
              if (ConstantTranslation.isConstant(rightArgument)) {
                return ConstantVerification.verifyCastToConstantString(rightArgument, ctx);
              }
              else if (!ConstantTranslation.translateAndCastToConstantString(leftArgument, ctx).isPresent()) {             
                return ComparisonVerification.nullComparisonResult(ctx);
              }
              return verifyCastToStringKeyOrField(rightArgument, ctx);
            });     
      }
      else {
        // If the left side is not constant, the right side must be, and the left is then checked
        // as key or field.
        if (ConstantTranslation.isConstant(rightArgument)) {
          return ConstantVerification.verifyCastToConstantString(rightArgument, ctx)
              .andOnSuccess(()->{
                if (!ConstantTranslation.translateAndCastToConstantString(rightArgument, ctx).isPresent()) {             
                  return ComparisonVerification.nullComparisonResult(ctx);
                }
                return verifyCastToStringKeyOrField(leftArgument, ctx);
              });
        }
        else {
          // Two non-constant operands cannot be compared; the message names the comparison.
          return VerificationResult.failure(
              Messages.newMessage(Messages.msgId("WEPRME1950"),
              FieldMetaDatas.getFieldMetaData(comparison).getName()));
        }
      }
    // Only the left operand matters for IS and IS_NOT, whether it is a constant or a key or field
    // expression.
    case IS:
    case IS_NOT:
      if (ConstantTranslation.isConstant(leftArgument)) {
        return ConstantVerification.verifyCastToConstantString (leftArgument, ctx);
      }
      return verifyCastToStringKeyOrField(leftArgument, ctx);
    default:
      return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1951"), type));      
    }
  }
  
  /**
   * A key field needs no cast, while anything else must verify as castable to a string function.
   */
  private static<K extends Comparable<K>> VerificationResult verifyCastToStringKeyOrField (Node expression, TranslationContext<K> ctx) {
    if (KeyFieldTranslation.isKeyField(expression, ctx)) {
      return VerificationResult.SUCCESS;
    }
    return ExpressionVerification.verifyCastToStringFunction(expression, ctx);
  }

}
