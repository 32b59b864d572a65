/*
 * Stand-in for the store client API, which no registry here serves: the cell definition that
 * CellDefinition.define creates, of the typed kind that matches its type. Two definitions are
 * equal when their names and types are.
 */
package com.terracottatech.store.definition;

import com.terracottatech.store.Type;

import java.util.Objects;

abstract class SimpleCellDefinition<T> implements CellDefinition<T> {

    private final String name;
    private final Type<T> type;

    private SimpleCellDefinition(String name, Type<T> type) {
        this.name = Objects.requireNonNull(name);
        this.type = Objects.requireNonNull(type);
    }

    @SuppressWarnings("unchecked")
    static <T> CellDefinition<T> of(String name, Type<T> type) {
        switch (type.asEnum()) {
            case BOOL:
                return (CellDefinition<T>) new BoolDefinition(name);
            case BYTES:
                return (CellDefinition<T>) new BytesDefinition(name);
            case CHAR:
                return (CellDefinition<T>) new CharDefinition(name);
            case DOUBLE:
                return (CellDefinition<T>) new DoubleDefinition(name);
            case INT:
                return (CellDefinition<T>) new IntDefinition(name);
            case LONG:
                return (CellDefinition<T>) new LongDefinition(name);
            default:
                return (CellDefinition<T>) new StringDefinition(name);
        }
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

    private static final class BoolDefinition extends SimpleCellDefinition<Boolean> implements BoolCellDefinition {
        BoolDefinition(String name) {
            super(name, Type.BOOL);
        }
    }

    private static final class BytesDefinition extends SimpleCellDefinition<byte[]> implements BytesCellDefinition {
        BytesDefinition(String name) {
            super(name, Type.BYTES);
        }
    }

    private static final class CharDefinition extends SimpleCellDefinition<Character> implements CharCellDefinition {
        CharDefinition(String name) {
            super(name, Type.CHAR);
        }
    }

    private static final class DoubleDefinition extends SimpleCellDefinition<Double> implements DoubleCellDefinition {
        DoubleDefinition(String name) {
            super(name, Type.DOUBLE);
        }
    }

    private static final class IntDefinition extends SimpleCellDefinition<Integer> implements IntCellDefinition {
        IntDefinition(String name) {
            super(name, Type.INT);
        }
    }

    private static final class LongDefinition extends SimpleCellDefinition<Long> implements LongCellDefinition {
        LongDefinition(String name) {
            super(name, Type.LONG);
        }
    }

    private static final class StringDefinition extends SimpleCellDefinition<String> implements StringCellDefinition {
        StringDefinition(String name) {
            super(name, Type.STRING);
        }
    }
}
