/*
 * Stand-in for the store client API, which no registry here serves: the definition of a string cell.
 */
package com.terracottatech.store.definition;

import com.terracottatech.store.Record;
import com.terracottatech.store.function.BuildableStringOptionalFunction;
import com.terracottatech.store.function.BuildableStringFunction;

public interface StringCellDefinition extends CellDefinition<String> {

    @Override
    @SuppressWarnings("rawtypes")
    default BuildableStringOptionalFunction value() {
        return (BuildableStringOptionalFunction<Record<?>>) record -> record.get(this);
    }

    /** Reads this cell's value from a record, or the given value where the record has no such cell. */
    default <K extends Comparable<K>> BuildableStringFunction<Record<K>> valueOr(String otherwise) {
        return record -> record.get(this).orElse(otherwise);
    }
}
