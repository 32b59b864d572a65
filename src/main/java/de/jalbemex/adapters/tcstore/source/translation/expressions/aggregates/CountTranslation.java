/*
 * Builds COUNT aggregates that always count records with the JDK counting collector. What varies
 * is which records reach it. COUNT(*) counts every record, while a counted expression is
 * translated according to its Java type only to obtain its not-null predicate. That predicate then
 * filters the collector through AggregateTranslationResult.withNullFilter. The result mapping is
 * the identity, so the final value is the Long count.
 */
package de.jalbemex.adapters.tcstore.source.translation.expressions.aggregates;

import com.terracottatech.store.Record;
import com.terracottatech.store.function.BuildableComparableFunction;
import com.terracottatech.store.function.BuildableFunction;
import com.terracottatech.store.function.BuildableStringFunction;
import com.terracottatech.store.function.BuildableToDoubleFunction;
import com.terracottatech.store.function.BuildableToIntFunction;
import com.terracottatech.store.function.BuildableToLongFunction;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.translation.TranslationResult;
import de.jalbemex.adapters.tcstore.source.translation.expressions.primitive.ExpressionTranslation;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.expressions.Constants;
import de.jalbemex.util.exception.RTMIllegalStateException;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.types.JavaTypes;

import java.util.stream.Collectors;

class CountTranslation 
{
    /**
     * The unchecked warning comes from the raw Collectors.counting() call, whose element type is
     * inferred as Record<K>.
     */
    @SuppressWarnings("unchecked")
    static <K extends Comparable<K>> AggregateTranslationResult<K, Long> translateCount(TranslationContext<K> ctx, String aggregateName, Node child, JavaTypes.Type javaType) {
        // The cast unboxes the type check's result. The star test is evaluated only for constant
        // nodes, and for the star this path applies no null filter, so every record is counted.
        if ((Boolean) Constants.TYPE_CHECK.call(child) && Constants.IS_STAR.test(child))
            return new AggregateTranslationResult<K, Long>(aggregateName, Collectors.counting(), () -> "counting()", r -> r, () -> "%X%");
        // For every other child, the switch picks the matching typed translation only to learn
        // when that child is null.
        switch (javaType)
        {
            case INTEGER:
                {
                    // The translated function itself is never applied. Only its not-null predicate
                    // is used.
                    TranslationResult<BuildableToIntFunction<Record<K>>> f = ExpressionTranslation.translateAndCastToIntFunction(child, ctx, false);
                    return new AggregateTranslationResult<K, Long>(
                            aggregateName,
                            Collectors.counting(),
                            () -> "counting()", 
                            r -> r, 
                            () -> "%X%"
                        ).withNullFilter(f.isNotNull());
                }
            case LONG:
                {
                    // Long children follow the same pattern. Only the not-null predicate from the
                    // long translation matters.
                    TranslationResult<BuildableToLongFunction<Record<K>>> f = ExpressionTranslation.translateAndCastToLongFunction(child, ctx, false);
                    return new AggregateTranslationResult<K, Long>(
                            aggregateName,
                            Collectors.counting(),
                            () -> "counting()", 
                            r -> r, 
                            () -> "%X%"
                        ).withNullFilter(f.isNotNull());
                }
            case DOUBLE:
                {
                    // Double children follow the same pattern. The double translation supplies the
                    // not-null predicate.
                    TranslationResult<BuildableToDoubleFunction<Record<K>>> f = ExpressionTranslation.translateAndCastToDoubleFunction(child, ctx, false);
                    return new AggregateTranslationResult<K, Long>(
                            aggregateName,
                            Collectors.counting(),
                            () -> "counting()", 
                            r -> r, 
                            () -> "%X%"
                        ).withNullFilter(f.isNotNull());
                }
            case STRING:
                {
                    // The string and character cases use translations that take no third argument,
                    // unlike the numeric ones.
                    TranslationResult<BuildableStringFunction<Record<K>>> f = ExpressionTranslation.translateAndCastToStringFunction(child, ctx);
                    return new AggregateTranslationResult<K, Long>(
                            aggregateName,
                            Collectors.counting(),
                            () -> "counting()", 
                            r -> r, 
                            () -> "%X%"
                        ).withNullFilter(f.isNotNull());
                }
            case CHARACTER:
                {
                    // Character children follow the same pattern, with the not-null predicate
                    // taken from the character translation.
                    TranslationResult<BuildableComparableFunction<Record<K>, Character>> f = ExpressionTranslation.translateAndCastToCharFunction(child, ctx);
                    return new AggregateTranslationResult<K, Long>(
                            aggregateName,
                            Collectors.counting(),
                            () -> "counting()", 
                            r -> r, 
                            () -> "%X%"
                        ).withNullFilter(f.isNotNull());
                }
            case BOOLEAN:
                {
                    // Boolean children are counted on the same basis: one per record whose value
                    // is not null.
                    TranslationResult<BuildableComparableFunction<Record<K>, Boolean>> f = ExpressionTranslation.translateAndCastToBooleanFunction(child, ctx);
                    return new AggregateTranslationResult<K, Long>(
                            aggregateName,
                            Collectors.counting(),
                            () -> "counting()", 
                            r -> r, 
                            () -> "%X%"
                        ).withNullFilter(f.isNotNull());
                }
            case BYTE_ARRAY:
                {
                    // Byte arrays can be counted even though MAX offers no branch for them.
                    TranslationResult<BuildableFunction<Record<K>, byte[]>> f = ExpressionTranslation.translateAndCastToBytesFunction(child, ctx);
                    return new AggregateTranslationResult<K, Long>(
                            aggregateName,
                            Collectors.counting(),
                            () -> "counting()", 
                            r -> r, 
                            () -> "%X%"
                        ).withNullFilter(f.isNotNull());
                }
            default: 
                // Reached for any Java type without a branch above.
                throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1956"), "COUNT("+javaType+")", aggregateName));
        }
    }
}
