/*
 * Verifies the child of a COUNT aggregate. A star constant is accepted outright; any other child
 * must be readable under its Java type. Unlike the numeric aggregates, COUNT also accepts string,
 * character, boolean and byte-array children.
 */
package de.jalbemex.adapters.tcstore.source.verification.expressions.aggregates;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.verification.VerificationResult;
import de.jalbemex.adapters.tcstore.source.verification.expressions.primitive.ExpressionVerification;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.expressions.Constants;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.types.JavaTypes;

public class CountVerification
{
    static <K extends Comparable<K>>
    VerificationResult verify( final TranslationContext<K> ctx, final String aggregateName, final Node child, final JavaTypes.Type javaType )
    {
        // The constant type check runs first, so IS_STAR is tested only on constant nodes.
        // COUNT(*) succeeds without any per-type check.
        if ( (Boolean) Constants.TYPE_CHECK.call( child ) && Constants.IS_STAR.test( child ) )
            return VerificationResult.SUCCESS;
        else
        {
            // For a child that is not a star, its Java type picks the cast check, and the numeric
            // types pass false as the extra flag.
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
                case BYTE_ARRAY:
                    return ExpressionVerification.verifyCastToBytesFunction( child, ctx );
                // Other types fail with a message such as COUNT(type) together with the aggregate
                // name.
                default:
                    return VerificationResult.failure( Messages.newMessage( Messages.msgId( "WEPRME1956" ), "COUNT(" + javaType + ")", aggregateName ) );
            }
        }
    }
}
