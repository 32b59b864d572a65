/*
 * Stand-in for the host query engine's API, which is not rebuilt here: pull sources of the engine.
 */
package de.jalbemex.onc.adapters;

import de.jalbemex.util.records.metadata.RecordMetaData;

import java.util.function.Supplier;

public final class IntraPullSource {

    private IntraPullSource() {
    }

    /** A pull source whose every getData() takes new data from the supplier. */
    public static class DefaultIntraPullSource implements PullSource {

        private final RecordMetaData recordMetaData;
        private final Supplier<PullData> data;
        private final boolean supportsReset;

        /** The last flag has no meaning in this stand-in. */
        public DefaultIntraPullSource(RecordMetaData recordMetaData, Supplier<PullData> data, boolean supportsReset, boolean unused) {
            this.recordMetaData = recordMetaData;
            this.data = data;
            this.supportsReset = supportsReset;
        }

        @Override
        public RecordMetaData getRecordMetaData() {
            return recordMetaData;
        }

        @Override
        public PullData getData() {
            return data.get();
        }

        @Override
        public boolean supportsReset() {
            return supportsReset;
        }
    }
}
