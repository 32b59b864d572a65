/*
 * Checks that a pull source built from a store configuration reads every dataset record through
 * the configured converter, in the order the records were added. The configuration pairs the
 * dataset reader with a converter whose cell definitions are taken from that same reader. The rows
 * come from `getData`, which is drained with `hasNext`/`next`. The test also checks that the
 * source reports the configuration's record metadata and does not support reset.
 */
package de.jalbemex.adapters.tcstore.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.terracottatech.store.InMemoryDataset;
import com.terracottatech.store.Type;
import com.terracottatech.store.definition.CellDefinition;

import de.jalbemex.adapters.tcstore.TCStoreConfiguration;
import de.jalbemex.adapters.tcstore.TCStoreUtil;
import de.jalbemex.adapters.tcstore.source.converters.TCStoreConverterUtils;
import de.jalbemex.onc.adapters.PullData;
import de.jalbemex.util.records.data.ArrayRecord;
import de.jalbemex.util.records.data.Record;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TCStorePullSourceTest {

    @Test
    public void fullScanYieldsEveryRecordConverted() throws Exception {
        CellDefinition<String> name = CellDefinition.define("name", Type.STRING);
        // Key 2 is added with no cells, so its converted row must carry null in the name field
        // rather than being skipped.
        InMemoryDataset<Long> dataset = new InMemoryDataset<>(Type.LONG)
                .add(1L, name.newCell("ann"))
                .add(2L);
        // The cell definitions come from the dataset's own records, so the converter's fields are
        // the key followed by the single name cell.
        TCStoreConfiguration<Long> config = new TCStoreConfiguration<>(dataset.reader(),
                TCStoreConverterUtils.createRecordConverter(Type.LONG, TCStoreUtil.extractCellDefinitions(dataset.reader())));
        TCStorePullSource<Long> source = TCStorePullSource.newInstance(config);

        List<Record> rows = new ArrayList<>();
        // The try-with-resources block closes the pulled data even when an assertion inside the
        // loop fails.
        try (PullData data = source.getData()) {
            while (data.hasNext()) {
                rows.add(data.next());
            }
        }

        assertEquals(config.getRecordMetaData(), source.getRecordMetaData());
        // Each row is the key followed by the cell values in field order: [1, "ann"] and [2, null]
        // for the record with no cells.
        assertEquals(List.of(new ArrayRecord(new Object[] {1L, "ann"}), new ArrayRecord(new Object[] {2L, null})), rows);
        assertFalse(source.supportsReset());
    }
}
