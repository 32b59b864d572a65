/*
 * Stand-in for the host query engine's API, which is not rebuilt here: a source of rows that the host pulls.
 */
package de.jalbemex.onc.adapters;

import de.jalbemex.util.records.metadata.RecordMetaData;

public interface PullSource {

    RecordMetaData getRecordMetaData();

    PullData getData();

    boolean supportsReset();
}
