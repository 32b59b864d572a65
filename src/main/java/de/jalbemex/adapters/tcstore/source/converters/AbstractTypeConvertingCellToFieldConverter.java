package de.jalbemex.adapters.tcstore.source.converters;

import com.terracottatech.store.Record;
import com.terracottatech.store.definition.CellDefinition;

import de.jalbemex.util.exception.RTMIllegalStateException;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.metadata.FieldMetaData;

import java.util.Optional;

/**
 * {@link CellToFieldConverter} for RTM type that cannot be stored in TCStore .
 *
 * @param <R> The RTM type
 * @param <T> The TCStore compatible type that is used to store the RTM data
 * @param <K> The record key type
 */
public abstract class AbstractTypeConvertingCellToFieldConverter<R, T, K extends Comparable<K>> extends AbstractCellToFieldConverter<R, T, K> {

    protected AbstractTypeConvertingCellToFieldConverter(final CellDefinition<T> cellDefinition, final FieldMetaData fieldMetaData) {
        super(cellDefinition, fieldMetaData);
    }

    /**
     * Turns the stored TCStore value back into the RTM type. It is only ever called with a value
     * that is present.
     */
    public abstract R toRTMField(T value);

    @Override
    public R convertCell(final Record<K> record) {
        // A missing cell becomes null for a nullable field. Otherwise it throws WEPRME1988 with
        // the field name, matching DefaultCellToFieldConverter.
        final Optional<T> value = record.get(this.cellDefinition);
        if (value.isPresent()) {
            return toRTMField(value.get());
        } else if (this.fieldMetaData.isNullable()) {
            return null;
        }
        throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1988"), this.fieldMetaData.getName()));
    }

}
