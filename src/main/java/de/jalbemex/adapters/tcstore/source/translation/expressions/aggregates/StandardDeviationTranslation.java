/*
 * Translates a standard deviation aggregate into a variance collector from the store's Collectors
 * and a finisher that takes the square root of the collected variance. ExpressionTranslation first
 * turns the argument expression into an int, long or double record function. The caller's
 * VarianceType is passed to the collector unchanged and is also printed into the collector's text
 * form.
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

class StandardDeviationTranslation {

  /**
   * Example: a collected variance of 6.25 is finished to 2.5 by Math::sqrt, while an empty
   * Optional skips the square root and yields null. Types other than INTEGER, LONG and DOUBLE are
   * rejected.
   */
  static <K extends Comparable<K>> AggregateTranslationResult<K, Optional<Double>> translateStddev(
      TranslationContext<K> ctx, String name, Node arg, JavaTypes.Type type, Collectors.VarianceType varianceType) {

    switch (type) {
      case INTEGER: {
        TranslationResult<BuildableToIntFunction<Record<K>>> intFunction =
            ExpressionTranslation.translateAndCastToIntFunction(arg, ctx, false);

        // The printed collector names VarianceType.<constant> so the text shows which variance
        // kind was chosen. The finisher text casts %X% to Optional<Double>, matching what the
        // collector produces. As in every branch, the argument's isNotNull() goes to
        // withNullFilter.
        return new AggregateTranslationResult<>(name,
            Collectors.varianceOfInt(intFunction.getTranslation(), varianceType),
            () -> "varianceOf(" + intFunction.getExpressionString() + ", VarianceType." + varianceType + ")",
            opt -> opt.map(Math::sqrt).orElse(null),
            () -> "((Optional<Double>)%X%).map(Math::sqrt).orElse(null)")
            .withNullFilter(intFunction.isNotNull());
      }
      case LONG: {
        TranslationResult<BuildableToLongFunction<Record<K>>> longFunction =
            ExpressionTranslation.translateAndCastToLongFunction(arg, ctx, false);

        return new AggregateTranslationResult<>(name,
            Collectors.varianceOfLong(longFunction.getTranslation(), varianceType),
            () -> "varianceOf(" + longFunction.getExpressionString() + ", VarianceType." + varianceType + ")",
            opt -> opt.map(Math::sqrt).orElse(null),
            () -> "((Optional<Double>)%X%).map(Math::sqrt).orElse(null)")
            .withNullFilter(longFunction.isNotNull());
      }
      case DOUBLE: {
        TranslationResult<BuildableToDoubleFunction<Record<K>>> doubleFunction =
            ExpressionTranslation.translateAndCastToDoubleFunction(arg, ctx, false);

        return new AggregateTranslationResult<>(name,
            Collectors.varianceOfDouble(doubleFunction.getTranslation(), varianceType),
            () -> "varianceOf(" + doubleFunction.getExpressionString() + ", VarianceType." + varianceType + ")",
            opt -> opt.map(Math::sqrt).orElse(null),
            () -> "((Optional<Double>)%X%).map(Math::sqrt).orElse(null)")
            .withNullFilter(doubleFunction.isNotNull());
      }
      // Unsupported types raise RTMIllegalStateException with STDDEV(type) and the aggregate's
      // name as message arguments.
      default:
        throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1956"), new Object[]{"STDDEV(" + type + ")", name}));
    }
  }
}
