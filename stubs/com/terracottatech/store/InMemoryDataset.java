/*
 * Stand-in for the store client API, which no registry here serves: a dataset held in memory.
 * It has no counterpart in the client API; add is how tests and the example put records in.
 */
package com.terracottatech.store;

import com.terracottatech.store.definition.CellDefinition;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

public class InMemoryDataset<K extends Comparable<K>> implements DatasetReader<K> {

    private final Type<K> keyType;
    private final List<Record<K>> records = new ArrayList<>();

    public InMemoryDataset(Type<K> keyType) {
        this.keyType = keyType;
    }

    /** Adds a record with the given key and cells; returns this dataset. */
    public InMemoryDataset<K> add(K key, Cell<?>... cells) {
        records.add(new StoredRecord<>(Objects.requireNonNull(key), List.of(cells)));
        return this;
    }

    public DatasetReader<K> reader() {
        return this;
    }

    @Override
    public Type<K> getKeyType() {
        return keyType;
    }

    @Override
    public Stream<Record<K>> records() {
        return new ArrayList<>(records).stream();
    }

    private static final class StoredRecord<K extends Comparable<K>> extends AbstractCollection<Cell<?>> implements Record<K> {

        private final K key;
        private final List<Cell<?>> cells;

        StoredRecord(K key, List<Cell<?>> cells) {
            this.key = key;
            this.cells = cells;
        }

        @Override
        public K getKey() {
            return key;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> Optional<T> get(CellDefinition<T> cellDefinition) {
            return cells.stream().filter(c -> c.definition().equals(cellDefinition)).findFirst().map(c -> (T) c.value());
        }

        @Override
        public Iterator<Cell<?>> iterator() {
            return cells.iterator();
        }

        @Override
        public int size() {
            return cells.size();
        }

        @Override
        public String toString() {
            return key + "=" + cells;
        }
    }
}
