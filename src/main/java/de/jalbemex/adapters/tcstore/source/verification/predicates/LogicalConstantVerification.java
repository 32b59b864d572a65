/*
 * Verifies a LOGICAL_CONSTANT predicate. TRUE and FALSE both go to the shared boolean-constant
 * check in PredicateVerification, and any other constant type fails with a message naming that
 * type.
 */
package de.jalbemex.adapters.tcstore.source.verification.predicates;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.verification.VerificationResult;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.predicates.LogicalConstants;
import de.jalbemex.util.log.Messages;

public class LogicalConstantVerification {

	static <K extends Comparable<K>> VerificationResult verify(final Node predicate, final TranslationContext<K> ctx) {
		final LogicalConstants.Type type = LogicalConstants.getType(predicate);
		switch (type) {
		case FALSE: // Fall through
		// FALSE falls through to this case, and the flag passed on is true only for TRUE.
		case TRUE:
			return PredicateVerification.verifyBooleanConstant(type == LogicalConstants.Type.TRUE, ctx);

		default:
			return VerificationResult
					.failure(Messages.newMessage(Messages.msgId("WEPRME0616"), new Object[] { type }));
		}
	}

}
