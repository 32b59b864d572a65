/*
 * Stand-in for the store client API, which no registry here serves: a keyed record, which is the
 * collection of its cells.
 */
package com.terracottatech.store;

import com.terracottatech.store.definition.CellDefinition;
import com.terracottatech.store.function.BuildableComparableFunction;

import java.util.Collection;
import java.util.Optional;

public interface Record<K extends Comparable<K>> extends Collection<Cell<?>> {

    K getKey();

    /** The value of the cell whose definition equals the given one (same name and type), if the record has it. */
    <T> Optional<T> get(CellDefinition<T> cellDefinition);

    /** The function that reads a record's key. */
    static <K extends Comparable<K>> BuildableComparableFunction<Record<K>, K> keyFunction() {
        return Record::getKey;
    }
}
