/*
 * Stand-in for the store client API, which no registry here serves: the cell definition that
 * CellDefinition.define creates. Two definitions are equal when their names and types are.
 */
package com.terracottatech.store.definition;

import com.terracottatech.store.Type;

import java.util.Objects;

class SimpleCellDefinition<T> implements CellDefinition<T> {

    private final String name;
    private final Type<T> type;

    SimpleCellDefinition(String name, Type<T> type) {
        this.name = Objects.requireNonNull(name);
        this.type = Objects.requireNonNull(type);
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public Type<T> type() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SimpleCellDefinition && name.equals(((SimpleCellDefinition<?>) o).name)
                && type == ((SimpleCellDefinition<?>) o).type;
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + type.asEnum().name().hashCode();
    }

    @Override
    public String toString() {
        return name + ":" + type;
    }
}
