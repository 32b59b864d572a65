/*
 * Tests TCStorePullSourceFactory over the People dataset. It covers the instantiation parameters
 * the factory accepts, the operators it agrees to take into an EXTERNAL_SUBQUERY, and the rows a
 * pushed-down sub-query returns. It also covers what explaining adds to the query plan and to the
 * sub-query node's metadata. Each test builds a plan above a sub-query node, and askAndPushDown
 * asks about the sub-query's current parent and calls Nodes.pushBelow on yes. Refusals leave their
 * reasons in the refused node's metadata under PUSH_DOWN_FAILURES_ID, which the tests read back as
 * text.
 */
package de.jalbemex.adapters.tcstore.source;

import static de.jalbemex.relational.query.predicates.Comparisons.comparison;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.jalbemex.adapters.tcstore.TCStoreConfiguration;
import de.jalbemex.adapters.tcstore.source.translation.TCStoreExternalSubQueryTranslator;
import de.jalbemex.onc.adapters.PullSource;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.Nodes;
import de.jalbemex.relational.query.expressions.Aggregates;
import de.jalbemex.relational.query.expressions.Constants;
import de.jalbemex.relational.query.expressions.Fields;
import de.jalbemex.relational.query.expressions.Operations;
import de.jalbemex.relational.query.operators.Aggregations;
import de.jalbemex.relational.query.operators.Limits;
import de.jalbemex.relational.query.operators.Mappings;
import de.jalbemex.relational.query.operators.Operators;
import de.jalbemex.relational.query.operators.Orders;
import de.jalbemex.relational.query.operators.Renamings;
import de.jalbemex.relational.query.operators.Selections;
import de.jalbemex.relational.query.predicates.Comparisons;
import de.jalbemex.relational.translation.QueryTranslator;
import de.jalbemex.util.exception.PullSourceException;
import de.jalbemex.util.records.data.ArrayRecord;
import de.jalbemex.util.records.types.JavaTypes.Type;
import de.jalbemex.util.records.types.RTMType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TCStorePullSourceFactoryTest {

    private static final Type[] NO_TYPES = new Type[0];
    private static final Object[] NO_PARAMETERS = new Object[0];
    /**
     * Options whose supplier creates a new QueryTranslator; createInstance receives them whenever
     * a sub-query is run.
     */
    private static final QueryTranslator.TranslationOptions OPTIONS = () -> () -> new QueryTranslator<>();

    /**
     * JUnit 4 creates a new test-class instance for each test method, so each test gets a fresh
     * dataset, configuration and factory.
     */
    private final TCStoreConfiguration<Integer> config = People.configuration(People.dataset());
    private final TCStorePullSourceFactory<Integer> factory = new TCStorePullSourceFactory<>(config);

    private Node source(Object... parameters) {
        return People.source(config, parameters);
    }

    /**
     * Records 1 (35) and 3 (51) satisfy this predicate; record 2 (28) does not, and record 4 has
     * no age.
     */
    private static Node older(Node source) {
        return comparison(Comparisons.Type.GREATER, Fields.field(source, "age"), Constants.constant(30, RTMType.INTEGER));
    }

    /**
     * SELECT name FROM people WHERE age > 30 ORDER BY age, DISTINCT, LIMIT 2, with the sub-query right above the
     * source: the sub-query node.
     */
    private static Node subQueryOfPlan(Node source) {
        // From the bottom up, the plan has the sub-query, the selection, the order, DISTINCT,
        // LIMIT, the mapping of name and the renaming root: five operators between the sub-query
        // and the root.
        Node subQuery = Operators.operator("EXTERNAL_SUBQUERY", source);
        Node order = Orders.order(Selections.selection(subQuery, older(source)), new Orders.SortSpecification(Fields.field(source, "age"), true, true));
        // The root is not kept: it stays reachable through the parents of the sub-query node.
        Renamings.renaming(Mappings.mapping(Limits.limit(Operators.operator("DISTINCT", order), 0, 2), Fields.field(source, "name")), "q", "SELECT ...");
        return subQuery;
    }

    /** Asks the factory for each operator above the sub-query in turn, and moves it into the sub-query on yes. */
    private List<Boolean> askAndPushDown(Node subQuery) {
        List<Boolean> answers = new ArrayList<>();
        // Five rounds, one for each operator between the sub-query and the renaming in
        // subQueryOfPlan.
        for (int i = 0; i < 5; i++) {
            // After a yes the parent is the next operator up; after a no it stays the same, so
            // with NoPushDown the selection is asked all five times.
            Node operator = subQuery.getParent(0);
            switch (Operators.getType(operator)) {
                case "SELECTION":
                    answers.add(factory.supportsPredicate(subQuery, Selections.getPredicate(operator)));
                    break;
                case "ORDER":
                    answers.add(factory.supportsSortSpecifications(subQuery, Orders.getSortSpecifications(operator)));
                    break;
                case "DISTINCT":
                    answers.add(factory.supportsDistinct(subQuery, operator));
                    break;
                case "LIMIT":
                    answers.add(factory.supportsLimit(subQuery, operator));
                    break;
                default:
                    // Any other operator type, here the mapping, is asked about through its
                    // mapping expressions.
                    answers.add(factory.supportsMapping(subQuery, Nodes.getNodes(operator, "MAPPING->MAPPING_")));
            }
            // answers.get(i) is the answer added just above in this round.
            if (answers.get(i)) {
                Nodes.pushBelow(subQuery);
            }
        }
        return answers;
    }

    private static String pushDownFailures(Node node) {
        // String.valueOf turns absent metadata into "null", so the contains checks fail with a
        // readable message instead of throwing.
        return String.valueOf(node.getMetaData().get(TCStorePullSourceFactory.PUSH_DOWN_FAILURES_ID));
    }

    @Test
    public void instantiationParametersAreNoneOrOneOfTwoStrings() {
        // One parameter list is empty and one has a single element.
        assertEquals(List.of(0, 1), factory.getInstantiationParameterTypes().stream().map(t -> t.length).collect(java.util.stream.Collectors.toList()));
        // No parameters and either accepted mode string all give the configuration's metadata,
        // both from the factory and from the instance.
        for (Object[] parameters : List.of(NO_PARAMETERS, new Object[] {"NoPushDown"}, new Object[] {"ExplainPlan"})) {
            Type[] types = parameters.length == 0 ? NO_TYPES : new Type[] {Type.STRING};
            assertEquals(config.getRecordMetaData(), factory.getRecordMetaData(types, parameters));
            assertEquals(config.getRecordMetaData(), factory.createInstance(types, parameters).getRecordMetaData());
        }

        // An unknown string gives WEPRME1986, a non-string type gives WEPRME1974, and two strings
        // give WEPRME1987.
        assertTrue(assertThrows(PullSourceException.class, () -> factory.createInstance(new Type[] {Type.STRING}, new Object[] {"Fast"}))
                .getMessage().startsWith("WEPRME1986"));
        assertTrue(assertThrows(PullSourceException.class, () -> factory.getRecordMetaData(new Type[] {Type.INTEGER}, new Object[] {1}))
                .getMessage().startsWith("WEPRME1974"));
        assertTrue(assertThrows(PullSourceException.class, () -> factory.createInstance(new Type[] {Type.STRING, Type.STRING}, new Object[] {"a", "b"}))
                .getMessage().startsWith("WEPRME1987"));
    }

    @Test
    public void pushDownIsSupportedForWhatTheStoreCanRun() {
        // Without parameters all five operators are taken; with NoPushDown each of the five
        // questions is answered no.
        assertEquals(List.of(true, true, true, true, true), askAndPushDown(subQueryOfPlan(source())));
        assertEquals(List.of(false, false, false, false, false), askAndPushDown(subQueryOfPlan(source("NoPushDown"))));

        Node source = source();
        // A comparison between two fields is refused, and the reason WEPRME1950 is recorded on the
        // predicate node.
        Node fieldToField = comparison(Comparisons.Type.GREATER, Fields.field(source, "age"), Fields.field(source, "visits"));
        assertFalse(factory.supportsPredicate(Operators.operator("EXTERNAL_SUBQUERY", source), fieldToField));
        assertTrue(pushDownFailures(fieldToField), pushDownFailures(fieldToField).contains("WEPRME1950"));

        // COUNT(*) grouped by city is accepted until a predicate on the count is attached to the
        // aggregation; then it is refused with WEPRME1963.
        Node count = Aggregates.aggregate(Aggregates.Type.COUNT, RTMType.LONG, "COUNT(*)", Constants.constant(Constants.STAR, null));
        Node subQuery = Operators.operator("EXTERNAL_SUBQUERY", source);
        Node aggregation = Aggregations.aggregation(subQuery, List.of(Fields.field(source, "city")), List.of(count));
        Renamings.renaming(Limits.limit(aggregation, 0, 1), "q", "SELECT city, COUNT(*) FROM people GROUP BY city LIMIT 1");
        assertTrue(factory.supportsAggregates(subQuery, Nodes.getNodes(aggregation, "AGGREGATION->AGGREGATE_")));
        aggregation.with("AGGREGATION->PREDICATE", comparison(Comparisons.Type.GREATER, count, Constants.constant(1L, RTMType.LONG)));
        assertFalse(factory.supportsAggregates(subQuery, Nodes.getNodes(aggregation, "AGGREGATION->AGGREGATE_")));
        assertTrue(pushDownFailures(aggregation), pushDownFailures(aggregation).contains("WEPRME1963"));

        // With the predicate removed, the aggregation is pushed into the sub-query, which leaves
        // the limit as its parent; that limit is refused with the warning WEPRMW1991 naming LIMIT.
        aggregation.getMetaData().remove("AGGREGATION->PREDICATE");
        Nodes.pushBelow(subQuery);
        assertFalse(factory.supportsLimit(subQuery, subQuery.getParent(0)));
        assertTrue(pushDownFailures(subQuery), pushDownFailures(subQuery).contains("WEPRMW1991: LIMIT"));
    }

    @Test
    public void theSubQueryYieldsItsRowsOrWithoutPushDownTheFullScan() throws Exception {
        // All five operators are pushed. The filter keeps ann (35) and cid (51), the order puts 35
        // first, the mapping keeps the name, and the limit of 2 keeps both rows.
        Node subQuery = subQueryOfPlan(source());
        askAndPushDown(subQuery);

        assertEquals(List.of(new ArrayRecord(new Object[] {"ann"}), new ArrayRecord(new Object[] {"cid"})),
                     People.pull(factory.createInstance(NO_TYPES, NO_PARAMETERS, subQuery, null, OPTIONS)));
        // The same sub-query with NoPushDown returns all four records; field 0 is the key, 1 to 4.
        PullSource fullScan = factory.createInstance(new Type[] {Type.STRING}, new Object[] {"NoPushDown"}, subQuery, null, OPTIONS);
        assertEquals(List.of(1, 2, 3, 4), People.pull(fullScan).stream().map(r -> r.get(0)).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void theExplainedQueryIsInTheQueryPlan() throws Exception {
        Node source = source();
        // The selection is already inside the sub-query; the mapping of age + 1 is then refused,
        // and the plan below reports it with WEPRME1980.
        Node subQuery = Operators.operator("EXTERNAL_SUBQUERY", Selections.selection(source, older(source)));
        Node mapping = Mappings.mapping(subQuery, Operations.operation(Operations.Type.ADDITION, RTMType.INTEGER, "age + 1",
                                                                        Fields.field(source, "age"), Constants.constant(1, RTMType.INTEGER)));
        Node root = Renamings.renaming(mapping, "q", "SELECT age + 1 FROM people WHERE age > 30");
        assertFalse(factory.supportsMapping(subQuery, Nodes.getNodes(mapping, "MAPPING->MAPPING_")));

        // The explaining instance is drained and closed before the plan is built from the root.
        People.pull(factory.createInstance(new Type[] {Type.STRING}, new Object[] {"ExplainPlan"}, subQuery, null, OPTIONS));
        String plan = String.valueOf(QueryPlanHelper.createQueryPlan(root));

        // The plan holds the SQL text, the operations left to the SQL engine with the push-down
        // warning, and the operations given to the store with their generated code. It also holds
        // the store's own plan: a full scan that read all 4 records.
        assertTrue(plan, plan.contains("==== SQL Query: \nSELECT age + 1 FROM people WHERE age > 30"));
        assertTrue(plan, plan.contains("==== Query operations evaluated by SQL engine:\nMAPPING(mappings={age + 1})\n### WARN: Pushdown failed"));
        assertTrue(plan, plan.contains("\n###       WEPRME1980"));
        assertTrue(plan, plan.contains("==== Query operations evaluated by TCStore Stream Query API:\nSELECTION(predicate=age GREATER 30)\n  SOURCE(people)"));
        assertTrue(plan, plan.contains("IntCellDefinition age_INT = CellDefinition.defineInt(\"age\");"));
        assertTrue(plan, plan.contains("reader.records()"));
        assertTrue(plan, plan.contains("==== TCStore query plan:\nin-memory full scan, 4 records read"));
    }

    @Test
    public void aFactoryThatExplainsRecordsTheStorePlanAfterClose() throws Exception {
        Node subQuery = Operators.operator("EXTERNAL_SUBQUERY", source());
        Renamings.renaming(subQuery, "q", "SELECT * FROM people");

        // A factory constructed with true explains even without the ExplainPlan parameter; the
        // store plan is put on the sub-query node once the data is closed.
        People.pull(new TCStorePullSourceFactory<>(config, true).createInstance(NO_TYPES, NO_PARAMETERS, subQuery, null, OPTIONS));

        assertEquals("\nin-memory full scan, 4 records read", subQuery.getMetaData().get(TCStoreExternalSubQueryTranslator.TCSTORE_STREAM_QUERY_PLAN));
    }
}
