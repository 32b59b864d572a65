/*
 * Builds AVG aggregates from the JDK summarizing collectors, picked by the child's Java type of
 * int, long or double. The child is translated to a primitive function, records where it is null
 * are filtered out, and the summary statistics are mapped to their average. Any other type is
 * rejected.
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

import java.util.DoubleSummaryStatistics;
import java.util.IntSummaryStatistics;
import java.util.LongSummaryStatistics;
import java.util.stream.Collectors;

class AverageTranslation 
{
    /**
     * The javaType comes from the aggregated child's metadata and chooses both the translation
     * cast and the statistics class.
     */
    static <K extends Comparable<K>> AggregateTranslationResult<K, ?> translateAverage(TranslationContext<K> ctx, String aggregateName, Node child, JavaTypes.Type javaType) {
        switch (javaType)
        {
            case INTEGER:
                {
                    final TranslationResult<BuildableToIntFunction<Record<K>>> f = ExpressionTranslation.translateAndCastToIntFunction(child, ctx, false);
                    return new AggregateTranslationResult<K, IntSummaryStatistics>(
                            aggregateName,
                            Collectors.summarizingInt(f.getTranslation()),
                            () -> "summarizingInt("+f.getExpressionString()+")", 
                            o -> (o.getCount() == 0)?null:o.getAverage(), 
                            () -> "((IntSummaryStatistics)%X%).getCount() == 0 ? null : ((IntSummaryStatistics)%X%).getAverage()"
                        ).withNullFilter(f.isNotNull());
                }
            case LONG:
                {
                    final TranslationResult<BuildableToLongFunction<Record<K>>> f = ExpressionTranslation.translateAndCastToLongFunction(child, ctx, false);
                    return new AggregateTranslationResult<K, LongSummaryStatistics>(
                            aggregateName,
                            Collectors.summarizingLong(f.getTranslation()),
                            () ->"summarizingLong("+f.getExpressionString()+")", 
                            o -> (o.getCount() == 0)?null:o.getAverage(), 
                            () -> "((LongSummaryStatistics)%X%).getCount() == 0 ? null : ((LongSummaryStatistics)%X%).getAverage()"
                        ).withNullFilter(f.isNotNull());
                }
            case DOUBLE:
                {
                    // Double values go through the double summarizer. Null handling is the same as
                    // in the integer case.
                    final TranslationResult<BuildableToDoubleFunction<Record<K>>> f = ExpressionTranslation.translateAndCastToDoubleFunction(child, ctx, false);
                    return new AggregateTranslationResult<K, DoubleSummaryStatistics>(
                            aggregateName,
                            Collectors.summarizingDouble(f.getTranslation()),
                            () -> "summarizingDouble("+f.getExpressionString()+")", 
                            o -> (o.getCount() == 0)?null:o.getAverage(), 
                            () -> "((DoubleSummaryStatistics)%X%).getCount() == 0 ? null : ((DoubleSummaryStatistics)%X%).getAverage()"
                        ).withNullFilter(f.isNotNull());
                }
            default: 
                // The message embeds the function and type, for example "AVG(STRING)", together
                // with the aggregate name.
                throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1956"), "AVG("+javaType+")", aggregateName));
        }
    }
}
