/*
 * Turns a double-typed expression node into a TCStore `BuildableToDoubleFunction` over records.
 * The result also carries a lazily built text rendering and a not-null predicate.
 * `translateExpression` dispatches on the node kind: fields become cell reads, renamed fields
 * recurse into their child, and operations go to `translateOperation`. `translateOperation` folds
 * one constant operand into the function and translates the other operand through
 * `ExpressionTranslation.translateAndCastToDoubleFunction`, which calls back into
 * `translateExpression`. When a constant operand yields an empty `Optional`, the operand is kept
 * unchanged but the predicate becomes FALSE. Every other node kind, and every other operand
 * pattern, throws.
 */
package de.jalbemex.adapters.tcstore.source.translation.expressions.primitive;

import com.terracottatech.store.Record;
import com.terracottatech.store.definition.DoubleCellDefinition;
import com.terracottatech.store.function.BuildableToDoubleFunction;

import de.jalbemex.adapters.tcstore.source.translation.Assertions;
import de.jalbemex.adapters.tcstore.source.translation.NotNullPredicate;
import de.jalbemex.adapters.tcstore.source.translation.TCStoreTranslation;
import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.translation.TranslationResult;
import de.jalbemex.adapters.tcstore.source.translation.expressions.constants.ConstantTranslation;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.expressions.Expressions;
import de.jalbemex.relational.query.expressions.Fields;
import de.jalbemex.relational.query.expressions.Operations;
import de.jalbemex.util.exception.RTMIllegalStateException;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.metadata.FieldMetaDatas;
import de.jalbemex.util.records.types.RTMType;

import java.util.Optional;

/**
 * Stateless holder of static routines, reached from
 * `ExpressionTranslation.translateAndCastToDoubleFunction` once a node's Java type is DOUBLE.
 */
class DoubleExpressionTranslation {

    /**
     * Checks the precondition that the node is DOUBLE-typed, then picks a translation by node
     * kind; it returns a function, its rendering and its not-null predicate as one result.
     */
    static <K extends Comparable<K>> TranslationResult<BuildableToDoubleFunction<Record<K>>> translateExpression(Node expression, TranslationContext<K> ctx) {

        Assertions.assertCorrectType(expression, RTMType.DOUBLE);

        switch (Expressions.getType(expression)) {
            case "FIELD":
                return translateField(expression, ctx);
            case "RENAMED_FIELD":
                // An alias does not change the computed value; child 0 holds the aliased
                // expression, so chains of renames unwrap one level per call.
                return translateExpression(expression.getChild(0), ctx);
            case "OPERATION":
                return translateOperation(expression, ctx);
            case "CONSTANT":
            case "AGGREGATE":
            case "FUNCTION":
            case "WINDOW_FUNCTION":
            default:
                // The listed kinds fall through to the error on purpose. Constants are handled
                // only as operands inside `translateOperation`, never as a whole expression. The
                // message names the node kind and the field name.
                throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1953"), new Object[]{Expressions.getType(expression), FieldMetaDatas.getFieldMetaData(expression).getName()}));
        }
    }

    /**
     * Reads a double cell named after the field. The lookup throws if no cell of that name exists
     * or if it is not a `DoubleCellDefinition`.
     */
    private static <K extends Comparable<K>> TranslationResult<BuildableToDoubleFunction<Record<K>>> translateField(Node expression, TranslationContext<K> ctx) {

        DoubleCellDefinition doubleDefinition = ExpressionTranslation.getCellDefinitionByFieldName(ctx, Fields.getFieldName(expression), DoubleCellDefinition.class);

        // An absent cell reads as 0, so arithmetic built on this function always has a number.
        // Whether the value really exists is tracked separately by the predicate below.
        BuildableToDoubleFunction<Record<K>> tcdbExpression = doubleDefinition.doubleValueOr(0);

        // Nullable fields get `exists(cell)` as their not-null predicate, and non-nullable fields
        // get TRUE. The rendering is a supplier, so the string is only built if someone asks for
        // it.
        return TranslationResult.translationResult(
                tcdbExpression,
                () -> ExpressionTranslation.getCellIdentifier(doubleDefinition) + ".doubleValueOr(0d)",
                FieldMetaDatas.getFieldMetaData(expression).isNullable() ? NotNullPredicate.exists(doubleDefinition) : NotNullPredicate.TRUE
        );
    }

    /**
     * Handles unary MINUS and the four binary operations. A binary operation needs exactly one
     * constant operand. Two constants throw WEPRME1949; two non-constants throw the translation
     * exception WEPRME1958. The constant is folded into the function, and the non-constant side's
     * not-null predicate carries through.
     */
    private static <K extends Comparable<K>> TranslationResult<BuildableToDoubleFunction<Record<K>>> translateOperation(Node operation, TranslationContext<K> ctx) {

        Operations.Type type = Operations.getType(operation);

        switch (type) {
            case MINUS:
                // Negating a constant is rejected, so only a computed or field operand reaches the
                // translation.
                Assertions.assertNumberOfChildren(operation, 1);
                Node argument = operation.getChild(0);

                if (ConstantTranslation.isConstant(argument)) {
                    throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1949"), new Object[]{FieldMetaDatas.getFieldMetaData(operation).getName()}));
                }

                // Negation is expressed as `multiply(-1)`, for example 2.5 becomes -2.5. The
                // operand's not-null predicate is passed on unchanged.
                TranslationResult<BuildableToDoubleFunction<Record<K>>> arg = ExpressionTranslation.translateAndCastToDoubleFunction(argument, ctx, false);

                return TranslationResult.translationResult(
                        arg.getTranslation().multiply(-1),
                        () -> arg.getExpressionString() + ".multiply(-1)",
                        arg.isNotNull()
                );

            case ADDITION:
                Assertions.assertNumberOfChildren(operation, 2);
                Node leftArgument  = operation.getChild(0);
                Node rightArgument = operation.getChild(1);

                if (ConstantTranslation.isConstant(leftArgument)) {
                    if (ConstantTranslation.isConstant(rightArgument)) {
                        throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1949"), new Object[]{FieldMetaDatas.getFieldMetaData(operation).getName()}));
                    } else {
                        // The constant is read before the other side is translated, so a failure
                        // in either one surfaces before any result is built.
                        Optional<Double> leftValue = ConstantTranslation.translateAndCastToConstantDouble(leftArgument, ctx, false);
                        TranslationResult<BuildableToDoubleFunction<Record<K>>> right = ExpressionTranslation.translateAndCastToDoubleFunction(rightArgument, ctx, false);

                        // An empty constant makes the whole expression never not-null. The other
                        // side's function is returned only as a placeholder, with predicate FALSE.
                        if (!leftValue.isPresent())
                            return TranslationResult.translationResult(right.getTranslation(), () -> right.getExpressionString(), NotNullPredicate.FALSE);

                        // Addition commutes, so c + x is built as `x.add(c)`. The rendering
                        // appends D to make a double literal, for example `.add(1.5D)`.
                        return TranslationResult.translationResult(
                                right.getTranslation().add(leftValue.get().doubleValue()),
                                () -> right.getExpressionString() + ".add(" + leftValue.get() + "D)",
                                right.isNotNull()
                        );
                    }

                } else {
                    // The left side is translated before the right side is checked. A problem in
                    // the left operand is therefore reported before the two-non-constant error.
                    TranslationResult<BuildableToDoubleFunction<Record<K>>> left = ExpressionTranslation.translateAndCastToDoubleFunction(leftArgument, ctx, false);

                    if (ConstantTranslation.isConstant(rightArgument)) {
                        Optional<Double> rightValue = ConstantTranslation.translateAndCastToConstantDouble(rightArgument, ctx, false);

                        if (!rightValue.isPresent())
                            return TranslationResult.translationResult(left.getTranslation(), () -> left.getExpressionString(), NotNullPredicate.FALSE);

                        return TranslationResult.translationResult(
                                left.getTranslation().add(rightValue.get().doubleValue()),
                                () -> left.getExpressionString() + ".add(" + rightValue.get() + "D)",
                                left.isNotNull()
                        );
                    } else {
                        // Adding two non-constant operands has no translation here.
                        throw TCStoreTranslation.newTranslationException(Messages.newMessage(Messages.msgId("WEPRME1958"), new Object[]{type}));
                    }
                }

            case SUBTRACTION:
                Assertions.assertNumberOfChildren(operation, 2);
                leftArgument  = operation.getChild(0);
                rightArgument = operation.getChild(1);

                if (ConstantTranslation.isConstant(leftArgument)) {
                    if (ConstantTranslation.isConstant(rightArgument)) {
                        throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1949"), new Object[]{FieldMetaDatas.getFieldMetaData(operation).getName()}));
                    } else {
                        Optional<Double> leftValue = ConstantTranslation.translateAndCastToConstantDouble(leftArgument, ctx, false);
                        TranslationResult<BuildableToDoubleFunction<Record<K>>> right = ExpressionTranslation.translateAndCastToDoubleFunction(rightArgument, ctx, false);

                        if (!leftValue.isPresent())
                            return TranslationResult.translationResult(right.getTranslation(), () -> right.getExpressionString(), NotNullPredicate.FALSE);

                        // c - x is built as `x*(-1) + c`; for example with c = 10 and x = 3, -3 +
                        // 10 = 7. Keeping the operand order matters, because `x.subtract(c)` would
                        // give -7.
                        return TranslationResult.translationResult(
                                right.getTranslation().multiply(-1).add(leftValue.get().doubleValue()),
                                () -> right.getExpressionString() + ".multiply(-1).add(" + leftValue.get() + "D)",
                                right.isNotNull()
                        );
                    }

                } else {
                    TranslationResult<BuildableToDoubleFunction<Record<K>>> left = ExpressionTranslation.translateAndCastToDoubleFunction(leftArgument, ctx, false);

                    if (ConstantTranslation.isConstant(rightArgument)) {
                        Optional<Double> rightValue = ConstantTranslation.translateAndCastToConstantDouble(rightArgument, ctx, false);

                        if (!rightValue.isPresent())
                            return TranslationResult.translationResult(left.getTranslation(), () -> left.getExpressionString(), NotNullPredicate.FALSE);

                        // x - c maps directly to `subtract`, for example 8 - 2.5 gives 5.5.
                        return TranslationResult.translationResult(
                                left.getTranslation().subtract(rightValue.get().doubleValue()),
                                () -> left.getExpressionString() + ".subtract(" + rightValue.get() + "D)",
                                left.isNotNull()
                        );
                    } else {
                        throw TCStoreTranslation.newTranslationException(Messages.newMessage(Messages.msgId("WEPRME1958"), new Object[]{type}));
                    }
                }

            case MULTIPLICATION:
                Assertions.assertNumberOfChildren(operation, 2);
                leftArgument  = operation.getChild(0);
                rightArgument = operation.getChild(1);

                if (ConstantTranslation.isConstant(leftArgument)) {
                    if (ConstantTranslation.isConstant(rightArgument)) {
                        throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1949"), new Object[]{FieldMetaDatas.getFieldMetaData(operation).getName()}));
                    } else {
                        Optional<Double> leftValue = ConstantTranslation.translateAndCastToConstantDouble(leftArgument, ctx, false);
                        TranslationResult<BuildableToDoubleFunction<Record<K>>> right = ExpressionTranslation.translateAndCastToDoubleFunction(rightArgument, ctx, false);

                        if (!leftValue.isPresent())
                            return TranslationResult.translationResult(right.getTranslation(), () -> right.getExpressionString(), NotNullPredicate.FALSE);

                        // Multiplication commutes, so a constant on the left uses the same
                        // `multiply` call as a constant on the right.
                        return TranslationResult.translationResult(
                                right.getTranslation().multiply(leftValue.get().doubleValue()),
                                () -> right.getExpressionString() + ".multiply(" + leftValue.get() + "D)",
                                right.isNotNull()
                        );
                    }

                } else {
                    TranslationResult<BuildableToDoubleFunction<Record<K>>> left = ExpressionTranslation.translateAndCastToDoubleFunction(leftArgument, ctx, false);

                    if (ConstantTranslation.isConstant(rightArgument)) {
                        Optional<Double> rightValue = ConstantTranslation.translateAndCastToConstantDouble(rightArgument, ctx, false);

                        if (!rightValue.isPresent())
                            return TranslationResult.translationResult(left.getTranslation(), () -> left.getExpressionString(), NotNullPredicate.FALSE);

                        return TranslationResult.translationResult(
                                left.getTranslation().multiply(rightValue.get().doubleValue()),
                                () -> left.getExpressionString() + ".multiply(" + rightValue.get() + "D)",
                                left.isNotNull()
                        );
                    } else {
                        throw TCStoreTranslation.newTranslationException(Messages.newMessage(Messages.msgId("WEPRME1958"), new Object[]{type}));
                    }
                }

            case DIVISION:
                Assertions.assertNumberOfChildren(operation, 2);
                leftArgument  = operation.getChild(0);
                rightArgument = operation.getChild(1);

                if (ConstantTranslation.isConstant(leftArgument)) {
                    if (ConstantTranslation.isConstant(rightArgument)) {
                        throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1949"), new Object[]{FieldMetaDatas.getFieldMetaData(operation).getName()}));
                    } else {
                        Optional<Double> leftValue = ConstantTranslation.translateAndCastToConstantDouble(leftArgument, ctx, false);
                        TranslationResult<BuildableToDoubleFunction<Record<K>>> right = ExpressionTranslation.translateAndCastToDoubleFunction(rightArgument, ctx, false);

                        // The empty-constant case is checked before the rejection below. Dividing
                        // an empty constant by a field still translates, with predicate FALSE.
                        if (!leftValue.isPresent())
                            return TranslationResult.translationResult(right.getTranslation(), () -> right.getExpressionString(), NotNullPredicate.FALSE);

                        // A constant divided by a non-constant operand is not translated and
                        // always throws WEPRME1959.
                        throw TCStoreTranslation.newTranslationException(Messages.newMessage(Messages.msgId("WEPRME1959"), new Object[0]));
                    }

                } else {
                    TranslationResult<BuildableToDoubleFunction<Record<K>>> left = ExpressionTranslation.translateAndCastToDoubleFunction(leftArgument, ctx, false);

                    if (ConstantTranslation.isConstant(rightArgument)) {
                        Optional<Double> rightValue = ConstantTranslation.translateAndCastToConstantDouble(rightArgument, ctx, false);

                        if (!rightValue.isPresent())
                            return TranslationResult.translationResult(left.getTranslation(), () -> left.getExpressionString(), NotNullPredicate.FALSE);

                        // x / c maps directly to `divide`, for example 7 / 2 gives 3.5.
                        return TranslationResult.translationResult(
                                left.getTranslation().divide(rightValue.get().doubleValue()),
                                () -> left.getExpressionString() + ".divide(" + rightValue.get() + "D)",
                                left.isNotNull()
                        );
                    } else {
                        throw TCStoreTranslation.newTranslationException(Messages.newMessage(Messages.msgId("WEPRME1958"), new Object[]{type}));
                    }
                }

            default:
                // Any other operation type throws, reporting the type and the field name.
                throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1953"), new Object[]{type, FieldMetaDatas.getFieldMetaData(operation).getName()}));
        }
    }
}
