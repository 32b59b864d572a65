/*
 * Accepts a SELECTION operator exactly when its predicate is accepted: verifySelection fetches the
 * SELECTION->PREDICATE node and returns PredicateVerification's result for it unchanged.
 */
package de.jalbemex.adapters.tcstore.source.verification.operators;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.verification.VerificationResult;
import de.jalbemex.adapters.tcstore.source.verification.predicates.PredicateVerification;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.Nodes;

public class SelectionVerification {

	public static <K extends Comparable<K>> VerificationResult verifySelection(Node operator, TranslationContext<K> ctx) {
		return PredicateVerification.verifyPredicate(Nodes.getNode(operator, "SELECTION->PREDICATE"), ctx);
	}
}
