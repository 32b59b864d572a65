package de.jalbemex.adapters.tcstore;

import com.terracottatech.store.DatasetReader;
import com.terracottatech.store.definition.CellDefinition;

import de.jalbemex.adapters.tcstore.source.converters.TCStoreRecordConverter;
import de.jalbemex.util.records.metadata.RecordMetaData;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * This class serves as configuration object for sources which consume a TCStore dataset, such as the TCStore pull source.
 * 
 */
public class TCStoreConfiguration<K extends Comparable<K>> implements Cloneable {
    
    private final DatasetReader<K> datasetReader;
    private final TCStoreRecordConverter<K> recordConverter;
    
    /**
     * Constructs the configuration object from the given <code>DatasetReader</code> and <code>Converter</code>.
     * 
     * @param datasetReader the <code>DatasetReader</code> providing the source dataset, must not be null
     * @param recordConverter the <code>Converter</code> which provides the record meta data and cell definitions for reading from the <code>datasetReader</code>, must not be null
     */
    public TCStoreConfiguration(DatasetReader<K> datasetReader, TCStoreRecordConverter<K> recordConverter) {
        // Both collaborators are checked here, so the getters can promise non-null values.
        this.datasetReader = Objects.requireNonNull(datasetReader);
        this.recordConverter = Objects.requireNonNull(recordConverter);
    }
    
    /**
     * Returns the {@link DatasetReader} providing the dataset.
     * 
     * @return the <code>DatasetReader</code>, guaranteed to be not null
     */
    public DatasetReader<K> getDatasetReader() {
        return datasetReader;
    }

    /**
     * Returns the {@link TCStoreRecordConverter} used for converting each <code>Record</code> from the dataset.
     * 
     * @return the <code>Converter</code>, guaranteed to be not null
     */
    public TCStoreRecordConverter<K> getRecordConverter() {
        return recordConverter;
    }
    
    /**
     * Returns the {@link RecordMetaData} to be used for reading the dataset using this configuration's {@link TCStoreRecordConverter}
     * 
     * @return the <code>RecordMetaData</code> provided by the converter
     */
    public RecordMetaData getRecordMetaData() {
        // Metadata, cell definitions and key definition are all delegated to the converter, so
        // they always stay consistent with how records are converted.
        return recordConverter.getRecordMetaData();
    }
    
    /**
     * Returns a {@link Set} of {@link CellDefinition}s creating the schema to be used for reading the dataset using this configuration's {@link TCStoreRecordConverter}
     * 
     * @return the <code>Set</code> of <code>CellDefinitions</code> provided by the converter
     */
    public Set<CellDefinition<?>> getCellDefinitions() {
        return recordConverter.getCellDefinitions();
    }
    
    /**
     * Returns the {@link CellDefinition} representing the keys of the records in the dataset, as provided by the
     * {@link TCStoreRecordConverter} used for reading the dataset.
     * 
     * @return The <code>CellDefinition</code> representing the keys of the dataset's records, if any
     */
    public Optional<CellDefinition<K>> getKeyCellDefinition() {
        return recordConverter.getKeyCellDefinition();
    }
}
