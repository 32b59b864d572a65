/*
 * Translates comparisons on byte-array-typed query nodes into store predicates. Only equality,
 * inequality and the two null tests are handled. Equality of two constants is decided by array
 * contents, and an expression is compared to a constant through is(...). The private byteLiteral
 * helper renders constants for the lazily built expression strings.
 */
package de.jalbemex.adapters.tcstore.source.translation.predicates.comparisons;

import com.terracottatech.store.Record;
import com.terracottatech.store.function.BuildableFunction;
import com.terracottatech.store.function.BuildablePredicate;

import de.jalbemex.adapters.tcstore.source.translation.NotNullPredicate;
import de.jalbemex.adapters.tcstore.source.translation.TCStoreTranslation;
import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.translation.TranslationResult;
import de.jalbemex.adapters.tcstore.source.translation.expressions.constants.ConstantTranslation;
import de.jalbemex.adapters.tcstore.source.translation.expressions.primitive.ExpressionTranslation;
import de.jalbemex.adapters.tcstore.source.translation.predicates.PredicateTranslation;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.predicates.Comparisons;
import de.jalbemex.util.exception.RTMIllegalStateException;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.metadata.FieldMetaDatas;

import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Translator for comparisons on byte array values.
 */
public class BytesComparisonTranslation {

    /**
     * Translates comparison predicates operating on values of type {@code byte[]}. Equality is in this case defined as array equality.
     */
    static <K extends Comparable<K>> TranslationResult<BuildablePredicate<Record<K>>> translateBytesComparison(TranslationContext<K> ctx, Node comparison, Node leftArgument, Node rightArgument, Comparisons.Type type) {
        // Only EQUAL, UNEQUAL, IS and IS_NOT have cases. Ordering comparisons such as GREATER skip
        // the switch and reach the exception at its end.
        switch (type) {

            case EQUAL:
                if (ConstantTranslation.isConstant(leftArgument)) {
                    final Optional<byte[]> leftValue = ConstantTranslation.translateAndCastToConstantBytes(leftArgument, ctx);
                    if (ConstantTranslation.isConstant(rightArgument)) {
                        final Optional<byte[]> rightValue = ConstantTranslation.translateAndCastToConstantBytes(rightArgument, ctx);
                        // Arrays.equals compares contents, so two separate arrays holding {1, 2}
                        // fold to true. A null constant on either side folds to false.
                        return PredicateTranslation.translateBooleanConstant(leftValue.map(l -> rightValue.map(r -> Arrays.equals(l, r)).orElse(false)).orElse(false), ctx);
                    } else {
                        // The constant is checked before the expression is translated, so a null
                        // constant returns the shared null-comparison result without touching the
                        // right side.
                        if (!leftValue.isPresent()) return ComparisonTranslation.nullComparisonResult(ctx);
                        final TranslationResult<BuildableFunction<Record<K>, byte[]>> right =
                                ExpressionTranslation.translateAndCastToBytesFunction(rightArgument, ctx);
                        // The debug string renders the constant through byteLiteral, because an
                        // array's own toString does not show its contents.
                        return TranslationResult.translationResult(
                                right.getTranslation().is(leftValue.get()),
                                () -> right.getExpressionString() + ".is(" + byteLiteral(leftValue.get()) + ")",
                                right.isNotNull());
                    }
                } else if (ConstantTranslation.isConstant(rightArgument)) {
                    final Optional<byte[]> rightValue = ConstantTranslation.translateAndCastToConstantBytes(rightArgument, ctx);
                    if (!rightValue.isPresent()) return ComparisonTranslation.nullComparisonResult(ctx);
                    final TranslationResult<BuildableFunction<Record<K>, byte[]>> left =
                            ExpressionTranslation.translateAndCastToBytesFunction(leftArgument, ctx);
                    return TranslationResult.translationResult(
                            left.getTranslation().is(rightValue.get()),
                            () -> left.getExpressionString() + ".is(" + byteLiteral(rightValue.get()) + ")",
                            left.isNotNull());
                } else {
                    throw TCStoreTranslation.newTranslationException(Messages.newMessage(
                            Messages.msgId("WEPRME1950"), FieldMetaDatas.getFieldMetaData(comparison).getName()));
                }

            // Inequality negates is(constant). Folding two constants where either is null still
            // gives false.
            case UNEQUAL:
                // NOT EQUAL
                if (ConstantTranslation.isConstant(leftArgument)) {
                    final Optional<byte[]> leftValue = ConstantTranslation.translateAndCastToConstantBytes(leftArgument, ctx);
                    if (ConstantTranslation.isConstant(rightArgument)) {
                        final Optional<byte[]> rightValue = ConstantTranslation.translateAndCastToConstantBytes(rightArgument, ctx);
                        return PredicateTranslation.translateBooleanConstant(leftValue.map(l -> rightValue.map(r -> !Arrays.equals(l, r)).orElse(false)).orElse(false), ctx);
                    } else {
                        if (!leftValue.isPresent()) return ComparisonTranslation.nullComparisonResult(ctx);
                        final TranslationResult<BuildableFunction<Record<K>, byte[]>> right =
                                ExpressionTranslation.translateAndCastToBytesFunction(rightArgument, ctx);
                        return TranslationResult.translationResult(
                                right.getTranslation().is(leftValue.get()).negate(),
                                () -> right.getExpressionString() + ".is(" + byteLiteral(leftValue.get()) + ").negate()",
                                right.isNotNull());
                    }
                } else if (ConstantTranslation.isConstant(rightArgument)) {
                    final Optional<byte[]> rightValue = ConstantTranslation.translateAndCastToConstantBytes(rightArgument, ctx);
                    if (!rightValue.isPresent()) return ComparisonTranslation.nullComparisonResult(ctx);
                    final TranslationResult<BuildableFunction<Record<K>, byte[]>> left =
                            ExpressionTranslation.translateAndCastToBytesFunction(leftArgument, ctx);
                    return TranslationResult.translationResult(
                            left.getTranslation().is(rightValue.get()).negate(),
                            () -> left.getExpressionString() + ".is(" + byteLiteral(rightValue.get()) + ").negate()",
                            left.isNotNull());
                } else {
                    throw TCStoreTranslation.newTranslationException(Messages.newMessage(
                            Messages.msgId("WEPRME1950"),
                            FieldMetaDatas.getFieldMetaData(comparison).getName()));
                }

            // IS is the null test on the left argument alone. A constant folds by Optional
            // presence, and an expression uses its negated not-null predicate with
            // NotNullPredicate.TRUE in the third slot.
            case IS:
            {
                // we assert, that there is an argument
                if (ConstantTranslation.isConstant(leftArgument)) {
                    final Optional<byte[]> leftValue = ConstantTranslation.translateAndCastToConstantBytes(leftArgument, ctx);
                    return PredicateTranslation.translateBooleanConstant(!leftValue.isPresent(), ctx);
                } else {
                    final TranslationResult<BuildableFunction<Record<K>, byte[]>> left = ExpressionTranslation.translateAndCastToBytesFunction(leftArgument, ctx);
                    final NotNullPredicate<? super Record<K>> p = left.isNotNull().negate();
                    return TranslationResult.translationResult(p.getPredicate(), p::getPredicateString, NotNullPredicate.TRUE);
                }

            }

            // IS_NOT is the mirror of IS: a present constant folds to true, and an expression
            // yields its not-null predicate as the result.
            case IS_NOT:
            {
                // we assert, that there is an argument
                if (ConstantTranslation.isConstant(leftArgument)) {
                    final Optional<byte[]> leftValue = ConstantTranslation.translateAndCastToConstantBytes(leftArgument, ctx);
                    return PredicateTranslation.translateBooleanConstant(leftValue.isPresent(), ctx);
                } else {
                    final TranslationResult<BuildableFunction<Record<K>, byte[]>> left = ExpressionTranslation.translateAndCastToBytesFunction(leftArgument, ctx);
                    final NotNullPredicate<? super Record<K>> p = left.isNotNull();
                    return TranslationResult.translationResult(p.getPredicate(), p::getPredicateString, NotNullPredicate.TRUE);
                }
            }
        }
        // Reached for every comparison type without a case, including all ordering comparisons on
        // byte arrays.
        throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1951"), type));
    }

    /**
     * Creates the Java source representation of a byte array.
     */
    private static String byteLiteral(byte[] bytes) {
        // Joins the signed decimal value of each byte with commas inside a Java array-creation
        // expression. For example, {1, -1} becomes "new byte[] {1,-1}", and an empty array becomes
        // "new byte[] {}".
        return IntStream.range(0, bytes.length)
                .mapToObj(i -> Byte.toString(bytes[i]))
                .collect(Collectors.joining(",", "new byte[] {", "}"));
    }

}
