/*
 * Checks whether a query expression that must produce a string can be evaluated as a constant.
 * verifyExpression requires the declared type STRING and then dispatches on the expression kind.
 * Constants are checked against String.class, and aliases are unwrapped and checked recursively. A
 * function passes only as a cast, and an operation only as a two-operand concatenation whose
 * operands are both constant strings. The cast check accepts more source types than the long
 * variant, choosing a per-type constant check from the Java type behind the child's RTM type, so
 * numbers, booleans, characters and strings can all be cast to a string.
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
 * Verifies an expression of any type which is used in the String value position
 * 
 */
class StringConstantVerification {

    static <K extends Comparable<K>> VerificationResult verifyExpression(Node expression, TranslationContext<K> ctx) {
        // The STRING type check gates the kind switch, which runs only inside andOnSuccess on that
        // result.
        return Verifications.verifyCorrectType(expression, RTMType.STRING)
                .andOnSuccess(() -> {
                    switch (Expressions.getType(expression)) {
                    case "CONSTANT":
                        return ConstantVerification.verifyConstant(expression, ctx, String.class);
                    case "FUNCTION":
                        return verifyFunction(expression, ctx);
                    case "OPERATION":
                        return verifyOperation(expression, ctx);
                    case "RENAMED_FIELD":
                        // The aliased child is verified again from the top, so it must also be of
                        // type STRING.
                        return verifyExpression(expression.getChild(0), ctx);
                    // These kinds fall through to default and fail the same way as unknown kinds.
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
     * Concatenation is the only operation allowed. It must have exactly two children, and both
     * children are evaluated through verifyCastToConstantString before and combines the two
     * results.
     */
    private static <K extends Comparable<K>> VerificationResult verifyOperation(Node operation, TranslationContext<K> ctx) {
        switch (Operations.getType(operation)) {
        case CONCATENATION:
            return Verifications.verifyNumberOfChildren(operation, 2)
                    .andOnSuccess(() -> ConstantVerification.verifyCastToConstantString(operation.getChild(0), ctx)
                            .and(ConstantVerification.verifyCastToConstantString(operation.getChild(1), ctx)));
        // Arithmetic operators such as ADDITION land here, because a string position accepts only
        // concatenation.
        default:
            return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1953"),
                    Operations.getType(operation),
                    FieldMetaDatas.getFieldMetaData(operation).getName()));
        }
    }

    /**
     * Only CAST_AS is accepted; any other function type yields the failure message with the
     * function type and the field name.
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
     * Chooses the constant check from the Java type of the cast's first child. For example, CAST(x
     * AS STRING) with an INTEGER x calls verifyCastToConstantInteger on x, and a LONG x calls
     * verifyCastToConstantLong.
     */
    private static <K extends Comparable<K>> VerificationResult verifyCast(Node function, TranslationContext<K> ctx) {
        Node childNode = function.getChild(0);
        RTMType originalType = FieldMetaDatas.getFieldMetaData(childNode).getRTMType();
        // When the child carries no RTM type, the cast is accepted without inspecting the child.
        if (originalType == null) {
            return VerificationResult.SUCCESS;
        }
        switch (originalType.getJavaType()) {
        case INTEGER:
            return ConstantVerification.verifyCastToConstantInteger(childNode, ctx, false);
        case LONG:
            return ConstantVerification.verifyCastToConstantLong(childNode, ctx, false);
        case DOUBLE:
            return ConstantVerification.verifyCastToConstantDouble(childNode, ctx, false);
        case BOOLEAN:
            return ConstantVerification.verifyCastToConstantBoolean(childNode, ctx);
        case STRING:
            return ConstantVerification.verifyCastToConstantString(childNode, ctx);
        case CHARACTER:
            return ConstantVerification.verifyCastToConstantCharacter(childNode, ctx);
        // Java types not listed above fail with a message naming the original RTM type and STRING
        // as the target.
        default:
            return VerificationResult
                    .failure(Messages.newMessage(Messages.msgId("WEPRME1952"), originalType, RTMType.STRING));
        }
    }

}
