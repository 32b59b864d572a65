/*
 * Turns one string comparison node from the relational query tree into a TCStore predicate over
 * records of key type K. When both sides are constants, the comparison is evaluated at translation
 * time and becomes a boolean constant. When one side is a constant and the other a key or field,
 * it becomes a call such as is or isLessThan on that side's comparable function, with the operator
 * mirrored if the constant sits on the left. A null constant yields the shared null-comparison
 * result. IS and IS_NOT become presence tests built from the operand's not-null predicate. Each
 * result carries the predicate, a lazily built expression string and a not-null predicate.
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
 * Holds only static helpers and is package-private, so it is reached only from inside the
 * comparisons package.
 */
class StringComparisonTranslation { //NOSONAR

	/**
	 * Dispatches on type and returns a translation made of the predicate, a supplier for its
	 * readable expression string and the not-null predicate of the compared operand. For every
	 * type except IS and IS_NOT, one side must be a constant. Two non-constant operands raise a
	 * translation exception, and types outside the listed cases raise an illegal-state exception.
	 */
	static <K extends Comparable<K>> TranslationResult<BuildablePredicate<Record<K>>> translateStringComparison(TranslationContext<K> ctx, Node comparison, Node leftArgument, Node rightArgument, Comparisons.Type type) {
		// IS and IS_NOT are exempt from this check because they only test presence and never
		// compare text. All other types need both operands case sensitive, and the check runs
		// before any operand is translated.
		if(type != Comparisons.Type.IS && type != Comparisons.Type.IS_NOT && (!FieldMetaDatas.getFieldMetaData(leftArgument).isCaseSensitive() || !FieldMetaDatas.getFieldMetaData(rightArgument).isCaseSensitive())) {
			//case insensitive comparisons are not supported
			throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1993"))); //$NON-NLS-1$
		}

		switch(type) {
			case EQUAL:
				// Each comparison case below has the same shape: constant vs constant is folded,
				// constant vs key/field becomes a predicate on the key/field, and anything else is
				// rejected.
				if(ConstantTranslation.isConstant(leftArgument)) {
					Optional<String> leftValue = ConstantTranslation.translateAndCastToConstantString(leftArgument, ctx);

					if(ConstantTranslation.isConstant(rightArgument)) {
						Optional<String> rightValue = ConstantTranslation.translateAndCastToConstantString(rightArgument, ctx);

						// Folding treats an absent (null) constant on either side as FALSE, so
						// "abc" = "abc" gives TRUE while null = "abc" gives FALSE.
						return PredicateTranslation.translateBooleanConstant(leftValue.map((l) -> rightValue.map((r) -> (l.equals(r))).orElse(Boolean.FALSE)).orElse(Boolean.FALSE), ctx);
					} else {
						// A null constant compared with a key or field returns the shared null
						// result before the other side is translated at all.
						if(!leftValue.isPresent()) {
							return ComparisonTranslation.nullComparisonResult(ctx);
						}

						TranslationResult<BuildableComparableFunction<Record<K>, String>> right = StringComparisonTranslation.translateAndCastToStringKeyOrField(rightArgument, ctx);

						// The string lambda only runs when the expression string is requested. The
						// key/field's not-null predicate is passed through, so the caller still
						// knows the comparison depends on that value being present.
						return TranslationResult.translationResult(right.getTranslation().is(leftValue.get()), () -> right.getExpressionString() + ".is(\"" + leftValue.get() + "\")", right.isNotNull());
					}
				} else if(ConstantTranslation.isConstant(rightArgument)) {
					Optional<String> rightValue = ConstantTranslation.translateAndCastToConstantString(rightArgument, ctx);

					if(!rightValue.isPresent()) {
						return ComparisonTranslation.nullComparisonResult(ctx);
					}

					TranslationResult<BuildableComparableFunction<Record<K>, String>> left = StringComparisonTranslation.translateAndCastToStringKeyOrField(leftArgument, ctx);

					return TranslationResult.translationResult(left.getTranslation().is(rightValue.get()), () -> left.getExpressionString() + ".is(\"" + rightValue.get() + "\")", left.isNotNull());
				} else {
					// Neither side is a constant, so a comparison between two keys or fields
					// cannot be expressed here. The message names the comparison node's field.
					throw TCStoreTranslation.newTranslationException(Messages.newMessage(Messages.msgId("WEPRME1950"), FieldMetaDatas.getFieldMetaData(comparison).getName())); //$NON-NLS-1$
				}
			case UNEQUAL:
				if(ConstantTranslation.isConstant(leftArgument)) {
					Optional<String> leftValue = ConstantTranslation.translateAndCastToConstantString(leftArgument, ctx);

					if(ConstantTranslation.isConstant(rightArgument)) {
						Optional<String> rightValue = ConstantTranslation.translateAndCastToConstantString(rightArgument, ctx);

						// An absent constant on either side also gives FALSE here, not TRUE. So
						// "a" <> "b" folds to TRUE, but null <> "b" folds to FALSE.
						return PredicateTranslation.translateBooleanConstant(leftValue.map((l) -> rightValue.map((r) -> !l.equals(r)).orElse(Boolean.FALSE)).orElse(Boolean.FALSE), ctx);
					} else {
						// Unlike the EQUAL case, the key/field is translated before the null
						// check, so an error while translating it is raised even when the constant
						// is null.
						TranslationResult<BuildableComparableFunction<Record<K>, String>> right = StringComparisonTranslation.translateAndCastToStringKeyOrField(rightArgument, ctx); 

						if(!leftValue.isPresent()) {
							return ComparisonTranslation.nullComparisonResult(ctx);
						}

						// Inequality is built as the negation of is. The not-null predicate is
						// still passed on to separate out records where the value is absent.
						return TranslationResult.translationResult(right.getTranslation().is(leftValue.get()).negate(), () -> right.getExpressionString() + ".is(\"" + leftValue.get() + "\").negate()", right.isNotNull());
					}
				} else if(ConstantTranslation.isConstant(rightArgument)) {
					Optional<String> rightValue = ConstantTranslation.translateAndCastToConstantString(rightArgument, ctx);

					if(!rightValue.isPresent()) {
						return ComparisonTranslation.nullComparisonResult(ctx);
					}

					TranslationResult<BuildableComparableFunction<Record<K>, String>> left = StringComparisonTranslation.translateAndCastToStringKeyOrField(leftArgument, ctx);

					return TranslationResult.translationResult(left.getTranslation().is(rightValue.get()).negate(), () -> left.getExpressionString() + ".is(\"" + rightValue.get() + "\").negate()", left.isNotNull());
				} else {
					throw TCStoreTranslation.newTranslationException(Messages.newMessage(Messages.msgId("WEPRME1950"), FieldMetaDatas.getFieldMetaData(comparison).getName())); //$NON-NLS-1$
				}
			case GREATER:
				if(ConstantTranslation.isConstant(leftArgument)) {
					Optional<String> leftValue = ConstantTranslation.translateAndCastToConstantString(leftArgument, ctx);

					if(ConstantTranslation.isConstant(rightArgument)) {
						Optional<String> rightValue = ConstantTranslation.translateAndCastToConstantString(rightArgument, ctx);

						// String.compareTo orders strings by UTF-16 char values, so "b" > "a" is
						// TRUE and "B" > "a" is FALSE, because 'B' (66) is below 'a' (97).
						return PredicateTranslation.translateBooleanConstant(leftValue.map((l) -> rightValue.map((r) -> (l.compareTo(r) > 0) ? (Boolean.TRUE) : (Boolean.FALSE)).orElse(Boolean.FALSE)).orElse(Boolean.FALSE), ctx);
					} else {
						if(!leftValue.isPresent()) {
							return ComparisonTranslation.nullComparisonResult(ctx);
						}

						TranslationResult<BuildableComparableFunction<Record<K>, String>> right = StringComparisonTranslation.translateAndCastToStringKeyOrField(rightArgument, ctx);

						// With the constant on the left the operator is mirrored: "m" > field
						// holds exactly when field < "m", so the field's isLessThan is used.
						return TranslationResult.translationResult(right.getTranslation().isLessThan(leftValue.get()), () -> right.getExpressionString() + ".isLessThan(\"" + leftValue.get() + "\")", right.isNotNull());
					}
				} else if(ConstantTranslation.isConstant(rightArgument)) {
					Optional<String> rightValue = ConstantTranslation.translateAndCastToConstantString(rightArgument, ctx);

					if(!rightValue.isPresent()) {
						return ComparisonTranslation.nullComparisonResult(ctx);
					}

					TranslationResult<BuildableComparableFunction<Record<K>, String>> left = StringComparisonTranslation.translateAndCastToStringKeyOrField(leftArgument, ctx);

					// Constant on the right keeps the operator as written: field > "m" becomes
					// isGreaterThan("m").
					return TranslationResult.translationResult(left.getTranslation().isGreaterThan(rightValue.get()), () -> left.getExpressionString() + ".isGreaterThan(\"" + rightValue.get() + "\")", left.isNotNull());
				} else {
					throw TCStoreTranslation.newTranslationException(Messages.newMessage(Messages.msgId("WEPRME1950"), FieldMetaDatas.getFieldMetaData(comparison).getName())); //$NON-NLS-1$
				}
			case GREATER_EQUAL:
				if(ConstantTranslation.isConstant(leftArgument)) {
					Optional<String> leftValue = ConstantTranslation.translateAndCastToConstantString(leftArgument, ctx);

					if(ConstantTranslation.isConstant(rightArgument)) {
						Optional<String> rightValue = ConstantTranslation.translateAndCastToConstantString(rightArgument, ctx);

						// Same folding as GREATER but with >=, so "a" >= "a" gives TRUE.
						return PredicateTranslation.translateBooleanConstant(leftValue.map((l) -> rightValue.map((r) -> (l.compareTo(r) >= 0) ? (Boolean.TRUE) : (Boolean.FALSE)).orElse(Boolean.FALSE)).orElse(Boolean.FALSE), ctx);
					} else {
						if(!leftValue.isPresent()) {
							return ComparisonTranslation.nullComparisonResult(ctx);
						}

						TranslationResult<BuildableComparableFunction<Record<K>, String>> right = StringComparisonTranslation.translateAndCastToStringKeyOrField(rightArgument, ctx);

						// "m" >= field is mirrored to field <= "m".
						return TranslationResult.translationResult(right.getTranslation().isLessThanOrEqualTo(leftValue.get()), () -> right.getExpressionString() + ".isLessThanOrEqualTo(\"" + leftValue.get() + "\")", right.isNotNull());
					}
				} else if(ConstantTranslation.isConstant(rightArgument)) {
					Optional<String> rightValue = ConstantTranslation.translateAndCastToConstantString(rightArgument, ctx);

					if(!rightValue.isPresent()) {
						return ComparisonTranslation.nullComparisonResult(ctx);
					}

					TranslationResult<BuildableComparableFunction<Record<K>, String>> left = StringComparisonTranslation.translateAndCastToStringKeyOrField(leftArgument, ctx);

					return TranslationResult.translationResult(left.getTranslation().isGreaterThanOrEqualTo(rightValue.get()), () -> left.getExpressionString() + ".isGreaterThanOrEqualTo(\"" + rightValue.get() + "\")", left.isNotNull());
				} else {
					throw TCStoreTranslation.newTranslationException(Messages.newMessage(Messages.msgId("WEPRME1950"), FieldMetaDatas.getFieldMetaData(comparison).getName())); //$NON-NLS-1$
				}
			case LESS:
				if(ConstantTranslation.isConstant(leftArgument)) {
					Optional<String> leftValue = ConstantTranslation.translateAndCastToConstantString(leftArgument, ctx);

					if(ConstantTranslation.isConstant(rightArgument)) {
						Optional<String> rightValue = ConstantTranslation.translateAndCastToConstantString(rightArgument, ctx);

						// "a" < "b" folds to TRUE. An absent constant on either side still folds
						// to FALSE.
						return PredicateTranslation.translateBooleanConstant(leftValue.map((l) -> rightValue.map((r) -> (l.compareTo(r) < 0) ? (Boolean.TRUE) : (Boolean.FALSE)).orElse(Boolean.FALSE)).orElse(Boolean.FALSE), ctx);
					} else {
						if(!leftValue.isPresent()) {
							return ComparisonTranslation.nullComparisonResult(ctx);
						}

						TranslationResult<BuildableComparableFunction<Record<K>, String>> right = StringComparisonTranslation.translateAndCastToStringKeyOrField(rightArgument, ctx);

						// "m" < field is mirrored to field > "m".
						return TranslationResult.translationResult(right.getTranslation().isGreaterThan(leftValue.get()), () -> right.getExpressionString() + ".isGreaterThan(\"" + leftValue.get() + "\")", right.isNotNull());
					}
				} else if(ConstantTranslation.isConstant(rightArgument)) {
					Optional<String> rightValue = ConstantTranslation.translateAndCastToConstantString(rightArgument, ctx);

					if(!rightValue.isPresent()) {
						return ComparisonTranslation.nullComparisonResult(ctx);
					}

					TranslationResult<BuildableComparableFunction<Record<K>, String>> left = StringComparisonTranslation.translateAndCastToStringKeyOrField(leftArgument, ctx);

					return TranslationResult.translationResult(left.getTranslation().isLessThan(rightValue.get()), () -> left.getExpressionString() + ".isLessThan(\"" + rightValue.get() + "\")", left.isNotNull());
				} else {
					throw TCStoreTranslation.newTranslationException(Messages.newMessage(Messages.msgId("WEPRME1950"), FieldMetaDatas.getFieldMetaData(comparison).getName())); //$NON-NLS-1$
				}
			case LESS_EQUAL:
				if(ConstantTranslation.isConstant(leftArgument)) {
					Optional<String> leftValue = ConstantTranslation.translateAndCastToConstantString(leftArgument, ctx);

					if(ConstantTranslation.isConstant(rightArgument)) {
						Optional<String> rightValue = ConstantTranslation.translateAndCastToConstantString(rightArgument, ctx);

						// "b" <= "b" folds to TRUE.
						return PredicateTranslation.translateBooleanConstant(leftValue.map((l) -> rightValue.map((r) -> (l.compareTo(r) <= 0) ? (Boolean.TRUE) : (Boolean.FALSE)).orElse(Boolean.FALSE)).orElse(Boolean.FALSE), ctx);
					} else {
						if(!leftValue.isPresent()) {
							return ComparisonTranslation.nullComparisonResult(ctx);
						}

						TranslationResult<BuildableComparableFunction<Record<K>, String>> right = StringComparisonTranslation.translateAndCastToStringKeyOrField(rightArgument, ctx);

						// "m" <= field is mirrored to field >= "m".
						return TranslationResult.translationResult(right.getTranslation().isGreaterThanOrEqualTo(leftValue.get()), () -> right.getExpressionString() + ".isGreaterThanOrEqualTo(\"" + leftValue.get() + "\")", right.isNotNull());
					}
				} else if(ConstantTranslation.isConstant(rightArgument)) {
					Optional<String> rightValue = ConstantTranslation.translateAndCastToConstantString(rightArgument, ctx);

					if(!rightValue.isPresent()) {
						return ComparisonTranslation.nullComparisonResult(ctx);
					}

					TranslationResult<BuildableComparableFunction<Record<K>, String>> left = StringComparisonTranslation.translateAndCastToStringKeyOrField(leftArgument, ctx);

					return TranslationResult.translationResult(left.getTranslation().isLessThanOrEqualTo(rightValue.get()), () -> left.getExpressionString() + ".isLessThanOrEqualTo(\"" + rightValue.get() + "\")", left.isNotNull());
				} else {
					throw TCStoreTranslation.newTranslationException(Messages.newMessage(Messages.msgId("WEPRME1950"), FieldMetaDatas.getFieldMetaData(comparison).getName())); //$NON-NLS-1$
				}
			// IS is translated as a null test on the left operand only. rightArgument is not read
			// in this case or in IS_NOT.
			case IS:
				if(ConstantTranslation.isConstant(leftArgument)) {
					Optional<String> leftValue = ConstantTranslation.translateAndCastToConstantString(leftArgument, ctx);

					// A constant left operand folds to TRUE exactly when its value is absent.
					return PredicateTranslation.translateBooleanConstant(!leftValue.isPresent(), ctx);
				} else {
					TranslationResult<BuildableComparableFunction<Record<K>, String>> left = StringComparisonTranslation.translateAndCastToStringKeyOrField(leftArgument, ctx); 

					//'is null' is the negation of the not-null predicate
					NotNullPredicate p = left.isNotNull().negate();

					// The null test itself always yields a definite boolean, so the result's
					// not-null predicate is NotNullPredicate.TRUE rather than the operand's.
					return TranslationResult.translationResult(p.getPredicate(), () -> p.getPredicateString(), NotNullPredicate.TRUE);
				}
			case IS_NOT:
				if(ConstantTranslation.isConstant(leftArgument)) {
					Optional<String> leftValue = ConstantTranslation.translateAndCastToConstantString(leftArgument, ctx);

					// The inverse of IS: a present constant folds to TRUE, an absent one to FALSE.
					return PredicateTranslation.translateBooleanConstant(leftValue.isPresent(), ctx);
				} else {
					TranslationResult<BuildableComparableFunction<Record<K>, String>> left = StringComparisonTranslation.translateAndCastToStringKeyOrField(leftArgument, ctx);

					// For a key or field, "is not null" is the operand's own not-null predicate,
					// used as is without negation.
					NotNullPredicate p = left.isNotNull();

					return TranslationResult.translationResult(p.getPredicate(), () -> p.getPredicateString(), NotNullPredicate.TRUE);
				}
			default:
				// Any other comparison type reaching this switch is reported with the type in the
				// message.
				throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1951"), type)); //$NON-NLS-1$
		}
	}

	/**
	 * Gives every non-constant operand the same comparable string function type. The record key is
	 * handled by KeyFieldTranslation, and any other expression goes through the general expression
	 * translation cast to a string function.
	 */
	private static <K extends Comparable<K>> TranslationResult<BuildableComparableFunction<Record<K>, String>> translateAndCastToStringKeyOrField(Node expression, TranslationContext<K> ctx) {
		if(KeyFieldTranslation.isKeyField(expression, ctx)) {
			return KeyFieldTranslation.translateKeyField(expression, ctx);
		} else {
			// The raw cast adapts the generic type of the general translation result to the type
			// this class works with. It is unchecked at runtime.
			return (TranslationResult) ExpressionTranslation.translateAndCastToStringFunction(expression, ctx);
		}
	}
}
