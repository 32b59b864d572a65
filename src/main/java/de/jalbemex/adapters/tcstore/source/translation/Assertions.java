/*
 * Wraps three checks from Verifications so that they throw instead of returning a result: an
 * expression's type, a node's number of children, and whether an operator translation yielded a
 * record stream. All three go through assertSuccess, which turns the failures of a verification
 * into an RTMIllegalStateException.
 */
package de.jalbemex.adapters.tcstore.source.translation;

import de.jalbemex.adapters.tcstore.source.translation.operators.OperatorTranslationResult;
import de.jalbemex.adapters.tcstore.source.verification.VerificationResult;
import de.jalbemex.adapters.tcstore.source.verification.Verifications;
import de.jalbemex.relational.query.Node;
import de.jalbemex.util.exception.RTMIllegalStateException;
import de.jalbemex.util.log.LocalizableMessageList;
import de.jalbemex.util.records.types.RTMType;

/**
 * The throwing twins of {@link Verifications}: each check that fails there throws an {@link RTMIllegalStateException}
 * with the same message here.
 */
public class Assertions {

    /**
     * Throws when verifyCorrectType reports that the expression does not have the expected RTM
     * type.
     */
    public static void assertCorrectType(final Node expression, final RTMType expectedType) {
        assertSuccess(Verifications.verifyCorrectType(expression, expectedType));
    }

    /**
     * Throws when verifyNumberOfChildren rejects the node for the expected child count.
     */
    public static void assertNumberOfChildren(final Node node, final int expectedChildren) {
        assertSuccess(Verifications.verifyNumberOfChildren(node, expectedChildren));
    }

    /**
     * @return the given result, which is a record stream
     */
    public static <K extends Comparable<K>> OperatorTranslationResult<K> assertIsRecordStream(final OperatorTranslationResult<K> result,
                                                                                            final Node operator) {
        // On success the same result is returned unchanged, so callers can use this check inline.
        assertSuccess(Verifications.verifyIsRecordStream(result, operator));
        return result;
    }

    private static void assertSuccess(final VerificationResult verificationResult) {
        // A successful verification returns quietly; a failed one throws with all of its failure
        // messages in one LocalizableMessageList.
        if (!verificationResult.isVerificationSuccess()) {
            throw new RTMIllegalStateException(new LocalizableMessageList(verificationResult.failures()));
        }
    }
}
