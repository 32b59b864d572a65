/*
 * Translates a long-typed relational expression node into a TCStore long function over records.
 * The result also carries a printable expression string and a not-null predicate. Dispatch, field
 * reads and arithmetic follow the same shape as the int translation, but use long cells and long
 * constants, and long literals in the printed form end in L. An operation may combine one
 * translated function with one constant. Two constants, two non-constants and division are all
 * rejected with exceptions.
 */
package de.jalbemex.adapters.tcstore.source.translation.expressions.primitive;

import com.terracottatech.store.Record;
import com.terracottatech.store.definition.LongCellDefinition;
import com.terracottatech.store.function.BuildableToLongFunction;

import de.jalbemex.adapters.tcstore.source.translation.NotNullPredicate;
import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.translation.TranslationResult;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.expressions.Expressions;
import de.jalbemex.relational.query.expressions.Fields;
import de.jalbemex.relational.query.expressions.Operations;
import de.jalbemex.util.exception.RTMIllegalStateException;
import de.jalbemex.util.records.types.RTMType;

import java.util.Optional;

import static de.jalbemex.adapters.tcstore.source.translation.Assertions.assertCorrectType;
import static de.jalbemex.adapters.tcstore.source.translation.Assertions.assertNumberOfChildren;
import static de.jalbemex.adapters.tcstore.source.translation.NotNullPredicate.TRUE;
import static de.jalbemex.adapters.tcstore.source.translation.NotNullPredicate.exists;
import static de.jalbemex.adapters.tcstore.source.translation.TCStoreTranslation.newTranslationException;
import static de.jalbemex.adapters.tcstore.source.translation.TranslationResult.translationResult;
import static de.jalbemex.adapters.tcstore.source.translation.expressions.constants.ConstantTranslation.isConstant;
import static de.jalbemex.adapters.tcstore.source.translation.expressions.constants.ConstantTranslation.translateAndCastToConstantLong;
import static de.jalbemex.adapters.tcstore.source.translation.expressions.primitive.ExpressionTranslation.getCellDefinitionByFieldName;
import static de.jalbemex.adapters.tcstore.source.translation.expressions.primitive.ExpressionTranslation.getCellIdentifier;
import static de.jalbemex.adapters.tcstore.source.translation.expressions.primitive.ExpressionTranslation.translateAndCastToLongFunction;
import static de.jalbemex.util.log.Messages.msgId;
import static de.jalbemex.util.log.Messages.newMessage;
import static de.jalbemex.util.records.metadata.FieldMetaDatas.getFieldMetaData;

/**
 * Holds only static translation methods for LONG-typed nodes.
 */
class LongExpressionTranslation {

    /**
     * Entry point for LONG nodes; fields and operations are translated here, and a renamed field
     * is unwrapped to its first child.
     */
    static <K extends Comparable<K>> TranslationResult<BuildableToLongFunction<Record<K>>>
        translateExpression(final Node expression, final TranslationContext<K> ctx
    ) {
        // A node that is not of LONG type throws before any dispatch happens.
        assertCorrectType(expression, RTMType.LONG);

        switch (Expressions.getType(expression)) {
            case "FIELD":
                return translateField(expression, ctx);

            case "OPERATION":
                return translateOperation(expression, ctx);

            case "RENAMED_FIELD":
                // The recursion checks the wrapped child's type again and then translates it like
                // any other node.
                return translateExpression(expression.getChild(0), ctx);

            // Constants, aggregates, functions and window functions are not translated here; they
            // throw the same error as unknown kinds.
            case "CONSTANT":
            case "AGGREGATE":
            case "FUNCTION":
            case "WINDOW_FUNCTION":
            default:
                throw new RTMIllegalStateException(newMessage(msgId("WEPRME1953"), new Object[]{Expressions.getType(expression),
                                                   getFieldMetaData(expression).getName()}));
        }
    }

    /**
     * The field name must resolve in the context to a long cell definition.
     */
    private static <K extends Comparable<K>> TranslationResult<BuildableToLongFunction<Record<K>>>
        translateField(final Node expression, final TranslationContext<K> ctx
    ) {
        final LongCellDefinition longDefinition = getCellDefinitionByFieldName(ctx, Fields.getFieldName(expression),
            LongCellDefinition.class
        );

        // An absent cell reads as 0L, so presence must be judged by the predicate rather than by
        // the value.
        final BuildableToLongFunction<Record<K>> tcdbExpression = longDefinition.longValueOr(0L);
        // Nullable fields pair the value with an exists check on the cell; non-nullable fields use
        // TRUE, so they always count as present.
        return translationResult(tcdbExpression, () -> getCellIdentifier(longDefinition) + ".longValueOr(0L)",
                                 getFieldMetaData(expression).isNullable() ? exists(longDefinition) : TRUE
        );
    }

    /**
     * Builds long arithmetic by calling add, subtract or multiply on the non-constant side's
     * function, with the constant as the argument.
     */
    private static <K extends Comparable<K>> TranslationResult<BuildableToLongFunction<Record<K>>>
        translateOperation(final Node operation, final TranslationContext<K> ctx
    ) {
        final Operations.Type type = Operations.getType(operation);

        switch (type) {
            case ADDITION: {
                assertNumberOfChildren(operation, 2);
                final Node leftArgument = operation.getChild(0);
                final Node rightArgument = operation.getChild(1);

                // For 7 + y the constant 7 is added onto y's function, so y = 5 gives 12; both
                // sides constant throws instead.
                if (isConstant(leftArgument)) {
                    if (isConstant(rightArgument)) {
                        throw new RTMIllegalStateException(newMessage(msgId("WEPRME1949"),
                            new Object[]{getFieldMetaData(operation).getName()}));
                    }

                    // The constant is cast to Long; an empty Optional means it supplied no value.
                    final Optional<Long> leftValue =
                        translateAndCastToConstantLong(leftArgument, ctx, false);
                    final TranslationResult<BuildableToLongFunction<Record<K>>> right =
                        translateAndCastToLongFunction(rightArgument, ctx, false);

                    // With no constant value, the other side's function is returned as is, with a
                    // FALSE predicate that marks the result as never present.
                    if (!leftValue.isPresent()) {
                        return translationResult(right.getTranslation(), () -> right.getExpressionString(), NotNullPredicate.FALSE);
                    }

                    // The printed form appends L to the constant, for example y.add(7L).
                    return translationResult(
                        right.getTranslation().add(leftValue.get()),
                        () -> right.getExpressionString() + ".add(" + leftValue.get() + "L)",
                        right.isNotNull());
                }

                // Translated before the right side is tested, so a failure on the left surfaces
                // even when the right side is not constant.
                final TranslationResult<BuildableToLongFunction<Record<K>>> left = translateAndCastToLongFunction(leftArgument, ctx, false);

                if (isConstant(rightArgument)) {
                    final Optional<Long> rightValue =
                        translateAndCastToConstantLong(rightArgument, ctx,false);

                    if (!rightValue.isPresent()) {
                        return translationResult(left.getTranslation(), () -> left.getExpressionString(), NotNullPredicate.FALSE);
                    }

                    return translationResult(
                        left.getTranslation().add(rightValue.get()),
                        () -> left.getExpressionString() + ".add(" + rightValue.get() + "L)",
                        left.isNotNull());
                }

                // Neither operand constant: combining two long functions is not supported.
                throw newTranslationException(newMessage(msgId("WEPRME1958"), new Object[]{type}));
            }

            case MINUS: {
                assertNumberOfChildren(operation, 1);
                final Node argument = operation.getChild(0);

                // Negating a constant is refused with the same message as two constant operands.
                if (isConstant(operation.getChild(0))) {
                    throw new RTMIllegalStateException(newMessage(msgId("WEPRME1949"),
                        new Object[]{getFieldMetaData(operation).getName()}));
                }

                final TranslationResult<BuildableToLongFunction<Record<K>>> arg =
                    translateAndCastToLongFunction(argument, ctx, false);

                // The function is multiplied by -1L, for example y = 9 gives -9. The printed
                // string shows -1 without a suffix.
                return translationResult(
                    arg.getTranslation().multiply(-1L),
                    () -> arg.getExpressionString() + ".multiply(-1)",
                    arg.isNotNull());
            }

            case SUBTRACTION: {
                assertNumberOfChildren(operation, 2);
                final Node leftArgument = operation.getChild(0);
                final Node rightArgument = operation.getChild(1);

                // A constant minus a function is rewritten as negate-then-add.
                if (isConstant(leftArgument)) {
                    if (isConstant(rightArgument)) {
                        throw new RTMIllegalStateException(newMessage(msgId("WEPRME1949"),
                            new Object[]{getFieldMetaData(operation).getName()}));
                    }

                    final Optional<Long> leftValue =
                        translateAndCastToConstantLong(leftArgument, ctx, false);
                    final TranslationResult<BuildableToLongFunction<Record<K>>> right =
                        translateAndCastToLongFunction(rightArgument, ctx, false);

                    if (!leftValue.isPresent()) {
                        return translationResult(right.getTranslation(), () -> right.getExpressionString(), NotNullPredicate.FALSE);
                    }else {
                        // For 100 - y with y = 30: 30 multiplied by -1 gives -30, and adding 100
                        // gives 70.
                        return translationResult(
                            right.getTranslation().multiply(-1L).add(leftValue.get()),
                            () -> right.getExpressionString() + ".multiply(-1).add(" + leftValue.get() + "L)",
                            right.isNotNull());
                    }
                }

                final TranslationResult<BuildableToLongFunction<Record<K>>> left = translateAndCastToLongFunction(leftArgument, ctx, false);

                // A function minus a constant uses subtract directly, for example y - 4 with y =
                // 10 gives 6.
                if (isConstant(rightArgument)) {
                    final Optional<Long> rightValue =
                        translateAndCastToConstantLong(rightArgument, ctx, false);

                    // The result takes the FALSE predicate when the constant supplies no value,
                    // even though the left function is still returned.
                    if (!rightValue.isPresent()) {
                        return translationResult(left.getTranslation(), () -> left.getExpressionString(), NotNullPredicate.FALSE);
                    }
                    else {
                        return translationResult(
                            left.getTranslation().subtract(rightValue.get()),
                            () -> left.getExpressionString() + ".subtract(" + rightValue.get() + "L)",
                            left.isNotNull());
                    }
                }

                throw newTranslationException(newMessage(msgId("WEPRME1958"), new Object[]{type}));
            }

            case MULTIPLICATION: {
                assertNumberOfChildren(operation, 2);
                final Node leftArgument = operation.getChild(0);
                final Node rightArgument = operation.getChild(1);

                // A constant factor on either side becomes the multiply argument on the other
                // side's function.
                if (isConstant(leftArgument)) {
                    if (isConstant(rightArgument)) {
                        throw new RTMIllegalStateException(newMessage(msgId("WEPRME1949"),
                            new Object[]{getFieldMetaData(operation).getName()}));
                    }

                    final Optional<Long> leftValue =
                        translateAndCastToConstantLong(leftArgument, ctx, false);
                    final TranslationResult<BuildableToLongFunction<Record<K>>> right =
                        translateAndCastToLongFunction(rightArgument, ctx, false);

                    if (!leftValue.isPresent()) {
                        return translationResult(right.getTranslation(), () -> right.getExpressionString(), NotNullPredicate.FALSE);
                    }
                    else {
                        // For 2 * y with y = 21, the result is y.multiply(2) = 42, printed as
                        // multiply(2L).
                        return translationResult(
                            right.getTranslation().multiply(leftValue.get()),
                            () -> right.getExpressionString() + ".multiply(" + leftValue.get() + "L)",
                            right.isNotNull());
                    }
                }

                final TranslationResult<BuildableToLongFunction<Record<K>>> left = translateAndCastToLongFunction(leftArgument, ctx, false);

                // Mirrors the left-constant branch, with the presence predicate taken from the
                // left function.
                if (isConstant(rightArgument)) {
                    final Optional<Long> rightValue = translateAndCastToConstantLong(rightArgument, ctx, false);

                    if (!rightValue.isPresent()) {
                        return translationResult(left.getTranslation(), () -> left.getExpressionString(), NotNullPredicate.FALSE);
                    }
                    else {
                        return translationResult(
                            left.getTranslation().multiply(rightValue.get()),
                            () -> left.getExpressionString() + ".multiply(" + rightValue.get() + "L)",
                            left.isNotNull());
                    }
                }

                // Two non-constant factors throw the same translation exception as the other
                // binary operations.
                throw newTranslationException(newMessage(msgId("WEPRME1958"), new Object[]{type}));
            }

            // No long division is produced; any DIVISION node throws a translation exception.
            case DIVISION: {
                throw newTranslationException(newMessage(msgId("WEPRME1960"), new Object[0]));
            }

            // Any other operation type throws an illegal-state error naming the type and the
            // field.
            default: {
                throw new RTMIllegalStateException(newMessage(
                    msgId("WEPRME1953"), new Object[]{type, getFieldMetaData(operation).getName()}));
            }
        }
    }
}
