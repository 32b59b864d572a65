/*
 * Stand-in for the host query engine's API, which is not rebuilt here: a map whose keys are equal when the given equality
 * says so; a key keeps the spelling it was first put with.
 */
package de.jalbemex.util.misc;

import de.jalbemex.util.functional.predicates.binary.equals.StringEquals;

import java.util.Comparator;
import java.util.TreeMap;

public class CustomHashMap<K, V> extends TreeMap<K, V> {

    private CustomHashMap(Comparator<? super K> keyEquality) {
        super(keyEquality);
    }

    @SuppressWarnings("unchecked")
    public static <K, V> CustomHashMap<K, V> newInstance(StringEquals keyEquality) {
        return new CustomHashMap<>((Comparator<? super K>) keyEquality);
    }
}
