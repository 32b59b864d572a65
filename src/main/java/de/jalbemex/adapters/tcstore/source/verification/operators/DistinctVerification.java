/*
 * Accepts every DISTINCT operator: verifyDistinct ignores both the node and the context and always
 * returns SUCCESS.
 */
package de.jalbemex.adapters.tcstore.source.verification.operators;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.verification.VerificationResult;
import de.jalbemex.relational.query.Node;

public class DistinctVerification {

	public static <K extends Comparable<K>> VerificationResult verifyDistinct(Node operator, TranslationContext<K> ctx) {
		return VerificationResult.SUCCESS;
	}

}
