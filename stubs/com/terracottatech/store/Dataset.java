/*
 * Stand-in for the store client API, which no registry here serves: an open dataset.
 */
package com.terracottatech.store;

public interface Dataset<K extends Comparable<K>> {

    DatasetReader<K> reader();

    void close();
}
