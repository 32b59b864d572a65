/*
 * Turns one aggregate node into an aggregate translation result by checking the aggregate's form
 * and then handing off to the translator for its kind. The aggregate's first child is the
 * aggregated expression, and its field metadata supplies the Java type that each per-kind
 * translator switches on. Unsupported forms fail with an RTMIllegalStateException that carries the
 * aggregate's name. The only entry point is translateAggregate, which reads the type, the mode and
 * the child before any translation.
 */
package de.jalbemex.adapters.tcstore.source.translation.expressions.aggregates;

import com.terracottatech.store.function.Collectors;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.translation.expressions.constants.ConstantTranslation;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.expressions.Aggregates;
import de.jalbemex.relational.query.expressions.Constants;
import de.jalbemex.util.exception.RTMIllegalStateException;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.metadata.FieldMetaData;
import de.jalbemex.util.records.metadata.FieldMetaDatas;
import de.jalbemex.util.records.types.JavaTypes;

public class AggregateTranslation 
{   
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <K extends Comparable<K>> AggregateTranslationResult<K, ?> translateAggregate(Node aggregate, TranslationContext<K> ctx) {
        final Aggregates.Type aggregateType = Aggregates.getType(aggregate);
        final String aggregateName = FieldMetaDatas.getFieldMetaData(aggregate).getName();
        final Node child = aggregate.getChild(0);
        
        // Only the ALL mode is translated, so any other mode is rejected before the child is
        // looked at.
        if (Aggregates.getMode(aggregate) != Aggregates.Mode.ALL)
            throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1947"), aggregateName));
        // A constant child is allowed only for COUNT with the star constant, compared by
        // reference. For example, COUNT(*) passes, while COUNT(5) or SUM(1) throws.
        if (ConstantTranslation.isConstant(child) && (aggregateType != Aggregates.Type.COUNT || Constants.getValue(child) != Constants.STAR))
            throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1948"), aggregateName));
        
        // For COUNT(*) this still reads metadata from the star constant, although CountTranslation
        // returns before using the type on that path.
        final FieldMetaData fieldMetaData = FieldMetaDatas.getFieldMetaData(child);
        final JavaTypes.Type javaType = fieldMetaData.getJavaType();
        switch (aggregateType)
        {
            case COUNT:
                return CountTranslation.translateCount(ctx, aggregateName, child, javaType);
            case MINIMUM: 
                // Case-insensitive string or character fields are rejected for MIN because the
                // minimum translation orders values through the store comparators and would not
                // apply the field's case-insensitive semantics.
                if (!fieldMetaData.isCaseSensitive() &&  (javaType == JavaTypes.Type.STRING || javaType == JavaTypes.Type.CHARACTER))
                    throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("2010")));
                return MinimumTranslation.translateMinimum(ctx, aggregateName, child, javaType);
            case MAXIMUM:
                // MAX applies the same case-insensitivity rule as MIN, because MaximumTranslation
                // orders values with the translated function's natural comparator.
                if (!fieldMetaData.isCaseSensitive() &&  (javaType == JavaTypes.Type.STRING || javaType == JavaTypes.Type.CHARACTER))
                    throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("2010")));
                return MaximumTranslation.translateMaximum(ctx, aggregateName, child, javaType);
            case SUM:
                return SumTranslation.translateSum(ctx, aggregateName, child, javaType);
            case AVERAGE:
                return AverageTranslation.translateAverage(ctx, aggregateName, child, javaType);
            // Standard deviation and variance each come in a sample and a population form, and the
            // store's variance type enum selects between them.
            case STANDARD_DEVIATION_SAMPLE:
                return StandardDeviationTranslation.translateStddev(ctx, aggregateName, child, javaType, Collectors.VarianceType.SAMPLE);
            case STANDARD_DEVIATION_POPULATION:
                return StandardDeviationTranslation.translateStddev(ctx, aggregateName, child, javaType, Collectors.VarianceType.POPULATION);
            case VARIANCE_SAMPLE:
                return VarianceTranslation.translateVariance(ctx, aggregateName, child, javaType, Collectors.VarianceType.SAMPLE);
            case VARIANCE_POPULATION:
                return VarianceTranslation.translateVariance(ctx, aggregateName, child, javaType, Collectors.VarianceType.POPULATION);
            // Reached for any aggregate type not listed above. The message reports both the type
            // and the aggregate name.
            default:
                throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1956"), aggregateType, aggregateName));
        }   
    }
}
