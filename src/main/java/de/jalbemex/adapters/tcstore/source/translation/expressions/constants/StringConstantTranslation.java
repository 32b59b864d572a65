/*
 * Folds a string-typed query expression tree into a single String at translation time when its
 * leaves are constants. translateExpression asserts the STRING type and sends constants to
 * ConstantTranslation, concatenations and casts to the private helpers, and renamed fields back
 * into itself. Each helper converts its children through ConstantTranslation, so an empty child
 * empties the result. Fields, window functions, aggregates and unknown kinds throw
 * RTMIllegalStateException.
 */
package de.jalbemex.adapters.tcstore.source.translation.expressions.constants;

import de.jalbemex.adapters.tcstore.source.translation.Assertions;
import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.expressions.Expressions;
import de.jalbemex.relational.query.expressions.Functions;
import de.jalbemex.relational.query.expressions.Operations;
import de.jalbemex.util.exception.RTMIllegalStateException;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.metadata.FieldMetaDatas;
import de.jalbemex.util.records.types.RTMType;

import java.util.Optional;

class StringConstantTranslation {
    /**
     * Recursion through RENAMED_FIELD repeats the type assertion on the child. FIELD,
     * WINDOW_FUNCTION and AGGREGATE share the throwing default branch.
     */
    static <K extends Comparable<K>> Optional<String> translateExpression(Node expression, TranslationContext<K> ctx) {
        Assertions.assertCorrectType(expression, RTMType.STRING);
        switch (Expressions.getType(expression)) {
            case "CONSTANT":
                return ConstantTranslation.translateConstant(expression, ctx, String.class);
            case "FUNCTION":
                return translateFunction(expression, ctx);
            case "OPERATION":
                return translateOperation(expression, ctx);
            case "RENAMED_FIELD":
                return translateExpression(expression.getChild(0), ctx);
            case "FIELD":
            case "WINDOW_FUNCTION":
            case "AGGREGATE":
            default:
                throw new RTMIllegalStateException(
                        Messages.newMessage(Messages.msgId("WEPRME1953"), Expressions.getType(expression),
                                FieldMetaDatas.getFieldMetaData(expression).getName()));
        }
    }

    private static <K extends Comparable<K>> Optional<String> translateOperation(Node operation,
            TranslationContext<K> ctx) {
        // CONCATENATION is the only operator folded here, and both operands are converted before
        // either is checked.
        switch (Operations.getType(operation)) {
            case CONCATENATION: {
                Assertions.assertNumberOfChildren(operation, 2);
                var leftArgument = operation.getChild(0);
                var rightArgument = operation.getChild(1);
                var left = ConstantTranslation.translateAndCastToConstantString(leftArgument, ctx);
                var right = ConstantTranslation.translateAndCastToConstantString(rightArgument, ctx);
                // The result is present only if both sides are: "ab" and "cd" give "abcd", while
                // "ab" and empty give empty, because map turns the inner null into empty.
                return left.map(l -> right.map(r -> l.concat(r)).orElse(null));
            }
            default:
                throw new RTMIllegalStateException(
                        Messages.newMessage(Messages.msgId("WEPRME1953"), Operations.getType(operation),
                                FieldMetaDatas.getFieldMetaData(operation).getName()));
        }
    }

    private static <K extends Comparable<K>> Optional<String> translateFunction(Node function,
            TranslationContext<K> ctx) {
        switch (Functions.getType(function)) {
            case CAST_AS:
                return translateCast(function, ctx);
            default:
                throw new RTMIllegalStateException(
                        Messages.newMessage(Messages.msgId("WEPRME1953"), Functions.getType(function),
                                FieldMetaDatas.getFieldMetaData(function).getName()));
        }
    }

    /**
     * This cast switches on the source's Java type rather than calling isNumericType. Each
     * non-string source is converted and then rendered with String.valueOf, and an untyped source
     * gives empty.
     */
    private static <K extends Comparable<K>> Optional<String> translateCast(Node function,
            TranslationContext<K> ctx) {
        Node childNode = function.getChild(0);
        var originalType = FieldMetaDatas.getFieldMetaData(childNode).getRTMType();
        if (originalType == null) {
            return Optional.empty();
        } else {
            switch (originalType.getJavaType()) {
                case INTEGER:
                    return ConstantTranslation.translateAndCastToConstantInteger(childNode, ctx, false)
                            .map(String::valueOf);
                case LONG:
                    return ConstantTranslation.translateAndCastToConstantLong(childNode, ctx, false)
                            .map(String::valueOf);
                // Doubles render as Double.toString does: 2.0 becomes "2.0" and 1.0E7 becomes
                // "1.0E7", not "10000000".
                case DOUBLE:
                    return ConstantTranslation.translateAndCastToConstantDouble(childNode, ctx, false)
                            .map(String::valueOf);
                case BOOLEAN:
                    // Booleans become "true" or "false".
                    return ConstantTranslation.translateAndCastToConstantBoolean(childNode, ctx).map(String::valueOf);
                case STRING:
                    return ConstantTranslation.translateAndCastToConstantString(childNode, ctx);
                // A character becomes a one-character string.
                case CHARACTER:
                    return ConstantTranslation.translateAndCastToConstantCharacter(childNode, ctx)
                            .map(String::valueOf);
                // Java types outside these six throw, naming the source type and STRING.
                default:
                    throw new RTMIllegalStateException(
                            Messages.newMessage(Messages.msgId("WEPRME1952"), originalType, RTMType.STRING));
            }
        }
    }
}
