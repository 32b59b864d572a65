package de.jalbemex.adapters.tcstore.source.translation;

import com.terracottatech.store.definition.CellDefinition;
import com.terracottatech.store.function.BuildablePredicate;

import de.jalbemex.adapters.tcstore.source.translation.expressions.primitive.ExpressionTranslation;

/**
 * The condition under which a translated expression is not null, as a predicate on the records of type T, with its
 * text for the query string.
 * <p>
 * {@link #TRUE} stands for "never null", so no guard is needed; {@link #FALSE} stands for "always null", e.g. for a
 * null constant. Both are single objects, and so are their predicates, which also serve as the constant true and
 * false predicates: callers recognise them by identity.
 *
 * @param <T> The record type
 */
public final class NotNullPredicate<T> {

    /**
     * negate and and compare against these two by identity. This works because the constructor is
     * private, so no other instance can stand for always true.
     */
    @SuppressWarnings("rawtypes")
    public static final NotNullPredicate TRUE = new NotNullPredicate<>(r -> true, "(r -> true)");

    @SuppressWarnings("rawtypes")
    public static final NotNullPredicate FALSE = new NotNullPredicate<>(r -> false, "(r -> false)");

    private final BuildablePredicate<T> predicate;

    private final String predicateString;

    private NotNullPredicate(final BuildablePredicate<T> predicate, final String predicateString) {
        this.predicate = predicate;
        this.predicateString = predicateString;
    }

    /**
     * The guard of a nullable field: true for the records that have the cell.
     */
    @SuppressWarnings("rawtypes")
    public static NotNullPredicate exists(final CellDefinition<?> cellDefinition) {
        // Each call creates a new object that is never identical to TRUE, so even a cell that
        // every record has is given a guard.
        return new NotNullPredicate<>(cellDefinition.exists(), ExpressionTranslation.getCellIdentifier(cellDefinition) + ".exists()");
    }

    /**
     * @return the predicate, the same object on every call
     */
    @SuppressWarnings("unchecked")
    public <R extends T> BuildablePredicate<R> getPredicate() {
        return (BuildablePredicate<R>) predicate;
    }

    public String getPredicateString() {
        return predicateString;
    }

    /**
     * @return the condition of being null; the negation of {@link #TRUE} is {@link #FALSE} and vice versa
     */
    @SuppressWarnings("unchecked")
    public NotNullPredicate<T> negate() {
        if (this == TRUE) {
            return FALSE;
        } else if (this == FALSE) {
            return TRUE;
        }
        // The text grows with the call, so "X.exists()" becomes "X.exists().negate()".
        return new NotNullPredicate<>(predicate.negate(), predicateString + ".negate()");
    }

    /**
     * @return the condition that both are not null; {@link #TRUE} leaves the other one, {@link #FALSE} wins
     */
    @SuppressWarnings("unchecked")
    public NotNullPredicate<T> and(final NotNullPredicate<T> other) {
        // The TRUE check comes first, so TRUE and FALSE give FALSE. The order is symmetric: FALSE
        // wins whichever side it is on.
        if (this == TRUE || other == FALSE) {
            return other;
        } else if (other == TRUE || this == FALSE) {
            return this;
        }
        return new NotNullPredicate<>(predicate.and(other.predicate), predicateString + ".and(" + other.predicateString + ")");
    }

    /**
     * Guards the given predicate: it is tested only on the records for which this one holds.
     */
    public <R extends T> BuildablePredicate<R> and(final BuildablePredicate<R> guarded) {
        if (this == TRUE) {
            return guarded;
        } else if (this == FALSE) {
            // Everything is guarded out, so the result is FALSE's own predicate, which callers
            // recognise by identity.
            return getPredicate();
        }
        return this.<R> getPredicate().and(guarded);
    }

    /**
     * @return the text of {@link #and(BuildablePredicate)} for the text of the guarded predicate
     */
    public String and(final String guardedPredicateString) {
        // Only TRUE leaves the guarded text on its own. Every other guard is prefixed, FALSE
        // included.
        return this == TRUE ? guardedPredicateString : predicateString + ".and(" + guardedPredicateString + ")";
    }
}
