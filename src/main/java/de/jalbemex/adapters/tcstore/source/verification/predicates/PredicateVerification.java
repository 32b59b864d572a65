/*
 * Verifies predicates and holds two checks that the comparison verifiers share. verifyPredicate
 * reads the predicate's type string and hands the node to the verifier for that kind.
 * verifyCommonSuperType decides whether two field Java types may be compared with each other.
 * verifyBooleanConstant is the outcome used both by LogicalConstantVerification and by comparisons
 * that reduce to a fixed boolean.
 */
package de.jalbemex.adapters.tcstore.source.verification.predicates;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.verification.VerificationResult;
import de.jalbemex.adapters.tcstore.source.verification.predicates.comparisons.ComparisonVerification;
import de.jalbemex.adapters.tcstore.source.verification.predicates.logicaloperations.LogicalOperationVerification;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.predicates.Predicates;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.types.JavaTypes;

public class PredicateVerification {

  public static <K extends Comparable<K>, E extends Comparable<E>> VerificationResult verifyPredicate(
      final Node predicate, final TranslationContext<K> ctx) {
    final String type = Predicates.getType(predicate);
    switch (type) {
    case "LOGICAL_OPERATION": {
      return LogicalOperationVerification.verify(predicate, ctx);
    }
    case "COMPARISON": {
      return ComparisonVerification.verify(predicate, ctx);
    }
    case "BOOLEAN_EXPRESSION": {
      return BooleanExpressionVerification.verify(predicate, ctx);
    }
    case "LOGICAL_CONSTANT": {
      return LogicalConstantVerification.verify(predicate, ctx);
    }
    // An unknown type string does not throw; it yields a failure that carries that string.
    default:
      return VerificationResult
          .failure(Messages.newMessage(Messages.msgId("WEPRME1973"), new Object[] { type }));
    }
  }

  /**
   * Succeeds when both types are the same, when either type is null, or when both types are among
   * DOUBLE, INTEGER and LONG. For example, INTEGER with LONG succeeds, while STRING with INTEGER
   * leaves the switch and fails.
   */
  public static VerificationResult verifyCommonSuperType(final JavaTypes.Type leftType,
      final JavaTypes.Type rightType) {
    if (leftType == rightType) {
      return VerificationResult.SUCCESS;
    }
    // This runs after the equality test, so two nulls have already succeeded above, and here a
    // single null also passes.
    if (leftType == null || rightType == null) {
      return VerificationResult.SUCCESS;
    }

    // Only mixed pairs of the three numeric types return from inside this switch; every other pair
    // breaks out to the failure below.
    switch (leftType) {
    case DOUBLE:
      switch (rightType) {
      case INTEGER:
      case LONG:
        return VerificationResult.SUCCESS;

      default:
        break;
      }
      break;
    case INTEGER:
      switch (rightType) {
      case DOUBLE:
      case LONG:
        return VerificationResult.SUCCESS;

      default:
        break;
      }
      break;
    case LONG:
      switch (rightType) {
      case DOUBLE:
      case INTEGER:
        return VerificationResult.SUCCESS;

      default:
        break;
      }
      break;

    default:
      break;
    }
    return VerificationResult
        .failure(Messages.newMessage(Messages.msgId("WEPRME0612"), new Object[] {}));
  }

  /**
   * Both arguments are ignored and the result is always success, so a predicate that reduces to
   * TRUE or FALSE never fails verification.
   */
  public static <K extends Comparable<K>> VerificationResult verifyBooleanConstant(final boolean value,
      final TranslationContext<K> ctx) {
    return VerificationResult.SUCCESS;
  }

}
