/*
 * Stand-in for the store client API, which no registry here serves: a function with a long result, for arithmetic with a constant.
 */
package com.terracottatech.store.function;

import java.util.Comparator;
import java.util.function.ToLongFunction;

public interface BuildableToLongFunction<T> extends ToLongFunction<T> {

    default BuildableToLongFunction<T> add(long value) {
        return t -> applyAsLong(t) + value;
    }

    default BuildableToLongFunction<T> subtract(long value) {
        return t -> applyAsLong(t) - value;
    }

    default BuildableToLongFunction<T> multiply(long value) {
        return t -> applyAsLong(t) * value;
    }

    default BuildableComparableFunction<T, Long> boxed() {
        return this::applyAsLong;
    }

    default Comparator<T> asComparator() {
        return Comparator.comparingLong(this);
    }
}
