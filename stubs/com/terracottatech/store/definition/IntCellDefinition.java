/*
 * Stand-in for the store client API, which no registry here serves: the definition of an int cell.
 */
package com.terracottatech.store.definition;

import com.terracottatech.store.Record;
import com.terracottatech.store.function.BuildableComparableOptionalFunction;
import com.terracottatech.store.function.BuildableToIntFunction;

public interface IntCellDefinition extends CellDefinition<Integer> {

    @Override
    @SuppressWarnings("rawtypes")
    default BuildableComparableOptionalFunction value() {
        return (BuildableComparableOptionalFunction<Record<?>, Integer>) record -> record.get(this);
    }

    /** Reads this cell's value from a record, or the given value where the record has no such cell. */
    default <K extends Comparable<K>> BuildableToIntFunction<Record<K>> intValueOr(int otherwise) {
        return record -> record.get(this).orElse(otherwise);
    }
}
