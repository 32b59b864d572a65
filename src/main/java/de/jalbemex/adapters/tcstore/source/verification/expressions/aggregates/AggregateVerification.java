/*
 * Checks whether an aggregate expression can be handed to the store. It first rejects unsupported
 * forms, then routes to a per-aggregate verifier chosen by the aggregate type. The aggregate's
 * name, taken from its field metadata, is passed down so that every failure message can identify
 * it. The child's Java type, taken from the child's own metadata, decides which cast check each
 * verifier runs.
 */
package de.jalbemex.adapters.tcstore.source.verification.expressions.aggregates;

import com.terracottatech.store.function.Collectors;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.translation.expressions.constants.ConstantTranslation;
import de.jalbemex.adapters.tcstore.source.verification.VerificationResult;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.expressions.Aggregates;
import de.jalbemex.relational.query.expressions.Constants;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.metadata.FieldMetaData;
import de.jalbemex.util.records.metadata.FieldMetaDatas;
import de.jalbemex.util.records.types.JavaTypes;

public class AggregateVerification
{
    /**
     * Only the first child is inspected. The checks run in the order mode, star usage, then type,
     * and each early return stops at the first failing rule with a single message.
     */
    public static <K extends Comparable<K>> VerificationResult verifyAggregate( final Node aggregate, final TranslationContext<K> ctx )
    {
        final Aggregates.Type aggregateType = Aggregates.getType( aggregate );
        // Both the aggregate and its child must carry field metadata.
        final String aggregateName = FieldMetaDatas.getFieldMetaData( aggregate ).getName();

        // Extract child
        final Node child = aggregate.getChild( 0 );

        final Aggregates.Mode mode = Aggregates.getMode( aggregate );
        // Any mode other than ALL fails before the child is examined.
        if ( mode != Aggregates.Mode.ALL )
            return VerificationResult.failure( Messages.newMessage( Messages.msgId( "WEPRME1947" ), aggregateName ) );
        // A star constant is accepted only under COUNT; for any other aggregate it fails here,
        // before the child's metadata is read.
        if ( ConstantTranslation.isConstant( child ) && aggregateType != Aggregates.Type.COUNT && Constants.IS_STAR.test( child ) )
            return VerificationResult.failure( Messages.newMessage( Messages.msgId( "WEPRME1948" ), aggregateName ) );

        final FieldMetaData fieldMetaData = FieldMetaDatas.getFieldMetaData( child );
        final JavaTypes.Type javaType = fieldMetaData.getJavaType();
        switch ( aggregateType )
        {
            case COUNT:
                return CountVerification.verify( ctx, aggregateName, child, javaType );
            case MINIMUM:
                VerificationResult result = MinimumVerification.verify( ctx, aggregateName, child, javaType );
                // Case-insensitive string or character fields get an extra failure on top of the
                // type check. If the type check succeeded, result.and returns just this failure;
                // if it already failed, the message is appended to its list.
                if ( !fieldMetaData.isCaseSensitive() && ( javaType == JavaTypes.Type.STRING || javaType == JavaTypes.Type.CHARACTER ) )
                    result = result.and( VerificationResult.failure( Messages.newMessage( Messages.msgId( "WEPRME2010" ) ) ) );
                return result;
            case MAXIMUM:
                result = MaximumVerification.verify( ctx, aggregateName, child, javaType );
                if ( !fieldMetaData.isCaseSensitive() && ( javaType == JavaTypes.Type.STRING || javaType == JavaTypes.Type.CHARACTER ) )
                    result = result.and( VerificationResult.failure( Messages.newMessage( Messages.msgId( "WEPRME2010" ) ) ) );
                return result;
            case SUM:
                return SumVerification.verify( ctx, aggregateName, child, javaType );
            case AVERAGE:
                return AverageVerification.verify( ctx, aggregateName, child, javaType );
            // Both standard-deviation variants, and below both variance variants, route to one
            // verifier and differ only in the VarianceType they pass.
            case STANDARD_DEVIATION_SAMPLE:
                return StandardDeviationVerification.verify( ctx, aggregateName, child, javaType, Collectors.VarianceType.SAMPLE );
            case STANDARD_DEVIATION_POPULATION:
                return StandardDeviationVerification.verify( ctx, aggregateName, child, javaType, Collectors.VarianceType.POPULATION );
            case VARIANCE_SAMPLE:
                return VarianceVerification.verify( ctx, aggregateName, child, javaType, Collectors.VarianceType.SAMPLE );
            case VARIANCE_POPULATION:
                return VarianceVerification.verify( ctx, aggregateName, child, javaType, Collectors.VarianceType.POPULATION );
            // Aggregate types without a case here fail with a message carrying the type and the
            // aggregate name.
            default:
                return VerificationResult.failure( Messages.newMessage( Messages.msgId( "WEPRME1956" ), aggregateType, aggregateName ) );
        }
    }
}
