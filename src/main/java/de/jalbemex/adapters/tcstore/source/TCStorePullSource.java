package de.jalbemex.adapters.tcstore.source;

import de.jalbemex.adapters.tcstore.TCStoreConfiguration;
import de.jalbemex.adapters.tcstore.source.converters.TCStoreRecordConverter;
import de.jalbemex.onc.adapters.PullData;
import de.jalbemex.onc.adapters.PullSource;
import de.jalbemex.onc.adapters.StreamPullData;
import de.jalbemex.util.records.metadata.RecordMetaData;

/**
 * Source that processes data from a TCStore <code>DatasetReader</code>.
 * It acts as {@link PullSource} and reads the data as described by a {@link TCStoreConfiguration}.
 *
 */
public class TCStorePullSource<K extends Comparable<K>> implements PullSource {

    private final TCStoreConfiguration<K> configuration;

    /**
     * Creates a TCStore pull source.
     * 
     * @param config TCStore pull source configuration
     * @param <K> The type of the keys of the <code>Dataset</code> 
     * @return TCStore pull source based on given configuration
     */
    public static <K extends Comparable<K>> TCStorePullSource<K> newInstance(TCStoreConfiguration<K> config) {
        return new TCStorePullSource<>(config);
    }

    /**
     * Constructs a TCStore pull source based on the given configuration.
     * 
     * @param config TCStore pull source configuration
     */
    public TCStorePullSource(TCStoreConfiguration<K> config) {
        // The configuration is stored without a null check, so a null argument only fails once it
        // is used.
        configuration = config;
    }

    /**
     * @return The <code>RecordMetaData</code> which defines the meta data of this source.
     */
    @Override
    public RecordMetaData getRecordMetaData() {
        return configuration.getRecordMetaData();
    }

    /**
     * Returns a pull data which is based on a <code>Stream</code> created from the <code>DatasetReader</code> provided by the {@link TCStoreConfiguration configuration}.
     * 
     * @return The pull data based on a <code>StreamPullData</code> wrapping the record stream from the <code>DatasetReader</code>,
     *         with each record converted by the configuration's record converter.
     */
    @Override
    public PullData getData() {
        TCStoreRecordConverter<K> recordConverter = configuration.getRecordConverter();

        // Each call opens a new record stream from the reader, and records are converted lazily as
        // they are pulled.
        return new StreamPullData(configuration.getDatasetReader().records().map(recordConverter::convertRecord));
    }

    /**
     * @return <code>false</code>, independent from the current state of the source
     */
    @Override
    public boolean supportsReset() {
        // The stream is consumed once and is not replayed, so reset is never offered.
        return false;
    }

}
