/*
 * Translates a SUM aggregate into a java.util.stream summarizing collector for int, long or double
 * values and a finisher that reads the sum from the resulting statistics. ExpressionTranslation
 * turns the argument expression into a typed record function that feeds the collector. Each branch
 * also supplies printable forms of the collector and the finisher.
 */
package de.jalbemex.adapters.tcstore.source.translation.expressions.aggregates;

import com.terracottatech.store.Record;
import com.terracottatech.store.function.BuildableToDoubleFunction;
import com.terracottatech.store.function.BuildableToIntFunction;
import com.terracottatech.store.function.BuildableToLongFunction;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.translation.TranslationResult;
import de.jalbemex.adapters.tcstore.source.translation.expressions.primitive.ExpressionTranslation;
import de.jalbemex.relational.query.Node;
import de.jalbemex.util.exception.RTMIllegalStateException;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.types.JavaTypes;

import java.util.stream.Collectors;

class SumTranslation {

  /**
   * A count of zero yields null rather than 0, so summing no values gives no result. Example:
   * values 3 and 4 give count 2 and sum 7, and the finisher returns 7.
   */
  static <K extends Comparable<K>> AggregateTranslationResult<K, ?> translateSum(TranslationContext<K> ctx, String name, Node arg, JavaTypes.Type type) {
    switch (type) {
      case INTEGER: {
        TranslationResult<BuildableToIntFunction<Record<K>>> intFunction =
            ExpressionTranslation.translateAndCastToIntFunction(arg, ctx, false);

        // IntSummaryStatistics.getSum returns a long, so the INTEGER sum comes out as a long and
        // is not bounded by the int range. The finisher text uses %X% twice, once for the count
        // check and once for the sum.
        return new AggregateTranslationResult<>(name,
            Collectors.summarizingInt(intFunction.getTranslation()),
            () -> "summarizingInt(" + intFunction.getExpressionString() + ")",
            stats -> stats.getCount() == 0 ? null : stats.getSum(),
            () -> "((IntSummaryStatistics)%X%).getCount() == 0 ? null : ((IntSummaryStatistics)%X%).getSum()")
            .withNullFilter(intFunction.isNotNull());
      }
      case LONG: {
        TranslationResult<BuildableToLongFunction<Record<K>>> longFunction =
            ExpressionTranslation.translateAndCastToLongFunction(arg, ctx, false);

        return new AggregateTranslationResult<>(name,
            Collectors.summarizingLong(longFunction.getTranslation()),
            () -> "summarizingLong(" + longFunction.getExpressionString() + ")",
            stats -> stats.getCount() == 0 ? null : stats.getSum(),
            () -> "((LongSummaryStatistics)%X%).getCount() == 0 ? null : ((LongSummaryStatistics)%X%).getSum()")
            .withNullFilter(longFunction.isNotNull());
      }
      case DOUBLE: {
        TranslationResult<BuildableToDoubleFunction<Record<K>>> doubleFunction =
            ExpressionTranslation.translateAndCastToDoubleFunction(arg, ctx, false);

        return new AggregateTranslationResult<>(name,
            Collectors.summarizingDouble(doubleFunction.getTranslation()),
            () -> "summarizingDouble(" + doubleFunction.getExpressionString() + ")",
            stats -> stats.getCount() == 0 ? null : stats.getSum(),
            () -> "((DoubleSummaryStatistics)%X%).getCount() == 0 ? null : ((DoubleSummaryStatistics)%X%).getSum()")
            .withNullFilter(doubleFunction.isNotNull());
      }
      // Other types raise RTMIllegalStateException with SUM(type) and the aggregate's name as
      // message arguments.
      default:
        throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1956"), new Object[]{"SUM(" + type + ")", name}));
    }
  }
}
