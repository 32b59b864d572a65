/*
 * Stand-in for the host query engine's API, which is not rebuilt here: a function of one argument.
 */
package de.jalbemex.util.functional.functions.unary;

public interface UnaryFunction<A, R> {

    R apply(A a);

    /** f.compose(g) applies g first, then f. */
    default <V> UnaryFunction<V, R> compose(UnaryFunction<V, ? extends A> before) {
        return v -> apply(before.apply(v));
    }
}
