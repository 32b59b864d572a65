/*
 * Verifies the child of a sample or population variance aggregate by running the cast check that
 * matches its numeric Java type.
 */
package de.jalbemex.adapters.tcstore.source.verification.expressions.aggregates;

import com.terracottatech.store.function.Collectors;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.verification.VerificationResult;
import de.jalbemex.adapters.tcstore.source.verification.expressions.primitive.ExpressionVerification;
import de.jalbemex.relational.query.Node;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.types.JavaTypes;

public class VarianceVerification
{
    /**
     * Only int, long and double children are checked, and the same three cases and cast checks
     * apply to both variance types.
     */
    static <K extends Comparable<K>>
    VerificationResult verify( final TranslationContext<K> ctx, final String aggregateName, final Node child, final JavaTypes.Type javaType,
                               final Collectors.VarianceType varianceType )

    {
        switch ( javaType )
        {
            case INTEGER:
                return ExpressionVerification.verifyCastToIntFunction( child, ctx, false );
            case LONG:
                return ExpressionVerification.verifyCastToLongFunction( child, ctx, false );
            case DOUBLE:
                return ExpressionVerification.verifyCastToDoubleFunction( child, ctx, false );
            // Other types fail with the text VARIANCE(type); the message does not say whether the
            // sample or population form was requested.
            default:
                return VerificationResult.failure( Messages.newMessage( Messages.msgId( "WEPRME1956" ), "VARIANCE(" + javaType + ")", aggregateName ) );
        }
    }
}
