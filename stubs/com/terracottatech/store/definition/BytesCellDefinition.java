/*
 * Stand-in for the store client API, which no registry here serves: the definition of a byte array cell.
 */
package com.terracottatech.store.definition;

import com.terracottatech.store.Record;
import com.terracottatech.store.function.BuildableOptionalFunction;
import com.terracottatech.store.function.BuildableFunction;

public interface BytesCellDefinition extends CellDefinition<byte[]> {

    @Override
    @SuppressWarnings("rawtypes")
    default BuildableOptionalFunction value() {
        return (BuildableOptionalFunction<Record<?>, byte[]>) record -> record.get(this);
    }

    /** Reads this cell's value from a record, or the given value where the record has no such cell. */
    default <K extends Comparable<K>> BuildableFunction<Record<K>, byte[]> valueOr(byte[] otherwise) {
        return record -> record.get(this).orElse(otherwise);
    }
}
