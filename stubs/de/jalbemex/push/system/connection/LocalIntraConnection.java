/*
 * Stand-in for the host query engine's API, which is not rebuilt here: a connection of the engine, holding the pull source
 * factories of its tables by name.
 */
package de.jalbemex.push.system.connection;

import de.jalbemex.onc.adapters.IntraPullSourceFactory;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class LocalIntraConnection {

    private final Map<String, IntraPullSourceFactory> pullSourceFactories = new LinkedHashMap<>();

    public void preparePullSourceFactory(String name, Map<String, Object> parameters, IntraPullSourceFactory factory) {
        pullSourceFactories.put(name, factory);
    }

    public void removePullQueryFactory(String name) {
        if (pullSourceFactories.remove(name) == null) {
            throw new IllegalArgumentException("no pull source factory " + name);
        }
    }

    /** The factories by table name, in the order they were prepared. */
    public Map<String, IntraPullSourceFactory> getPullSourceFactories() {
        return Collections.unmodifiableMap(pullSourceFactories);
    }
}
