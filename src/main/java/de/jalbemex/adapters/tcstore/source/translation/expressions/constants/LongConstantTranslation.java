/*
 * Folds a long-typed query expression tree into a single Long at translation time when its leaves
 * are constants, using the same dispatch shape as the integer variant. translateExpression asserts
 * the LONG type, routes constants to ConstantTranslation and operations and functions to the
 * private helpers, and unwraps renamed fields by recursion. Each helper converts its children with
 * ConstantTranslation's long conversion before combining them, so any empty child empties the
 * result. Fields, window functions, aggregates and unknown kinds throw RTMIllegalStateException.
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

class LongConstantTranslation {
    /**
     * Returns empty when a constant or cast source yields no value. Recursion through
     * RENAMED_FIELD repeats the type assertion at each level.
     */
    static <K extends Comparable<K>> Optional<Long> translateExpression(Node expression, TranslationContext<K> ctx) {
        Assertions.assertCorrectType(expression, RTMType.LONG);
        switch (Expressions.getType(expression)) {
            case "CONSTANT":
                return ConstantTranslation.translateConstant(expression, ctx, Long.class);
            case "FUNCTION":
                return translateFunction(expression, ctx);
            case "OPERATION":
                return translateOperation(expression, ctx);
            case "RENAMED_FIELD":
                // Child 0 of a rename is the expression it renames.
                return translateExpression(expression.getChild(0), ctx);
            // These listed kinds fall through to default and throw.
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
     * Both operands are converted with translateAndCastToConstantLong before either is examined,
     * so an error on the right still surfaces when the left is empty. Arithmetic is 64-bit and
     * wraps on overflow: Long.MAX_VALUE * 2 gives -2.
     */
    private static <K extends Comparable<K>> Optional<Long> translateOperation(Node operation,
            TranslationContext<K> ctx) {
        switch (Operations.getType(operation)) {
            case MINUS: {
                Assertions.assertNumberOfChildren(operation, 1);
                var argument = operation.getChild(0);
                var value = ConstantTranslation.translateAndCastToConstantLong(argument, ctx, false);
                // Negating Long.MIN_VALUE wraps back to Long.MIN_VALUE.
                return value.map(i -> -i);
            }
            case ADDITION: {
                Assertions.assertNumberOfChildren(operation, 2);
                var leftArgument = operation.getChild(0);
                var rightArgument = operation.getChild(1);
                var left = ConstantTranslation.translateAndCastToConstantLong(leftArgument, ctx, false);
                var right = ConstantTranslation.translateAndCastToConstantLong(rightArgument, ctx, false);
                // The outer map turns the inner orElse(null) into empty, so the sum exists only
                // when both sides do: 10 and 5 give 15, while 10 and empty give empty.
                return left.map(l -> right.map(r -> l + r).orElse(null));
            }
            case SUBTRACTION: {
                Assertions.assertNumberOfChildren(operation, 2);
                var leftArgument = operation.getChild(0);
                var rightArgument = operation.getChild(1);
                var left = ConstantTranslation.translateAndCastToConstantLong(leftArgument, ctx, false);
                var right = ConstantTranslation.translateAndCastToConstantLong(rightArgument, ctx, false);
                return left.map(l -> right.map(r -> l - r).orElse(null));
            }
            case MULTIPLICATION: {
                Assertions.assertNumberOfChildren(operation, 2);
                var leftArgument = operation.getChild(0);
                var rightArgument = operation.getChild(1);
                var left = ConstantTranslation.translateAndCastToConstantLong(leftArgument, ctx, false);
                var right = ConstantTranslation.translateAndCastToConstantLong(rightArgument, ctx, false);
                return left.map(l -> right.map(r -> l * r).orElse(null));
            }
            case DIVISION: {
                Assertions.assertNumberOfChildren(operation, 2);
                var leftArgument = operation.getChild(0);
                var rightArgument = operation.getChild(1);
                var left = ConstantTranslation.translateAndCastToConstantLong(leftArgument, ctx, false);
                var right = ConstantTranslation.translateAndCastToConstantLong(rightArgument, ctx, false);
                // Division truncates toward zero, so -9 / 4 is -2. A zero divisor throws
                // ArithmeticException rather than giving empty.
                return left.map(l -> right.map(r -> l / r).orElse(null));
            }
            case MODULUS: {
                Assertions.assertNumberOfChildren(operation, 2);
                var leftArgument = operation.getChild(0);
                var rightArgument = operation.getChild(1);
                var left = ConstantTranslation.translateAndCastToConstantLong(leftArgument, ctx, false);
                var right = ConstantTranslation.translateAndCastToConstantLong(rightArgument, ctx, false);
                // The remainder keeps the left operand's sign: -9 % 4 is -1.
                return left.map(l -> right.map(r -> l % r).orElse(null));
            }
            default:
                throw new RTMIllegalStateException(
                        Messages.newMessage(Messages.msgId("WEPRME1953"), Operations.getType(operation),
                                FieldMetaDatas.getFieldMetaData(operation).getName()));
        }
    }

    /**
     * There is no CHAR_LENGTH case here, so CAST_AS is the only function folded to a long.
     */
    private static <K extends Comparable<K>> Optional<Long> translateFunction(Node function,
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
     * Picks the conversion from the declared type of child 0 and does not assert the child count.
     * An untyped source yields empty.
     */
    private static <K extends Comparable<K>> Optional<Long> translateCast(Node function,
            TranslationContext<K> ctx) {
        Node childNode = function.getChild(0);
        var originalType = FieldMetaDatas.getFieldMetaData(childNode).getRTMType();
        if (originalType == null) {
            return Optional.empty();
        } else if (RTMType.isNumericType(originalType)) {
            return ConstantTranslation.translateAndCastToConstantLong(childNode, ctx, false);
        } else if (originalType == RTMType.STRING) {
            var string = ConstantTranslation.translateAndCastToConstantString(childNode, ctx);
            // Long.parseLong takes an optional sign and decimal digits. "9000000000" gives
            // 9000000000, which is beyond the int range, while "9e9" throws NumberFormatException.
            return string.map(Long::parseLong);
        } else {
            // A source type that is neither numeric nor STRING throws, naming the source type and
            // LONG.
            throw new RTMIllegalStateException(
                    Messages.newMessage(Messages.msgId("WEPRME1952"), originalType, RTMType.LONG));
        }
    }
}
