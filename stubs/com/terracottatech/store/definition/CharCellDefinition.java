/*
 * Stand-in for the store client API, which no registry here serves: the definition of a char cell.
 */
package com.terracottatech.store.definition;

import com.terracottatech.store.Record;
import com.terracottatech.store.function.BuildableComparableOptionalFunction;
import com.terracottatech.store.function.BuildableComparableFunction;

public interface CharCellDefinition extends CellDefinition<Character> {

    @Override
    @SuppressWarnings("rawtypes")
    default BuildableComparableOptionalFunction value() {
        return (BuildableComparableOptionalFunction<Record<?>, Character>) record -> record.get(this);
    }

    /** Reads this cell's value from a record, or the given value where the record has no such cell. */
    default <K extends Comparable<K>> BuildableComparableFunction<Record<K>, Character> valueOr(Character otherwise) {
        return record -> record.get(this).orElse(otherwise);
    }
}
