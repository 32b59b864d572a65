/*
 * Accepts every IDENTITY operator: verifyIdentity returns SUCCESS without inspecting the node or
 * the translation context.
 */
package de.jalbemex.adapters.tcstore.source.verification.operators;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.verification.VerificationResult;
import de.jalbemex.relational.query.Node;

public class IdentityVerification {

	public static <K extends Comparable<K>> VerificationResult verifyIdentity(Node operator, TranslationContext<K> ctx) {
		return VerificationResult.SUCCESS;
	}

}
