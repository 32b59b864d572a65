/*
 * Stand-in for the host query engine's API, which is not rebuilt here: the registry of user defined types.
 */
package de.jalbemex.util.records.types;

public interface UserDefinedTypeRegistry {

    /** The registry without user defined types. */
    class EmptyTypeRegistry implements UserDefinedTypeRegistry {

        public static final EmptyTypeRegistry DEFAULT_INSTANCE = new EmptyTypeRegistry();
    }
}
