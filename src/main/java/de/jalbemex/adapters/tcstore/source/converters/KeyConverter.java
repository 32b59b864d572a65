/*
 * Turns a record's key into an RTM field value through a supplied function, and builds key cells
 * from a cell definition that takes its name and type from the KeyDefinition.
 */
package de.jalbemex.adapters.tcstore.source.converters;

import com.terracottatech.store.Cell;
import com.terracottatech.store.Record;
import com.terracottatech.store.definition.CellDefinition;

import de.jalbemex.util.records.metadata.FieldMetaData;

import java.util.function.Function;

public class KeyConverter<K extends Comparable<K>> {

    private final FieldMetaData keyFieldMetadata;
    private final CellDefinition<K> cellDefinition;
    private final Function<K, ?> toField;

    protected KeyConverter(final KeyDefinition<K> keyDefinition, final FieldMetaData keyFieldMetadata, final Function<K, ?> toField) {
        this.keyFieldMetadata = keyFieldMetadata;
        // The cell definition is created once per converter and reused by convertCell and
        // getKeyCellDefinition.
        this.cellDefinition = CellDefinition.define(keyDefinition.name(), keyDefinition.type());
        this.toField = toField;
    }

    public Object convertKey(final Record<K> input) {
        // Only the record key is read, never a cell, and the wildcard result type means the caller
        // receives an untyped Object.
        return toField.apply(input.getKey());
    }

    public Cell<K> convertCell(final K input) {
        return this.cellDefinition.newCell(input);
    }

    public CellDefinition<K> getKeyCellDefinition() {
        return cellDefinition;
    }

    public FieldMetaData getKeyFieldMetadata() {
        return keyFieldMetadata;
    }

}
