/*
 * Verifies double-typed expressions. Fields must map to a double cell definition, renamed fields
 * are checked through their child, and arithmetic operations are accepted only in shapes that pair
 * a non-constant operand with at most one constant. Unary minus needs one non-constant argument.
 * Addition, subtraction and multiplication need exactly one constant operand on either side, and
 * division needs a non-constant left and a constant right. Non-constant operands recurse through
 * ExpressionVerification.verifyCastToDoubleFunction with downcasting disallowed, and constants go
 * through ConstantVerification.verifyCastToConstantDouble.
 */
package de.jalbemex.adapters.tcstore.source.verification.expressions.primitive;

import com.terracottatech.store.definition.DoubleCellDefinition;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.translation.expressions.constants.ConstantTranslation;
import de.jalbemex.adapters.tcstore.source.verification.VerificationResult;
import de.jalbemex.adapters.tcstore.source.verification.Verifications;
import de.jalbemex.adapters.tcstore.source.verification.expressions.constants.ConstantVerification;
import de.jalbemex.adapters.tcstore.source.verification.expressions.optional.OptionalExpressionVerification;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.expressions.Expressions;
import de.jalbemex.relational.query.expressions.Fields;
import de.jalbemex.relational.query.expressions.Operations;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.metadata.FieldMetaDatas;
import de.jalbemex.util.records.types.RTMType;

class DoubleExpressionVerification {

  static <K extends Comparable<K>> VerificationResult verifyExpression(Node expression, TranslationContext<K> ctx) {
    return Verifications.verifyCorrectType(expression, RTMType.DOUBLE)
        .andOnSuccess(() -> {
          switch (Expressions.getType(expression)) {
            case "FIELD":
              return verifyField(expression, ctx);
            // Unlike the other type verifiers here, this one accepts operations and routes them to
            // verifyOperation.
            case "OPERATION":
              return verifyOperation(expression, ctx);
            case "RENAMED_FIELD":
              return verifyExpression(expression.getChild(0), ctx);
            // TODO: add constants
            // TODO: add aggregates
            case "CONSTANT":
            case "AGGREGATE":
            case "FUNCTION":
            case "WINDOW_FUNCTION":
            default:
              return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1953"),
                  Expressions.getType(expression),
                  FieldMetaDatas.getFieldMetaData(expression).getName()));
          }
        });
  }

  private static <K extends Comparable<K>> VerificationResult verifyField(Node expression, TranslationContext<K> ctx) {
    String fieldName = Fields.getFieldName(expression);
    return OptionalExpressionVerification.verifyCellDefinition(ctx, fieldName, DoubleCellDefinition.class);
  }

  /**
   * Example traces: for a + 2 with a a field, the left operand is not constant and the right is,
   * so a is checked as a double function, 2 is checked as a constant double, and the two results
   * are combined. 2 + 3 fails with the both-constants message, and a + b fails with the message
   * that names the operation type.
   */
  private static <K extends Comparable<K>> VerificationResult verifyOperation(Node operation,
                                                                              TranslationContext<K> ctx) {
    Operations.Type operationType = Operations.getType(operation);
    switch (operationType) {
      case MINUS:
        // Children are read only inside the lambda chained onto the one-child arity check.
        return Verifications.verifyNumberOfChildren(operation, 1)
            .andOnSuccess(() -> {
              Node argument = operation.getChild(0);
              // Negating a constant such as -5 is refused; only a negated non-constant expression
              // is verified, with downcasting disallowed.
              if (ConstantTranslation.isConstant(argument)) {
                return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1949"),
                    FieldMetaDatas.getFieldMetaData(operation).getName()));
              }
              return ExpressionVerification.verifyCastToDoubleFunction(argument, ctx, false);
            });
      case ADDITION:
      case SUBTRACTION:
      case MULTIPLICATION:
        return Verifications.verifyNumberOfChildren(operation, 2)
            .andOnSuccess(() -> {
              Node leftArgument = operation.getChild(0);
              Node rightArgument = operation.getChild(1);
              if (ConstantTranslation.isConstant(leftArgument)) {
                if (ConstantTranslation.isConstant(rightArgument)) {
                  return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1949"),
                      FieldMetaDatas.getFieldMetaData(operation).getName()));
                } else {
                  // Both verifications are evaluated before and combines them, because the
                  // argument to and is computed first; both sub-results are built whatever the
                  // first one's outcome.
                  return ConstantVerification.verifyCastToConstantDouble(leftArgument, ctx, false)
                      .and(ExpressionVerification.verifyCastToDoubleFunction(rightArgument, ctx, false));
                }
              } else {
                if (ConstantTranslation.isConstant(rightArgument)) {
                  return ExpressionVerification.verifyCastToDoubleFunction(leftArgument, ctx, false)
                      .and(ConstantVerification.verifyCastToConstantDouble(rightArgument, ctx, false));
                } else {
                  // Two non-constant operands are refused for addition, subtraction and
                  // multiplication alike.
                  return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1958"),
                      operationType));
                }
              }
            });
      case DIVISION:
        return Verifications.verifyNumberOfChildren(operation, 2)
            .andOnSuccess(() -> {
              Node leftArgument = operation.getChild(0);
              Node rightArgument = operation.getChild(1);
              // The constant-left test comes first, so 6 / 2 gets this message rather than the
              // both-constants message used for the other operators, and 6 / a fails the same way.
              if (ConstantTranslation.isConstant(leftArgument)) {
                return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1959")));
              }
              if (ConstantTranslation.isConstant(rightArgument)) {
                return ExpressionVerification.verifyCastToDoubleFunction(leftArgument, ctx, false)
                    .and(ConstantVerification.verifyCastToConstantDouble(rightArgument, ctx, false));
              } else {
                return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1958"),
                    operationType));
              }
            });
      default:
        // Other operation types fail with the message used for unsupported expression kinds,
        // filled here with the operation type in place of the kind.
        return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1953"),
            operationType, FieldMetaDatas.getFieldMetaData(operation).getName()));
    }
  }

}
