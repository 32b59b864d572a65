/*
 * Stand-in for the host query engine's API, which is not rebuilt here: rows pulled one by one.
 */
package de.jalbemex.onc.adapters;

import de.jalbemex.util.records.data.Record;

public interface PullData extends AutoCloseable {

    boolean hasNext();

    Record next();

    @Override
    void close() throws Exception;
}
