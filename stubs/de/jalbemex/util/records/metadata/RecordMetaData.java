/*
 * Stand-in for the host query engine's API, which is not rebuilt here: the fields of a record, in order.
 */
package de.jalbemex.util.records.metadata;

import de.jalbemex.util.records.types.RTMType;

import java.util.Iterator;
import java.util.List;

public final class RecordMetaData implements Iterable<FieldMetaData> {

    private final List<FieldMetaData> fields;

    public RecordMetaData(FieldMetaData... fields) {
        this.fields = List.of(fields);
    }

    public int getSize() {
        return fields.size();
    }

    public FieldMetaData getFieldMetaData(int index) {
        return fields.get(index);
    }

    public RTMType getRTMType(int index) {
        return fields.get(index).getRTMType();
    }

    @Override
    public Iterator<FieldMetaData> iterator() {
        return fields.iterator();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RecordMetaData && fields.equals(((RecordMetaData) o).fields);
    }

    @Override
    public int hashCode() {
        return fields.hashCode();
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
