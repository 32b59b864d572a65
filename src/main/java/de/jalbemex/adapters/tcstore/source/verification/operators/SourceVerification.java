/*
 * Accepts every SOURCE operator: verifySource returns SUCCESS without reading the node or the
 * context, so no source operator is rejected by this check.
 */
package de.jalbemex.adapters.tcstore.source.verification.operators;

import static de.jalbemex.adapters.tcstore.source.verification.VerificationResult.SUCCESS;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.verification.VerificationResult;
import de.jalbemex.relational.query.Node;

public class SourceVerification {

	public static <K extends Comparable<K>> VerificationResult verifySource(Node operator, TranslationContext<K> ctx) {
		return SUCCESS;
	}

}
