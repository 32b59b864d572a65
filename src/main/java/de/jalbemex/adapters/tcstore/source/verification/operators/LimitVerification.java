/*
 * Accepts every LIMIT operator: verifyLimit returns SUCCESS without inspecting the node or the
 * translation context.
 */
package de.jalbemex.adapters.tcstore.source.verification.operators;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.verification.VerificationResult;
import de.jalbemex.relational.query.Node;

public class LimitVerification {

	public static <K extends Comparable<K>> VerificationResult verifyLimit(Node operator, TranslationContext<K> ctx) {
		return VerificationResult.SUCCESS;
	}

}
