/*
 * Stand-in for the store client API, which no registry here serves: a cluster held in memory, one per
 * URI in this process. It has no counterpart in the client API; add and addUnavailable are how tests
 * and the example fill it.
 */
package com.terracottatech.store.manager;

import com.terracottatech.store.Dataset;
import com.terracottatech.store.DatasetReader;
import com.terracottatech.store.InMemoryDataset;
import com.terracottatech.store.StoreException;
import com.terracottatech.store.Type;

import java.net.URI;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class InMemoryCluster {

    private static final Map<URI, InMemoryCluster> CLUSTERS = new ConcurrentHashMap<>();

    private final Map<String, Type<?>> keyTypes = new LinkedHashMap<>();
    private final Map<String, InMemoryDataset<?>> datasets = new HashMap<>();

    private InMemoryCluster() {
    }

    public static InMemoryCluster of(URI clusterUri) {
        return CLUSTERS.computeIfAbsent(clusterUri, uri -> new InMemoryCluster());
    }

    public InMemoryCluster add(String name, InMemoryDataset<?> dataset) {
        keyTypes.put(name, dataset.getKeyType());
        datasets.put(name, dataset);
        return this;
    }

    /** Adds a dataset that is listed but cannot be opened. */
    public InMemoryCluster addUnavailable(String name, Type<?> keyType) {
        keyTypes.put(name, keyType);
        return this;
    }

    DatasetManager connect() {
        return new DatasetManager() {

            private boolean closed;

            @Override
            @SuppressWarnings("rawtypes")
            public Map<String, Type> listDatasets() throws StoreException {
                assertOpen();
                return new LinkedHashMap<>(keyTypes);
            }

            @Override
            @SuppressWarnings("unchecked")
            public <K extends Comparable<K>> Dataset<K> getDataset(String name, Type<K> keyType) throws StoreException {
                assertOpen();
                InMemoryDataset<?> dataset = datasets.get(name);
                if (dataset == null || dataset.getKeyType() != keyType) {
                    throw new StoreException("cannot open dataset " + name + " with key type " + keyType);
                }
                return handle((InMemoryDataset<K>) dataset);
            }

            @Override
            public void close() {
                closed = true;
            }

            private void assertOpen() throws StoreException {
                if (closed) {
                    throw new StoreException("dataset manager closed");
                }
            }
        };
    }

    /** An open dataset; it gives no reader once closed. */
    private static <K extends Comparable<K>> Dataset<K> handle(InMemoryDataset<K> dataset) {
        return new Dataset<K>() {

            private boolean closed;

            @Override
            public DatasetReader<K> reader() {
                if (closed) {
                    throw new IllegalStateException("dataset closed");
                }
                return dataset.reader();
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }
}
