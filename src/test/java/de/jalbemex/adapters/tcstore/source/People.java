/*
 * Test data shared by the push-down tests. It holds eight cell definitions covering the string,
 * int, long, double, char, boolean and bytes types, and a four-record dataset over them. It also
 * gives a configuration that converts every cell, source nodes built from that configuration's
 * metadata, and a helper that drains a pull source. Tests create the dataset, wrap it in a
 * configuration, and build their source nodes from it.
 */
package de.jalbemex.adapters.tcstore.source;

import com.terracottatech.store.InMemoryDataset;
import com.terracottatech.store.Type;
import com.terracottatech.store.definition.CellDefinition;

import de.jalbemex.adapters.tcstore.TCStoreConfiguration;
import de.jalbemex.adapters.tcstore.source.converters.TCStoreConverterUtils;
import de.jalbemex.onc.adapters.PullData;
import de.jalbemex.onc.adapters.PullSource;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.operators.Sources;
import de.jalbemex.util.records.data.Record;
import de.jalbemex.util.records.types.JavaTypes;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/** The dataset the push-down tests query: people with cells of every type, some of them absent. */
public final class People {

    /**
     * One cell definition per TCStore type, so the tests exercise each type's conversion.
     */
    public static final CellDefinition<String> NAME = CellDefinition.define("name", Type.STRING);
    public static final CellDefinition<Integer> AGE = CellDefinition.define("age", Type.INT);
    public static final CellDefinition<String> CITY = CellDefinition.define("city", Type.STRING);
    public static final CellDefinition<Long> VISITS = CellDefinition.define("visits", Type.LONG);
    public static final CellDefinition<Double> SCORE = CellDefinition.define("score", Type.DOUBLE);
    public static final CellDefinition<Character> GRADE = CellDefinition.define("grade", Type.CHAR);
    public static final CellDefinition<Boolean> ACTIVE = CellDefinition.define("active", Type.BOOL);
    public static final CellDefinition<byte[]> TAG = CellDefinition.define("tag", Type.BYTES);

    private People() {
    }

    /** Keys 1 to 4: ann, bob and cid with their ages; 3 has no other cells, 4 has no name and age. */
    public static InMemoryDataset<Integer> dataset() {
        // Only records 1 (age 35) and 3 (age 51) pass the tests' age > 30 filter; record 2 is 28,
        // and record 4 has no age cell at all.
        return new InMemoryDataset<>(Type.INT)
                .add(1, NAME.newCell("ann"), AGE.newCell(35), CITY.newCell("Rome"), VISITS.newCell(10L), SCORE.newCell(1.5),
                     GRADE.newCell('A'), ACTIVE.newCell(true), TAG.newCell(new byte[] {1}))
                .add(2, NAME.newCell("bob"), AGE.newCell(28), CITY.newCell("Oslo"), VISITS.newCell(20L), SCORE.newCell(2.5),
                     GRADE.newCell('B'), ACTIVE.newCell(false), TAG.newCell(new byte[] {2}))
                .add(3, NAME.newCell("cid"), AGE.newCell(51))
                .add(4, CITY.newCell("Oslo"), VISITS.newCell(30L), SCORE.newCell(0.5), GRADE.newCell('C'), ACTIVE.newCell(true),
                     TAG.newCell(new byte[] {1}));
    }

    /** Fields KEY, name, age, city, visits, score, grade, active, tag. */
    public static TCStoreConfiguration<Integer> configuration(InMemoryDataset<Integer> dataset) {
        // A LinkedHashSet hands the cell definitions over in exactly this insertion order.
        return new TCStoreConfiguration<>(dataset.reader(), TCStoreConverterUtils.createRecordConverter(Type.INT,
                new LinkedHashSet<>(List.of(NAME, AGE, CITY, VISITS, SCORE, GRADE, ACTIVE, TAG))));
    }

    public static Node source(TCStoreConfiguration<Integer> configuration, Object... parameters) {
        // Without parameters there are no types; with a parameter it is typed as a single STRING,
        // the form the factory accepts for its mode strings.
        JavaTypes.Type[] types = parameters.length == 0 ? new JavaTypes.Type[0] : new JavaTypes.Type[] {JavaTypes.Type.STRING};
        // The source is named "people" and takes its metadata from the configuration, so field
        // references match the converter's fields.
        return Sources.source("people", configuration.getRecordMetaData(), types, parameters);
    }

    public static List<Record> pull(PullSource source) throws Exception {
        // Drains every record into a list; try-with-resources closes the data even when a read
        // throws, and tests rely on that close before they inspect what the instance recorded.
        List<Record> rows = new ArrayList<>();
        try (PullData data = source.getData()) {
            while (data.hasNext()) {
                rows.add(data.next());
            }
        }
        return rows;
    }
}
