/*
 * Translates a comparison between two boolean-typed query nodes into a store predicate, wrapped in
 * a TranslationResult that also carries a lazily built expression string and a not-null predicate.
 * Each binary comparison needs at least one side to be a constant. Two constants are folded into a
 * constant predicate. A constant against an expression becomes a method call on the expression's
 * comparable function, with the operator mirrored when the constant is on the left. The null tests
 * IS and IS_NOT are built from the expression's not-null predicate instead. The private helper
 * picks key-field translation or general function translation for the non-constant side.
 */
package de.jalbemex.adapters.tcstore.source.translation.predicates.comparisons;

import com.terracottatech.store.Record;
import com.terracottatech.store.function.BuildableComparableFunction;
import com.terracottatech.store.function.BuildablePredicate;

import de.jalbemex.adapters.tcstore.source.translation.NotNullPredicate;
import de.jalbemex.adapters.tcstore.source.translation.TCStoreTranslation;
import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.translation.TranslationResult;
import de.jalbemex.adapters.tcstore.source.translation.expressions.KeyFieldTranslation;
import de.jalbemex.adapters.tcstore.source.translation.expressions.constants.ConstantTranslation;
import de.jalbemex.adapters.tcstore.source.translation.expressions.primitive.ExpressionTranslation;
import de.jalbemex.adapters.tcstore.source.translation.predicates.PredicateTranslation;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.predicates.Comparisons;
import de.jalbemex.util.exception.RTMIllegalStateException;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.metadata.FieldMetaDatas;

import java.util.Optional;

/**
 * Translator for comparisons on boolean values.
 */
class BooleanComparisonTranslation {
    /**
     * Process predicate {@code isEqual, isNotEqual, isGreaterThan, isGreaterThanOrEqualTo, isLessThan,
     * isLessThanOrEqualTo, isNull, isNotNull} on expressions of type boolean.
     */
    static <K extends Comparable<K>> TranslationResult<BuildablePredicate<Record<K>>> translateBooleanComparison(TranslationContext<K> ctx, Node comparison, Node leftArgument, Node rightArgument, Comparisons.Type type) {
        // Each case returns or throws on every path, so no case falls through into the next. Only
        // types without a case reach the throw after the switch.
        switch (type) {

            // The branches are ordered as: left constant (with right constant or not), then right
            // constant only, then neither. The other ordered comparisons below follow the same
            // shape.
            case EQUAL:
                if (ConstantTranslation.isConstant(leftArgument)) {
                    final Optional<Boolean> leftValue = ConstantTranslation.translateAndCastToConstantBoolean(leftArgument, ctx);
                    if (ConstantTranslation.isConstant(rightArgument)) {
                        final Optional<Boolean> rightValue = ConstantTranslation.translateAndCastToConstantBoolean(rightArgument, ctx);
                        // Both sides are constants, so the result is folded at translation time,
                        // and an absent (null) constant on either side yields false. For example,
                        // true = true gives Boolean.compare 0 and so true, while true = null gives
                        // false.
                        return PredicateTranslation.translateBooleanConstant(leftValue.map(l -> rightValue.map(r -> Boolean.compare(l, r) == 0).orElse(false)).orElse(false), ctx);
                    } else {
                        // Unlike the other branches of this shape, the expression side is
                        // translated before the constant is checked for presence, so an expression
                        // that fails to translate throws here even when the constant is null.
                        final TranslationResult<BuildableComparableFunction<Record<K>, Boolean>> right =
                                translateAndCastToBooleanKeyOrField(rightArgument, ctx);
                        // A null constant never matches, so the shared null-comparison result from
                        // ComparisonTranslation is returned and no predicate on the expression is
                        // built.
                        if (!leftValue.isPresent()) return ComparisonTranslation.nullComparisonResult(ctx);
                        // The second argument is a supplier, so the debug string is only
                        // concatenated if someone asks for it. The third argument passes on the
                        // expression side's not-null predicate unchanged.
                        return TranslationResult.translationResult(
                                right.getTranslation().is(leftValue.get()),
                                () -> right.getExpressionString() + ".is(" + leftValue.get() + ")",
                                right.isNotNull());
                    }
                } else if (ConstantTranslation.isConstant(rightArgument)) {
                    // With the constant on the right, the operator applies to the expression as
                    // written, so no mirroring is needed.
                    final Optional<Boolean> rightValue = ConstantTranslation.translateAndCastToConstantBoolean(rightArgument, ctx);
                    if (!rightValue.isPresent()) return ComparisonTranslation.nullComparisonResult(ctx);
                    final TranslationResult<BuildableComparableFunction<Record<K>, Boolean>> left =
                            translateAndCastToBooleanKeyOrField(leftArgument, ctx);
                    return TranslationResult.translationResult(
                            left.getTranslation().is(rightValue.get()),
                            () -> left.getExpressionString() + ".is(" + rightValue.get() + ")",
                            left.isNotNull());
                } else {
                    // Comparing two non-constant expressions is not supported here. The exception
                    // message names the field that the metadata of the comparison node reports.
                    throw TCStoreTranslation.newTranslationException(Messages.newMessage(
                            Messages.msgId("WEPRME1950"),
                            FieldMetaDatas.getFieldMetaData(comparison).getName()));
                }

            // Inequality is built as the negation of is(constant). Comparing with a null constant
            // still produces the null-comparison result rather than a true result.
            case UNEQUAL:
                if (ConstantTranslation.isConstant(leftArgument)) {
                    final Optional<Boolean> leftValue = ConstantTranslation.translateAndCastToConstantBoolean(leftArgument, ctx);
                    if (ConstantTranslation.isConstant(rightArgument)) {
                        final Optional<Boolean> rightValue = ConstantTranslation.translateAndCastToConstantBoolean(rightArgument, ctx);
                        // As with equality, a null constant on either side folds to false, not
                        // true. So true <> null is false, while true <> false gives compare 1 and
                        // so true.
                        return PredicateTranslation.translateBooleanConstant(leftValue.map(l -> rightValue.map(r -> Boolean.compare(l, r) != 0).orElse(false)).orElse(false), ctx);
                    } else {
                        if (!leftValue.isPresent()) return ComparisonTranslation.nullComparisonResult(ctx);
                        final TranslationResult<BuildableComparableFunction<Record<K>, Boolean>> right =
                                translateAndCastToBooleanKeyOrField(rightArgument, ctx);
                        // Only the is(...) test is negated. The not-null predicate from the
                        // expression side is passed along unchanged as the third argument.
                        return TranslationResult.translationResult(
                                right.getTranslation().is(leftValue.get()).negate(),
                                () -> right.getExpressionString() + ".is(" + leftValue.get() + ").negate()",
                                right.isNotNull());
                    }
                } else if (ConstantTranslation.isConstant(rightArgument)) {
                    final Optional<Boolean> rightValue = ConstantTranslation.translateAndCastToConstantBoolean(rightArgument, ctx);
                    if (!rightValue.isPresent()) return ComparisonTranslation.nullComparisonResult(ctx);
                    final TranslationResult<BuildableComparableFunction<Record<K>, Boolean>> left =
                            translateAndCastToBooleanKeyOrField(leftArgument, ctx);
                    return TranslationResult.translationResult(
                            left.getTranslation().is(rightValue.get()).negate(),
                            () -> left.getExpressionString() + ".is(" + rightValue.get() + ").negate()",
                            left.isNotNull());
                } else {
                    throw TCStoreTranslation.newTranslationException(Messages.newMessage(
                            Messages.msgId("WEPRME1950"),
                            FieldMetaDatas.getFieldMetaData(comparison).getName()));
                }

            // Ordering follows Boolean.compare, under which false is less than true. This is the
            // only order in which one boolean can be greater than another.
            case GREATER:
                if (ConstantTranslation.isConstant(leftArgument)) {
                    final Optional<Boolean> leftValue = ConstantTranslation.translateAndCastToConstantBoolean(leftArgument, ctx);
                    if (ConstantTranslation.isConstant(rightArgument)) {
                        final Optional<Boolean> rightValue = ConstantTranslation.translateAndCastToConstantBoolean(rightArgument, ctx);
                        // For example, true > false gives Boolean.compare(true, false) = 1 and so
                        // true, while false > true gives -1 and so false.
                        return PredicateTranslation.translateBooleanConstant(leftValue.map(l -> rightValue.map(r -> Boolean.compare(l, r) > 0).orElse(false)).orElse(false), ctx);
                    } else {
                        if (!leftValue.isPresent()) return ComparisonTranslation.nullComparisonResult(ctx);
                        final TranslationResult<BuildableComparableFunction<Record<K>, Boolean>> right =
                                translateAndCastToBooleanKeyOrField(rightArgument, ctx);
                        // The constant is on the left, so constant > x is rewritten as
                        // x.isLessThan(constant). With constant true, this holds only for rows
                        // whose value is false.
                        return TranslationResult.translationResult(
                                right.getTranslation().isLessThan(leftValue.get()),
                                () -> right.getExpressionString() + ".isLessThan(" + leftValue.get() + ")",
                                right.isNotNull());
                    }
                } else if (ConstantTranslation.isConstant(rightArgument)) {
                    final Optional<Boolean> rightValue = ConstantTranslation.translateAndCastToConstantBoolean(rightArgument, ctx);
                    if (!rightValue.isPresent()) return ComparisonTranslation.nullComparisonResult(ctx);
                    final TranslationResult<BuildableComparableFunction<Record<K>, Boolean>> left =
                            translateAndCastToBooleanKeyOrField(leftArgument, ctx);
                    // Expression on the left, so x > constant maps directly to isGreaterThan. With
                    // constant false, only rows holding true match.
                    return TranslationResult.translationResult(
                            left.getTranslation().isGreaterThan(rightValue.get()),
                            () -> left.getExpressionString() + ".isGreaterThan(" + rightValue.get() + ")",
                            left.isNotNull());
                } else {
                    throw TCStoreTranslation.newTranslationException(Messages.newMessage(
                            Messages.msgId("WEPRME1950"),
                            FieldMetaDatas.getFieldMetaData(comparison).getName()));
                }

            // Greater-or-equal uses the same folding and null rules as the cases above, with the
            // ordering false < true.
            case GREATER_EQUAL:
                if (ConstantTranslation.isConstant(leftArgument)) {
                    final Optional<Boolean> leftValue = ConstantTranslation.translateAndCastToConstantBoolean(leftArgument, ctx);
                    if (ConstantTranslation.isConstant(rightArgument)) {
                        final Optional<Boolean> rightValue = ConstantTranslation.translateAndCastToConstantBoolean(rightArgument, ctx);
                        return PredicateTranslation.translateBooleanConstant(leftValue.map(l -> rightValue.map(r -> Boolean.compare(l, r) >= 0).orElse(false)).orElse(false), ctx);
                    } else {
                        if (!leftValue.isPresent()) return ComparisonTranslation.nullComparisonResult(ctx);
                        final TranslationResult<BuildableComparableFunction<Record<K>, Boolean>> right =
                                translateAndCastToBooleanKeyOrField(rightArgument, ctx);
                        // Mirrored: constant >= x becomes x.isLessThanOrEqualTo(constant). With
                        // constant true, every non-null row matches.
                        return TranslationResult.translationResult(
                                right.getTranslation().isLessThanOrEqualTo(leftValue.get()),
                                () -> right.getExpressionString() + ".isLessThanOrEqualTo(" + leftValue.get() + ")",
                                right.isNotNull());
                    }
                } else if (ConstantTranslation.isConstant(rightArgument)) {
                    final Optional<Boolean> rightValue = ConstantTranslation.translateAndCastToConstantBoolean(rightArgument, ctx);
                    if (!rightValue.isPresent()) return ComparisonTranslation.nullComparisonResult(ctx);
                    final TranslationResult<BuildableComparableFunction<Record<K>, Boolean>> left =
                            translateAndCastToBooleanKeyOrField(leftArgument, ctx);
                    return TranslationResult.translationResult(
                            left.getTranslation().isGreaterThanOrEqualTo(rightValue.get()),
                            () -> left.getExpressionString() + ".isGreaterThanOrEqualTo(" + rightValue.get() + ")",
                            left.isNotNull());
                } else {
                    throw TCStoreTranslation.newTranslationException(Messages.newMessage(
                            Messages.msgId("WEPRME1950"),
                            FieldMetaDatas.getFieldMetaData(comparison).getName()));
                }

            // Less-than with the same constant, mirroring and null handling as the greater-than
            // case.
            case LESS:
                if (ConstantTranslation.isConstant(leftArgument)) {
                    final Optional<Boolean> leftValue = ConstantTranslation.translateAndCastToConstantBoolean(leftArgument, ctx);
                    if (ConstantTranslation.isConstant(rightArgument)) {
                        final Optional<Boolean> rightValue = ConstantTranslation.translateAndCastToConstantBoolean(rightArgument, ctx);
                        return PredicateTranslation.translateBooleanConstant(leftValue.map(l -> rightValue.map(r -> Boolean.compare(l, r) < 0).orElse(false)).orElse(false), ctx);
                    } else {
                        if (!leftValue.isPresent()) return ComparisonTranslation.nullComparisonResult(ctx);
                        final TranslationResult<BuildableComparableFunction<Record<K>, Boolean>> right =
                                translateAndCastToBooleanKeyOrField(rightArgument, ctx);
                        // Mirrored: constant < x becomes x.isGreaterThan(constant). With constant
                        // false, only rows holding true match.
                        return TranslationResult.translationResult(
                                right.getTranslation().isGreaterThan(leftValue.get()),
                                () -> right.getExpressionString() + ".isGreaterThan(" + leftValue.get() + ")",
                                right.isNotNull());
                    }
                } else if (ConstantTranslation.isConstant(rightArgument)) {
                    final Optional<Boolean> rightValue = ConstantTranslation.translateAndCastToConstantBoolean(rightArgument, ctx);
                    if (!rightValue.isPresent()) return ComparisonTranslation.nullComparisonResult(ctx);
                    final TranslationResult<BuildableComparableFunction<Record<K>, Boolean>> left =
                            translateAndCastToBooleanKeyOrField(leftArgument, ctx);
                    return TranslationResult.translationResult(
                            left.getTranslation().isLessThan(rightValue.get()),
                            () -> left.getExpressionString() + ".isLessThan(" + rightValue.get() + ")",
                            left.isNotNull());
                } else {
                    throw TCStoreTranslation.newTranslationException(Messages.newMessage(
                            Messages.msgId("WEPRME1950"), FieldMetaDatas.getFieldMetaData(comparison).getName()));
                }

            // Less-or-equal completes the set of ordered comparisons, using the same structure.
            case LESS_EQUAL:
                if (ConstantTranslation.isConstant(leftArgument)) {
                    final Optional<Boolean> leftValue = ConstantTranslation.translateAndCastToConstantBoolean(leftArgument, ctx);
                    if (ConstantTranslation.isConstant(rightArgument)) {
                        final Optional<Boolean> rightValue = ConstantTranslation.translateAndCastToConstantBoolean(rightArgument, ctx);
                        return PredicateTranslation.translateBooleanConstant(leftValue.map(l -> rightValue.map(r -> Boolean.compare(l, r) <= 0).orElse(false)).orElse(false), ctx);
                    } else {
                        if (!leftValue.isPresent()) return ComparisonTranslation.nullComparisonResult(ctx);
                        final TranslationResult<BuildableComparableFunction<Record<K>, Boolean>> right =
                                translateAndCastToBooleanKeyOrField(rightArgument, ctx);
                        // Mirrored: constant <= x becomes x.isGreaterThanOrEqualTo(constant). With
                        // constant false, every non-null row matches.
                        return TranslationResult.translationResult(
                                right.getTranslation().isGreaterThanOrEqualTo(leftValue.get()),
                                () -> right.getExpressionString() + ".isGreaterThanOrEqualTo(" + leftValue.get() + ")",
                                right.isNotNull());
                    }
                } else if (ConstantTranslation.isConstant(rightArgument)) {
                    final Optional<Boolean> rightValue = ConstantTranslation.translateAndCastToConstantBoolean(rightArgument, ctx);
                    if (!rightValue.isPresent()) return ComparisonTranslation.nullComparisonResult(ctx);
                    final TranslationResult<BuildableComparableFunction<Record<K>, Boolean>> left =
                            translateAndCastToBooleanKeyOrField(leftArgument, ctx);
                    return TranslationResult.translationResult(
                            left.getTranslation().isLessThanOrEqualTo(rightValue.get()),
                            () -> left.getExpressionString() + ".isLessThanOrEqualTo(" + rightValue.get() + ")",
                            left.isNotNull());
                } else {
                    throw TCStoreTranslation.newTranslationException(Messages.newMessage(
                            Messages.msgId("WEPRME1950"),
                            FieldMetaDatas.getFieldMetaData(comparison).getName()));
                }

            // IS is the null test and uses only the left argument. The right argument is ignored.
            case IS:
            {
                // we assert, that there is an argument
                if (ConstantTranslation.isConstant(leftArgument)) {
                    final Optional<Boolean> leftValue = ConstantTranslation.translateAndCastToConstantBoolean(leftArgument, ctx);
                    // A constant is null exactly when its Optional is empty, so the test folds to
                    // a constant true for an absent value and false otherwise.
                    return PredicateTranslation.translateBooleanConstant(!leftValue.isPresent(), ctx);
                } else {
                    final TranslationResult<BuildableComparableFunction<Record<K>, Boolean>> left = translateAndCastToBooleanKeyOrField(leftArgument, ctx);
                    // The result is the negation of the expression's not-null predicate.
                    // NotNullPredicate.TRUE takes the third slot, because the expression's
                    // not-null predicate has been used as the result itself.
                    final NotNullPredicate<? super Record<K>> p = left.isNotNull().negate();
                    return TranslationResult.translationResult(p.getPredicate(), p::getPredicateString, NotNullPredicate.TRUE);
                }

            }

            // IS_NOT is the mirror of IS: the constant folds to true when present, and an
            // expression yields its not-null predicate without negation.
            case IS_NOT:
            {
                // we assert, that there is an argument
                if (ConstantTranslation.isConstant(leftArgument)) {
                    final Optional<Boolean> leftValue = ConstantTranslation.translateAndCastToConstantBoolean(leftArgument, ctx);
                    return PredicateTranslation.translateBooleanConstant(leftValue.isPresent(), ctx);
                } else {
                    final TranslationResult<BuildableComparableFunction<Record<K>, Boolean>> left = translateAndCastToBooleanKeyOrField(leftArgument, ctx);
                    final NotNullPredicate<? super Record<K>> p = left.isNotNull();
                    return TranslationResult.translationResult(p.getPredicate(), p::getPredicateString, NotNullPredicate.TRUE);
                }
            }
        }
        // Reached only for comparison types that have no case above. The message includes the
        // unhandled type.
        throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1951"), type));
    }

    /**
     * Translates the expression as a boolean key field if it is one, else as a boolean function.
     */
    private static <K extends Comparable<K>> TranslationResult<BuildableComparableFunction<Record<K>, Boolean>> translateAndCastToBooleanKeyOrField(Node expression, TranslationContext<K> ctx) {
        // Key fields are translated by KeyFieldTranslation. Every other expression goes through
        // the general boolean function translation, and both return the same comparable function
        // type.
        if (KeyFieldTranslation.isKeyField(expression, ctx)) {
            return KeyFieldTranslation.translateKeyField(expression, ctx);
        }

        return ExpressionTranslation.translateAndCastToBooleanFunction(expression, ctx);
    }
}
