package de.jalbemex.adapters.tcstore.source.converters;

import com.terracottatech.store.definition.CellDefinition;

import de.jalbemex.util.records.metadata.FieldMetaData;

import java.util.function.Function;

/**
 * {@link CellToFieldConverter} for an RTM type that is stored in a cell of another type, converting with the two
 * given functions.
 *
 * @param <R> The RTM type
 * @param <T> The TCStore compatible type that is used to store the RTM data
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class TypeConvertingCellToFieldConverter<R, T> extends AbstractTypeConvertingCellToFieldConverter {

    // The superclass is raw, so these casts are unchecked. A value of the wrong type fails only
    // inside the function.
    private final Function<T, R> toRTMField;
    private final Function<R, T> toCellValue;

    public TypeConvertingCellToFieldConverter(final CellDefinition<T> cellDefinition, final FieldMetaData fieldMetaData,
                                              final Function<T, R> toRTMField, final Function<R, T> toCellValue) {
        super(cellDefinition, fieldMetaData);
        this.toRTMField = toRTMField;
        this.toCellValue = toCellValue;
    }

    @Override
    public Object toRTMField(final Object value) {
        // Turns a stored cell value into the RTM field value.
        return toRTMField.apply((T) value);
    }

    @Override
    public Object convertField(final Object field) {
        // Turns an RTM value back into the value stored in the cell.
        return toCellValue.apply((R) field);
    }

}
