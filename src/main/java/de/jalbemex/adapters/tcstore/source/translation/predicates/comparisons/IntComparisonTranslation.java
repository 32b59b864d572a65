/*
 * Translates a comparison between two int-valued query nodes into a TCStore predicate over
 * records, paired with a lazily built expression string and a not-null predicate. For the six
 * ordering and equality types, two constants are folded into a boolean constant. A constant on one
 * side and a key or field on the other become a comparison call on the function built by
 * translateAndCastToIntKeyOrField. Two non-constant sides raise a translation exception, and an
 * absent constant beside a field yields nullComparisonResult. IS and IS_NOT look only at the left
 * argument and test it for absence or presence.
 */
package de.jalbemex.adapters.tcstore.source.translation.predicates.comparisons;

import static de.jalbemex.adapters.tcstore.source.translation.TranslationResult.translationResult;
import static de.jalbemex.adapters.tcstore.source.translation.expressions.KeyFieldTranslation.isKeyField;
import static de.jalbemex.adapters.tcstore.source.translation.expressions.KeyFieldTranslation.translateKeyField;
import static de.jalbemex.adapters.tcstore.source.translation.expressions.constants.ConstantTranslation.isConstant;
import static de.jalbemex.adapters.tcstore.source.translation.expressions.constants.ConstantTranslation.translateAndCastToConstantInteger;
import static de.jalbemex.adapters.tcstore.source.translation.expressions.primitive.ExpressionTranslation.translateAndCastToIntFunction;
import static de.jalbemex.adapters.tcstore.source.translation.predicates.PredicateTranslation.translateBooleanConstant;
import static de.jalbemex.adapters.tcstore.source.translation.predicates.comparisons.ComparisonTranslation.nullComparisonResult;

import com.terracottatech.store.Record;
import com.terracottatech.store.function.BuildableComparableFunction;
import com.terracottatech.store.function.BuildablePredicate;
import com.terracottatech.store.function.BuildableToIntFunction;

import de.jalbemex.adapters.tcstore.source.translation.NotNullPredicate;
import de.jalbemex.adapters.tcstore.source.translation.TCStoreTranslation;
import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.translation.TranslationResult;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.predicates.Comparisons;
import de.jalbemex.util.exception.RTMIllegalStateException;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.metadata.FieldMetaDatas;

import java.util.Optional;

/**
 * Holds only static helpers; the entry point is package-private, so callers are limited to the
 * comparisons package.
 */
class IntComparisonTranslation {

	/**
	 * Every case ends in a return or a throw, so no case falls through into the next one.
	 */
	static <K extends Comparable<K>> TranslationResult<BuildablePredicate<Record<K>>> translateIntComparison(TranslationContext<K> ctx, Node comparison, Node leftArgument, Node rightArgument, Comparisons.Type type) {
		switch (type) {
		case EQUAL:
			if (isConstant(leftArgument)) {
				// An empty Optional means the constant carries no value; each branch below decides
				// on its own what that means.
				Optional<Integer> leftValue = translateAndCastToConstantInteger(leftArgument, ctx, false);
				if (isConstant(rightArgument)) {
					Optional<Integer> rightValue = translateAndCastToConstantInteger(rightArgument, ctx, false);
					// Both sides are constant, so the comparison is evaluated now. If either value
					// is absent, the result is false, e.g. 3 = 3 gives Integer.compare 0 and true,
					// while absent = 3 gives false.
					return translateBooleanConstant(leftValue.map(l -> rightValue.map(r -> Integer.compare(l, r) == 0).orElse(false)).orElse(false), ctx);
				}
				// This check is reached only when the right side is not constant; the
				// both-constant case above handles its own absent values.
				if (!leftValue.isPresent()) {
					return nullComparisonResult(ctx);
				}
				TranslationResult<BuildableComparableFunction<Record<K>, Integer>> right = translateAndCastToIntKeyOrField(rightArgument, ctx);
				// Equality is symmetric, so the constant can simply be passed to is on the field
				// side. The not-null part of the result comes from the field's translation, and
				// the string supplier is only evaluated when it is asked for.
				return translationResult(right.getTranslation().is(leftValue.get()), () -> right.getExpressionString() + ".is(" + leftValue.get() + ")", right.isNotNull());
			} else {
				if (isConstant(rightArgument)) {
					Optional<Integer> rightValue = translateAndCastToConstantInteger(rightArgument, ctx, false);
					if (!rightValue.isPresent()) {
						return nullComparisonResult(ctx);
					}
					TranslationResult<BuildableComparableFunction<Record<K>, Integer>> left = translateAndCastToIntKeyOrField(leftArgument, ctx);
					return translationResult(left.getTranslation().is(rightValue.get()), () -> left.getExpressionString() + ".is(" + rightValue.get() + ")", left.isNotNull());
				}
				// Neither side is constant, and comparing two non-constant expressions is not
				// supported here. The message is filled with the name from the comparison node's
				// field metadata.
				throw TCStoreTranslation.newTranslationException(Messages.newMessage(Messages.msgId("WEPRME1950"),
						new Object[] { FieldMetaDatas.getFieldMetaData(comparison).getName() }));
			}
		case UNEQUAL:
			if (isConstant(leftArgument)) {
				Optional<Integer> leftValue = translateAndCastToConstantInteger(leftArgument, ctx, false);
				if (isConstant(rightArgument)) {
					Optional<Integer> rightValue = translateAndCastToConstantInteger(rightArgument, ctx, false);
					// An absent operand also yields false here, not true: absent <> 3 folds to
					// false, just like absent = 3.
					return translateBooleanConstant(leftValue.map(l -> rightValue.map(r -> Integer.compare(l, r) != 0).orElse(false)).orElse(false), ctx);
				}
				if (!leftValue.isPresent()) {
					return nullComparisonResult(ctx);
				}
				TranslationResult<BuildableComparableFunction<Record<K>, Integer>> right = translateAndCastToIntKeyOrField(rightArgument, ctx);
				// Inequality is built as the negation of the field's is predicate with the
				// constant.
				return translationResult(right.getTranslation().is(leftValue.get()).negate(), () -> right.getExpressionString() + ".is(" + leftValue.get() + ").negate()", right.isNotNull());
			} else {
				if (isConstant(rightArgument)) {
					Optional<Integer> rightValue = translateAndCastToConstantInteger(rightArgument, ctx, false);
					if (!rightValue.isPresent()) {
						return nullComparisonResult(ctx);
					}
					TranslationResult<BuildableComparableFunction<Record<K>, Integer>> left = translateAndCastToIntKeyOrField(leftArgument, ctx);
					return translationResult(left.getTranslation().is(rightValue.get()).negate(), () -> left.getExpressionString() + ".is(" + rightValue.get() + ").negate()", left.isNotNull());
				}
				throw TCStoreTranslation.newTranslationException(Messages.newMessage(Messages.msgId("WEPRME1950"),
						new Object[] { FieldMetaDatas.getFieldMetaData(comparison).getName() }));
			}
		case GREATER:
			if (isConstant(leftArgument)) {
				Optional<Integer> leftValue = translateAndCastToConstantInteger(leftArgument, ctx, false);
				if (isConstant(rightArgument)) {
					Optional<Integer> rightValue = translateAndCastToConstantInteger(rightArgument, ctx, false);
					return translateBooleanConstant(leftValue.map(l -> rightValue.map(r -> Integer.compare(l, r) > 0).orElse(false)).orElse(false), ctx);
				}
				if (!leftValue.isPresent()) {
					return nullComparisonResult(ctx);
				}
				TranslationResult<BuildableComparableFunction<Record<K>, Integer>> right = translateAndCastToIntKeyOrField(rightArgument, ctx);
				// The constant is on the left, so the operands are swapped and the operator
				// flipped. For example, 5 > x becomes x.isLessThan(5).
				return translationResult(right.getTranslation().isLessThan(leftValue.get()), () -> right.getExpressionString() + ".isLessThan(" + leftValue.get() + ")", right.isNotNull());
			} else {
				if (isConstant(rightArgument)) {
					Optional<Integer> rightValue = translateAndCastToConstantInteger(rightArgument, ctx, false);
					if (!rightValue.isPresent()) {
						return nullComparisonResult(ctx);
					}
					TranslationResult<BuildableComparableFunction<Record<K>, Integer>> left = translateAndCastToIntKeyOrField(leftArgument, ctx);
					// With the field on the left, the operator maps directly, e.g. x > 5 becomes
					// x.isGreaterThan(5).
					return translationResult(left.getTranslation().isGreaterThan(rightValue.get()), () -> left.getExpressionString() + ".isGreaterThan(" + rightValue.get() + ")", left.isNotNull());
				}
				throw TCStoreTranslation.newTranslationException(Messages.newMessage(Messages.msgId("WEPRME1950"),
						new Object[] { FieldMetaDatas.getFieldMetaData(comparison).getName() }));
			}
		case GREATER_EQUAL:
			if (isConstant(leftArgument)) {
				Optional<Integer> leftValue = translateAndCastToConstantInteger(leftArgument, ctx, false);
				if (isConstant(rightArgument)) {
					Optional<Integer> rightValue = translateAndCastToConstantInteger(rightArgument, ctx, false);
					return translateBooleanConstant(leftValue.map(l -> rightValue.map(r -> Integer.compare(l, r) >= 0).orElse(false)).orElse(false), ctx);
				}
				if (!leftValue.isPresent()) {
					return nullComparisonResult(ctx);
				}
				TranslationResult<BuildableComparableFunction<Record<K>, Integer>> right = translateAndCastToIntKeyOrField(rightArgument, ctx);
				// Swapped operands: 5 >= x is rewritten as x.isLessThanOrEqualTo(5).
				return translationResult(right.getTranslation().isLessThanOrEqualTo(leftValue.get()), () -> right.getExpressionString() + ".isLessThanOrEqualTo(" + leftValue.get() + ")",
						right.isNotNull());
			} else {
				if (isConstant(rightArgument)) {
					Optional<Integer> rightValue = translateAndCastToConstantInteger(rightArgument, ctx, false);
					if (!rightValue.isPresent()) {
						return nullComparisonResult(ctx);
					}
					TranslationResult<BuildableComparableFunction<Record<K>, Integer>> left = translateAndCastToIntKeyOrField(leftArgument, ctx);
					// The field is on the left, so >= maps to isGreaterThanOrEqualTo without
					// flipping.
					return translationResult(left.getTranslation().isGreaterThanOrEqualTo(rightValue.get()),
							() -> left.getExpressionString() + ".isGreaterThanOrEqualTo(" + rightValue.get() + ")", left.isNotNull());
				}
				throw TCStoreTranslation.newTranslationException(Messages.newMessage(Messages.msgId("WEPRME1950"),
						new Object[] { FieldMetaDatas.getFieldMetaData(comparison).getName() }));
			}
		case LESS:
			if (isConstant(leftArgument)) {
				Optional<Integer> leftValue = translateAndCastToConstantInteger(leftArgument, ctx, false);
				if (isConstant(rightArgument)) {
					Optional<Integer> rightValue = translateAndCastToConstantInteger(rightArgument, ctx, false);
					return translateBooleanConstant(leftValue.map(l -> rightValue.map(r -> Integer.compare(l, r) < 0).orElse(false)).orElse(false), ctx);
				}
				if (!leftValue.isPresent()) {
					return nullComparisonResult(ctx);
				}
				TranslationResult<BuildableComparableFunction<Record<K>, Integer>> right = translateAndCastToIntKeyOrField(rightArgument, ctx);
				// Swapped operands: 5 < x is rewritten as x.isGreaterThan(5).
				return translationResult(right.getTranslation().isGreaterThan(leftValue.get()), () -> right.getExpressionString() + ".isGreaterThan(" + leftValue.get() + ")", right.isNotNull());
			} else {
				if (isConstant(rightArgument)) {
					Optional<Integer> rightValue = translateAndCastToConstantInteger(rightArgument, ctx, false);
					if (!rightValue.isPresent()) {
						return nullComparisonResult(ctx);
					}
					TranslationResult<BuildableComparableFunction<Record<K>, Integer>> left = translateAndCastToIntKeyOrField(leftArgument, ctx);
					// The field is on the left, so < maps to isLessThan directly.
					return translationResult(left.getTranslation().isLessThan(rightValue.get()), () -> left.getExpressionString() + ".isLessThan(" + rightValue.get() + ")", left.isNotNull());
				}
				throw TCStoreTranslation.newTranslationException(Messages.newMessage(Messages.msgId("WEPRME1950"),
						new Object[] { FieldMetaDatas.getFieldMetaData(comparison).getName() }));
			}
		case LESS_EQUAL:
			if (isConstant(leftArgument)) {
				Optional<Integer> leftValue = translateAndCastToConstantInteger(leftArgument, ctx, false);
				if (isConstant(rightArgument)) {
					Optional<Integer> rightValue = translateAndCastToConstantInteger(rightArgument, ctx, false);
					return translateBooleanConstant(leftValue.map(l -> rightValue.map(r -> Integer.compare(l, r) <= 0).orElse(false)).orElse(false), ctx);
				}
				if (!leftValue.isPresent()) {
					return nullComparisonResult(ctx);
				}
				TranslationResult<BuildableComparableFunction<Record<K>, Integer>> right = translateAndCastToIntKeyOrField(rightArgument, ctx);
				// Swapped operands: 5 <= x is rewritten as x.isGreaterThanOrEqualTo(5).
				return translationResult(right.getTranslation().isGreaterThanOrEqualTo(leftValue.get()), () -> right.getExpressionString() + ".isGreaterThanOrEqualTo(" + leftValue.get() + ")",
						right.isNotNull());
			} else {
				if (isConstant(rightArgument)) {
					Optional<Integer> rightValue = translateAndCastToConstantInteger(rightArgument, ctx, false);
					if (!rightValue.isPresent()) {
						return nullComparisonResult(ctx);
					}
					TranslationResult<BuildableComparableFunction<Record<K>, Integer>> left = translateAndCastToIntKeyOrField(leftArgument, ctx);
					// The field is on the left, so <= maps to isLessThanOrEqualTo directly.
					return translationResult(left.getTranslation().isLessThanOrEqualTo(rightValue.get()), () -> left.getExpressionString() + ".isLessThanOrEqualTo(" + rightValue.get() + ")",
							left.isNotNull());
				}
				throw TCStoreTranslation.newTranslationException(Messages.newMessage(Messages.msgId("WEPRME1950"),
						new Object[] { FieldMetaDatas.getFieldMetaData(comparison).getName() }));
			}
		case IS:
			if (isConstant(leftArgument)) {
				Optional<Integer> leftValue = translateAndCastToConstantInteger(leftArgument, ctx, false);
				// For a constant, IS folds to true exactly when no value is present. The right
				// argument is not consulted in this case.
				return translateBooleanConstant(!leftValue.isPresent(), ctx);
			} else {
				TranslationResult<BuildableComparableFunction<Record<K>, Integer>> left = translateAndCastToIntKeyOrField(leftArgument, ctx);
				// The field's own not-null condition is negated and becomes the whole predicate,
				// and NotNullPredicate.TRUE is passed as the result's not-null part in its place.
				NotNullPredicate p = left.isNotNull().negate();
				// The expression string is taken from the negated not-null predicate itself, not
				// from the field translation.
				return translationResult(p.getPredicate(), () -> p.getPredicateString(), NotNullPredicate.TRUE);
			}
		case IS_NOT:
			if (isConstant(leftArgument)) {
				Optional<Integer> leftValue = translateAndCastToConstantInteger(leftArgument, ctx, false);
				// For a constant, IS_NOT folds to true exactly when a value is present, the
				// opposite of IS.
				return translateBooleanConstant(leftValue.isPresent(), ctx);
			} else {
				TranslationResult<BuildableComparableFunction<Record<K>, Integer>> left = translateAndCastToIntKeyOrField(leftArgument, ctx);
				// The field's not-null predicate is used unchanged as the result, again paired
				// with NotNullPredicate.TRUE.
				NotNullPredicate p = left.isNotNull();
				return translationResult(p.getPredicate(), () -> p.getPredicateString(), NotNullPredicate.TRUE);
			}
		default:
			// Any comparison type not handled above ends here with an illegal-state exception
			// whose message carries the type.
			throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1951"), new Object[] { type }));
		}
	}

	/**
	 * Produces a comparable Integer-valued function, so the callers can use is, isGreaterThan and
	 * the other comparison methods. Key fields and other expressions reach that shape by two
	 * different routes.
	 */
	private static <K extends Comparable<K>> TranslationResult<BuildableComparableFunction<Record<K>, Integer>> translateAndCastToIntKeyOrField(Node expression, TranslationContext<K> ctx) {

		// Key fields are checked first and returned straight from translateKeyField, without going
		// through the int-function path.
		if (isKeyField(expression, ctx)) {
			return translateKeyField(expression, ctx);
		}
		TranslationResult<BuildableToIntFunction<Record<K>>> intFunction = translateAndCastToIntFunction(expression, ctx, false);
		// A non-key expression is translated as a primitive int function and boxed into a
		// comparable function. The expression string gets a ".boxed()" suffix to match, and the
		// int function's not-null predicate is carried over unchanged.
		return translationResult(intFunction.getTranslation().boxed(), () -> intFunction.getExpressionString() + ".boxed()", intFunction.isNotNull());
	}
}
