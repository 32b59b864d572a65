/*
 * Stand-in for the host query engine's API, which is not rebuilt here: two values.
 */
package de.jalbemex.util.misc;

public record Pair<A, B>(A getElement1, B getElement2) {

    public static <A, B> Pair<A, B> newInstance(A element1, B element2) {
        return new Pair<>(element1, element2);
    }
}
