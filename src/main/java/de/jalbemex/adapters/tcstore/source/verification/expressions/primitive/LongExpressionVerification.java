/*
 * Decides whether a long-typed expression tree can be expressed with long cell definitions. After
 * the LONG type check, fields are matched against a long cell definition and renamed fields are
 * unwrapped. Unary minus and the binary operations addition, subtraction and multiplication are
 * checked in verifyOperation. Operands go back through
 * ExpressionVerification.verifyCastToLongFunction, so nested operations repeat the key field and
 * type checks, and an int operand is not widened to long.
 */
package de.jalbemex.adapters.tcstore.source.verification.expressions.primitive;

import com.terracottatech.store.definition.LongCellDefinition;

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

class LongExpressionVerification {

    /**
     * The switch runs inside the lambda passed to andOnSuccess on the result of the LONG type
     * check.
     */
    static <K extends Comparable<K>> VerificationResult verifyExpression(Node expression, TranslationContext<K> ctx) {
        return Verifications.verifyCorrectType(expression, RTMType.LONG).andOnSuccess(() -> {
            switch (Expressions.getType(expression)) {
                case "FIELD":
                    return verifyField(expression, ctx);
                case "OPERATION":
                    return verifyOperation(expression, ctx);
                case "RENAMED_FIELD":
                    // A renamed field is checked through its first child, the underlying
                    // expression.
                    return verifyExpression(expression.getChild(0), ctx);
                case "CONSTANT":
                case "AGGREGATE":
                case "FUNCTION":
                case "WINDOW_FUNCTION":
                // Constants, aggregates, functions, window functions and unknown kinds all fail
                // here; a constant is allowed only beside a non-constant operand.
                default:
                    return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1953"), Expressions.getType(expression), FieldMetaDatas.getFieldMetaData(expression).getName()));
            }
        });
    }

    private static <K extends Comparable<K>> VerificationResult verifyField(Node expression, TranslationContext<K> ctx) {
        String fieldName = Fields.getFieldName(expression);
        // Passes only if the context holds a LongCellDefinition for this field name.
        return OptionalExpressionVerification.verifyCellDefinition(ctx, fieldName, LongCellDefinition.class);
    }

    private static <K extends Comparable<K>> VerificationResult verifyOperation(Node operation, TranslationContext<K> ctx) {
        Operations.Type operationType = Operations.getType(operation);
        switch (operationType) {
            case MINUS:
                // Exactly one child is required; -7 fails, while -x is checked as a long function.
                return Verifications.verifyNumberOfChildren(operation, 1).andOnSuccess(() -> {
                    Node argument = operation.getChild(0);
                    // This reads the same child as argument, so the constant test and the
                    // recursive check apply to one node.
                    if (ConstantTranslation.isConstant(operation.getChild(0))) {
                        return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1949"), FieldMetaDatas.getFieldMetaData(operation).getName()));
                    }
                    return ExpressionVerification.verifyCastToLongFunction(argument, ctx, false);
                });
            case ADDITION:
            case SUBTRACTION:
            case MULTIPLICATION:
                return Verifications.verifyNumberOfChildren(operation, 2).andOnSuccess(() -> {
                    Node leftArgument = operation.getChild(0);
                    Node rightArgument = operation.getChild(1);
                    // One side must be a constant and the other must not. x * 3 checks x as a long
                    // function and 3 as a constant long; 3 * 3 and x * y both fail.
                    if (ConstantTranslation.isConstant(leftArgument)) {// constant operator function
                        if (ConstantTranslation.isConstant(rightArgument)) {
                            return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1949"), FieldMetaDatas.getFieldMetaData(operation).getName()));
                        }
                        return ConstantVerification.verifyCastToConstantLong(leftArgument, ctx, false).and(ExpressionVerification.verifyCastToLongFunction(rightArgument, ctx, false));
                    } else if (ConstantTranslation.isConstant(rightArgument)) { // function operator constant
                        // The two calls are evaluated before and() combines their results.
                        return ExpressionVerification.verifyCastToLongFunction(leftArgument, ctx, false).and(ConstantVerification.verifyCastToConstantLong(rightArgument, ctx, false));
                    } else {
                        return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1958"), operationType));
                    }
                });
            case DIVISION:
                // Long division is rejected whatever its operands are.
                return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1960")));
            default:
                // Any other operation type fails, and the message names the operation type and the
                // field.
                return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1953"), operationType, FieldMetaDatas.getFieldMetaData(operation).getName()));
        }
    }
}
