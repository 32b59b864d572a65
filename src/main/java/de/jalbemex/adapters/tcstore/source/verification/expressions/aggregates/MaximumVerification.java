/*
 * Verifies the child of a MAX aggregate by running the ExpressionVerification cast check that
 * matches its Java type.
 */
package de.jalbemex.adapters.tcstore.source.verification.expressions.aggregates;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.verification.VerificationResult;
import de.jalbemex.adapters.tcstore.source.verification.expressions.primitive.ExpressionVerification;
import de.jalbemex.relational.query.Node;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.types.JavaTypes;

public class MaximumVerification
{
    /**
     * Numeric, string, character and boolean children are checked. Byte arrays, which COUNT
     * allows, fall to the default failure here. Case sensitivity of string fields is checked by
     * AggregateVerification after this returns.
     */
    static <K extends Comparable<K>>
    VerificationResult verify( final TranslationContext<K> ctx, final String aggregateName, final Node child, final JavaTypes.Type javaType )
    {
        switch ( javaType )
        {
            case INTEGER:
                return ExpressionVerification.verifyCastToIntFunction( child, ctx, false );
            case LONG:
                return ExpressionVerification.verifyCastToLongFunction( child, ctx, false );
            case DOUBLE:
                return ExpressionVerification.verifyCastToDoubleFunction( child, ctx, false );
            case STRING:
                return ExpressionVerification.verifyCastToStringFunction( child, ctx );
            case CHARACTER:
                return ExpressionVerification.verifyCastToCharFunction( child, ctx );
            case BOOLEAN:
                return ExpressionVerification.verifyCastToBooleanFunction( child, ctx );
            // The failure text embeds MAX(type), for example MAX(BYTE_ARRAY), together with the
            // aggregate name.
            default:
                return VerificationResult.failure( Messages.newMessage( Messages.msgId( "WEPRME1956" ), "MAX(" + javaType + ")", aggregateName ) );
        }
    }
}
