/*
 * Turns a relational comparison whose operands are doubles into a TCStore predicate over records,
 * paired with a lazily built expression string and a not-null predicate. The entry method switches
 * on the comparison type. If both operands are constants, it folds them at translation time with
 * Double.compare into a boolean-constant predicate. If only one operand is constant, the other
 * side is resolved by the private helper into a boxed Double comparable function, and the operator
 * is mirrored when the constant sits on the left. IS and IS_NOT test presence instead, and a case
 * with no constant operand ends in a translation exception.
 */
package de.jalbemex.adapters.tcstore.source.translation.predicates.comparisons;

import static de.jalbemex.adapters.tcstore.source.translation.TranslationResult.translationResult;

import com.terracottatech.store.Record;
import com.terracottatech.store.function.BuildableComparableFunction;
import com.terracottatech.store.function.BuildablePredicate;
import com.terracottatech.store.function.BuildableToDoubleFunction;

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
 * Stateless and package-private; all work happens in static methods that share no fields, so calls
 * need no ordering.
 */
class DoubleComparisonTranslation
{

	/**
	 * The comparison node is used only to name the field in the error message; the operands arrive
	 * separately. Each returned result carries its expression string as a Supplier, so the string
	 * is built only when asked for. The not-null part of a built predicate is taken from the
	 * non-constant operand.
	 */
	static <K extends Comparable<K>> TranslationResult<BuildablePredicate<Record<K>>> translateDoubleComparison(TranslationContext<K> ctx, Node comparison, Node leftArgument, Node rightArgument, Comparisons.Type type)
	{
		switch(type) {
			case  EQUAL  : { 
				// An empty Optional from a constant stands for a value with no double, and IS
				// reports true for exactly that case.
				if (ConstantTranslation.isConstant(leftArgument)) {
					
					Optional<Double> leftValue = ConstantTranslation.translateAndCastToConstantDouble(leftArgument, ctx, false);					
					
					if (ConstantTranslation.isConstant(rightArgument)) {
						
						Optional<Double> rightValue = ConstantTranslation.translateAndCastToConstantDouble(rightArgument, ctx, false);
						
						// Folding uses Double.compare, not ==, so NaN equals NaN and 0.0 = -0.0
						// folds to false because compare(0.0, -0.0) is 1. If either Optional is
						// empty the nested maps fall to orElse(false), e.g. empty = 3.0 folds to
						// false.
						return PredicateTranslation.translateBooleanConstant(leftValue.map(l -> rightValue.map(r -> Double.compare(l, r)==0).orElse(false)).orElse(false), ctx);
					} else {
												
						// An empty constant compared with a record value yields the shared
						// null-comparison result instead of a predicate built with a missing
						// value.
						if (!leftValue.isPresent()) return ComparisonTranslation.nullComparisonResult(ctx);
						
						// The right operand must be a key field or an expression castable to
						// double; the helper decides which.
						TranslationResult<BuildableComparableFunction<Record<K>, Double>> right = translateAndCastToDoubleKeyOrField(rightArgument, ctx);
						
						// Equality is symmetric, so a constant on the left needs no operator swap.
						return translationResult(
								right.getTranslation().is(leftValue.get()),
								() -> right.getExpressionString() + ".is(" + leftValue.get() + ")",
								right.isNotNull());
					}
				} else {
					
					if (ConstantTranslation.isConstant(rightArgument)) {
									
						Optional<Double> rightValue = ConstantTranslation.translateAndCastToConstantDouble(rightArgument, ctx, false);
						
						if (!rightValue.isPresent()) return ComparisonTranslation.nullComparisonResult(ctx);
						
						TranslationResult<BuildableComparableFunction<Record<K>, Double>> left = translateAndCastToDoubleKeyOrField(leftArgument, ctx);
					
						return translationResult(
								left.getTranslation().is(rightValue.get()),
								() -> left.getExpressionString() + ".is(" + rightValue.get() + ")",
								left.isNotNull());
					
						}
					}
				// Reached only when neither operand is constant; control leaves the switch and
				// hits the unsupported-comparison throw below.
				break;
			}
			case  UNEQUAL  : { 
				if (ConstantTranslation.isConstant(leftArgument)) {
					
					Optional<Double> leftValue = ConstantTranslation.translateAndCastToConstantDouble(leftArgument, ctx, false);			
					
					if (ConstantTranslation.isConstant(rightArgument)) {
						
						Optional<Double> rightValue = ConstantTranslation.translateAndCastToConstantDouble(rightArgument, ctx, false);
						
						// An empty side also folds to false here, so against a missing value both
						// = and <> fold to false rather than one being the opposite of the other.
						return PredicateTranslation.translateBooleanConstant(leftValue.map(l -> rightValue.map(r -> Double.compare(l, r)!=0).orElse(false)).orElse(false), ctx);
					} else {
					
						if (!leftValue.isPresent()) return ComparisonTranslation.nullComparisonResult(ctx);
						
						TranslationResult<BuildableComparableFunction<Record<K>, Double>> right = translateAndCastToDoubleKeyOrField(rightArgument, ctx);
						
						// Inequality is built as the negation of is(), while the not-null
						// predicate of the operand is passed on unchanged, not negated.
						return translationResult(
							right.getTranslation().is(leftValue.get()).negate(),
							() -> right.getExpressionString() + ".is(" + leftValue.get() + ").negate()",
							right.isNotNull());
					}
				} else {
				
					if (ConstantTranslation.isConstant(rightArgument)) {
									
						Optional<Double> rightValue = ConstantTranslation.translateAndCastToConstantDouble(rightArgument, ctx, false);
						
						if (!rightValue.isPresent()) return ComparisonTranslation.nullComparisonResult(ctx);
					
						TranslationResult<BuildableComparableFunction<Record<K>, Double>> left = translateAndCastToDoubleKeyOrField(leftArgument, ctx);
						
						return translationResult(
								left.getTranslation().is(rightValue.get()).negate(),
								() -> left.getExpressionString() + ".is(" + rightValue.get() + ").negate()",
								left.isNotNull());
					
					}
				}
				// As for EQUAL, this break is hit only when both operands are non-constant.
				break;
			}
			case  GREATER  : { 
				if (ConstantTranslation.isConstant(leftArgument)) {
					
					Optional<Double> leftValue = ConstantTranslation.translateAndCastToConstantDouble(leftArgument, ctx, false);
										
					if (ConstantTranslation.isConstant(rightArgument)) {
						
						Optional<Double> rightValue = ConstantTranslation.translateAndCastToConstantDouble(rightArgument, ctx, false);
						
						return PredicateTranslation.translateBooleanConstant(leftValue.map(l -> rightValue.map(r -> Double.compare(l, r)>0).orElse(false)).orElse(false), ctx);
					} else {
						
						if (!leftValue.isPresent()) return ComparisonTranslation.nullComparisonResult(ctx);
						
						TranslationResult<BuildableComparableFunction<Record<K>, Double>> right = translateAndCastToDoubleKeyOrField(rightArgument, ctx);
						
						// The operator is mirrored because the constant is on the left: 5.0 >
						// price becomes price.isLessThan(5.0).
						return translationResult(
								right.getTranslation().isLessThan(leftValue.get()),
								() -> right.getExpressionString() + ".isLessThan(" + leftValue.get() + ")",
								right.isNotNull());
					}
				} else {
					
					//   tcValue > literal
					if (ConstantTranslation.isConstant(rightArgument)) {
									
						Optional<Double> rightValue = ConstantTranslation.translateAndCastToConstantDouble(rightArgument, ctx, false);
						// Same null short-cut as for the left constant; it must come before the
						// field is translated so no predicate is built with a missing value.
						if (!rightValue.isPresent()) return ComparisonTranslation.nullComparisonResult(ctx);

						TranslationResult<BuildableComparableFunction<Record<K>, Double>> left = translateAndCastToDoubleKeyOrField(leftArgument, ctx);
						
						return translationResult(
								left.getTranslation().isGreaterThan(rightValue.get()),
								() -> left.getExpressionString() + ".isGreaterThan(" + rightValue.get() + ")",
								left.isNotNull());
						
						}
					}
				break;
			}
			case  GREATER_EQUAL  : { 
				if (ConstantTranslation.isConstant(leftArgument)) {
					
					Optional<Double> leftValue = ConstantTranslation.translateAndCastToConstantDouble(leftArgument, ctx, false);
						
					if (ConstantTranslation.isConstant(rightArgument)) {
						
						Optional<Double> rightValue = ConstantTranslation.translateAndCastToConstantDouble(rightArgument, ctx, false);
						
						return PredicateTranslation.translateBooleanConstant(leftValue.map(l -> rightValue.map(r -> Double.compare(l, r)>=0).orElse(false)).orElse(false), ctx);
					} else {
					
						if (!leftValue.isPresent()) return ComparisonTranslation.nullComparisonResult(ctx);
						
						TranslationResult<BuildableComparableFunction<Record<K>, Double>> right = translateAndCastToDoubleKeyOrField(rightArgument, ctx);
						
						// Mirrored operator: 5.0 >= price becomes price.isLessThanOrEqualTo(5.0).
						return translationResult(
								right.getTranslation().isLessThanOrEqualTo(leftValue.get()),
								() -> right.getExpressionString() + ".isLessThanOrEqualTo(" + leftValue.get() + ")",
								right.isNotNull());
					}
				} else {
				
					if (ConstantTranslation.isConstant(rightArgument)) {
									
						Optional<Double> rightValue = ConstantTranslation.translateAndCastToConstantDouble(rightArgument, ctx, false);			
						if (!rightValue.isPresent()) return ComparisonTranslation.nullComparisonResult(ctx);
					
						TranslationResult<BuildableComparableFunction<Record<K>, Double>> left = translateAndCastToDoubleKeyOrField(leftArgument, ctx);
						
						// No swap needed when the constant is on the right; the operator keeps its
						// direction.
						return translationResult(
								left.getTranslation().isGreaterThanOrEqualTo(rightValue.get()),
								() -> left.getExpressionString() + ".isGreaterThanOrEqualTo(" + rightValue.get() + ")",
								left.isNotNull());
					
					}
				}
				break;
			}
			case  LESS  : { 
				if (ConstantTranslation.isConstant(leftArgument)) {
					
					Optional<Double> leftValue = ConstantTranslation.translateAndCastToConstantDouble(leftArgument, ctx, false);						
				
					if (ConstantTranslation.isConstant(rightArgument)) {
						
						Optional<Double> rightValue = ConstantTranslation.translateAndCastToConstantDouble(rightArgument, ctx, false);
						
						return PredicateTranslation.translateBooleanConstant(leftValue.map(l -> rightValue.map(r -> Double.compare(l, r)<0).orElse(false)).orElse(false), ctx);
					} else {
						
						if (!leftValue.isPresent()) return ComparisonTranslation.nullComparisonResult(ctx);
						
						TranslationResult<BuildableComparableFunction<Record<K>, Double>> right = translateAndCastToDoubleKeyOrField(rightArgument, ctx);
					
						// Mirrored operator: 5.0 < price becomes price.isGreaterThan(5.0).
						return translationResult(
								right.getTranslation().isGreaterThan(leftValue.get()),
								() -> right.getExpressionString() + ".isGreaterThan(" + leftValue.get() + ")",
								right.isNotNull());
					
					}
				} else {
					
					if (ConstantTranslation.isConstant(rightArgument)) {
									
						Optional<Double> rightValue = ConstantTranslation.translateAndCastToConstantDouble(rightArgument, ctx, false);
						if (!rightValue.isPresent()) return ComparisonTranslation.nullComparisonResult(ctx);
		
						TranslationResult<BuildableComparableFunction<Record<K>, Double>> left = translateAndCastToDoubleKeyOrField(leftArgument, ctx);
					
						// Constant on the right keeps the direction, e.g. price < 5.0 becomes
						// price.isLessThan(5.0).
						return translationResult(
								left.getTranslation().isLessThan(rightValue.get()),
								() -> left.getExpressionString() + ".isLessThan(" + rightValue.get() + ")",
								left.isNotNull());
					
						}
					}
				break;
			}
			case  LESS_EQUAL  : { 
				if (ConstantTranslation.isConstant(leftArgument)) {
					
					Optional<Double> leftValue = ConstantTranslation.translateAndCastToConstantDouble(leftArgument, ctx, false);			
					
					if (ConstantTranslation.isConstant(rightArgument)) {
						
						Optional<Double> rightValue = ConstantTranslation.translateAndCastToConstantDouble(rightArgument, ctx, false);
						
						return PredicateTranslation.translateBooleanConstant(leftValue.map(l -> rightValue.map(r -> Double.compare(l, r)<=0).orElse(false)).orElse(false), ctx);
					} else {
						
						if (!leftValue.isPresent()) return ComparisonTranslation.nullComparisonResult(ctx);
						
						TranslationResult<BuildableComparableFunction<Record<K>, Double>> right = translateAndCastToDoubleKeyOrField(rightArgument, ctx);
						
						// Mirrored operator: 5.0 <= price becomes
						// price.isGreaterThanOrEqualTo(5.0).
						return translationResult(
							right.getTranslation().isGreaterThanOrEqualTo(leftValue.get()),
							() -> right.getExpressionString() + ".isGreaterThanOrEqualTo(" + leftValue.get() + ")",
							right.isNotNull());
					}
				} else {
					
					if (ConstantTranslation.isConstant(rightArgument)) {
									
						Optional<Double> rightValue = ConstantTranslation.translateAndCastToConstantDouble(rightArgument, ctx, false);
						
						if (!rightValue.isPresent()) return ComparisonTranslation.nullComparisonResult(ctx);
					
						TranslationResult<BuildableComparableFunction<Record<K>, Double>> left = translateAndCastToDoubleKeyOrField(leftArgument, ctx);
						
						// Constant on the right keeps the direction, e.g. price <= 5.0 becomes
						// price.isLessThanOrEqualTo(5.0).
						return translationResult(
							left.getTranslation().isLessThanOrEqualTo(rightValue.get()),
							() -> left.getExpressionString() + ".isLessThanOrEqualTo(" + rightValue.get() + ")",
							left.isNotNull());
					
					}
				}
				break;
			}
			// Only the left operand is examined; the right operand of IS is not read.
			case IS : {
					if (ConstantTranslation.isConstant(leftArgument)) {
						Optional<Double> leftValue = ConstantTranslation.translateAndCastToConstantDouble(leftArgument, ctx, false);
						// A constant folds to true exactly when it gives an empty Optional, e.g. a
						// constant 2.0 IS null folds to false.
						return PredicateTranslation.translateBooleanConstant(!leftValue.isPresent(), ctx);
					}
					
					TranslationResult<BuildableComparableFunction<Record<K>, Double>> left = translateAndCastToDoubleKeyOrField(leftArgument, ctx);
					// The null test is the negated not-null predicate of the operand itself. The
					// result's own not-null part is TRUE, because the test yields a value for
					// every record.
					NotNullPredicate p = left.isNotNull().negate();
					return translationResult(p.getPredicate(), () -> p.getPredicateString(), NotNullPredicate.TRUE);
				}
			case IS_NOT : {
					if (ConstantTranslation.isConstant(leftArgument)) {
						Optional<Double> leftValue = ConstantTranslation.translateAndCastToConstantDouble(leftArgument, ctx, false);
						// The mirror of IS: a constant folds to true exactly when it gives a
						// present value.
						return PredicateTranslation.translateBooleanConstant(leftValue.isPresent(), ctx);
					}
					
					TranslationResult<BuildableComparableFunction<Record<K>, Double>> left = translateAndCastToDoubleKeyOrField(leftArgument, ctx);
					// Here the operand's not-null predicate is the whole test, used without
					// negation.
					NotNullPredicate p = left.isNotNull();
					return translationResult(p.getPredicate(), () -> p.getPredicateString(), NotNullPredicate.TRUE);
				}
			default:
				// Any other comparison type is treated as an internal state error and reports the
				// type it met.
				throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1951"), new Object[]{type}));
			}
		// Both sides are non-constant expressions, which this translation does not support. The
		// message names the comparison field through its metadata.
		throw TCStoreTranslation.newTranslationException(Messages.newMessage(Messages.msgId("WEPRME1950"), new Object[]{FieldMetaDatas.getFieldMetaData(comparison).getName()}));
		}


	/**
	 * Returns the operand as a comparable function over Double so callers can use is,
	 * isGreaterThan and the other comparisons on it.
	 */
	private static <K extends Comparable<K>> TranslationResult<BuildableComparableFunction<Record<K>, Double>> translateAndCastToDoubleKeyOrField(Node expression, TranslationContext<K> ctx)
	{
		// Key fields are checked first and translated by KeyFieldTranslation, which already yields
		// a comparable function; only other expressions go through the double cast below.
		if (KeyFieldTranslation.isKeyField(expression, ctx)) {
			return KeyFieldTranslation.translateKeyField(expression, ctx);
		}
		
		// Any other expression is translated to a primitive double function, which has no
		// comparison methods of its own.
		TranslationResult<BuildableToDoubleFunction<Record<K>>> doubleFunction = ExpressionTranslation.translateAndCastToDoubleFunction(expression, ctx, false);
		// Boxing gives the comparable Double function; the expression string records the added
		// .boxed() step, and the not-null predicate of the inner function is passed through
		// unchanged.
		return translationResult(
				
				doubleFunction.getTranslation().boxed(),
				() -> doubleFunction.getExpressionString() + ".boxed()",
				doubleFunction.isNotNull());
	}

	
}
