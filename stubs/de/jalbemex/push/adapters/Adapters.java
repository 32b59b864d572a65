/*
 * Stand-in for the host query engine's API, which is not rebuilt here: factories for metadata.
 */
package de.jalbemex.push.adapters;

import de.jalbemex.util.records.metadata.DefaultFieldMetaData;
import de.jalbemex.util.records.metadata.FieldMetaData;
import de.jalbemex.util.records.metadata.RecordMetaData;
import de.jalbemex.util.records.types.RTMType;

public final class Adapters {

    private Adapters() {
    }

    /** Field metadata without source and schema. */
    public static FieldMetaData createFieldMetaData(String name, RTMType type, boolean nullable, boolean caseSensitive) {
        return new DefaultFieldMetaData(name, null, null, type, nullable, caseSensitive);
    }

    public static RecordMetaData createRecordMetaData(FieldMetaData... fieldMetaData) {
        return new RecordMetaData(fieldMetaData);
    }
}
