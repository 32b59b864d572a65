/*
 * Verifies that the child of an AVG aggregate can be read as an int, long or double, chosen by its
 * Java type.
 */
package de.jalbemex.adapters.tcstore.source.verification.expressions.aggregates;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.verification.VerificationResult;
import de.jalbemex.adapters.tcstore.source.verification.expressions.primitive.ExpressionVerification;
import de.jalbemex.relational.query.Node;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.types.JavaTypes;

public class AverageVerification
{
    /**
     * Each numeric type defers to the matching ExpressionVerification cast check and always passes
     * false as the third argument.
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
            // Any other type fails with a message built from the text AVG(type), for example
            // AVG(STRING), together with the aggregate name.
            default:
                return VerificationResult.failure( Messages.newMessage( Messages.msgId( "WEPRME1956" ), "AVG(" + javaType + ")", aggregateName ) );
        }
    }
}
