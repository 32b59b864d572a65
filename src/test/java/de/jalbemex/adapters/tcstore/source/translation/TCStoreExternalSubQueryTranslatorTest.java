/*
 * Tests that operator trees placed under an external sub-query are translated into store queries
 * whose results match the relational meaning. Each helper builds the operators over the People
 * source and wraps them in an EXTERNAL_SUBQUERY node with a RENAMING node above it. It then
 * translates the sub-query and pulls its rows, and most checks compare only the first column, the
 * key. The expected keys follow from the data the assertions reveal: key 1 is 35 in Rome, key 2 is
 * 28 in Oslo, key 3 is 51 with no city, and key 4 has no age and is in Oslo. The last test checks
 * that expressions the store cannot run fail translation with a message id prefix.
 */
package de.jalbemex.adapters.tcstore.source.translation;

import static de.jalbemex.relational.query.predicates.Comparisons.comparison;
import static de.jalbemex.relational.query.predicates.LogicalOperations.logicalOperation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.jalbemex.adapters.tcstore.TCStoreConfiguration;
import de.jalbemex.adapters.tcstore.source.People;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.expressions.Aggregates;
import de.jalbemex.relational.query.expressions.Constants;
import de.jalbemex.relational.query.expressions.Fields;
import de.jalbemex.relational.query.expressions.Operations;
import de.jalbemex.relational.query.operators.Aggregations;
import de.jalbemex.relational.query.operators.Limits;
import de.jalbemex.relational.query.operators.Mappings;
import de.jalbemex.relational.query.operators.Operators;
import de.jalbemex.relational.query.operators.Orders;
import de.jalbemex.relational.query.operators.Selections;
import de.jalbemex.relational.query.predicates.Comparisons;
import de.jalbemex.relational.query.predicates.LogicalConstants;
import de.jalbemex.relational.query.predicates.LogicalOperations;
import de.jalbemex.relational.translation.QueryTranslator;
import de.jalbemex.util.records.data.ArrayRecord;
import de.jalbemex.util.records.data.Record;
import de.jalbemex.util.records.types.RTMType;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.Test;

public class TCStoreExternalSubQueryTranslatorTest {

    private final TCStoreConfiguration<Integer> config = People.configuration(People.dataset());
    private final Node source = People.source(config);
    /**
     * The translator factory is given as a supplier of suppliers, so each translation can get a
     * fresh `QueryTranslator`.
     */
    private final TranslationContext<Integer> ctx = new TranslationContext<>(config, () -> () -> new QueryTranslator<>(), false);

    private static Node constant(Object value, RTMType type) {
        return Constants.constant(value, type);
    }

    private Node field(String name) {
        return Fields.field(source, name);
    }

    /** The rows of the sub-query of the given operators over the source, pushed down as a whole. */
    private List<Record> rows(Function<Node, Node> operators) throws Exception {
        // The operators are applied to the shared source node, so every field built with `field`
        // refers to the same source as the sub-query.
        Node subQuery = Operators.operator("EXTERNAL_SUBQUERY", operators.apply(source));
        // The renaming node's return value is dropped: it is built only so that the sub-query
        // stands under a renaming root, as translation expects.
        Operators.operator("RENAMING", subQuery);
        return People.pull(TCStoreExternalSubQueryTranslator.translate(subQuery, ctx));
    }

    /**
     * Column 0 of each row is the key, except after a mapping or aggregation, which is why those
     * tests use `rows`.
     */
    private List<Object> keys(Function<Node, Node> operators) throws Exception {
        return rows(operators).stream().map(r -> r.get(0)).collect(Collectors.toList());
    }

    private List<Object> selected(Node predicate) throws Exception {
        return keys(in -> Selections.selection(in, predicate));
    }

    private static ArrayRecord row(Object... values) {
        return new ArrayRecord(values);
    }

    @Test
    public void fieldsOfEveryTypeAreComparedWithConstants() throws Exception {
        // Each comparison uses a constant of the field's own type, covering int, long, double,
        // string, char, boolean and byte array.
        assertEquals(List.of(1, 3), selected(comparison(Comparisons.Type.GREATER, field("age"), constant(30, RTMType.INTEGER))));
        assertEquals(List.of(2, 4), selected(comparison(Comparisons.Type.GREATER_EQUAL, field("visits"), constant(20L, RTMType.LONG))));
        assertEquals(List.of(1, 4), selected(comparison(Comparisons.Type.LESS, field("score"), constant(2.0, RTMType.DOUBLE))));
        assertEquals(List.of(2), selected(comparison(Comparisons.Type.EQUAL, field("name"), constant("bob", RTMType.STRING))));
        assertEquals(List.of(1, 2), selected(comparison(Comparisons.Type.LESS_EQUAL, field("grade"), constant('B', RTMType.CHARACTER))));
        assertEquals(List.of(2), selected(comparison(Comparisons.Type.UNEQUAL, field("active"), constant(true, RTMType.BOOLEAN))));
        // The byte array is compared by content, and keys 1 and 4 hold {1}.
        assertEquals(List.of(1, 4), selected(comparison(Comparisons.Type.EQUAL, field("tag"), constant(new byte[] {1}, RTMType.BYTE_ARRAY))));
    }

    @Test
    public void logicalOperationsNullTestsKeysAndConstantsAreSelected() throws Exception {
        Node older = comparison(Comparisons.Type.GREATER, field("age"), constant(30, RTMType.INTEGER));
        Node inRome = comparison(Comparisons.Type.EQUAL, field("city"), constant("Rome", RTMType.STRING));

        // Only key 1 is both over 30 and in Rome, while OR adds key 3 (age 51).
        assertEquals(List.of(1), selected(logicalOperation(LogicalOperations.Type.AND, older, inRome)));
        assertEquals(List.of(1, 3), selected(logicalOperation(LogicalOperations.Type.OR, inRome, older)));
        // NOT gives key 2 but not key 4, because key 4's age is null and its comparison is neither
        // true nor false.
        assertEquals(List.of(2), selected(logicalOperation(LogicalOperations.Type.NOT, older)));
        assertEquals(List.of(3), selected(comparison(Comparisons.Type.IS, field("city"), null)));
        // Keys 1 to 3 have an age, and key 4 does not.
        assertEquals(List.of(1, 2, 3), selected(comparison(Comparisons.Type.IS_NOT, field("age"), null)));
        // The key can be compared like a cell field.
        assertEquals(List.of(3, 4), selected(comparison(Comparisons.Type.GREATER, field("KEY"), constant(2, RTMType.INTEGER))));
        assertEquals(List.of(1, 2, 3, 4), selected(LogicalConstants.logicalConstant(LogicalConstants.Type.TRUE)));
        assertEquals(List.of(), selected(LogicalConstants.logicalConstant(LogicalConstants.Type.FALSE)));
    }

    @Test
    public void arithmeticWithAConstantIsComputedPerRecord() throws Exception {
        Node age = field("age");
        Node one = constant(1, RTMType.INTEGER);
        // Only 51 + 1 = 52 exceeds 36, since 35 + 1 = 36 does not. Key 4's null age never matches
        // any arithmetic comparison.
        assertEquals(List.of(3), selected(comparison(Comparisons.Type.GREATER,
                Operations.operation(Operations.Type.ADDITION, RTMType.INTEGER, "age + 1", age, one), constant(36, RTMType.INTEGER))));
        // 35 - 1 = 34 just meets the bound, and 50 also passes, while 27 does not.
        assertEquals(List.of(1, 3), selected(comparison(Comparisons.Type.GREATER_EQUAL,
                Operations.operation(Operations.Type.SUBTRACTION, RTMType.INTEGER, "age - 1", age, one), constant(34, RTMType.INTEGER))));
        // A constant on the left works too: 100 - 51 = 49 < 60, while 65 and 72 do not pass.
        assertEquals(List.of(3), selected(comparison(Comparisons.Type.LESS,
                Operations.operation(Operations.Type.SUBTRACTION, RTMType.INTEGER, "100 - age", constant(100, RTMType.INTEGER), age), constant(60, RTMType.INTEGER))));
        // Only 28 * 2 = 56 stays below 60.
        assertEquals(List.of(2), selected(comparison(Comparisons.Type.LESS,
                Operations.operation(Operations.Type.MULTIPLICATION, RTMType.INTEGER, "age * 2", age, constant(2, RTMType.INTEGER)), constant(60, RTMType.INTEGER))));
        // score / 2 < 1.0 selects the same keys as score < 2.0 above.
        assertEquals(List.of(1, 4), selected(comparison(Comparisons.Type.LESS,
                Operations.operation(Operations.Type.DIVISION, RTMType.DOUBLE, "score / 2", field("score"), constant(2.0, RTMType.DOUBLE)), constant(1.0, RTMType.DOUBLE))));
    }

    @Test
    public void aPushedMappingGivesJustItsFields() throws Exception {
        // Columns follow the mapping's field order, city then name, one row per record in key
        // order. Nulls pass through.
        assertEquals(List.of(row("Rome", "ann"), row("Oslo", "bob"), row(null, "cid"), row("Oslo", null)),
                     rows(in -> Mappings.mapping(in, field("city"), field("name"))));
    }

    @Test
    public void orderSortsByEachKeyInTurnWithNullsWhereAsked() throws Exception {
        // Key 3 comes first with its null city, then Rome, then the two Oslo keys. Between those,
        // key 2 with age 28 comes before key 4 with a null age.
        assertEquals(List.of(3, 1, 2, 4), keys(in -> Orders.order(in, new Orders.SortSpecification(field("city"), false, true),
                                                                    new Orders.SortSpecification(field("age"), true, false))));
        // Adding a null constant makes every sort key null. Every record ties, and the expected
        // order is the order in which the records were added.
        Node alwaysNull = Operations.operation(Operations.Type.ADDITION, RTMType.INTEGER, "age + NULL", field("age"), constant(null, RTMType.INTEGER));
        assertEquals(List.of(1, 2, 3, 4), keys(in -> Orders.order(in, new Orders.SortSpecification(alwaysNull, true, true))));
    }

    @Test
    public void limitSkipsTheOffsetAndKeepsTheCountAndDistinctKeepsDistinctRecords() throws Exception {
        // An offset of 1 and a count of 2 skip key 1 and keep keys 2 and 3.
        assertEquals(List.of(2, 3), keys(in -> Limits.limit(in, 1, 2)));
        // A count of -1 keeps everything after the offset.
        assertEquals(List.of(3, 4), keys(in -> Limits.limit(in, 2, -1)));
        // All four records differ, so DISTINCT removes none.
        assertEquals(List.of(1, 2, 3, 4), keys(in -> Operators.operator("DISTINCT", in)));
    }

    @Test
    public void aggregatesAreComputedOverAllRecordsAndPerGroup() throws Exception {
        Node star = Constants.constant(Constants.STAR, null);
        List<Node> aggregates = List.of(
                Aggregates.aggregate(Aggregates.Type.COUNT, RTMType.LONG, "COUNT(*)", star),
                Aggregates.aggregate(Aggregates.Type.COUNT, RTMType.LONG, "COUNT(age)", field("age")),
                Aggregates.aggregate(Aggregates.Type.SUM, RTMType.LONG, "SUM(age)", field("age")),
                Aggregates.aggregate(Aggregates.Type.AVERAGE, RTMType.DOUBLE, "AVG(age)", field("age")),
                Aggregates.aggregate(Aggregates.Type.MINIMUM, RTMType.INTEGER, "MIN(age)", field("age")),
                Aggregates.aggregate(Aggregates.Type.MAXIMUM, RTMType.INTEGER, "MAX(age)", field("age")),
                Aggregates.aggregate(Aggregates.Type.STANDARD_DEVIATION_SAMPLE, RTMType.DOUBLE, "STDDEV_SAMP(age)", field("age")),
                Aggregates.aggregate(Aggregates.Type.STANDARD_DEVIATION_POPULATION, RTMType.DOUBLE, "STDDEV_POP(age)", field("age")),
                Aggregates.aggregate(Aggregates.Type.VARIANCE_SAMPLE, RTMType.DOUBLE, "VAR_SAMP(age)", field("age")),
                Aggregates.aggregate(Aggregates.Type.VARIANCE_POPULATION, RTMType.DOUBLE, "VAR_POP(age)", field("age")));

        // COUNT(*) counts all 4 records, but COUNT(age) counts the 3 with an age: 35, 28 and 51,
        // which sum to 114 with a mean of 38. Their squared deviations, 9 + 100 + 169, make 278.
        // The sample variance is 278 / 2 = 139 and the population variance is 278 / 3, and the
        // standard deviations are their square roots.
        assertEquals(List.of(row(4L, 3L, 114L, 38.0, 28, 51, Math.sqrt(139), Math.sqrt(278 / 3.0), 139.0, 278 / 3.0)),
                     rows(in -> Aggregations.aggregation(in, List.of(), aggregates)));

        // Group order is not asserted, so the rows are compared as a set. The Oslo average is 28
        // because key 4's null age is left out, while its COUNT(*) is 2.
        assertEquals(Set.of(row("Rome", 1L, 35.0), row("Oslo", 2L, 28.0), row(null, 1L, 51.0)),
                     Set.copyOf(rows(in -> Aggregations.aggregation(in, List.of(field("city")), List.of(aggregates.get(0), aggregates.get(3))))));

        // Byte-array group keys are grouped by content: keys 1 and 4 share {1}. The rows are
        // turned into sorted strings, with `Arrays.toString` printing "null" for the null group,
        // so the check does not depend on group order.
        assertEquals(List.of("[1]=2", "[2]=1", "null=1"), rows(in -> Aggregations.aggregation(in, List.of(field("tag")), List.of(aggregates.get(0))))
                .stream().map(r -> Arrays.toString((byte[]) r.get(0)) + "=" + r.get(1)).sorted().collect(Collectors.toList()));
    }

    /**
     * The failure must come from `selected` itself, meaning translation or pulling, and only its
     * message prefix is checked.
     */
    private void assertRefused(String messageId, Node predicate) {
        RuntimeException e = assertThrows(RuntimeException.class, () -> selected(predicate));
        assertTrue(e.getMessage(), e.getMessage().startsWith(messageId));
    }

    @Test
    public void whatTheStoreCannotRunFailsTheTranslation() {
        Node two = constant(2, RTMType.INTEGER);
        // Dividing an INTEGER field is refused.
        assertRefused("WEPRME1960", comparison(Comparisons.Type.GREATER,
                Operations.operation(Operations.Type.DIVISION, RTMType.INTEGER, "age / 2", field("age"), two), two));
        // Arithmetic on the key field is refused, even though comparing the key with a constant
        // passes above.
        assertRefused("WEPRME1998", comparison(Comparisons.Type.GREATER,
                Operations.operation(Operations.Type.ADDITION, RTMType.INTEGER, "KEY + 2", field("KEY"), two), two));
        // A comparison between two fields is refused.
        assertRefused("WEPRME1950", comparison(Comparisons.Type.GREATER, field("age"), field("age")));

        Node sumOfStar = Aggregates.aggregate(Aggregates.Type.SUM, RTMType.LONG, "SUM(*)", Constants.constant(Constants.STAR, null));
        // SUM over * is refused when the aggregation is translated, so it is checked through
        // `rows` rather than through a selection.
        RuntimeException e = assertThrows(RuntimeException.class, () -> rows(in -> Aggregations.aggregation(in, List.of(), List.of(sumOfStar))));
        assertTrue(e.getMessage(), e.getMessage().startsWith("WEPRME1948"));
    }
}
