/*
 * Stand-in for the host query engine's API, which is not rebuilt here: iterator helpers.
 */
package de.jalbemex.util.misc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class Iterators {

    private Iterators() {
    }

    /** The remaining elements, in a new mutable list. */
    public static <T> List<T> toList(Iterator<T> iterator) {
        List<T> list = new ArrayList<>();
        iterator.forEachRemaining(list::add);
        return list;
    }
}
