package de.jalbemex.adapters.tcstore;

import com.terracottatech.store.Cell;
import com.terracottatech.store.DatasetReader;
import com.terracottatech.store.Record;
import com.terracottatech.store.definition.CellDefinition;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Utility class for working with TCStore <code>Dataset</code>s.
 * 
 */
public class TCStoreUtil {

    /**
     * Extracts the set of {@link CellDefinition}s of a TCStore <code>Dataset</code> from a {@link DatasetReader}.
     * 
     * @apiNote Collects all <code>CellDefinition</code>s of a <code>Dataset</code> into a <code>Set</code>.
     *          This requires scanning the whole <code>Dataset</code>, so this method should generally not be called on large <code>Dataset</code>s or <code>Dataset</code>s of unknown size.
     * 
     * @implNote Internally tracks all <code>CellDefinition</code>s occurring in each <code>Record</code> of the <code>Dataset</code>.
     * 
     * @param datasetReader the <code>DatasetReader</code> supplying the <code>Records</code>
     * @param <K> The type of the keys of the <code>Dataset</code> 
     * @return The complete set of <code>CellDefinition<?></code>s of the <code>Dataset</code>.
     */
    public static <K extends Comparable<K>> Set<CellDefinition<?>> extractCellDefinitions(DatasetReader<K> datasetReader) {
        // Any size of zero or less disables the limit, so -1 scans the whole dataset.
        return sampleCellDefinitions(datasetReader, -1L);
    }

    /**
     * Extracts a (possibly partial) set of {@link CellDefinition}s of a TCStore <code>Dataset</code> from a {@link DatasetReader}.
     * 
     * @apiNote Collects all <code>CellDefinition</code>s of the first <code>sampleSize</code> <code>Records</code> of the <code>Dataset</code> into a <code>Set</code>.
     *          The returned <code>Set</code> may not be the complete <code>Set</code> of all <code>CellDefinition</code>s occurring with <code>Cell</code>s in the <code>Records</code> of the <code>Dataset</code>,
     *          for instance if rare <code>Cell</code>s do not occur in the sampled <code>Records</code>.
     *          On large <code>Dataset</code>s or <code>Dataset</code>s of unknown size restricting the number of sampled <code>Records</code> reduces the runtime.
     * 
     * @implNote Internally tracks all distinct <code>CellDefinition</code>s occurring in each sampled <code>Record</code> of the <code>Dataset</code>.
     * 
     * @param datasetReader the <code>DatasetReader</code> supplying the <code>Records</code>
     * @param sampleSize the number of first <code>Records</code> of the <code>Dataset</code> to be sampled, starting with the 1st one; if &lt;= 0, no reduction will take place
     * @param <K> The type of the keys of the <code>Dataset</code> 
     * @return The (possibly partial) <code>Set</code> of <code>CellDefinitions</code> of the <code>Dataset</code> (which are collected from the <code>sampleSize</code> first <code>Records</code>)
     */
    public static <K extends Comparable<K>> Set<CellDefinition<?>> sampleCellDefinitions(DatasetReader<K> datasetReader, long sampleSize) {
        // The record stream is closed by the try block even when collection throws, which releases
        // the reader's resources.
        try (Stream<Record<K>> records = datasetReader.records()) {

            // A positive size keeps only the first records; each record is a collection of cells,
            // so flattening yields every cell, and each definition is counted once. With a size of
            // 100 and records carrying cells a, b and a, c, the result is the set of a, b and c.
            return (sampleSize > 0 ? records.limit(sampleSize) : records)
                    .flatMap(Collection::stream)
                    .map(Cell::definition)
                    .distinct()
                    .collect(Collectors.toSet());
        }
    }
    
}
