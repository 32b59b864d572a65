/*
 * Verifies a NOT predicate by verifying only its first child predicate; the negation adds no check
 * of its own, so the result is that child's result.
 */
package de.jalbemex.adapters.tcstore.source.verification.predicates.logicaloperations;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.verification.VerificationResult;
import de.jalbemex.adapters.tcstore.source.verification.predicates.PredicateVerification;
import de.jalbemex.relational.query.Node;

public class NotPredicateVerification {
  
  static<K extends Comparable<K>> VerificationResult verify (Node op, TranslationContext<K> ctx) {
    return PredicateVerification.verifyPredicate(op.getChild(0), ctx);
  }

}
