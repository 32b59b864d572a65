/*
 * Stores a Serializable RTM field as a byte array cell: convertField writes it with
 * ObjectOutputStream and toRTMField reads it back, while the inherited convertCell handles cells
 * that are absent.
 */
package de.jalbemex.adapters.tcstore.source.converters;

import com.terracottatech.store.definition.CellDefinition;

import de.jalbemex.util.exception.RTMRuntimeException;
import de.jalbemex.util.records.metadata.FieldMetaData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** Converts between a byte array and a serializable instance using Java's standard serialization. */
public class BytesConvertingCellToFieldConverter<R extends Serializable, K extends Comparable<K>> extends AbstractTypeConvertingCellToFieldConverter<R, byte[], K> {

    public BytesConvertingCellToFieldConverter(final CellDefinition<byte[]> cellDefinition, final FieldMetaData fieldMetaData) {
        super(cellDefinition, fieldMetaData);
    }

    @Override
    public byte[] convertField(final R s) {
        // The inner stream is flushed before toByteArray because ObjectOutputStream buffers. The
        // array is taken before the try-with-resources closes both streams.
        try (final ByteArrayOutputStream bos = new ByteArrayOutputStream()){
            try (final ObjectOutput out = new ObjectOutputStream(bos)) {
                out.writeObject(s);
                out.flush();
                return bos.toByteArray();
            }
        } catch( IOException exception ) {
            // Write failures surface as a plain RuntimeException, whereas read failures use
            // RTMRuntimeException.
            throw new RuntimeException(exception);
        }
    }

    @Override
    public R toRTMField(final byte[] input) {
        try (final ByteArrayInputStream bis = new ByteArrayInputStream(input)) {
            try(final ObjectInput in = new ObjectInputStream(bis)) {
                // The cast to R is unchecked and erased, so an object of another class is not
                // rejected here; the mismatch shows only where the caller uses the value.
                return (R) in.readObject();
            }
        } catch( ClassNotFoundException | IOException e ) {
            throw new RTMRuntimeException(e);
        }
    }

}
