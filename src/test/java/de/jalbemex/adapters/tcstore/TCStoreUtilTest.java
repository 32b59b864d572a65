/*
 * Checks that sampling cell definitions from a dataset reader looks only at the given number of
 * leading records, with 0 reading all of them, while extraction always reads every record.
 */
package de.jalbemex.adapters.tcstore;

import static org.junit.Assert.assertEquals;

import com.terracottatech.store.InMemoryDataset;
import com.terracottatech.store.Type;
import com.terracottatech.store.definition.CellDefinition;

import java.util.Set;

import org.junit.Test;

public class TCStoreUtilTest {

    private static final CellDefinition<String> A = CellDefinition.define("a", Type.STRING);
    private static final CellDefinition<Integer> B = CellDefinition.define("b", Type.INT);
    private static final CellDefinition<Long> C = CellDefinition.define("c", Type.LONG);

    @Test
    public void samplingReadsOnlyTheFirstRecordsAndExtractionReadsAll() {
        // Only record 3 has cell C, so a scan finds it only if it reaches the third record.
        InMemoryDataset<Integer> dataset = new InMemoryDataset<>(Type.INT)
                .add(1, A.newCell("x"), B.newCell(1))
                .add(2, A.newCell("y"))
                .add(3, A.newCell("z"), C.newCell(3L));

        // A limit of 2 reads records 1 and 2, which hold A and B but not C.
        assertEquals(Set.of(A, B), TCStoreUtil.sampleCellDefinitions(dataset.reader(), 2));
        // A limit of 0 reads every record, so C is found as well.
        assertEquals(Set.of(A, B, C), TCStoreUtil.sampleCellDefinitions(dataset.reader(), 0));
        assertEquals(Set.of(A, B, C), TCStoreUtil.extractCellDefinitions(dataset.reader()));
    }
}
