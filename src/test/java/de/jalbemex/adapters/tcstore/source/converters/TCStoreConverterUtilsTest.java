/*
 * Tests the factory methods that build record converters between store records and field records.
 * They are built either from a set of cell definitions or from record metadata with an optional
 * key field name, renames and a converter mode. Refusals surface as runtime exceptions whose
 * message starts with a fixed message id, and only that prefix is checked. Converted records are
 * compared as `ArrayRecord` values, in the field order of the converter's metadata.
 */
package de.jalbemex.adapters.tcstore.source.converters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.terracottatech.store.InMemoryDataset;
import com.terracottatech.store.Type;
import com.terracottatech.store.definition.CellDefinition;

import de.jalbemex.adapters.tcstore.source.converters.TCStoreConverterUtils.ConverterMode;
import de.jalbemex.push.adapters.Adapters;
import de.jalbemex.util.records.data.ArrayRecord;
import de.jalbemex.util.records.metadata.FieldMetaData;
import de.jalbemex.util.records.metadata.RecordMetaData;
import de.jalbemex.util.records.types.RTMType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class TCStoreConverterUtilsTest {

    private static final CellDefinition<String> NAME = CellDefinition.define("name", Type.STRING);
    private static final CellDefinition<Integer> AGE = CellDefinition.define("Age", Type.INT);
    private static final CellDefinition<String> AGE_TEXT = CellDefinition.define("AGE", Type.STRING);

    /**
     * A `LinkedHashSet` keeps the given order, and the expected field order after the key follows
     * the order of the cells.
     */
    private static Set<CellDefinition<?>> cells(CellDefinition<?>... cells) {
        return new LinkedHashSet<>(List.of(cells));
    }

    private static List<String> fieldNames(TCStoreRecordConverter<?> converter) {
        List<String> names = new ArrayList<>();
        converter.getRecordMetaData().forEach(f -> names.add(f.getName()));
        return names;
    }

    /**
     * The exception message is passed as the assertion text, so a wrong prefix shows the whole
     * message in the failure.
     */
    private static void assertRefused(String messageId, ThrowingRunnable call) {
        RuntimeException e = assertThrows(RuntimeException.class, call);
        assertTrue(e.getMessage(), e.getMessage().startsWith(messageId));
    }

    /**
     * Each store record is converted in stream order, and the cast holds because the converters
     * tested here return `ArrayRecord` values.
     */
    private static <K extends Comparable<K>> List<ArrayRecord> convertAll(TCStoreRecordConverter<K> converter, InMemoryDataset<K> dataset) {
        List<ArrayRecord> rows = new ArrayList<>();
        dataset.records().map(converter::convertRecord).forEach(r -> rows.add((ArrayRecord) r));
        return rows;
    }

    @Test
    public void converterFromCellDefinitionsHasTheKeyThenOneFieldPerCell() {
        // Without metadata, a field named KEY of the key's type comes first, followed by one field
        // per cell under the cell's own name.
        TCStoreRecordConverter<Integer> converter = TCStoreConverterUtils.createRecordConverter(Type.INT, cells(NAME, AGE));

        assertEquals(Adapters.createRecordMetaData(Adapters.createFieldMetaData("KEY", RTMType.INTEGER, false, true),
                                                   Adapters.createFieldMetaData("name", RTMType.STRING, true, true),
                                                   Adapters.createFieldMetaData("Age", RTMType.INTEGER, true, false)),
                     converter.getRecordMetaData());
        assertEquals(cells(NAME, AGE), converter.getCellDefinitions());
        assertEquals(CellDefinition.define("KEY", Type.INT), converter.getKeyCellDefinition().get());
    }

    @Test
    public void namesThatDifferOnlyInCaseAreRefused() {
        // "Age" and "AGE" differ only in case and are refused.
        assertRefused("WEPRME2003", () -> TCStoreConverterUtils.createRecordConverter(Type.INT, cells(AGE, AGE_TEXT)));
        // A cell named "key" clashes the same way with the generated KEY field.
        assertRefused("WEPRME2003", () -> TCStoreConverterUtils.createRecordConverter(Type.INT, cells(CellDefinition.define("key", Type.STRING))));
    }

    @Test
    public void autoResolutionGivesClashingNamesUniqueAliases() {
        CellDefinition<Long> taken = CellDefinition.define("Age_INT", Type.LONG);
        CellDefinition<String> key = CellDefinition.define("key", Type.STRING);

        TCStoreRecordConverter<Integer> converter = TCStoreConverterUtils.createRecordConverterAutoResolveNameClashes(
                KeyDefinition.defaultKey(Type.INT), cells(AGE, AGE_TEXT, taken, key, NAME));

        // Each clashing name gets its type appended, as in "AGE" to "AGE_STRING" and "key" to
        // "key_STRING". "Age" would become "Age_INT", but that name already belongs to a LONG
        // cell, so it is wrapped in underscores as "_Age_INT_". Names that do not clash, such as
        // "Age_INT" and "name", are kept.
        assertEquals(List.of("KEY", "_Age_INT_", "AGE_STRING", "Age_INT", "key_STRING", "name"), fieldNames(converter));
        // The alias still leads back to the original INT cell.
        assertEquals(Optional.of(AGE), converter.getCellDefinitionByFieldName("_Age_INT_"));
    }

    @Test
    public void converterFromRecordMetaDataMapsFieldsToRenamedCells() {
        RecordMetaData rmd = Adapters.createRecordMetaData(Adapters.createFieldMetaData("name", RTMType.STRING, true, true),
                                                           Adapters.createFieldMetaData("id", RTMType.LONG, false, true));
        CellDefinition<String> fullName = CellDefinition.define("fullName", Type.STRING);

        // "id" is named as the key field, and the map stores the "name" field in a cell called
        // "fullName".
        TCStoreRecordConverter<Long> converter = TCStoreConverterUtils.createRecordConverter(rmd, "id", Map.of("name", "fullName"));

        // The key field is moved to the front even though it is declared second.
        assertEquals(List.of("id", "name"), fieldNames(converter));
        assertEquals(Optional.of(fullName), converter.getCellDefinitionByFieldName("name"));
        // The key field is read from the record key, so it has no cell.
        assertEquals(Optional.empty(), converter.getCellDefinitionByFieldName("id"));
        assertTrue(converter.isKeyField("id"));
        // Record 7 has both a fullName cell and a name cell. Only the renamed cell feeds the
        // field, so the row is [7, "ann"] and "other" is ignored.
        assertEquals(List.of(new ArrayRecord(new Object[] {7L, "ann"})),
                     convertAll(converter, new InMemoryDataset<>(Type.LONG).add(7L, fullName.newCell("ann"), NAME.newCell("other"))));
    }

    @Test
    public void additionalTypesAreConvertedThroughWiderCellsOnlyWhenAsked() {
        FieldMetaData decimal = Adapters.createFieldMetaData("b", RTMType.BIG_DECIMAL, true, false);
        RecordMetaData rmd = Adapters.createRecordMetaData(Adapters.createFieldMetaData("k", RTMType.STRING, false, true),
                                                           Adapters.createFieldMetaData("s", RTMType.SHORT, false, false),
                                                           Adapters.createFieldMetaData("d", RTMType.DATE, true, false),
                                                           decimal);

        // This mode lets field types without a matching cell type be stored in wider cells.
        // Without it, the same metadata is refused (see the WEPRME1985 check below).
        TCStoreRecordConverter<String> converter = TCStoreConverterUtils.createRecordConverter(rmd, "k", Map.of(),
                                                                                              ConverterMode.ADDTL_UNSUPPORTED_TYPE_CONVERSION);

        CellDefinition<byte[]> b = CellDefinition.define("b", Type.BYTES);
        // A SHORT field is held in an INT cell, a DATE in a LONG cell, and a BIG_DECIMAL in a
        // BYTES cell. The key field k has no cell.
        assertEquals(cells(CellDefinition.define("s", Type.INT), CellDefinition.define("d", Type.LONG), b), converter.getCellDefinitions());
        // The bytes are produced by the same converter class the field uses, so reading them back
        // must give 1.50 again.
        byte[] serialized = new BytesConvertingCellToFieldConverter<BigDecimal, String>(b, decimal).convertField(new BigDecimal("1.50"));
        InMemoryDataset<String> dataset = new InMemoryDataset<>(Type.STRING)
                .add("x", CellDefinition.define("s", Type.INT).newCell(7), CellDefinition.define("d", Type.LONG).newCell(1000L), b.newCell(serialized))
                .add("y", CellDefinition.define("s", Type.INT).newCell(8));
        assertEquals(List.of(new ArrayRecord(new Object[] {"x", (short) 7, new Date(1000L), new BigDecimal("1.50")}),
                             new ArrayRecord(new Object[] {"y", (short) 8, null, null})),
                     convertAll(converter, dataset));
        // Record z lacks the s cell, and s was declared with its first flag false, so conversion
        // is refused instead of yielding null.
        assertRefused("WEPRME1988", () -> converter.convertRecord(new InMemoryDataset<>(Type.STRING).add("z").records().findFirst().get()));

        assertRefused("WEPRME1985", () -> TCStoreConverterUtils.createRecordConverter(rmd, "k", Map.of()));

        RecordMetaData dateKey = Adapters.createRecordMetaData(Adapters.createFieldMetaData("d", RTMType.DATE, false, true));
        // A DATE key field maps to a LONG key type, and the key value 1000 is turned back into
        // `new Date(1000L)`.
        TCStoreRecordConverter<Long> keyConverter = TCStoreConverterUtils.createRecordConverter(dateKey, "d",
                                                                                               ConverterMode.ADDTL_UNSUPPORTED_TYPE_CONVERSION);
        assertEquals(RTMType.DATE, keyConverter.getRecordMetaData().getFieldMetaData(0).getRTMType());
        assertEquals(List.of(new ArrayRecord(new Object[] {new Date(1000L)})), convertAll(keyConverter, new InMemoryDataset<>(Type.LONG).add(1000L)));
    }

    @Test
    public void conversionGivesFieldsInOrderAndNullOnlyForNullableFields() {
        RecordMetaData rmd = Adapters.createRecordMetaData(Adapters.createFieldMetaData("name", RTMType.STRING, true, true),
                                                           Adapters.createFieldMetaData("age", RTMType.INTEGER, false, false));
        // With no key field name given, the output records hold only the metadata fields, and no
        // key.
        TCStoreRecordConverter<Integer> converter = TCStoreConverterUtils.createRecordConverter(rmd);
        CellDefinition<Integer> age = CellDefinition.define("age", Type.INT);

        // The cells of record 1 are added age first, but the row follows metadata order, name then
        // age. Record 2 has no name cell, and since name's first flag is true it becomes null.
        assertEquals(List.of(new ArrayRecord(new Object[] {"ann", 30}), new ArrayRecord(new Object[] {null, 40})),
                     convertAll(converter, new InMemoryDataset<>(Type.INT).add(1, age.newCell(30), NAME.newCell("ann")).add(2, age.newCell(40))));
        // Record 3 lacks age, whose first flag is false, so converting it fails.
        assertRefused("WEPRME1988", () -> convertAll(converter, new InMemoryDataset<>(Type.INT).add(3, NAME.newCell("bob"))));
    }

    @Test
    public void recordMetaDataWithoutAUniqueKeyOrFieldIsRefused() {
        Function<String, FieldMetaData> field = name -> Adapters.createFieldMetaData(name, RTMType.INTEGER, true, false);
        RecordMetaData twoKeys = Adapters.createRecordMetaData(field.apply("k"), field.apply("k"));
        RecordMetaData twoFields = Adapters.createRecordMetaData(field.apply("a"), field.apply("a"));

        // The key name "k" matches two fields.
        assertRefused("WEPRME2005", () -> TCStoreConverterUtils.createRecordConverter(twoKeys, "k"));
        // The key name matches no field.
        assertRefused("WEPRME2006", () -> TCStoreConverterUtils.createRecordConverter(Adapters.createRecordMetaData(field.apply("a")), "k"));
        // Without a key, duplicate field names are still refused.
        assertRefused("WEPRME1992", () -> TCStoreConverterUtils.createRecordConverter(twoFields));
    }
}
