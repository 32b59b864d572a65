/*
 * Stand-in for the store client API, which no registry here serves: the definition of a long cell.
 */
package com.terracottatech.store.definition;

import com.terracottatech.store.Record;
import com.terracottatech.store.function.BuildableComparableOptionalFunction;
import com.terracottatech.store.function.BuildableToLongFunction;

public interface LongCellDefinition extends CellDefinition<Long> {

    @Override
    @SuppressWarnings("rawtypes")
    default BuildableComparableOptionalFunction value() {
        return (BuildableComparableOptionalFunction<Record<?>, Long>) record -> record.get(this);
    }

    /** Reads this cell's value from a record, or the given value where the record has no such cell. */
    default <K extends Comparable<K>> BuildableToLongFunction<Record<K>> longValueOr(long otherwise) {
        return record -> record.get(this).orElse(otherwise);
    }
}
