/*
 * Stand-in for the store client API, which no registry here serves: a function with an ordered result.
 */
package com.terracottatech.store.function;

import java.util.Comparator;

public interface BuildableComparableFunction<T, R extends Comparable<? super R>> extends BuildableFunction<T, R> {

    default BuildablePredicate<T> isGreaterThan(R value) {
        return t -> apply(t).compareTo(value) > 0;
    }

    default BuildablePredicate<T> isGreaterThanOrEqualTo(R value) {
        return t -> apply(t).compareTo(value) >= 0;
    }

    default BuildablePredicate<T> isLessThan(R value) {
        return t -> apply(t).compareTo(value) < 0;
    }

    default BuildablePredicate<T> isLessThanOrEqualTo(R value) {
        return t -> apply(t).compareTo(value) <= 0;
    }

    /** Orders by the natural order of the results. */
    default Comparator<T> asComparator() {
        return Comparator.comparing(this);
    }
}
