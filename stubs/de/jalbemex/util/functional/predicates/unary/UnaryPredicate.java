/*
 * Stand-in for the host query engine's API, which is not rebuilt here: a predicate that also serves as a function to Boolean.
 */
package de.jalbemex.util.functional.predicates.unary;

import java.util.function.Function;
import java.util.function.Predicate;

public interface UnaryPredicate<T> extends Predicate<T>, Function<T, Boolean> {

    @Override
    default Boolean apply(T t) {
        return test(t);
    }

    default Boolean call(T t) {
        return test(t);
    }
}
