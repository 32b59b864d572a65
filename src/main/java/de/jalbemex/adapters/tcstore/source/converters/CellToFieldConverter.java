package de.jalbemex.adapters.tcstore.source.converters;

import com.terracottatech.store.Record;
import com.terracottatech.store.definition.CellDefinition;

import de.jalbemex.util.records.metadata.FieldMetaData;

/**
 * Converts between a TCStore cell value and an RTM field value.
 *
 * @param <R> The RTM desired type
 * @param <T> The TCstore compatible type
 * @param <K> The record key type
 */
public interface CellToFieldConverter<R, T, K extends Comparable<K>> {

    /**
     * Supplies the field name and nullability that decide what convertCell does with an absent
     * cell.
     */
    FieldMetaData getFieldMetaData();

    /**
     * The single cell this converter reads in convertCell and produces values for in convertField.
     */
    CellDefinition<T> getCellDefinition();

    /** Converts the cell for this converter to an RTM field and returns the RTM field. */
    R convertCell(final Record<K> record);

    /**
     * Some converters may need to convert the RTM value again before storing the field.
     */
    T convertField(final R field);

}
