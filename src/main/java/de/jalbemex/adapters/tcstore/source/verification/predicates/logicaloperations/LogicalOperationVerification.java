/*
 * Dispatches a logical operation node to the verifier for its type: AND, OR, NOT and IN each go to
 * their own class, and any other type yields a failure whose message names the type.
 */
package de.jalbemex.adapters.tcstore.source.verification.predicates.logicaloperations;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.verification.VerificationResult;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.predicates.LogicalOperations;
import de.jalbemex.util.log.Messages;

public class LogicalOperationVerification {

  public static<K extends Comparable<K>,E extends Comparable<E>> VerificationResult verify (Node op, TranslationContext<K> ctx) {
    LogicalOperations.Type type = LogicalOperations.getType(op);
    switch (type) {
    case AND:
      return AndPredicateVerification.verify(op, ctx);
    case OR:
      return OrPredicateVerification.verify(op, ctx);
    case NOT:
      return NotPredicateVerification.verify(op, ctx);
    case IN:
      return InPredicateVerification.verify(op, ctx);
    // Logical operation types without a verifier of their own end here as failures rather than
    // being passed on.
    default:
      return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME0622"),  type));
    }
  }
    
}
