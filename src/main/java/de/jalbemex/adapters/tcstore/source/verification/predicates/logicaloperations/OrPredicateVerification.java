/*
 * Verifies an OR predicate with the same combination as AND: every child predicate is verified,
 * and the results are joined with VerificationResult.and starting from SUCCESS, so each disjunct
 * must verify on its own.
 */
package de.jalbemex.adapters.tcstore.source.verification.predicates.logicaloperations;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.verification.VerificationResult;
import de.jalbemex.adapters.tcstore.source.verification.predicates.PredicateVerification;
import de.jalbemex.relational.query.Node;

import java.util.Iterator;

public class OrPredicateVerification {

  static<K extends Comparable<K>> VerificationResult verify (Node op, TranslationContext<K> ctx) {
    VerificationResult result = VerificationResult.SUCCESS;
    Iterator<Node> children = op.getChildren();
    while (children.hasNext()) {
      result = result.and(PredicateVerification.verifyPredicate(children.next(), ctx));
    }
    // A null combined result is replaced by the result of verifying the boolean constant false.
    if (result == null) {
      return PredicateVerification.verifyBooleanConstant(false, ctx);
    }
    else {
      return result;
    }
  }
  
}
