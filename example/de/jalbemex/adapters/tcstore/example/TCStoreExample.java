/*
 * Builds an in-memory TCStore cluster with an employees dataset and a departments dataset, injects
 * its datasets as tables into a local intra connection, and prints each table's record metadata.
 * It then scans the employees table in full. Next it builds a query tree for a filtered, ordered
 * and limited select, with an EXTERNAL_SUBQUERY node right above the source. It asks the employees
 * factory about each operator in turn and pushes the operator into the sub-query when the answer
 * is yes. Finally it runs the sub-query with the ExplainPlan parameter, prints its rows and the
 * query plan of the whole tree, and removes the injected tables.
 */
package de.jalbemex.adapters.tcstore.example;

import com.terracottatech.store.InMemoryDataset;
import com.terracottatech.store.Type;
import com.terracottatech.store.definition.CellDefinition;
import com.terracottatech.store.manager.InMemoryCluster;

import de.jalbemex.adapters.tcstore.source.QueryPlanHelper;
import de.jalbemex.jdbc.injectors.TCStoreSourceInjector;
import de.jalbemex.onc.adapters.IntraPullSourceFactory;
import de.jalbemex.onc.adapters.PullData;
import de.jalbemex.onc.adapters.PullSource;
import de.jalbemex.push.system.connection.LocalIntraConnection;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.Nodes;
import de.jalbemex.relational.query.expressions.Constants;
import de.jalbemex.relational.query.expressions.Fields;
import de.jalbemex.relational.query.operators.Limits;
import de.jalbemex.relational.query.operators.Operators;
import de.jalbemex.relational.query.operators.Orders;
import de.jalbemex.relational.query.operators.Renamings;
import de.jalbemex.relational.query.operators.Selections;
import de.jalbemex.relational.query.operators.Sources;
import de.jalbemex.relational.query.predicates.Comparisons;
import de.jalbemex.util.records.types.JavaTypes;
import de.jalbemex.util.records.types.RTMType;

import java.net.URI;

/**
 * Does the host's part with the stand-ins: injects the datasets of an in-memory cluster as tables, scans one, and
 * runs a sub-query that is pushed down into the store, with its query plan.
 */
public class TCStoreExample {

    /**
     * Empty types and parameters select the factory instance that takes no instantiation
     * parameters; every call that wants that instance passes these shared arrays.
     */
    private static final JavaTypes.Type[] NO_TYPES = new JavaTypes.Type[0];
    private static final Object[] NO_PARAMETERS = new Object[0];

    public static void main(String[] args) throws Exception {
        // The same URI string registers the in-memory cluster and is handed to the injector, so
        // the two always agree.
        String cluster = args.length > 0 ? args[0] : "tcstore://localhost:9410";
        CellDefinition<String> name = CellDefinition.define("name", Type.STRING);
        CellDefinition<Integer> age = CellDefinition.define("age", Type.INT);
        CellDefinition<Double> budget = CellDefinition.define("budget", Type.DOUBLE);
        // Key 4 has no age cell and "research" has no budget cell, so both datasets include
        // records that lack a cell.
        InMemoryCluster.of(URI.create(cluster))
                .add("employees", new InMemoryDataset<>(Type.INT).add(1, name.newCell("ann"), age.newCell(35))
                        .add(2, name.newCell("bob"), age.newCell(28)).add(3, name.newCell("cid"), age.newCell(51)).add(4, name.newCell("dan")))
                .add("departments", new InMemoryDataset<>(Type.STRING).add("sales", budget.newCell(1200.0)).add("research"));

        LocalIntraConnection connection = new LocalIntraConnection();
        TCStoreSourceInjector injector = new TCStoreSourceInjector();
        injector.inject(connection, cluster);
        // One line per injected table, with the metadata of its no-parameter instance.
        connection.getPullSourceFactories().forEach((table, factory) ->
                System.out.println("table " + table + ": " + factory.getRecordMetaData(NO_TYPES, NO_PARAMETERS)));

        IntraPullSourceFactory employees = connection.getPullSourceFactories().get("employees");
        System.out.println("\nSELECT * FROM employees");
        print(employees.createInstance(NO_TYPES, NO_PARAMETERS));

        String sql = "SELECT * FROM employees WHERE age > 30 ORDER BY age DESC LIMIT 2";
        // The source node carries the factory's metadata and the same empty parameters, so it
        // describes the instance created on the last lines.
        Node source = Sources.source("employees", employees.getRecordMetaData(NO_TYPES, NO_PARAMETERS), NO_TYPES, NO_PARAMETERS);
        // The sub-query node starts directly above the source; each operator pushed below it later
        // becomes part of what the store runs.
        Node subQuery = Operators.operator("EXTERNAL_SUBQUERY", source);
        Node predicate = Comparisons.comparison(Comparisons.Type.GREATER, Fields.field(source, "age"), Constants.constant(30, RTMType.INTEGER));
        // The selection sits above the sub-query, the order above the selection and the limit
        // above the order, so the questions below follow that order from the sub-query upwards.
        Node order = Orders.order(Selections.selection(subQuery, predicate), new Orders.SortSpecification(Fields.field(source, "age"), false, false));
        Node limit = Limits.limit(order, 0, 2);
        // The renaming is the root; it carries the query name and the SQL text, which the query
        // plan built from it shows.
        Node root = Renamings.renaming(limit, "q", sql);
        // the host asks for each operator above the sub-query, and moves it into the sub-query when it is supported
        pushDownIf("predicate", employees.supportsPredicate(subQuery, predicate), subQuery);
        // Each successful push moves the sub-query above the operator it was asked about, so the
        // next question concerns the next operator up.
        pushDownIf("order", employees.supportsSortSpecifications(subQuery, Orders.getSortSpecifications(order)), subQuery);
        pushDownIf("limit", employees.supportsLimit(subQuery, limit), subQuery);

        System.out.println("\n" + sql);
        // The single STRING parameter "ExplainPlan" makes the instance record its plan; the rows
        // are pulled and printed before the plan is built.
        print(employees.createInstance(new JavaTypes.Type[] {JavaTypes.Type.STRING}, new Object[] {"ExplainPlan"}, subQuery, null, null));
        // Built only after print has drained and closed the data, so the plan includes what the
        // run recorded.
        System.out.println(QueryPlanHelper.createQueryPlan(root));

        // Removes from the connection the tables that inject added.
        injector.unInject(connection);
    }

    /**
     * Prints the factory's answer, and only on yes calls Nodes.pushBelow to move the sub-query
     * below its current parent.
     */
    private static void pushDownIf(String part, boolean supported, Node subQuery) {
        System.out.println("push down the " + part + ": " + supported);
        if (supported) {
            Nodes.pushBelow(subQuery);
        }
    }

    /**
     * try-with-resources closes the PullData even if reading or printing throws; each record is
     * printed indented on its own line.
     */
    private static void print(PullSource source) throws Exception {
        try (PullData data = source.getData()) {
            while (data.hasNext()) {
                System.out.println("  " + data.next());
            }
        }
    }
}
