/*
 * Stand-in for the host query engine's API, which is not rebuilt here: metadata entries by key, in the order they were put.
 */
package de.jalbemex.util.metadata;

import java.util.LinkedHashMap;

public class CompositeMetaData<K, V> extends LinkedHashMap<K, V> {

    public boolean contains(K key) {
        return containsKey(key);
    }
}
