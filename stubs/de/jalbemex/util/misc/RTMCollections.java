/*
 * Stand-in for the host query engine's API, which is not rebuilt here: collection helpers.
 */
package de.jalbemex.util.misc;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class RTMCollections {

    private RTMCollections() {
    }

    @SafeVarargs
    public static <T> LinkedList<T> newLinkedList(T... elements) {
        return new LinkedList<>(List.of(elements));
    }

    public static <T> void addAll(Collection<? super T> target, Iterator<? extends T> elements) {
        elements.forEachRemaining(target::add);
    }
}
