/*
 * Translates a VARIANCE aggregate into a variance collector from the store's Collectors for int,
 * long or double values, passing through the caller's VarianceType. The collector produces an
 * Optional<Double>, and the finisher only unwraps it, returning null when it is empty. The
 * standard deviation translation uses the same collectors and differs only in taking a square root
 * at this step.
 */
package de.jalbemex.adapters.tcstore.source.translation.expressions.aggregates;

import com.terracottatech.store.Record;
import com.terracottatech.store.function.BuildableToDoubleFunction;
import com.terracottatech.store.function.BuildableToIntFunction;
import com.terracottatech.store.function.BuildableToLongFunction;
import com.terracottatech.store.function.Collectors;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.translation.TranslationResult;
import de.jalbemex.adapters.tcstore.source.translation.expressions.primitive.ExpressionTranslation;
import de.jalbemex.relational.query.Node;
import de.jalbemex.util.exception.RTMIllegalStateException;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.types.JavaTypes;

import java.util.Optional;

class VarianceTranslation {

  /**
   * Example: if the collector yields Optional[6.25], the result is 6.25, and an empty Optional
   * gives null. The VarianceType constant is also printed into the collector text as
   * VarianceType.<name>.
   */
  static <K extends Comparable<K>> AggregateTranslationResult<K, Optional<Double>> translateVariance(
      TranslationContext<K> ctx, String name, Node arg, JavaTypes.Type type, Collectors.VarianceType varianceType) {

    switch (type) {
      case INTEGER: {
        TranslationResult<BuildableToIntFunction<Record<K>>> intFunction =
            ExpressionTranslation.translateAndCastToIntFunction(arg, ctx, false);

        // The argument's isNotNull() is passed to withNullFilter, as in every branch, tying the
        // null check to the expression being measured.
        return new AggregateTranslationResult<>(name,
            Collectors.varianceOfInt(intFunction.getTranslation(), varianceType),
            () -> "varianceOf(" + intFunction.getExpressionString() + ", VarianceType." + varianceType + ")",
            opt -> opt.orElse(null),
            () -> "((Optional<Double>)%X%).orElse(null)")
            .withNullFilter(intFunction.isNotNull());
      }
      case LONG: {
        TranslationResult<BuildableToLongFunction<Record<K>>> longFunction =
            ExpressionTranslation.translateAndCastToLongFunction(arg, ctx, false);

        return new AggregateTranslationResult<>(name,
            Collectors.varianceOfLong(longFunction.getTranslation(), varianceType),
            () -> "varianceOf(" + longFunction.getExpressionString() + ", VarianceType." + varianceType + ")",
            opt -> opt.orElse(null),
            () -> "((Optional<Double>)%X%).orElse(null)")
            .withNullFilter(longFunction.isNotNull());
      }
      case DOUBLE: {
        TranslationResult<BuildableToDoubleFunction<Record<K>>> doubleFunction =
            ExpressionTranslation.translateAndCastToDoubleFunction(arg, ctx, false);

        return new AggregateTranslationResult<>(name,
            Collectors.varianceOfDouble(doubleFunction.getTranslation(), varianceType),
            () -> "varianceOf(" + doubleFunction.getExpressionString() + ", VarianceType." + varianceType + ")",
            opt -> opt.orElse(null),
            () -> "((Optional<Double>)%X%).orElse(null)")
            .withNullFilter(doubleFunction.isNotNull());
      }
      // Types other than INTEGER, LONG and DOUBLE raise RTMIllegalStateException with
      // VARIANCE(type) and the aggregate's name as message arguments.
      default:
        throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1956"), new Object[]{"VARIANCE(" + type + ")", name}));
    }
  }
}
