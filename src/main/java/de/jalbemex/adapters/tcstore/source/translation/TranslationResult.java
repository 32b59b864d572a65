/*
 * Pairs a translated TC Store value with its not-null predicate and a supplier of the expression's
 * readable form.
 */
package de.jalbemex.adapters.tcstore.source.translation;

import java.util.function.Supplier;

public class TranslationResult<T>
{

   private final T tcdbExpression;

   private final NotNullPredicate notNull;

   private final Supplier<String> expressionString;

   private TranslationResult(T tcdbExpression, NotNullPredicate notNull, Supplier<String> expressionString)
   {
      this.tcdbExpression = tcdbExpression;
      this.notNull = notNull;
      this.expressionString = expressionString;
   }

   public T getTranslation()
   {
      return tcdbExpression;
   }

   public NotNullPredicate isNotNull()
   {
      return notNull;
   }

   /**
    * The supplier runs on every call, so the string is built on demand and not cached.
    */
   public String getExpressionString()
   {
      return expressionString.get();
   }

   @Override
   public String toString()
   {
      return getExpressionString() + " " + isNotNull().getPredicateString();
   }

   /**
    * Argument order differs from the constructor: the string supplier comes before the predicate.
    */
   public static <T> TranslationResult<T> translationResult(
           T tcdbExpression,
           Supplier<String> expressionString,
           NotNullPredicate notNull)
   {
      return new TranslationResult<>(tcdbExpression, notNull, expressionString);
   }

}
