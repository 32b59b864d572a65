/*
 * Stand-in for the store client API, which no registry here serves: the stream of a dataset's records.
 */
package com.terracottatech.store;

import java.util.function.Consumer;
import java.util.stream.Stream;

public interface RecordStream<K extends Comparable<K>> extends Stream<Record<K>> {

    /**
     * Asks for the plan of this stream's query: the consumer gets it once, when the records run out or the stream
     * is closed, whichever comes first.
     */
    RecordStream<K> explain(Consumer<Object> planConsumer);
}
