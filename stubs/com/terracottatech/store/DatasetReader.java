/*
 * Stand-in for the store client API, which no registry here serves: read access to a dataset.
 */
package com.terracottatech.store;

public interface DatasetReader<K extends Comparable<K>> {

    Type<K> getKeyType();

    /** A new stream over all records of the dataset, in the order they were added. */
    RecordStream<K> records();
}
