/*
 * Stand-in for the store client API, which no registry here serves: a function with a double result, for arithmetic with a constant.
 */
package com.terracottatech.store.function;

import java.util.Comparator;
import java.util.function.ToDoubleFunction;

public interface BuildableToDoubleFunction<T> extends ToDoubleFunction<T> {

    default BuildableToDoubleFunction<T> add(double value) {
        return t -> applyAsDouble(t) + value;
    }

    default BuildableToDoubleFunction<T> subtract(double value) {
        return t -> applyAsDouble(t) - value;
    }

    default BuildableToDoubleFunction<T> multiply(double value) {
        return t -> applyAsDouble(t) * value;
    }

    default BuildableToDoubleFunction<T> divide(double value) {
        return t -> applyAsDouble(t) / value;
    }

    default BuildableComparableFunction<T, Double> boxed() {
        return this::applyAsDouble;
    }

    default Comparator<T> asComparator() {
        return Comparator.comparingDouble(this);
    }
}
