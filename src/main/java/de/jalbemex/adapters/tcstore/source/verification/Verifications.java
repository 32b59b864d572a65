/*
 * Provides reusable checks on query nodes and operator translation results. Each check returns
 * VerificationResult.SUCCESS or a failure holding a single message, which callers can chain.
 */
package de.jalbemex.adapters.tcstore.source.verification;

import de.jalbemex.adapters.tcstore.source.translation.operators.OperatorTranslationResult;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.operators.Operators;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.metadata.FieldMetaData;
import de.jalbemex.util.records.metadata.FieldMetaDatas;
import de.jalbemex.util.records.types.RTMType;

public class Verifications
{
    /**
     * Example: expecting 2 children on a node that has 3 gives a failure whose message carries 2
     * and then 3.
     */
    public static VerificationResult verifyNumberOfChildren( Node node, int expectedChildren )
    {
        if ( node.getNumberOfChildren() == expectedChildren )
            return VerificationResult.SUCCESS;
        else
            return VerificationResult.failure( Messages.newMessage( Messages.msgId( "WEPRME1979" ), expectedChildren, node.getNumberOfChildren() ) );
    }

    /**
     * The expression must carry field metadata. Types are compared by identity.
     */
    public static VerificationResult verifyCorrectType( Node expression, RTMType expectedType )
    {
        final FieldMetaData metaData = FieldMetaDatas.getFieldMetaData( expression );
        if ( metaData.getRTMType() == expectedType )
            return VerificationResult.SUCCESS;
        else
            return VerificationResult.failure( Messages.newMessage( Messages.msgId( "WEPRME1954" ), metaData.getRTMType(), metaData.getName() ) );
    }

    /**
     * Passes only when the operator's translation produced a record stream. On failure the message
     * names the operator's type, taken from the node rather than from the translation.
     */
    public static <K extends Comparable<K>> VerificationResult verifyIsRecordStream( OperatorTranslationResult<K> operatorResult, Node operator )
    {
        if ( operatorResult.isRecordStream() )
            return VerificationResult.SUCCESS;
        else
            return VerificationResult.failure( Messages.newMessage( Messages.msgId( "WEPRME1972" ), Operators.getType( operator ) ) );
    }
}
