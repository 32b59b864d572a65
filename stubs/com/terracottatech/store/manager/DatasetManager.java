/*
 * Stand-in for the store client API, which no registry here serves: the datasets of a cluster. The
 * clusters are held in memory, in this process (see InMemoryCluster).
 */
package com.terracottatech.store.manager;

import com.terracottatech.store.Dataset;
import com.terracottatech.store.StoreException;
import com.terracottatech.store.Type;

import java.net.URI;
import java.util.Map;

public interface DatasetManager {

    static ClusteredDatasetManagerBuilder clustered(URI clusterUri) {
        return () -> InMemoryCluster.of(clusterUri).connect();
    }

    /** The key type of each dataset, by name. */
    @SuppressWarnings("rawtypes")
    Map<String, Type> listDatasets() throws StoreException;

    <K extends Comparable<K>> Dataset<K> getDataset(String name, Type<K> keyType) throws StoreException;

    void close();

    interface ClusteredDatasetManagerBuilder {

        DatasetManager build() throws StoreException;
    }
}
