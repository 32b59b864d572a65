/*
 * Stand-in for the store client API, which no registry here serves: a function that builds predicates on its result.
 */
package com.terracottatech.store.function;

import java.util.Objects;
import java.util.function.Function;

public interface BuildableFunction<T, R> extends Function<T, R> {

    /** True where the result equals the value; arrays are compared by content. */
    default BuildablePredicate<T> is(R value) {
        return t -> Objects.deepEquals(apply(t), value);
    }
}
