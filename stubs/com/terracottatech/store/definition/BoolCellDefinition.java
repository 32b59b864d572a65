/*
 * Stand-in for the store client API, which no registry here serves: the definition of a boolean cell.
 */
package com.terracottatech.store.definition;

import com.terracottatech.store.Record;
import com.terracottatech.store.function.BuildableComparableOptionalFunction;
import com.terracottatech.store.function.BuildableComparableFunction;

public interface BoolCellDefinition extends CellDefinition<Boolean> {

    @Override
    @SuppressWarnings("rawtypes")
    default BuildableComparableOptionalFunction value() {
        return (BuildableComparableOptionalFunction<Record<?>, Boolean>) record -> record.get(this);
    }

    /** Reads this cell's value from a record, or the given value where the record has no such cell. */
    default <K extends Comparable<K>> BuildableComparableFunction<Record<K>, Boolean> valueOr(Boolean otherwise) {
        return record -> record.get(this).orElse(otherwise);
    }
}
