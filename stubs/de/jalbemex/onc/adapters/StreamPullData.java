/*
 * Stand-in for the host query engine's API, which is not rebuilt here: rows pulled from a stream.
 */
package de.jalbemex.onc.adapters;

import de.jalbemex.util.records.data.Record;

import java.util.Iterator;
import java.util.stream.Stream;

public class StreamPullData implements PullData {

    private final Stream<? extends Record> records;
    private final Iterator<? extends Record> iterator;

    public StreamPullData(Stream<? extends Record> records) {
        this.records = records;
        this.iterator = records.iterator();
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public Record next() {
        return iterator.next();
    }

    /** Closes the stream. */
    @Override
    public void close() throws Exception {
        records.close();
    }
}
