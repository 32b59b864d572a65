/*
 * Translates an integer-typed relational expression node into a TCStore int function over records.
 * The result also carries a lazily built expression string and a predicate telling whether the
 * value is present. translateExpression checks the node's type and dispatches: fields become cell
 * reads, operations are built from their operands, and renamed fields are unwrapped. Operands come
 * back through ExpressionTranslation and ConstantTranslation. Arithmetic is limited to one
 * non-constant operand combined with at most one constant operand; every other shape throws.
 */
package de.jalbemex.adapters.tcstore.source.translation.expressions.primitive;

import com.terracottatech.store.Record;
import com.terracottatech.store.definition.IntCellDefinition;
import com.terracottatech.store.function.BuildableToIntFunction;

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
import static de.jalbemex.adapters.tcstore.source.translation.NotNullPredicate.exists;
import static de.jalbemex.adapters.tcstore.source.translation.TCStoreTranslation.newTranslationException;
import static de.jalbemex.adapters.tcstore.source.translation.TranslationResult.translationResult;
import static de.jalbemex.adapters.tcstore.source.translation.expressions.constants.ConstantTranslation.isConstant;
import static de.jalbemex.adapters.tcstore.source.translation.expressions.constants.ConstantTranslation.translateAndCastToConstantInteger;
import static de.jalbemex.adapters.tcstore.source.translation.expressions.primitive.ExpressionTranslation.getCellDefinitionByFieldName;
import static de.jalbemex.adapters.tcstore.source.translation.expressions.primitive.ExpressionTranslation.getCellIdentifier;
import static de.jalbemex.adapters.tcstore.source.translation.expressions.primitive.ExpressionTranslation.translateAndCastToIntFunction;
import static de.jalbemex.util.log.Messages.msgId;
import static de.jalbemex.util.log.Messages.newMessage;
import static de.jalbemex.util.records.metadata.FieldMetaDatas.getFieldMetaData;

class IntExpressionTranslation {

    /**
     * Entry point for INTEGER nodes; each successful branch returns a TranslationResult built with
     * translationResult, holding the function, its printable form and a not-null predicate.
     */
    static <K extends Comparable<K>> TranslationResult<BuildableToIntFunction<Record<K>>> translateExpression(final Node expression,
                                                                                                              final TranslationContext<K> ctx) {
        // Rejects any node whose type is not INTEGER before dispatching, so the branches below can
        // assume an int cell or int arithmetic.
        assertCorrectType(expression, RTMType.INTEGER);

        switch (Expressions.getType(expression)) {
            case "FIELD":
                return translateField(expression, ctx);

            case "OPERATION":
                return translateOperation(expression, ctx);

            case "RENAMED_FIELD":
                // A renamed field wraps the real expression as its first child; recursing re-runs
                // the type check on that child.
                return translateExpression(expression.getChild(0), ctx);

            // These node kinds fall through to the same error as unknown kinds, carrying the node
            // kind and field name.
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
     * Reads an int cell looked up by field name, so the context must already know a cell
     * definition of that name and int type.
     */
    private static <K extends Comparable<K>> TranslationResult<BuildableToIntFunction<Record<K>>>
        translateField(final Node expression, final TranslationContext<K> ctx
    ) {
        final IntCellDefinition intDefinition = getCellDefinitionByFieldName(ctx, Fields.getFieldName(expression),
            IntCellDefinition.class
        );

        // A record without the cell yields 0 here, so a missing value is not seen in the number
        // itself, only in the predicate below.
        final BuildableToIntFunction<Record<K>> tcdbExpression = intDefinition.intValueOr(0);
        // Nullable fields get an exists check on the cell, so for an absent cell the value is 0
        // but the predicate reports it missing; non-nullable fields are always treated as present.
        return translationResult(tcdbExpression, () -> getCellIdentifier(intDefinition) + ".intValueOr(0)",
            getFieldMetaData(expression).isNullable() ? exists(intDefinition) : NotNullPredicate.TRUE);
    }

    /**
     * Builds arithmetic in which one side is a translated function and the other a constant folded
     * into the call chain; two constants or two non-constants are rejected.
     */
    private static <K extends Comparable<K>> TranslationResult<BuildableToIntFunction<Record<K>>>
        translateOperation(final Node operation, final TranslationContext<K> ctx
    ) {
        final Operations.Type type = Operations.getType(operation);

        switch (type) {
            case ADDITION: {
                assertNumberOfChildren(operation, 2);
                final Node leftArgument = operation.getChild(0);
                final Node rightArgument = operation.getChild(1);

                // Constant on the left, for example 5 + x: the constant becomes the add argument
                // on the right-hand function, giving x.add(5), so a cell value of 3 evaluates to
                // 8.
                if (isConstant(leftArgument)) {
                    if (isConstant(rightArgument)) {
                        // Both operands constant is refused here rather than computed.
                        throw new RTMIllegalStateException(newMessage(msgId("WEPRME1949"),
                            new Object[]{getFieldMetaData(operation).getName()}));
                    }

                    // The flag passed as false goes unchanged to both operand translators.
                    final Optional<Integer> leftValue =
                        translateAndCastToConstantInteger(leftArgument, ctx, false);
                    final TranslationResult<BuildableToIntFunction<Record<K>>> right =
                        translateAndCastToIntFunction(rightArgument, ctx, false);

                    // When the constant gives no value, the right function is kept unchanged but
                    // the predicate is FALSE, so the whole expression always counts as not
                    // present. The right side was already translated above, so its errors still
                    // surface in this case.
                    if (!leftValue.isPresent()) {
                        return translationResult(right.getTranslation(), () -> right.getExpressionString(), NotNullPredicate.FALSE);
                    }

                    // The not-null predicate is taken from the non-constant side, since the
                    // constant is always present here.
                    return translationResult(
                        right.getTranslation().add(leftValue.get()),
                        () -> right.getExpressionString() + ".add(" + leftValue.get() + ")",
                        right.isNotNull());
                }

                // The left side is not constant, so it is translated as a function before the
                // right side is inspected.
                final TranslationResult<BuildableToIntFunction<Record<K>>> left = translateAndCastToIntFunction(leftArgument, ctx, false);

                if (isConstant(rightArgument)) {
                    final Optional<Integer> rightValue =
                        translateAndCastToConstantInteger(rightArgument, ctx, false);

                    if (!rightValue.isPresent()) {
                        return translationResult(left.getTranslation(), () -> left.getExpressionString(), NotNullPredicate.FALSE);
                    }

                    return translationResult(
                        left.getTranslation().add(rightValue.get()),
                        () -> left.getExpressionString() + ".add(" + rightValue.get() + ")",
                        left.isNotNull());
                }

                // Reached when neither operand is constant; only operations with a constant side
                // are supported.
                throw newTranslationException(newMessage(msgId("WEPRME1958"), new Object[]{type}));
            }

            case MINUS: {
                // Unary minus takes exactly one operand.
                assertNumberOfChildren(operation, 1);
                final Node argument = operation.getChild(0);

                // A constant operand is refused in the same way as two constant operands in the
                // binary cases.
                if (isConstant(operation.getChild(0))) {
                    throw new RTMIllegalStateException(newMessage(msgId("WEPRME1949"),
                        new Object[]{getFieldMetaData(operation).getName()}));
                }

                final TranslationResult<BuildableToIntFunction<Record<K>>> arg =
                    translateAndCastToIntFunction(argument, ctx, false);

                // Negation is expressed as multiplying by -1, for example x = 4 gives -4.
                return translationResult(
                    arg.getTranslation().multiply(-1),
                    () -> arg.getExpressionString() + ".multiply(-1)",
                    arg.isNotNull());
            }

            case SUBTRACTION: {
                assertNumberOfChildren(operation, 2);
                final Node leftArgument = operation.getChild(0);
                final Node rightArgument = operation.getChild(1);

                // Subtraction is not commutative, so a constant on the left is handled by negating
                // the right side and then adding the constant.
                if (isConstant(leftArgument)) {
                    if (isConstant(rightArgument)) {
                        throw new RTMIllegalStateException(newMessage(msgId("WEPRME1949"),
                            new Object[]{getFieldMetaData(operation).getName()}));
                    }

                    final Optional<Integer> leftValue =
                        translateAndCastToConstantInteger(leftArgument, ctx, false);
                    final TranslationResult<BuildableToIntFunction<Record<K>>> right =
                        translateAndCastToIntFunction(rightArgument, ctx, false);

                    if (!leftValue.isPresent()) {
                        return translationResult(right.getTranslation(), () -> right.getExpressionString(), NotNullPredicate.FALSE);
                    }else {
                        // For 10 - x with x = 3: 3 multiplied by -1 gives -3, and adding 10 gives
                        // 7.
                        return translationResult(
                            right.getTranslation().multiply(-1).add(leftValue.get()),
                            () -> right.getExpressionString() + ".multiply(-1).add(" + leftValue.get() + ")",
                            right.isNotNull());
                    }
                }

                final TranslationResult<BuildableToIntFunction<Record<K>>> left = translateAndCastToIntFunction(leftArgument, ctx, false);

                // Constant on the right maps directly onto subtract, for example x - 2 with x = 5
                // gives 3.
                if (isConstant(rightArgument)) {
                    final Optional<Integer> rightValue =
                        translateAndCastToConstantInteger(rightArgument, ctx, false);

                    if (!rightValue.isPresent()) {
                        return translationResult(left.getTranslation(), () -> left.getExpressionString(), NotNullPredicate.FALSE);
                    }
                    else {
                        // The expression string shows the same call chain as the built function,
                        // for use in messages.
                        return translationResult(
                            left.getTranslation().subtract(rightValue.get()),
                            () -> left.getExpressionString() + ".subtract(" + rightValue.get() + ")",
                            left.isNotNull());
                    }
                }

                throw newTranslationException(newMessage(msgId("WEPRME1958"), new Object[]{type}));
            }

            case MULTIPLICATION: {
                assertNumberOfChildren(operation, 2);
                final Node leftArgument = operation.getChild(0);
                final Node rightArgument = operation.getChild(1);

                // Multiplication is commutative, so both constant positions produce the same
                // multiply call on the non-constant side.
                if (isConstant(leftArgument)) {
                    if (isConstant(rightArgument)) {
                        throw new RTMIllegalStateException(newMessage(msgId("WEPRME1949"),
                            new Object[]{getFieldMetaData(operation).getName()}));
                    }

                    final Optional<Integer> leftValue =
                        translateAndCastToConstantInteger(leftArgument, ctx, false);
                    final TranslationResult<BuildableToIntFunction<Record<K>>> right =
                        translateAndCastToIntFunction(rightArgument, ctx, false);

                    if (!leftValue.isPresent()) {
                        return translationResult(right.getTranslation(), () -> right.getExpressionString(), NotNullPredicate.FALSE);
                    }
                    else {
                        // For 3 * x with x = 4, this becomes x.multiply(3), which is 12.
                        return translationResult(
                            right.getTranslation().multiply(leftValue.get()),
                            () -> right.getExpressionString() + ".multiply(" + leftValue.get() + ")",
                            right.isNotNull());
                    }
                }

                final TranslationResult<BuildableToIntFunction<Record<K>>> left = translateAndCastToIntFunction(leftArgument, ctx, false);

                // Same handling as the left-constant branch, with the roles of the two operands
                // swapped.
                if (isConstant(rightArgument)) {
                    final Optional<Integer> rightValue = translateAndCastToConstantInteger(rightArgument, ctx, false);

                    if (!rightValue.isPresent()) {
                        return translationResult(left.getTranslation(), () -> left.getExpressionString(), NotNullPredicate.FALSE);
                    }
                    else {
                        return translationResult(
                            left.getTranslation().multiply(rightValue.get()),
                            () -> left.getExpressionString() + ".multiply(" + rightValue.get() + ")",
                            left.isNotNull());
                    }
                }

                // Two non-constant factors cannot be combined and throw the same translation
                // exception as addition and subtraction.
                throw newTranslationException(newMessage(msgId("WEPRME1958"), new Object[]{type}));
            }

            // Division is not translated at all; every DIVISION node throws, whatever its
            // operands.
            case DIVISION: {
                throw newTranslationException(newMessage(msgId("WEPRME1960"), new Object[0]));
            }

            // Operation types not listed above throw an illegal-state error naming the type and
            // the field.
            default: {
                throw new RTMIllegalStateException(newMessage(
                    msgId("WEPRME1953"), new Object[]{type, getFieldMetaData(operation).getName()}));
            }
        }
    }
}
