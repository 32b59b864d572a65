/*
 * Tests that the injector opens the datasets of a store cluster named by its URI and registers
 * each one that opens as a pull-source table on a local connection. `unInject` removes those
 * tables and closes what `inject` opened. The static block registers an in-memory cluster under
 * the URI before any test runs. It holds two readable datasets and one that cannot be opened. The
 * second test reads the injector's package-visible `datasetManager` and `openDatasets` to check
 * that they were closed.
 */
package de.jalbemex.jdbc.injectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.terracottatech.store.InMemoryDataset;
import com.terracottatech.store.StoreException;
import com.terracottatech.store.Type;
import com.terracottatech.store.definition.CellDefinition;
import com.terracottatech.store.manager.DatasetManager;
import com.terracottatech.store.manager.InMemoryCluster;

import de.jalbemex.adapters.tcstore.source.People;
import de.jalbemex.push.system.connection.LocalIntraConnection;
import de.jalbemex.util.records.metadata.FieldMetaData;
import de.jalbemex.util.records.metadata.RecordMetaData;
import de.jalbemex.util.records.types.JavaTypes;

import java.net.URI;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.junit.Test;

public class TCStoreSourceInjectorTest {

    private static final String CLUSTER = "tcstore://injector-test:9410";

    static {
        // The block runs once per class load, so both tests inject the same cluster. "broken" is
        // registered as unavailable, which lets the tests check that a dataset failing to open is
        // skipped.
        InMemoryCluster.of(URI.create(CLUSTER))
                .add("people", People.dataset())
                .addUnavailable("broken", Type.LONG)
                .add("orders", new InMemoryDataset<>(Type.STRING).add("o1", CellDefinition.define("total", Type.DOUBLE).newCell(9.5)));
    }

    private final TCStoreSourceInjector injector = new TCStoreSourceInjector();
    private final LocalIntraConnection connection = new LocalIntraConnection();

    private static Set<String> fieldNames(RecordMetaData recordMetaData) {
        return StreamSupport.stream(recordMetaData.spliterator(), false).map(FieldMetaData::getName).collect(Collectors.toSet());
    }

    @Test
    public void eachDatasetThatOpensIsInjectedAsATable() {
        injector.inject(connection, CLUSTER);

        // Only "people" and "orders" become tables, in the order they were registered, and
        // "broken" is left out.
        assertEquals(List.of("people", "orders"), List.copyOf(connection.getPullSourceFactories().keySet()));
        // A table's fields are the key field KEY plus one field per cell of the dataset.
        assertEquals(Set.of("KEY", "name", "age", "city", "visits", "score", "grade", "active", "tag"),
                     fieldNames(connection.getPullSourceFactories().get("people").getRecordMetaData(new JavaTypes.Type[0], new Object[0])));
        assertEquals("tcstore", injector.getSubProtocol());
    }

    @Test
    public void unInjectClosesTheDatasetsAndTheManagerAndRemovesTheTables() {
        injector.inject(connection, CLUSTER);
        // The manager is taken before `unInject` so it can still be probed afterwards.
        DatasetManager manager = injector.datasetManager;

        injector.unInject(connection);

        assertEquals(Set.of(), connection.getPullSourceFactories().keySet());
        // Reading a dataset that `unInject` closed throws `IllegalStateException`.
        assertThrows(IllegalStateException.class, () -> injector.openDatasets.get("people").reader());
        // The closed manager refuses to list datasets with a `StoreException`.
        assertThrows(StoreException.class, manager::listDatasets);
    }
}
