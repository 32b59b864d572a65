/*
 * Stand-in for the store client API, which no registry here serves: the name and type of a cell.
 */
package com.terracottatech.store.definition;

import com.terracottatech.store.Cell;
import com.terracottatech.store.Record;
import com.terracottatech.store.Type;
import com.terracottatech.store.function.BuildableOptionalFunction;
import com.terracottatech.store.function.BuildablePredicate;

public interface CellDefinition<T> {

    /** A definition of the typed kind that matches the type, such as an {@link IntCellDefinition} for INT. */
    static <T> CellDefinition<T> define(String name, Type<T> type) {
        return SimpleCellDefinition.of(name, type);
    }

    String name();

    Type<T> type();

    /** Reads this cell's value from a record; empty when the record has no such cell. */
    default BuildableOptionalFunction<Record<?>, T> value() {
        return record -> record.get(this);
    }

    /** True for a record that has this cell. */
    default <R extends Record<?>> BuildablePredicate<R> exists() {
        return record -> record.get(this).isPresent();
    }

    default Cell<T> newCell(T value) {
        return new SimpleCell<>(this, value);
    }
}
