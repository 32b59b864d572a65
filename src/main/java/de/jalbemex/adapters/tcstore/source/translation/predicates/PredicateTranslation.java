/*
 * Dispatches a predicate node by its type string to the matching translator, and offers helpers
 * those translators share: numeric type widening, constant predicates, negation and n-ary AND/OR.
 * Each result pairs a BuildablePredicate with a Supplier that builds its expression string on
 * demand. Negation and combination test predicates by reference against the NotNullPredicate.TRUE
 * and FALSE predicates. This lets constants be folded away rather than wrapped, so a result stays
 * recognisable as a constant for later calls.
 */
package de.jalbemex.adapters.tcstore.source.translation.predicates;

import com.terracottatech.store.Record;
import com.terracottatech.store.function.BuildablePredicate;

import de.jalbemex.adapters.tcstore.source.translation.NotNullPredicate;
import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.translation.TranslationResult;
import de.jalbemex.adapters.tcstore.source.translation.predicates.comparisons.ComparisonTranslation;
import de.jalbemex.adapters.tcstore.source.translation.predicates.logicaloperations.LogicalOperationTranslation;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.predicates.Predicates;
import de.jalbemex.util.exception.RTMIllegalArgumentException;
import de.jalbemex.util.exception.RTMIllegalStateException;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.misc.Pair;
import de.jalbemex.util.records.types.JavaTypes;

import java.util.Arrays;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PredicateTranslation {
    public static final Logger LOGGER = LoggerFactory.getLogger(PredicateTranslation.class);

    public static <K extends Comparable<K>, E extends Comparable<E>>
    TranslationResult<BuildablePredicate<Record<K>>> translatePredicate(Node predicate, TranslationContext<K> ctx) {
        String type = Predicates.getType(predicate);
        switch (type) {
            case "LOGICAL_OPERATION":
                return LogicalOperationTranslation.translateLogicalOperation(predicate, ctx);
            case "COMPARISON":
                return ComparisonTranslation.translateComparison(predicate, ctx);
            case "BOOLEAN_EXPRESSION":
                return BooleanExpressionTranslation.translateBooleanExpression(predicate, ctx);
            case "LOGICAL_CONSTANT":
                return LogicalConstantTranslation.translateLogicalConstant(predicate, ctx);
            // An unknown type string raises RTMIllegalStateException instead of returning null.
            default:
                throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1973"), type));
        }
    }

    /**
     * <p>Returns the common super type of {@code leftType} and {@code rightType}.
     *
     * <table>
     * <tr><th></th><th>LONG</th><th>DOUBLE</th></tr>
     * <tr><th>LONG</th><td>LONG</td><td>DOUBLE</td></tr>
     * <tr><th>DOUBLE</th><td>DOUBLE</td><td>DOUBLE</td></tr>
     * </table>
     * </p>
     *
     * @param leftType the left type.
     * @param rightType the right type.
     * @return the common super type of {@code leftType} and {@code rightType}.
     */
    public static JavaTypes.Type getCommonSuperType(JavaTypes.Type leftType, JavaTypes.Type rightType) {
        // Equal types, including two nulls, come back unchanged, so a non-numeric type paired with
        // itself never reaches the table.
        if (leftType == rightType) {
            return leftType;
        }
        else if (leftType != null && rightType != null) {
            // Only the three numeric types widen: INTEGER with LONG gives LONG, and anything with
            // DOUBLE gives DOUBLE. Any other mix of two different non-null types falls through the
            // breaks to the exception.
            switch (leftType) {
                case LONG:
                    switch (rightType) {
                        case DOUBLE:
                            return JavaTypes.Type.DOUBLE;

                        case INTEGER:
                            return JavaTypes.Type.LONG;
                    }
                    break;

                case DOUBLE:
                    switch (rightType) {
                        case LONG:
                        case INTEGER:
                            return JavaTypes.Type.DOUBLE;
                    }
                    break;

                case INTEGER:
                    switch (rightType) {
                        case LONG:
                        case DOUBLE:
                            // Here rightType is the wider of the two, e.g. INTEGER and DOUBLE
                            // gives DOUBLE.
                            return rightType;
                    }
                    break;
            }

            throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME0612")));
        }

        // Reached only when exactly one side is null, and the result is then null rather than the
        // other type.
        return null;
    }

    public static <K extends Comparable<K>> TranslationResult<BuildablePredicate<Record<K>>>
    translateBooleanConstant(boolean value, TranslationContext<K> ctx) {
        // Both constants carry NotNullPredicate.TRUE as their not-null marker, whatever the value.
        if (value) {
            return TranslationResult.translationResult(NotNullPredicate.TRUE.getPredicate(), NotNullPredicate.TRUE::getPredicateString, NotNullPredicate.TRUE);
        }
        return TranslationResult.translationResult(NotNullPredicate.FALSE.getPredicate(), NotNullPredicate.FALSE::getPredicateString, NotNullPredicate.TRUE);
    }

    public static <K extends Comparable<K>>
    TranslationResult<BuildablePredicate<Record<K>>> not(TranslationResult<BuildablePredicate<Record<K>>> predicate) {
        // Identity checks swap TRUE and FALSE directly rather than calling negate, so the result
        // is still the shared constant that and, or and not recognise.
        if (predicate.getTranslation() == NotNullPredicate.TRUE.getPredicate()) {
            return TranslationResult.translationResult(NotNullPredicate.FALSE.getPredicate(), NotNullPredicate.FALSE::getPredicateString, predicate.isNotNull());
        }
        else if (predicate.getTranslation() == NotNullPredicate.FALSE.getPredicate()) {
            return TranslationResult.translationResult(NotNullPredicate.TRUE.getPredicate(), NotNullPredicate.TRUE::getPredicateString, predicate.isNotNull());
        }
        else {
            // Any other predicate is negated, and its string is wrapped lazily in .negate(). Every
            // branch carries the input's not-null marker over unchanged.
            return TranslationResult.translationResult(predicate.getTranslation().negate(), () -> predicate.getExpressionString() + ".negate()", predicate.isNotNull());
        }
    }

    // Combines two predicates, short-cutting constant TRUE/FALSE and identical operands.
    private static <K extends Comparable<K>>
    Pair<BuildablePredicate<Record<K>>, Supplier<String>>
    and(Pair<BuildablePredicate<Record<K>>, Supplier<String>> left, Pair<BuildablePredicate<Record<K>>, Supplier<String>> right) {
        // A null or TRUE left is neutral, and operands that are the same object collapse to one,
        // e.g. TRUE and P gives P, and P and P gives P.
        if (left == null || left.getElement1() == NotNullPredicate.TRUE.getPredicate() || (right != null && (left.getElement1() == right.getElement1()))) {
            return right;
        }
        else if (right == null || right.getElement1() == NotNullPredicate.TRUE.getPredicate()) {
            return left;
        }
        else if (left.getElement1() == NotNullPredicate.FALSE.getPredicate()) {
            return left;
        }
        else if (right.getElement1() == NotNullPredicate.FALSE.getPredicate()) {
            return right;
        }
        // Only two distinct non-constant predicates are actually combined. The new supplier calls
        // both child suppliers only when the string is requested.
        return Pair.newInstance(left.getElement1().and(right.getElement1()), () -> left.getElement2().get() + ".and(" + right.getElement2().get() + ")");
    }

    /**
     * Returns a conjunction of {@code predicates} consuming all {@code predicates}.<br>
     * All {@code predicates} must be {@link TranslationResult#translationResult(Object, Supplier, NotNullPredicate) not null}.
     *
     * @param predicates the predicates to conjunct.
     * @return a conjunction of {@code predicates}.
     */
    @SafeVarargs
    public static <K extends Comparable<K>>
    TranslationResult<BuildablePredicate<Record<K>>> and(Pair<BuildablePredicate<Record<K>>, Supplier<String>>... predicates) {
        // reduce folds left to right, so A, B, C gives and(and(A, B), C). A single element comes
        // back unchanged, and an empty array throws RTMIllegalArgumentException.
        Pair<BuildablePredicate<Record<K>>, Supplier<String>> pair = Arrays.stream(predicates)
                .reduce(PredicateTranslation::and)
                .orElseThrow(() -> new RTMIllegalArgumentException(Messages.noI18N("no predicate given")));

        // The combined result is always marked NotNullPredicate.TRUE, relying on the documented
        // precondition that every input is not null.
        return TranslationResult.translationResult(pair.getElement1(), pair.getElement2(), NotNullPredicate.TRUE);
    }

    // Combines two predicates, short-cutting constant TRUE/FALSE and identical operands.
    private static <K extends Comparable<K>>
    Pair<BuildablePredicate<Record<K>>, Supplier<String>>
    or(Pair<BuildablePredicate<Record<K>>, Supplier<String>> left, Pair<BuildablePredicate<Record<K>>, Supplier<String>> right) {
        // The dual of and: FALSE is neutral and TRUE absorbs, e.g. FALSE or P gives P, and P or
        // TRUE gives TRUE. Identical operands again collapse to right.
        if (left == null || left.getElement1() == NotNullPredicate.FALSE.getPredicate() || (right != null && (left.getElement1() == right.getElement1()))) {
            return right;
        }
        else if (right == null || right.getElement1() == NotNullPredicate.FALSE.getPredicate()) {
            return left;
        }
        else if (left.getElement1() == NotNullPredicate.TRUE.getPredicate()) {
            return left;
        }
        else if (right.getElement1() == NotNullPredicate.TRUE.getPredicate()) {
            return right;
        }
        // Only two distinct non-constant predicates are combined, with the string built lazily as
        // .or(...).
        return Pair.newInstance(left.getElement1().or(right.getElement1()), () -> left.getElement2().get() + ".or(" + right.getElement2().get() + ")");
    }

    /**
     * Returns a disjunction of {@code predicates} consuming all {@code predicates}.<br>
     * All {@code predicates} must be {@link TranslationResult#translationResult(Object, Supplier, NotNullPredicate) not null}.
     *
     * @param predicates the predicates to disjunct.
     * @return a disjunction of {@code predicates}.
     */
    @SafeVarargs
    public static <K extends Comparable<K>>
    TranslationResult<BuildablePredicate<Record<K>>> or(Pair<BuildablePredicate<Record<K>>, Supplier<String>>... predicates) {
        // Same left-to-right fold as the conjunction: A, B, C gives or(or(A, B), C), and an empty
        // array throws.
        Pair<BuildablePredicate<Record<K>>, Supplier<String>> pair = Arrays.stream(predicates)
                .reduce(PredicateTranslation::or)
                .orElseThrow(() -> new RTMIllegalArgumentException(Messages.noI18N("no predicate given")));

        // As with and, the disjunction is marked NotNullPredicate.TRUE on the precondition that
        // all inputs are not null.
        return TranslationResult.translationResult(pair.getElement1(), pair.getElement2(), NotNullPredicate.TRUE);
    }
}
