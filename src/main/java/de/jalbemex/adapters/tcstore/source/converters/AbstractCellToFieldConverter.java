/*
 * Stores the TCStore cell definition and the RTM field metadata that every converter needs,
 * implements the two getters and leaves convertCell and convertField to subclasses.
 */
package de.jalbemex.adapters.tcstore.source.converters;

import com.terracottatech.store.definition.CellDefinition;

import de.jalbemex.util.records.metadata.FieldMetaData;

/** Generic {@link CellToFieldConverter} */
public abstract class AbstractCellToFieldConverter<R, T, K extends Comparable<K>> implements CellToFieldConverter<R, T, K> {

    /**
     * The definition used by subclasses to read the cell from each record and to describe the
     * stored type.
     */
    protected final CellDefinition<T> cellDefinition;
    protected final FieldMetaData fieldMetaData;

    public AbstractCellToFieldConverter(final CellDefinition<T> cellDefinition, final FieldMetaData fieldMetaData) {
        this.cellDefinition = cellDefinition;
        this.fieldMetaData = fieldMetaData;
    }

    @Override
    public CellDefinition<T> getCellDefinition() {
        return this.cellDefinition;
    }

    @Override
    public FieldMetaData getFieldMetaData() {
        return this.fieldMetaData;
    }

}
