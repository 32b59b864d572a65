/*
 * Checks whether a comparison between integer-typed operands can be translated. For the six
 * equality and ordering comparisons, exactly one side must be a constant castable to an integer,
 * and the other side must be a key field or an expression castable to an int function. IS and
 * IS_NOT check only the left operand, and any other comparison type fails. The operand checks are
 * chained onto the constant's own check through andOnSuccess.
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

class IntComparisonVerification {    
  static<K extends Comparable<K>> VerificationResult verify (TranslationContext<K> ctx, Node comparison, Node leftArgument, Node rightArgument, Comparisons.Type type) {
    switch (type) {
    case EQUAL:
    case UNEQUAL:
    case LESS:
    case LESS_EQUAL:
    case GREATER:
    case GREATER_EQUAL:
      // The left constant's integer cast is verified first, and the chained step then decides what
      // the other side must be.
      if (ConstantTranslation.isConstant(leftArgument)) {
        return ConstantVerification.verifyCastToConstantInteger (leftArgument, ctx, false)
            .andOnSuccess(()->{
              if (ConstantTranslation.isConstant(rightArgument)) {
                return ConstantVerification.verifyCastToConstantInteger(rightArgument, ctx, false);
              }
              else if (!ConstantTranslation.translateAndCastToConstantInteger(leftArgument, ctx, false).isPresent()) {             
                return ComparisonVerification.nullComparisonResult(ctx);
              }
              return verifyCastToIntKeyOrField(rightArgument, ctx);
            });     
      }
      else {
        // With a variable left side, only a constant right side is accepted, and the roles are
        // swapped so the left operand is checked as key or field.
        if (ConstantTranslation.isConstant(rightArgument)) {
          return ConstantVerification.verifyCastToConstantInteger(rightArgument, ctx, false)
              .andOnSuccess(()->{
                if (!ConstantTranslation.translateAndCastToConstantInteger(rightArgument, ctx, false).isPresent()) {             
                  return ComparisonVerification.nullComparisonResult(ctx);
                }
                return verifyCastToIntKeyOrField(leftArgument, ctx);
              });
        }
        else {
          // Two non-constant operands are rejected, and the message carries the comparison node's
          // field name.
          return VerificationResult.failure(
              Messages.newMessage(Messages.msgId("WEPRME1950"),
              FieldMetaDatas.getFieldMetaData(comparison).getName()));
        }
      }
    // IS and IS_NOT look only at the left argument; the right argument is not verified here.
    case IS:
    case IS_NOT:
      if (ConstantTranslation.isConstant(leftArgument)) {
        return ConstantVerification.verifyCastToConstantInteger (leftArgument, ctx, false);
      }
      return verifyCastToIntKeyOrField(leftArgument, ctx);
    default:
      return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1951"), type));      
    }
  }
    
  /**
   * A key field passes without any cast check, while any other expression must verify as castable
   * to an int function.
   */
  private static<K extends Comparable<K>> VerificationResult verifyCastToIntKeyOrField (Node expression, TranslationContext<K> ctx) {
    if (KeyFieldTranslation.isKeyField(expression, ctx)) {
      return VerificationResult.SUCCESS;
    }
    return ExpressionVerification.verifyCastToIntFunction(expression, ctx, false);
  }
  
}
