/*
 * Stand-in for the store client API, which no registry here serves: a record predicate that combines with others.
 */
package com.terracottatech.store.function;

import java.util.function.Predicate;

public interface BuildablePredicate<T> extends Predicate<T> {

    @Override
    default BuildablePredicate<T> and(Predicate<? super T> other) {
        return t -> test(t) && other.test(t);
    }

    @Override
    default BuildablePredicate<T> or(Predicate<? super T> other) {
        return t -> test(t) || other.test(t);
    }

    @Override
    default BuildablePredicate<T> negate() {
        return t -> !test(t);
    }

    /** The predicate's result as a comparable value; false orders before true. */
    default BuildableComparableFunction<T, Boolean> boxed() {
        return this::test;
    }
}
