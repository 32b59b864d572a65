/*
 * Stand-in for the host query engine's API, which is not rebuilt here: factories for the engine's connections.
 */
package de.jalbemex.push.adapters;

import java.util.HashMap;
import java.util.Map;

public final class IntraAdapters {

    private IntraAdapters() {
    }

    /** The parameters a pull source factory is prepared with; the stand-in knows none, so they are empty. */
    public static Map<String, Object> createPullSourceFactoryParameters() {
        return new HashMap<>();
    }
}
