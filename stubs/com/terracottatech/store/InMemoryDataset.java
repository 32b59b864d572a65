/*
 * Stand-in for the store client API, which no registry here serves: a dataset held in memory.
 * It has no counterpart in the client API; add is how tests and the example put records in.
 */
package com.terracottatech.store;

import com.terracottatech.store.definition.CellDefinition;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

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
    public RecordStream<K> records() {
        return recordStream(new ArrayList<>(records).stream());
    }

    /** The records as a RecordStream: explain is answered here, all else goes to the given stream. */
    @SuppressWarnings("unchecked")
    private static <K extends Comparable<K>> RecordStream<K> recordStream(Stream<Record<K>> records) {
        return (RecordStream<K>) Proxy.newProxyInstance(RecordStream.class.getClassLoader(), new Class<?>[] {RecordStream.class}, (proxy, method, args) -> {
            if (method.getName().equals("explain")) {
                return recordStream(explained(records, (Consumer<Object>) args[0]));
            }
            try {
                return method.invoke(records, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    /** Counts the records read and hands the plan to the consumer once, when they run out or the stream is closed. */
    private static <K extends Comparable<K>> Stream<Record<K>> explained(Stream<Record<K>> records, Consumer<Object> planConsumer) {
        Spliterator<Record<K>> source = records.spliterator();
        long[] read = {0};
        AtomicBoolean explained = new AtomicBoolean();
        Runnable explain = () -> {
            if (explained.compareAndSet(false, true)) {
                planConsumer.accept("in-memory full scan, " + read[0] + " records read");
            }
        };
        Spliterator<Record<K>> counting = new Spliterators.AbstractSpliterator<>(source.estimateSize(), source.characteristics()) {
            @Override
            public boolean tryAdvance(Consumer<? super Record<K>> action) {
                boolean advanced = source.tryAdvance(r -> {
                    read[0]++;
                    action.accept(r);
                });
                if (!advanced) {
                    explain.run();
                }
                return advanced;
            }
        };
        return StreamSupport.stream(counting, false).onClose(explain);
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
