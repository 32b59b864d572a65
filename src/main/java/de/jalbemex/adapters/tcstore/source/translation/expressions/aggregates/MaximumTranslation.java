/*
 * Builds MAX aggregates by selecting the record whose translated child value is greatest and then
 * re-reading that value from it. Each branch translates the child according to its Java type and
 * orders records with the translated function's comparator through Collectors.maxBy. A mapping
 * applies the same function to the winning record, or yields null when no record remained. Records
 * where the child is null are filtered out before the comparison.
 */
package de.jalbemex.adapters.tcstore.source.translation.expressions.aggregates;

import com.terracottatech.store.Record;
import com.terracottatech.store.function.BuildableComparableFunction;
import com.terracottatech.store.function.BuildableStringFunction;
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

import java.util.Optional;
import java.util.stream.Collectors;

class MaximumTranslation 
{
    static <K extends Comparable<K>> AggregateTranslationResult<K, ?> translateMaximum(TranslationContext<K> ctx, String aggregateName, Node child, JavaTypes.Type javaType) {
        // The dataset's key type name is used only inside the generated source strings, to write
        // the Optional<Record<...>> cast.
        String keyType = ctx.datasetReader().getKeyType().getJDKType().getSimpleName();
        switch (javaType)
        {
            case INTEGER: 
                {
                    final TranslationResult<BuildableToIntFunction<Record<K>>> f = ExpressionTranslation.translateAndCastToIntFunction(child, ctx, false);
                    return new AggregateTranslationResult<K, Optional<Record<K>>>(
                            aggregateName,
                            Collectors.maxBy(f.getTranslation().asComparator()),
                                    () -> "maxBy(" + f.getExpressionString() + ".asComparator())", 
                                    o -> o.map(t -> f.getTranslation().applyAsInt(t)).orElse(null), 
                                    () -> "((Optional<Record<"+keyType+">>)%X%).map(t -> "+f.getExpressionString()+".applyAsInt(t)).orElse(null)"
                                    ).withNullFilter(f.isNotNull());
                }
            case LONG:    
            {
                final TranslationResult<BuildableToLongFunction<Record<K>>> f = ExpressionTranslation.translateAndCastToLongFunction(child, ctx, false);
                return new AggregateTranslationResult<K, Optional<Record<K>>>(
                        aggregateName,
                        Collectors.maxBy(f.getTranslation().asComparator()),
                                () -> "maxBy(" + f.getExpressionString() + ".asComparator())", 
                                o -> o.map(t -> f.getTranslation().applyAsLong(t)).orElse(null), 
                                () -> "((Optional<Record<"+keyType+">>)%X%).map(t -> "+f.getExpressionString()+".applyAsLong(t)).orElse(null)"
                                ).withNullFilter(f.isNotNull());
            }
            case DOUBLE:
                {
                    final TranslationResult<BuildableToDoubleFunction<Record<K>>> f = ExpressionTranslation.translateAndCastToDoubleFunction(child, ctx, false);
                    return new AggregateTranslationResult<K, Optional<Record<K>>>(
                            aggregateName,
                            Collectors.maxBy(f.getTranslation().asComparator()),
                                    () -> "maxBy(" + f.getExpressionString() + ".asComparator())", 
                                    o -> o.map(t -> f.getTranslation().applyAsDouble(t)).orElse(null), 
                                    () -> "((Optional<Record<"+keyType+">>)%X%).map(t -> "+f.getExpressionString()+".applyAsDouble(t)).orElse(null)"
                                    ).withNullFilter(f.isNotNull());
                } 
            case STRING: 
            {
                final TranslationResult<BuildableStringFunction<Record<K>>> f = ExpressionTranslation.translateAndCastToStringFunction(child, ctx);
                return new AggregateTranslationResult<K, Optional<Record<K>>>(
                        aggregateName,
                        Collectors.maxBy(f.getTranslation().asComparator()),
                                () -> "maxBy(" + f.getExpressionString() + ".asComparator())", 
                                o -> o.map(f.getTranslation()).orElse(null), 
                                () -> "((Optional<Record<"+keyType+">>)%X%).map(" + f.getExpressionString()+ ").orElse(null)"
                                ).withNullFilter(f.isNotNull());
            }
            case CHARACTER: 
                {
                    // Character values are compared through their function's comparator. As with
                    // strings, case-insensitive fields never reach this branch.
                    final TranslationResult<BuildableComparableFunction<Record<K>, Character>> f = ExpressionTranslation.translateAndCastToCharFunction(child, ctx);
                    return new AggregateTranslationResult<K, Optional<Record<K>>>(
                            aggregateName,
                            Collectors.maxBy(f.getTranslation().asComparator()),
                                    () -> "maxBy(" + f.getExpressionString() + ".asComparator())", 
                                    o -> o.map(f.getTranslation()).orElse(null), 
                                    () -> "((Optional<Record<"+keyType+">>)%X%).map(" + f.getExpressionString()+ ").orElse(null)"
                                    ).withNullFilter(f.isNotNull());
                } 
            case BOOLEAN: 
                {
                    // Boolean values follow the Boolean ordering, in which true ranks above false.
                    final TranslationResult<BuildableComparableFunction<Record<K>, Boolean>> f = ExpressionTranslation.translateAndCastToBooleanFunction(child, ctx);
                    return new AggregateTranslationResult<K, Optional<Record<K>>>(
                            aggregateName,
                            Collectors.maxBy(f.getTranslation().asComparator()),
                                    () -> "maxBy(" + f.getExpressionString() + ".asComparator())", 
                                    o -> o.map(f.getTranslation()).orElse(null), 
                                    () -> "((Optional<Record<"+keyType+">>)%X%).map(" + f.getExpressionString()+ ").orElse(null)"
                                    ).withNullFilter(f.isNotNull());
                } 
            default: 
                // Types without a branch, such as byte arrays, are rejected with a message like
                // "MAX(BYTE_ARRAY)".
                throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1956"), "MAX("+javaType+")", aggregateName));
        }
    }
}
