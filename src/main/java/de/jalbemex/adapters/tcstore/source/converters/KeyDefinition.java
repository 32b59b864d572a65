package de.jalbemex.adapters.tcstore.source.converters;

import com.terracottatech.store.Type;
import com.terracottatech.store.definition.CellDefinition;

/**
 * Describes the key of the records of a dataset, as a {@link CellDefinition} with the key's name and type.
 * 
 * @implNote Equality is identity: a key definition never equals a cell definition of the same name and type,
 *           so the key and a cell sharing its name stay apart when aliases are resolved.
 */
public class KeyDefinition<K extends Comparable<K>> implements CellDefinition<K> {

    /** The field name of the key when only its type is given. */
    private static final String DEFAULT_KEY_NAME = "KEY";

    /**
     * equals is not overridden, so two definitions are equal only when they are the same object.
     */
    private final String name;
    private final Type<K> type;

    public KeyDefinition(final String name, final Type<K> type) {
        this.name = name;
        this.type = type;
    }

    /**
     * Supplies the key name for a bare key type.
     * 
     * @param keyType the type of the keys
     * @return the key definition named {@value #DEFAULT_KEY_NAME}
     */
    public static <K extends Comparable<K>> KeyDefinition<K> defaultKey(final Type<K> keyType) {
        // Each call creates a new object, so two default keys of the same type are never equal.
        return new KeyDefinition<>(DEFAULT_KEY_NAME, keyType);
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public Type<K> type() {
        return type;
    }
}
