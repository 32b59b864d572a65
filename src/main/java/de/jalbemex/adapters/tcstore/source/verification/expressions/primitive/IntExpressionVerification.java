/*
 * Decides whether an int-typed expression tree can be expressed with int cell definitions.
 * verifyExpression checks the declared type and then dispatches on the kind of expression. A field
 * must map to an int cell definition, a renamed field is unwrapped, and an operation goes to
 * verifyOperation. Operands re-enter through ExpressionVerification.verifyCastToIntFunction, so
 * each nested level repeats the key field and type checks before it comes back here.
 */
package de.jalbemex.adapters.tcstore.source.verification.expressions.primitive;

import com.terracottatech.store.definition.IntCellDefinition;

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

class IntExpressionVerification {

    /**
     * The dispatch on the kind of expression sits in a lambda that is passed to andOnSuccess on
     * the result of the INTEGER type check.
     */
    static <K extends Comparable<K>> VerificationResult verifyExpression(Node expression, TranslationContext<K> ctx) {
        return Verifications.verifyCorrectType(expression, RTMType.INTEGER).andOnSuccess(() -> {
            switch (Expressions.getType(expression)) {
                case "FIELD":
                    return verifyField(expression, ctx);
                case "OPERATION":
                    return verifyOperation(expression, ctx);
                case "RENAMED_FIELD":
                    // A renamed field is verified through its first child, so an alias of an int
                    // field is treated like the field itself.
                    return verifyExpression(expression.getChild(0), ctx);
                case "CONSTANT":
                case "AGGREGATE":
                case "FUNCTION":
                case "WINDOW_FUNCTION":
                // Constants, aggregates, functions, window functions and unknown kinds all end in
                // the same failure; a constant can appear only as an operand of a binary
                // operation.
                default:
                    return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1953"), Expressions.getType(expression), FieldMetaDatas.getFieldMetaData(expression).getName()));
            }
        });
    }

    private static <K extends Comparable<K>> VerificationResult verifyField(Node expression, TranslationContext<K> ctx) {
        String fieldName = Fields.getFieldName(expression);
        // The field name must resolve to an IntCellDefinition in the context, which
        // OptionalExpressionVerification checks.
        return OptionalExpressionVerification.verifyCellDefinition(ctx, fieldName, IntCellDefinition.class);
    }

    private static <K extends Comparable<K>> VerificationResult verifyOperation(Node operation, TranslationContext<K> ctx) {
        Operations.Type operationType = Operations.getType(operation);
        switch (operationType) {
            case MINUS:
                // Unary minus needs exactly one child, and that child must not be a constant: -5
                // fails, while -a is checked again as an int function.
                return Verifications.verifyNumberOfChildren(operation, 1).andOnSuccess(() -> {
                    Node argument = operation.getChild(0);
                    if (ConstantTranslation.isConstant(argument)) {
                        return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1949"), FieldMetaDatas.getFieldMetaData(operation).getName()));
                    }
                    return ExpressionVerification.verifyCastToIntFunction(argument, ctx, false);
                });
            case ADDITION:
            case SUBTRACTION:
            case MULTIPLICATION:
                return Verifications.verifyNumberOfChildren(operation, 2).andOnSuccess(() -> {
                    Node leftArgument = operation.getChild(0);
                    Node rightArgument = operation.getChild(1);
                    // Exactly one side may be a constant. a + 5 checks a as an int function and 5
                    // as a constant integer; 5 + 5 fails with the field name, and a + b fails with
                    // the operation type.
                    if (ConstantTranslation.isConstant(leftArgument)) {// constant operator function
                        if (ConstantTranslation.isConstant(rightArgument)) {
                            return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1949"), FieldMetaDatas.getFieldMetaData(operation).getName()));
                        }
                        // Java evaluates both verification calls before and() combines their
                        // results.
                        return ConstantVerification.verifyCastToConstantInteger(leftArgument, ctx, false).and(ExpressionVerification.verifyCastToIntFunction(rightArgument, ctx, false));
                    } else if (ConstantTranslation.isConstant(rightArgument)) { // function operator constant
                        return ExpressionVerification.verifyCastToIntFunction(leftArgument, ctx, false).and(ConstantVerification.verifyCastToConstantInteger(rightArgument, ctx, false));
                    } else {
                        return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1958"), operationType));
                    }
                });
            case DIVISION:
                // Division of ints is rejected whatever its operands are.
                return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1960")));
            default:
                // Any other operation type fails, and the message names the operation type and the
                // field.
                return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1953"), operationType, FieldMetaDatas.getFieldMetaData(operation).getName()));
        }
    }
}
