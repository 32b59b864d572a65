/*
 * Stand-in for the host query engine's API, which is not rebuilt here: three values.
 */
package de.jalbemex.util.misc;

public record Triple<A, B, C>(A getElement1, B getElement2, C getElement3) {

    public static <A, B, C> Triple<A, B, C> newInstance(A element1, B element2, C element3) {
        return new Triple<>(element1, element2, element3);
    }
}
