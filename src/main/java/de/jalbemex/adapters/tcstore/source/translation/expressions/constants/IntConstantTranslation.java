/*
 * Folds an integer-typed query expression tree into a single Integer at translation time, provided
 * its leaves are constants. translateExpression asserts the type and dispatches on the expression
 * kind. Constants go to ConstantTranslation, operations and functions go to the private helpers
 * here, and renamed fields are unwrapped by recursion. Each helper translates its children through
 * ConstantTranslation and then combines the results, so an empty Optional from any child empties
 * the whole result. Fields, window functions, aggregates and unrecognised kinds throw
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

class IntConstantTranslation {
    /**
     * Returns the folded value, or empty when a constant or cast source yields nothing. The type
     * assertion is repeated at every recursive step through a RENAMED_FIELD chain, so it covers
     * the renamed child as well as the wrapper.
     */
    static <K extends Comparable<K>> Optional<Integer> translateExpression(Node expression, TranslationContext<K> ctx) {
        Assertions.assertCorrectType(expression, RTMType.INTEGER);
        switch (Expressions.getType(expression)) {
            case "CONSTANT":
                return ConstantTranslation.translateConstant(expression, ctx, Integer.class);
            case "FUNCTION":
                return translateFunction(expression, ctx);
            case "OPERATION":
                return translateOperation(expression, ctx);
            case "RENAMED_FIELD":
                // A rename carries the expression it renames as child 0; recursing unwraps any
                // depth of nested renames.
                return translateExpression(expression.getChild(0), ctx);
            // These kinds share the default branch and throw, naming the kind and the field it
            // belongs to.
            case "FIELD":
            case "WINDOW_FUNCTION":
            case "AGGREGATE":
            default:
                throw new RTMIllegalStateException(
                        Messages.newMessage(Messages.msgId("WEPRME1953"), Expressions.getType(expression),
                                FieldMetaDatas.getFieldMetaData(expression).getName()));
        }
    }

    /**
     * Both operands are translated before either is inspected, so an error in the right operand
     * still throws even when the left one is empty. Results use 32-bit int arithmetic, which wraps
     * on overflow: Integer.MAX_VALUE + 1 gives Integer.MIN_VALUE.
     */
    private static <K extends Comparable<K>> Optional<Integer> translateOperation(Node operation,
            TranslationContext<K> ctx) {
        switch (Operations.getType(operation)) {
            case MINUS: {
                Assertions.assertNumberOfChildren(operation, 1);
                var argument = operation.getChild(0);
                var value = ConstantTranslation.translateAndCastToConstantInteger(argument, ctx, false);
                // Negating Integer.MIN_VALUE wraps back to Integer.MIN_VALUE.
                return value.map(i -> -i);
            }
            case ADDITION: {
                Assertions.assertNumberOfChildren(operation, 2);
                var leftArgument = operation.getChild(0);
                var rightArgument = operation.getChild(1);
                var left = ConstantTranslation.translateAndCastToConstantInteger(leftArgument, ctx, false);
                var right = ConstantTranslation.translateAndCastToConstantInteger(rightArgument, ctx, false);
                // Optional.map turns the inner null into empty, so the sum is present only when
                // both sides are: 3 and 4 give 7, while 3 and empty give empty.
                return left.map(l -> right.map(r -> l + r).orElse(null));
            }
            case SUBTRACTION: {
                Assertions.assertNumberOfChildren(operation, 2);
                var leftArgument = operation.getChild(0);
                var rightArgument = operation.getChild(1);
                var left = ConstantTranslation.translateAndCastToConstantInteger(leftArgument, ctx, false);
                var right = ConstantTranslation.translateAndCastToConstantInteger(rightArgument, ctx, false);
                return left.map(l -> right.map(r -> l - r).orElse(null));
            }
            case MULTIPLICATION: {
                Assertions.assertNumberOfChildren(operation, 2);
                var leftArgument = operation.getChild(0);
                var rightArgument = operation.getChild(1);
                var left = ConstantTranslation.translateAndCastToConstantInteger(leftArgument, ctx, false);
                var right = ConstantTranslation.translateAndCastToConstantInteger(rightArgument, ctx, false);
                return left.map(l -> right.map(r -> l * r).orElse(null));
            }
            case DIVISION: {
                Assertions.assertNumberOfChildren(operation, 2);
                var leftArgument = operation.getChild(0);
                var rightArgument = operation.getChild(1);
                var left = ConstantTranslation.translateAndCastToConstantInteger(leftArgument, ctx, false);
                var right = ConstantTranslation.translateAndCastToConstantInteger(rightArgument, ctx, false);
                // Integer division truncates toward zero, so -7 / 2 is -3. A zero right operand
                // throws ArithmeticException rather than returning empty.
                return left.map(l -> right.map(r -> l / r).orElse(null));
            }
            case MODULUS: {
                Assertions.assertNumberOfChildren(operation, 2);
                var leftArgument = operation.getChild(0);
                var rightArgument = operation.getChild(1);
                var left = ConstantTranslation.translateAndCastToConstantInteger(leftArgument, ctx, false);
                var right = ConstantTranslation.translateAndCastToConstantInteger(rightArgument, ctx, false);
                // The remainder takes the sign of the left operand: -7 % 3 is -1 and 7 % -3 is 1.
                return left.map(l -> right.map(r -> l % r).orElse(null));
            }
            default:
                throw new RTMIllegalStateException(
                        Messages.newMessage(Messages.msgId("WEPRME1953"), Operations.getType(operation),
                                FieldMetaDatas.getFieldMetaData(operation).getName()));
        }
    }

    /**
     * Only CHAR_LENGTH and CAST_AS are folded to an integer; any other function throws.
     */
    private static <K extends Comparable<K>> Optional<Integer> translateFunction(Node function,
            TranslationContext<K> ctx) {
        switch (Functions.getType(function)) {
            case CHAR_LENGTH: {
                Assertions.assertNumberOfChildren(function, 1);
                var argument = function.getChild(0);
                var string = ConstantTranslation.translateAndCastToConstantString(argument, ctx);
                // String.length counts UTF-16 code units, so a character outside the Basic
                // Multilingual Plane counts as 2.
                return string.map(s -> s.length());
            }
            case CAST_AS:
                return translateCast(function, ctx);
            default:
                throw new RTMIllegalStateException(
                        Messages.newMessage(Messages.msgId("WEPRME1953"), Functions.getType(function),
                                FieldMetaDatas.getFieldMetaData(function).getName()));
        }
    }

    /**
     * Chooses the conversion from the declared type of the cast's source, child 0, and does not
     * assert the child count. A source with no type yields empty instead of throwing.
     */
    private static <K extends Comparable<K>> Optional<Integer> translateCast(Node function,
            TranslationContext<K> ctx) {
        Node childNode = function.getChild(0);
        var originalType = FieldMetaDatas.getFieldMetaData(childNode).getRTMType();
        if (originalType == null) {
            return Optional.empty();
        } else if (RTMType.isNumericType(originalType)) {
            return ConstantTranslation.translateAndCastToConstantInteger(childNode, ctx, false);
        } else if (originalType == RTMType.STRING) {
            var string = ConstantTranslation.translateAndCastToConstantString(childNode, ctx);
            // Integer.parseInt accepts only an optional sign followed by decimal digits: "-42"
            // gives -42, while " 42" or "4.2" throw NumberFormatException.
            return string.map(Integer::parseInt);
        } else {
            // A source type that is neither numeric nor STRING throws, naming the source type and
            // INTEGER.
            throw new RTMIllegalStateException(
                    Messages.newMessage(Messages.msgId("WEPRME1952"), originalType, RTMType.INTEGER));
        }
    }
}
