/*
 * Stand-in for the host query engine's API, which is not rebuilt here: rows of other pulled data, each mapped.
 */
package de.jalbemex.onc.adapters;

import de.jalbemex.util.functional.functions.unary.UnaryFunction;
import de.jalbemex.util.records.data.Record;

public class MappedPullData implements PullData {

    private final PullData data;
    private final UnaryFunction<Record, Record> mapping;

    public MappedPullData(PullData data, UnaryFunction<Record, Record> mapping) {
        this.data = data;
        this.mapping = mapping;
    }

    @Override
    public boolean hasNext() {
        return data.hasNext();
    }

    @Override
    public Record next() {
        return mapping.apply(data.next());
    }

    @Override
    public void close() throws Exception {
        data.close();
    }
}
