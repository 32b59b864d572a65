/*
 * Stand-in for the store client API, which no registry here serves: a function with a int result, for arithmetic with a constant.
 */
package com.terracottatech.store.function;

import java.util.Comparator;
import java.util.function.ToIntFunction;

public interface BuildableToIntFunction<T> extends ToIntFunction<T> {

    default BuildableToIntFunction<T> add(int value) {
        return t -> applyAsInt(t) + value;
    }

    default BuildableToIntFunction<T> subtract(int value) {
        return t -> applyAsInt(t) - value;
    }

    default BuildableToIntFunction<T> multiply(int value) {
        return t -> applyAsInt(t) * value;
    }

    default BuildableComparableFunction<T, Integer> boxed() {
        return this::applyAsInt;
    }

    default Comparator<T> asComparator() {
        return Comparator.comparingInt(this);
    }
}
