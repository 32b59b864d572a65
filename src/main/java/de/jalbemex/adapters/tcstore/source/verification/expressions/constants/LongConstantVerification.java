/*
 * Checks whether a query expression that must produce a long can be evaluated as a constant.
 * verifyExpression first requires the expression's declared type to be LONG and then dispatches on
 * the kind of expression. Constants go to ConstantVerification with Long.class, and an alias is
 * unwrapped and checked again. A function node passes only as a cast, and an operation node only
 * as unary minus or one of five binary arithmetic operators. In each of these cases the operands
 * must pass the constant-long check, and every other kind is rejected with a message naming that
 * kind and the field.
 */
package de.jalbemex.adapters.tcstore.source.verification.expressions.constants;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.verification.VerificationResult;
import de.jalbemex.adapters.tcstore.source.verification.Verifications;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.expressions.Expressions;
import de.jalbemex.relational.query.expressions.Functions;
import de.jalbemex.relational.query.expressions.Operations;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.metadata.FieldMetaDatas;
import de.jalbemex.util.records.types.RTMType;

/**
 * Verifies an expression of any type which is used in the Long value position
 * 
 */
class LongConstantVerification {

    static <K extends Comparable<K>> VerificationResult verifyExpression(Node expression, TranslationContext<K> ctx) {
        // The kind switch sits in a lambda handed to andOnSuccess on the result of the LONG type
        // check, so the type check is always made before the kind is examined.
        return Verifications.verifyCorrectType(expression, RTMType.LONG)
                .andOnSuccess(() -> {
                    switch (Expressions.getType(expression)) {
                    case "CONSTANT":
                        return ConstantVerification.verifyConstant(expression, ctx, Long.class);
                    case "FUNCTION":
                        return verifyFunction(expression, ctx);
                    case "OPERATION":
                        return verifyOperation(expression, ctx);
                    case "RENAMED_FIELD":
                        // An alias adds no value of its own: its first child is verified with the
                        // same rules, including a fresh LONG type check on that child.
                        return verifyExpression(expression.getChild(0), ctx);
                    // FIELD, AGGREGATE and WINDOW_FUNCTION fall through to default, so they are
                    // rejected exactly like unknown kinds; listing them only documents that
                    // choice.
                    case "FIELD":
                    case "AGGREGATE":
                    case "WINDOW_FUNCTION":
                    default:
                        return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1953"),
                                Expressions.getType(expression),
                                FieldMetaDatas.getFieldMetaData(expression).getName()));
                    }
                });
    }

    /**
     * Each accepted operator has its arity checked first, and the operand checks run only inside
     * andOnSuccess. For example, "-x" needs exactly one child, and "a % b" needs exactly two
     * children, each verifiable as a constant long.
     */
    private static <K extends Comparable<K>> VerificationResult verifyOperation(Node operation, TranslationContext<K> ctx) {
        switch (Operations.getType(operation)) {
        case MINUS:
            return Verifications.verifyNumberOfChildren(operation, 1)
                    .andOnSuccess(() -> ConstantVerification.verifyCastToConstantLong(operation.getChild(0), ctx, false));
        case ADDITION:
        case SUBTRACTION:
        case MULTIPLICATION:
        case DIVISION:
        case MODULUS:
            // Both operand checks are arguments to and, so Java evaluates both before combining
            // them, even when the first one fails.
            return Verifications.verifyNumberOfChildren(operation, 2)
                    .andOnSuccess(() -> ConstantVerification.verifyCastToConstantLong(operation.getChild(0), ctx, false)
                            .and(ConstantVerification.verifyCastToConstantLong(operation.getChild(1), ctx, false)));
        // Any other operator, such as CONCATENATION, is rejected with the operator type and the
        // field name.
        default:
            return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1953"),
                    Operations.getType(operation),
                    FieldMetaDatas.getFieldMetaData(operation).getName()));
        }
    }

    /**
     * CAST_AS is the only function accepted in a long constant position; every other function type
     * fails here.
     */
    private static <K extends Comparable<K>> VerificationResult verifyFunction(Node function, TranslationContext<K> ctx) {
        switch (Functions.getType(function)) {
        case CAST_AS:
            return verifyCast(function, ctx);
        default:
            return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1953"),
                    Functions.getType(function),
                    FieldMetaDatas.getFieldMetaData(function).getName()));
        }
    }

    /**
     * Decides by the declared RTM type of the value being cast. A child with no type passes
     * without further checks. A numeric child must itself be a constant long, and a STRING child
     * must be a constant string. Any other type fails with a message naming the source type and
     * LONG as the target.
     */
    private static <K extends Comparable<K>> VerificationResult verifyCast(Node function, TranslationContext<K> ctx) {
        // Only the first child is read, and the number of children is not checked here, unlike in
        // verifyOperation.
        Node childNode = function.getChild(0);
        RTMType originalType = FieldMetaDatas.getFieldMetaData(childNode).getRTMType();
        if (originalType == null) {
            return VerificationResult.SUCCESS;
        } else if (RTMType.isNumericType(originalType)) {
            return ConstantVerification.verifyCastToConstantLong(childNode, ctx, false);
        } else if (originalType == RTMType.STRING) {
            return ConstantVerification.verifyCastToConstantString(childNode, ctx);
        } else {
            return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1952"), originalType, RTMType.LONG));
        }
    }

}
