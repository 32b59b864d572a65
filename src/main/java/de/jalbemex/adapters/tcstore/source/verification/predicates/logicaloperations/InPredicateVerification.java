/*
 * Verifies an IN predicate of the form member IN (enumeration). The set must be an enumeration
 * with no child nodes, the member must not be a constant, and the member's Java type and the type
 * of the set's first column must have a common super type. That common type selects one of five
 * helpers. Each helper verifies that the member casts to an optional function of that type and
 * that every enumeration element is a constant castable to the same type. Common types other than
 * INTEGER, LONG, DOUBLE, BOOLEAN and STRING fail.
 */
package de.jalbemex.adapters.tcstore.source.verification.predicates.logicaloperations;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.translation.expressions.constants.ConstantTranslation;
import de.jalbemex.adapters.tcstore.source.translation.predicates.PredicateTranslation;
import de.jalbemex.adapters.tcstore.source.verification.VerificationResult;
import de.jalbemex.adapters.tcstore.source.verification.expressions.constants.ConstantVerification;
import de.jalbemex.adapters.tcstore.source.verification.expressions.optional.OptionalExpressionVerification;
import de.jalbemex.adapters.tcstore.source.verification.predicates.PredicateVerification;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.Nodes;
import de.jalbemex.relational.query.expressions.Constants;
import de.jalbemex.relational.query.operators.Enumerations;
import de.jalbemex.relational.query.predicates.LogicalOperations;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.metadata.FieldMetaDatas;
import de.jalbemex.util.records.metadata.RecordMetaDatas;
import de.jalbemex.util.records.types.JavaTypes;

import java.util.Iterator;

class InPredicateVerification {

  static<K extends Comparable<K>,E extends Comparable<E>> VerificationResult verify (Node op, TranslationContext<K> ctx) {
    Node member = LogicalOperations.getMember(op);
    Node set = LogicalOperations.getSet(op);
    // The set operand is accepted only when Enumerations.TYPE_CHECK holds for it; anything else
    // fails with its own message.
    if (!Enumerations.TYPE_CHECK.call(set)) {
      return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME0628")));
    }
    else if (set.getChildren().hasNext()) {
      return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME0646")));
    }
    // A constant member, such as a literal on the left of IN, is refused, and the message names
    // it.
    if (ConstantTranslation.isConstant(member)) {
      return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1971"), FieldMetaDatas.getFieldMetaData(member).getName()));
    }
    // The left type comes from the member's field metadata and the right type from column 0 of the
    // set's record metadata.
    JavaTypes.Type leftType = FieldMetaDatas.getFieldMetaData(member).getJavaType();
    JavaTypes.Type rightType = RecordMetaDatas.getRecordMetaData(set).getRTMType(0).getJavaType();
    // The common super type is checked first and only then computed, so getCommonSuperType is
    // reached only for type pairs that verifyCommonSuperType accepted.
    return PredicateVerification.verifyCommonSuperType(leftType, rightType)  
        .andOnSuccess(()->{
          JavaTypes.Type commonType = PredicateTranslation.getCommonSuperType(leftType, rightType);
          switch (commonType) {
          case INTEGER:
            return verifyIntegerInPredicate(ctx, member, set);
          case LONG:
            return verifyLongInPredicate(ctx, member, set);
          case DOUBLE:
            return verifyDoubleInPredicate(ctx, member, set);
          case BOOLEAN:
            return verifyBooleanInPredicate(ctx, member, set);
          case STRING:
            return verifyStringInPredicate(ctx, member, set);
          default:
            // The failure names both the unsupported common type and the IN operation's field
            // name.
            return VerificationResult.failure(
                Messages.newMessage(Messages.msgId("WEPRME1969"), commonType, FieldMetaDatas.getFieldMetaData(op).getName()));      
          }
        });
  }
 
  private static<K extends Comparable<K>> VerificationResult verifyIntegerInPredicate (TranslationContext<K> ctx, Node member, Node set) {
    // The member must verify as castable to an optional int function before any enumeration
    // element is looked at.
    return OptionalExpressionVerification.verifyCastToIntOptionalFunction(member, ctx, false)
        .andOnSuccess(()->{
          VerificationResult result = VerificationResult.SUCCESS;
          Iterator<Node> elements = Nodes.getNodes(set, "ENUMERATION->MEMBER_");
          while (elements.hasNext()) {
            Node nextElement = elements.next();
            // The first non-constant element ends the loop with a failure, discarding the results
            // gathered for earlier elements.
            if (!ConstantTranslation.isConstant(nextElement)) {
              return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1970")));
            }
            // Elements matched by Constants.IS_NULL are skipped without a cast check. In a list of
            // three constants where only the middle one matches, just the first and third are
            // verified.
            if (Constants.IS_NULL.test(nextElement)) {
              continue;
            }
            // Results are joined with and, so every remaining element contributes its cast check
            // to the outcome.
            result = result.and(ConstantVerification.verifyCastToConstantInteger(nextElement, ctx, false));
          }
          return result;
        });
  }
  
  /**
   * Same element loop as the integer case, but with string casts for the member and for each
   * constant not matched by IS_NULL.
   */
  private static<K extends Comparable<K>> VerificationResult verifyStringInPredicate (TranslationContext<K> ctx, Node member, Node set) {
    return OptionalExpressionVerification.verifyCastToStringOptionalFunction(member, ctx)
        .andOnSuccess(()->{
          VerificationResult result = VerificationResult.SUCCESS;
          Iterator<Node> elements = Nodes.getNodes(set, "ENUMERATION->MEMBER_");
          while (elements.hasNext()) {
            Node nextElement = elements.next();
            if (!ConstantTranslation.isConstant(nextElement)) {
              return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1970")));
            }
            if (Constants.IS_NULL.test(nextElement)) {
              continue;
            }
            result = result.and(ConstantVerification.verifyCastToConstantString(nextElement, ctx));
          }
          return result;
        });
  }
  
  /**
   * In the boolean variant, the member must cast to an optional boolean function and each
   * remaining element to a boolean constant.
   */
  private static<K extends Comparable<K>> VerificationResult verifyBooleanInPredicate (TranslationContext<K> ctx, Node member, Node set) {
    return OptionalExpressionVerification.verifyCastToBooleanOptionalFunction(member, ctx)
        .andOnSuccess(()->{
          VerificationResult result = VerificationResult.SUCCESS;
          Iterator<Node> elements = Nodes.getNodes(set, "ENUMERATION->MEMBER_");
          while (elements.hasNext()) {
            Node nextElement = elements.next();
            if (!ConstantTranslation.isConstant(nextElement)) {
              return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1970")));
            }
            if (Constants.IS_NULL.test(nextElement)) {
              continue;
            }
            result = result.and(ConstantVerification.verifyCastToConstantBoolean(nextElement, ctx));
          }
          return result;
        });
  }
  
  /**
   * In the double variant, as in the integer and long helpers, false is passed as the third
   * argument of both cast checks.
   */
  private static<K extends Comparable<K>> VerificationResult verifyDoubleInPredicate (TranslationContext<K> ctx, Node member, Node set) {
    return OptionalExpressionVerification.verifyCastToDoubleOptionalFunction(member, ctx, false)
        .andOnSuccess(()->{
          VerificationResult result = VerificationResult.SUCCESS;
          Iterator<Node> elements = Nodes.getNodes(set, "ENUMERATION->MEMBER_");
          while (elements.hasNext()) {
            Node nextElement = elements.next();
            if (!ConstantTranslation.isConstant(nextElement)) {
              return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1970")));
            }
            if (Constants.IS_NULL.test(nextElement)) {
              continue;
            }
            result = result.and(ConstantVerification.verifyCastToConstantDouble(nextElement, ctx, false));
          }
          return result;
        });
  }
  
  /**
   * In the long variant of the same loop, a non-constant element still fails at once, and elements
   * matched by Constants.IS_NULL are skipped.
   */
  private static<K extends Comparable<K>> VerificationResult verifyLongInPredicate (TranslationContext<K> ctx, Node member, Node set) {
    return OptionalExpressionVerification.verifyCastToLongOptionalFunction(member, ctx, false)
        .andOnSuccess(()->{
          VerificationResult result = VerificationResult.SUCCESS;
          Iterator<Node> elements = Nodes.getNodes(set, "ENUMERATION->MEMBER_");
          while (elements.hasNext()) {
            Node nextElement = elements.next();
            if (!ConstantTranslation.isConstant(nextElement)) {
              return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1970")));
            }
            if (Constants.IS_NULL.test(nextElement)) {
              continue;
            }
            result = result.and(ConstantVerification.verifyCastToConstantLong(nextElement, ctx, false));
          }
          return result;
        });
  }
  
     
}
