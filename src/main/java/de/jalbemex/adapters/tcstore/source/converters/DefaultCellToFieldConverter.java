/*
 * Passes cell values through unchanged in both directions. A missing cell becomes null for a
 * nullable field and an RTMIllegalStateException naming the field otherwise.
 */
package de.jalbemex.adapters.tcstore.source.converters;

import com.terracottatech.store.Record;
import com.terracottatech.store.definition.CellDefinition;

import de.jalbemex.util.exception.RTMIllegalStateException;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.metadata.FieldMetaData;

import java.util.Optional;

/** {@link CellToFieldConverter} for RTM types that can be stored directly into TCStore. */
public class DefaultCellToFieldConverter<T, K extends Comparable<K>> extends AbstractCellToFieldConverter<T, T, K> {

    public DefaultCellToFieldConverter(final CellDefinition<T> cellDefinition, final FieldMetaData fieldMetaData) {
        super(cellDefinition, fieldMetaData);
    }

    @Override
    public T convertCell(final Record<K> input) {
        if (this.fieldMetaData.isNullable()) {
            // Applying the definition's value function to the record yields an Optional of the
            // cell value.
            return (T) this.cellDefinition.value().apply(input).orElse(null);
        } else {
            return this.cellDefinition.value().apply(input).orElseThrow(() -> new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1988"), this.fieldMetaData.getName())));
        }
    }

    @Override
    public T convertField(final T field) {
        // The RTM type equals the stored type, so no conversion is needed before storing.
        return field;
    }

}
