/*
 * Connects to a clustered TCStore named by the URL remainder, opens every dataset it lists, and
 * registers each one on the connection as a pull source under the dataset's name. The openDatasets
 * map and datasetManager are shared between inject and unInject. inject fills them, and unInject
 * closes what inject opened.
 */
package de.jalbemex.jdbc.injectors;

import com.terracottatech.store.Dataset;
import com.terracottatech.store.DatasetReader;
import com.terracottatech.store.StoreException;
import com.terracottatech.store.definition.CellDefinition;
import com.terracottatech.store.manager.DatasetManager;

import de.jalbemex.adapters.jdbc.RTMJDBCDriver;
import de.jalbemex.adapters.jdbc.sourceinjectors.SourceInjector;
import de.jalbemex.adapters.tcstore.TCStoreConfiguration;
import de.jalbemex.adapters.tcstore.TCStoreUtil;
import de.jalbemex.adapters.tcstore.source.TCStorePullSourceFactory;
import de.jalbemex.adapters.tcstore.source.converters.TCStoreConverterUtils;
import de.jalbemex.push.adapters.IntraAdapters;
import de.jalbemex.push.system.connection.LocalIntraConnection;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class TCStoreSourceInjector implements SourceInjector {
    private static final String SOURCE_INJECTOR_SUB_PROTOCOL = "tcstore";

    /**
     * Keyed by dataset name. unInject walks this map to close each dataset and drop its
     * registration.
     */
    protected Map<String, Dataset<?>> openDatasets = new HashMap<>();  // all open sources
    protected DatasetManager datasetManager;

    @Override
    public void inject(LocalIntraConnection injectionConnection, String restOfUrl) {
        try {
            URI clusterUri = URI.create(restOfUrl);
            datasetManager = DatasetManager.clustered(clusterUri).build();
            // A StoreException for one dataset is logged and the loop moves on to the next one.
            // Any other exception escapes forEach to the outer catch, and the remaining datasets
            // are skipped.
            datasetManager.listDatasets().forEach((name, keyType) -> {
                try {
                    Dataset<?> dataset = datasetManager.getDataset(name, keyType);
                    // The dataset is recorded before the reader and converter are set up, so
                    // unInject still closes it if a later step fails.
                    openDatasets.put(name, dataset);
                    DatasetReader<?> reader = dataset.reader();
                    // sample records to infer the cell definitions of this dataset
                    Set<CellDefinition<?>> sampledCellDefinitions = TCStoreUtil.sampleCellDefinitions(reader, 10_000L);
                    // The converter is built from the key type and from the cell definitions found
                    // in a sample of at most 10,000 records.
                    TCStoreConfiguration<?> tcConfig = new TCStoreConfiguration<>(reader,
                            TCStoreConverterUtils.createRecordConverter(keyType, sampledCellDefinitions));
                    injectionConnection.preparePullSourceFactory(name,
                            IntraAdapters.createPullSourceFactoryParameters(),
                            new TCStorePullSourceFactory<>(tcConfig));
                } catch (StoreException e) {
                    RTMJDBCDriver.driverManagerLog(e);
                }
            });
        } catch (Exception e) {
            // A malformed URI or a failed connection is only logged, so inject returns normally
            // with no sources registered.
            RTMJDBCDriver.driverManagerLog(e);
        }
    }

    @Override
    public void unInject(LocalIntraConnection injectionConnection) {
        openDatasets.forEach((name, dataset) -> {
            try {
                // If close throws, the removal on the next line is skipped for that name.
                dataset.close();
                injectionConnection.removePullQueryFactory(name);
            } catch (Exception e) {
                RTMJDBCDriver.driverManagerLog(e);
            }
        });
        // The null check lets unInject run even when inject failed before the manager was built.
        // Resetting the field prevents a second close on a repeated call.
        if (datasetManager != null) {
            datasetManager.close();
            datasetManager = null;
        }
    }

    @Override
    public String getSubProtocol() {
        return SOURCE_INJECTOR_SUB_PROTOCOL;
    }
}
