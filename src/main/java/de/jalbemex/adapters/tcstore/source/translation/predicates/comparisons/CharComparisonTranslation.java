/*
 * Translates a char-typed relational comparison node into a TCStore record predicate.
 * ComparisonTranslation calls it once both operands resolve to CHARACTER. Each operator case first
 * checks which operand is a constant. Two constants fold into a boolean constant predicate. One
 * constant plus a key or field becomes a comparison on the non-constant side's comparable
 * function, and two non-constants raise a translation exception. A null constant in a value
 * comparison yields the shared false result from ComparisonTranslation, while IS and IS_NOT read
 * only the left operand and become null checks.
 */
package de.jalbemex.adapters.tcstore.source.translation.predicates.comparisons;

import static de.jalbemex.adapters.tcstore.source.translation.TranslationResult.translationResult;
import static de.jalbemex.adapters.tcstore.source.translation.expressions.constants.ConstantTranslation.isConstant;
import static de.jalbemex.adapters.tcstore.source.translation.expressions.constants.ConstantTranslation.translateAndCastToConstantCharacter;
import static de.jalbemex.adapters.tcstore.source.translation.predicates.PredicateTranslation.translateBooleanConstant;

import com.terracottatech.store.Record;
import com.terracottatech.store.function.BuildableComparableFunction;
import com.terracottatech.store.function.BuildablePredicate;

import de.jalbemex.adapters.tcstore.source.translation.NotNullPredicate;
import de.jalbemex.adapters.tcstore.source.translation.TCStoreTranslation;
import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.translation.TranslationResult;
import de.jalbemex.adapters.tcstore.source.translation.expressions.KeyFieldTranslation;
import de.jalbemex.adapters.tcstore.source.translation.expressions.primitive.ExpressionTranslation;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.predicates.Comparisons;
import de.jalbemex.util.exception.RTMIllegalStateException;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.metadata.FieldMetaDatas;

import java.util.Optional;

/**
 * Holds only static helpers and keeps no instance state.
 */
public class CharComparisonTranslation {
    /**
     * Returns the built predicate with its expression string and the not-null predicate taken from
     * the translated operand. rightArgument is read only for value comparisons, so it may be null
     * for IS and IS_NOT, which is what the caller passes.
     */
    static <K extends Comparable<K>> TranslationResult<BuildablePredicate<Record<K>>> translateCharComparison(
        TranslationContext<K> ctx, Node comparison, Node leftArgument, Node rightArgument, Comparisons.Type type) {
      // Value comparisons need both operands marked case sensitive in their field metadata; if
      // either is not, translation stops with an illegal-state error before any operand is
      // translated. Null checks skip this test because they have no second operand.
      if (type != Comparisons.Type.IS &&
          type != Comparisons.Type.IS_NOT &&
          (! FieldMetaDatas.getFieldMetaData(leftArgument).isCaseSensitive() ||
              ! FieldMetaDatas.getFieldMetaData(rightArgument).isCaseSensitive())) {
        throw new RTMIllegalStateException(
            de.jalbemex.util.log.Messages.newMessage(Messages.msgId("WEPRME1993")));
      }
      
      // Every case either returns or throws, so none falls through into the next.
      switch(type) {
        case EQUAL:
          // When the constant is on the left, the predicate is built on the right operand, so the
          // ordering operators below are mirrored.
          if (isConstant(leftArgument)) {
            Optional<Character> leftValue = translateAndCastToConstantCharacter(leftArgument,ctx);
              if (isConstant(rightArgument)) {
                Optional<Character> rightValue = translateAndCastToConstantCharacter(rightArgument,ctx);
                // With both sides constant the result folds to a constant. If either value is
                // absent, both orElse fallbacks give false, so a null never compares equal.
                // Example: 'a' against 'a' gives Character.compare 0, hence true.
                return translateBooleanConstant(leftValue.map(l->rightValue.map(r->Character.compare(l,r)==0).orElse(Boolean.FALSE)).orElse(Boolean.FALSE),ctx); 
              }
              // A null constant against a key or field is turned into the shared false result
              // without translating the other operand.
              if (!leftValue.isPresent())
                return ComparisonTranslation.nullComparisonResult(ctx);
            
              // Key fields and other char expressions go through the helper below, so both yield
              // the same comparable function type.
              TranslationResult<BuildableComparableFunction<Record<K>, Character>> right = translateAndCastToCharKeyOrField(rightArgument, ctx);
              return translationResult(right.getTranslation().is(leftValue.get()),
                                       () -> right.getExpressionString() + ".is('" + leftValue.get() + "')",
                                       right.isNotNull());
          }
          else
           if (isConstant(rightArgument)) {
             // Mirror of the branch above with the constant on the right; the predicate is built
             // directly on the left operand with no operator swap.
             Optional<Character> rightValue = translateAndCastToConstantCharacter(rightArgument,ctx);
             if (!rightValue.isPresent())
               return ComparisonTranslation.nullComparisonResult(ctx);
           
             TranslationResult<BuildableComparableFunction<Record<K>, Character>> left = translateAndCastToCharKeyOrField(leftArgument, ctx);
             return translationResult(left.getTranslation().is(rightValue.get()),
                                      () -> left.getExpressionString() + ".is('" + rightValue.get() + "')",
                                      left.isNotNull());
         }
         // Reached only when neither side is a constant; such a comparison is not translated, and
         // the error names the comparison's field metadata.
         throw TCStoreTranslation.newTranslationException(
             Messages.newMessage(Messages.msgId("WEPRME1950"), FieldMetaDatas.getFieldMetaData(comparison).getName()));
        case UNEQUAL:
          if (isConstant(leftArgument)) {
            Optional<Character> leftValue = translateAndCastToConstantCharacter(leftArgument,ctx);
              if (isConstant(rightArgument)) {
                Optional<Character> rightValue = translateAndCastToConstantCharacter(rightArgument,ctx);
                // A folded inequality also gives false, not true, when either constant is null,
                // because the absent-value fallbacks are false.
                return translateBooleanConstant(leftValue.map(l->rightValue.map(r->Character.compare(l,r)!=0).orElse(Boolean.FALSE)).orElse(Boolean.FALSE),ctx); 
              }
              if (!leftValue.isPresent())
                return ComparisonTranslation.nullComparisonResult(ctx);
            
              TranslationResult<BuildableComparableFunction<Record<K>, Character>> right = translateAndCastToCharKeyOrField(rightArgument, ctx);
              // Inequality is the negation of the is predicate, and the expression string appends
              // .negate() to match it.
              return translationResult(right.getTranslation().is(leftValue.get()).negate(),
                                       () -> right.getExpressionString() + ".is('" + leftValue.get() + "')" + ".negate()",
                                       right.isNotNull());
          }
          else
           if (isConstant(rightArgument)) {
             Optional<Character> rightValue = translateAndCastToConstantCharacter(rightArgument,ctx);
             if (!rightValue.isPresent())
               return ComparisonTranslation.nullComparisonResult(ctx);
           
             TranslationResult<BuildableComparableFunction<Record<K>, Character>> left = translateAndCastToCharKeyOrField(leftArgument, ctx);
             // Same shape as the left-constant case, since inequality does not depend on operand
             // order.
             return translationResult(left.getTranslation().is(rightValue.get()).negate(),
                                      () -> left.getExpressionString() + ".is('" + rightValue.get() + "')" + ".negate()",
                       left.isNotNull());
         }
         throw TCStoreTranslation.newTranslationException(
             Messages.newMessage(Messages.msgId("WEPRME1950"), FieldMetaDatas.getFieldMetaData(comparison).getName()));
        case GREATER:
            if (isConstant(leftArgument)) {
            Optional<Character> leftValue = translateAndCastToConstantCharacter(leftArgument,ctx);
              if (isConstant(rightArgument)) {
                Optional<Character> rightValue = translateAndCastToConstantCharacter(rightArgument,ctx);
                return translateBooleanConstant(leftValue.map(l->rightValue.map(r->Character.compare(l,r)>0).orElse(Boolean.FALSE)).orElse(Boolean.FALSE),ctx); 
              }if (!leftValue.isPresent())
                return ComparisonTranslation.nullComparisonResult(ctx);
            
              TranslationResult<BuildableComparableFunction<Record<K>, Character>> right = translateAndCastToCharKeyOrField(rightArgument, ctx);
              // The operands are swapped, so the operator flips: constant 'm' > x holds exactly
              // when x < 'm', hence isLessThan on the right operand.
              return translationResult(right.getTranslation().isLessThan(leftValue.get()),
                                       () -> right.getExpressionString() + ".isLessThan('" + leftValue.get() + "')",
                                       right.isNotNull());
          }
            else
            if (isConstant(rightArgument)) {
             Optional<Character> rightValue = translateAndCastToConstantCharacter(rightArgument,ctx);
             if (!rightValue.isPresent())
               return ComparisonTranslation.nullComparisonResult(ctx);
           
             TranslationResult<BuildableComparableFunction<Record<K>, Character>> left = translateAndCastToCharKeyOrField(leftArgument, ctx);
             // With the constant on the right the operator is kept: x > 'm' becomes
             // isGreaterThan('m') on the left operand.
             return translationResult(left.getTranslation().isGreaterThan(rightValue.get()),
                 () -> left.getExpressionString() + ".isGreaterThan('" + rightValue.get() + "')",
                 left.isNotNull());
           }
         // Same rejection of two non-constant operands as for EQUAL.
         throw TCStoreTranslation.newTranslationException(
             Messages.newMessage(Messages.msgId("WEPRME1950"), FieldMetaDatas.getFieldMetaData(comparison).getName()));          
        case GREATER_EQUAL:
            if (isConstant(leftArgument)) {
            Optional<Character> leftValue = translateAndCastToConstantCharacter(leftArgument,ctx);
            if (isConstant(rightArgument)) {
              Optional<Character> rightValue = translateAndCastToConstantCharacter(rightArgument,ctx);
              return translateBooleanConstant(leftValue.map(l->rightValue.map(r->Character.compare(l,r)>=0).orElse(Boolean.FALSE)).orElse(Boolean.FALSE),ctx); 
            }         
            if (!leftValue.isPresent())
              return ComparisonTranslation.nullComparisonResult(ctx);
        
            TranslationResult<BuildableComparableFunction<Record<K>, Character>> right = translateAndCastToCharKeyOrField(rightArgument, ctx);
            // Swapped form of c >= x, which holds when x <= c. For c = 'k', a right value of 'k'
            // or 'a' passes and 'z' does not.
            return translationResult(right.getTranslation().isLessThanOrEqualTo(leftValue.get()),
                                     () -> right.getExpressionString() + ".isLessThanOrEqualTo('" + leftValue.get() + "')",
                                     right.isNotNull());
          }
        else
         if (isConstant(rightArgument)) {
           Optional<Character> rightValue = translateAndCastToConstantCharacter(rightArgument,ctx);
           if (!rightValue.isPresent())
             return ComparisonTranslation.nullComparisonResult(ctx);
         
           TranslationResult<BuildableComparableFunction<Record<K>, Character>> left = translateAndCastToCharKeyOrField(leftArgument, ctx);
           return translationResult(left.getTranslation().isGreaterThanOrEqualTo(rightValue.get()),
               () -> left.getExpressionString() + ".isGreaterThanOrEqualTo('" + rightValue.get() + "')",
               left.isNotNull());
         }
        throw TCStoreTranslation.newTranslationException(
            Messages.newMessage(Messages.msgId("WEPRME1950"), FieldMetaDatas.getFieldMetaData(comparison).getName()));
        case LESS:
          if (isConstant(leftArgument)) {
              Optional<Character> leftValue = translateAndCastToConstantCharacter(leftArgument,ctx);
              if (isConstant(rightArgument)) {
                Optional<Character> rightValue = translateAndCastToConstantCharacter(rightArgument,ctx);
                return translateBooleanConstant(leftValue.map(l->rightValue.map(r->Character.compare(l,r)<0).orElse(Boolean.FALSE)).orElse(Boolean.FALSE),ctx); 
              }              
              if (!leftValue.isPresent())
                return ComparisonTranslation.nullComparisonResult(ctx);
          
              TranslationResult<BuildableComparableFunction<Record<K>, Character>> right = translateAndCastToCharKeyOrField(rightArgument, ctx);
              // Swapped form of c < x, that is x > c.
              return translationResult(right.getTranslation().isGreaterThan(leftValue.get()),
                                       () -> right.getExpressionString() + ".isGreaterThan('" + leftValue.get() + "')",
                                       right.isNotNull());
            }
          else
           if (isConstant(rightArgument)) {
             Optional<Character> rightValue = translateAndCastToConstantCharacter(rightArgument,ctx);
             if (!rightValue.isPresent())
               return ComparisonTranslation.nullComparisonResult(ctx);
           
             TranslationResult<BuildableComparableFunction<Record<K>, Character>> left = translateAndCastToCharKeyOrField(leftArgument, ctx);
             // No swap here: x < c becomes isLessThan(c) on the left operand.
             return translationResult(left.getTranslation().isLessThan(rightValue.get()),
                                      () -> left.getExpressionString() + ".isLessThan('" + rightValue.get() + "')",
                    left.isNotNull());
           }
          throw TCStoreTranslation.newTranslationException(
              Messages.newMessage(Messages.msgId("WEPRME1950"), FieldMetaDatas.getFieldMetaData(comparison).getName()));
        case LESS_EQUAL:
          if (isConstant(leftArgument)) {
              Optional<Character> leftValue = translateAndCastToConstantCharacter(leftArgument,ctx);
              if (isConstant(rightArgument)) {
                Optional<Character> rightValue = translateAndCastToConstantCharacter(rightArgument,ctx);
                // Folded <=: 'a' <= 'a' gives compare 0, which passes, while a null on either side
                // still gives false.
                return translateBooleanConstant(leftValue.map(l->rightValue.map(r->Character.compare(l,r)<=0).orElse(Boolean.FALSE)).orElse(Boolean.FALSE),ctx);
              }  
              if (!leftValue.isPresent())
                return ComparisonTranslation.nullComparisonResult(ctx);
          
              TranslationResult<BuildableComparableFunction<Record<K>, Character>> right = translateAndCastToCharKeyOrField(rightArgument, ctx);
              // Swapped form of c <= x, that is x >= c. For c = 'b', the values 'b' and 'c' pass.
              return translationResult(right.getTranslation().isGreaterThanOrEqualTo(leftValue.get()),
                                       () -> right.getExpressionString() + ".isGreaterThanOrEqualTo('" + leftValue.get() + "')",
                                       right.isNotNull());
            }
          else
           if (isConstant(rightArgument)) {
             Optional<Character> rightValue = translateAndCastToConstantCharacter(rightArgument,ctx);
             if (!rightValue.isPresent())
               return ComparisonTranslation.nullComparisonResult(ctx);
           
             TranslationResult<BuildableComparableFunction<Record<K>, Character>> left = translateAndCastToCharKeyOrField(leftArgument, ctx);
             return translationResult(left.getTranslation().isLessThanOrEqualTo(rightValue.get()),
                                      () -> left.getExpressionString() + ".isLessThanOrEqualTo('" + rightValue.get() + "')",
                    left.isNotNull());}
           throw TCStoreTranslation.newTranslationException(
               Messages.newMessage(Messages.msgId("WEPRME1950"), FieldMetaDatas.getFieldMetaData(comparison).getName()));
        case IS: {
                if (isConstant(leftArgument)) {
                Optional<Character> leftValue = translateAndCastToConstantCharacter(leftArgument,ctx);
                // A constant left operand folds to true exactly when its value is absent, so IS on
                // a null literal is a constant true predicate.
                return translateBooleanConstant(!leftValue.isPresent(),ctx);
              }
              else {
                TranslationResult<BuildableComparableFunction<Record<K>, Character>> left = translateAndCastToCharKeyOrField(leftArgument, ctx);
                // The predicate and its string come from the negated not-null predicate of the
                // operand. NotNullPredicate.TRUE is attached as the result's not-null part in
                // place of the operand's own.
                NotNullPredicate p=  left.isNotNull().negate();
                return translationResult(p.getPredicate(),
                                         () -> p.getPredicateString(),
                                         NotNullPredicate.TRUE);
              }
        }
          case IS_NOT: {
            if (isConstant(leftArgument)) {
              Optional<Character> leftValue = translateAndCastToConstantCharacter(leftArgument,ctx);
              // IS_NOT mirrors IS: a constant folds to true when it has a value, and a field uses
              // its not-null predicate without negation.
              return translateBooleanConstant(leftValue.isPresent(),ctx);
            }
            else {
              TranslationResult<BuildableComparableFunction<Record<K>, Character>> left = translateAndCastToCharKeyOrField(leftArgument, ctx);
              NotNullPredicate p=  left.isNotNull();
              return translationResult(p.getPredicate(),
                                       () -> p.getPredicateString(),
                                       NotNullPredicate.TRUE);
            }
          }
          // Any other comparison type has no char translation and is reported with the type in the
          // message.
          default:
            throw new RTMIllegalStateException(
                Messages.newMessage(de.jalbemex.util.log.Messages.msgId("WEPRME1951"), type));
      }
  }
  
  /**
   * Turns a non-constant operand into a comparable character function over records. Key fields go
   * through key-field translation, and anything else goes through ExpressionTranslation's
   * char-function translation.
   */
  private static <K extends Comparable<K>> TranslationResult<BuildableComparableFunction<Record<K>, Character>> translateAndCastToCharKeyOrField(
      Node expression, TranslationContext<K> ctx) {
    if (KeyFieldTranslation.isKeyField(expression, ctx)) {
      return KeyFieldTranslation.translateKeyField(expression, ctx);
      }
    return ExpressionTranslation.translateAndCastToCharFunction(expression, ctx);
  }
}
