package de.jalbemex.adapters.tcstore.source;

import de.jalbemex.adapters.tcstore.source.translation.TCStoreExternalSubQueryTranslator;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.Nodes;
import de.jalbemex.relational.query.operators.Aggregations;
import de.jalbemex.relational.query.operators.Excepts;
import de.jalbemex.relational.query.operators.Explains;
import de.jalbemex.relational.query.operators.ExternalSubqueries;
import de.jalbemex.relational.query.operators.Files;
import de.jalbemex.relational.query.operators.Intersects;
import de.jalbemex.relational.query.operators.Joins;
import de.jalbemex.relational.query.operators.Limits;
import de.jalbemex.relational.query.operators.Operators;
import de.jalbemex.relational.query.operators.Orders;
import de.jalbemex.relational.query.operators.Randoms;
import de.jalbemex.relational.query.operators.Renamings;
import de.jalbemex.relational.query.operators.Selections;
import de.jalbemex.relational.query.operators.Sockets;
import de.jalbemex.relational.query.operators.Sources;
import de.jalbemex.relational.query.operators.Unions;
import de.jalbemex.relational.query.operators.UserDefinedOperators;
import de.jalbemex.relational.query.operators.WindowFunctionOperators;
import de.jalbemex.util.exception.RTMIllegalStateException;
import de.jalbemex.util.graph.AbstractTraversals;
import de.jalbemex.util.log.LocalizableMessage;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.metadata.CompositeMetaData;
import de.jalbemex.util.records.metadata.FieldMetaDatas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * A query plan helper that iterates over the query operators of a logical query,
 * gathers the relevant query plan details and combines them to a query plan text.
 * <p>
 * At first the logical query is rendered as SQL text and shown as "SQL Query" section.
 * The query operations above the first external subquery, which need to be evaluated by an SQL engine, are listed
 * in "Query operations evaluated by SQL engine" section. If there are no such query operations,
 * then this section is not displayed at all.
 * The query operations inside the external subquery are depicted in "Query operations evaluated by TCStore Stream Query API".
 * If there is TCStore stream query code generated, then it's also shown in "Code generated for TCStore Stream Query API" section.
 * The TCStore query plan, if it could be determined, can be viewed in "TCStore query plan" section.
 * </p>
 *
 */
public class QueryPlanHelper {

    /**
     * Creates the TCStore query plan for the given logical query, whose first child leads to an {@link ExternalSubqueries external subquery operator}.
     * @param logicalQueryNode the logical query node for which a query plan has to be created.
     * @return The TCStore query plan of the given query.
     */
    public static Object createQueryPlan(Node logicalQueryNode) {
        // The plan is assembled as one string with section headers, and it is returned as an
        // Object.
        StringBuilder queryPlan = new StringBuilder();
        queryPlan.append("\n======= Query Plan Start =======");
        queryPlan.append("\n\n==== SQL Query: \n").append(Renamings.getQueryString(logicalQueryNode)); // logical query will be rendered as SQL query
        // The walk starts at the first child and stops at the first external subquery, which is
        // the last element of the returned path; the caller must guarantee that one exists under
        // that child.
        List<Node> pathToExternalSubQuery = collectPath(logicalQueryNode.getChild(0), ExternalSubqueries.TYPE_CHECK); // get path to first available external subquery
        // Removing the external subquery leaves only the operators above it, so an empty remainder
        // means the whole query was pushed down and the SQL engine section is skipped.
        Node externalSubQuery = pathToExternalSubQuery.remove(pathToExternalSubQuery.size() - 1); // this is the last operator of the path
        if (pathToExternalSubQuery.size() > 0) {
            queryPlan.append("\n\n==== Query operations evaluated by SQL engine:").append(pathToTreeString(pathToExternalSubQuery)); // query operations of the SQL query that must be evaluated by SQL engine only (empty if fully pushed down)
        }
        // The predicate never matches, so the whole subtree under the external subquery is listed.
        queryPlan.append("\n\n==== Query operations evaluated by TCStore Stream Query API:");
        // TCStore specific query operations are inside the external subquery, show the whole external subquery path here:
        queryPlan.append(pathToTreeString(collectPath(externalSubQuery.getChild(0), n -> false)));
        // get additional needed metadata from the external subquery:
        CompositeMetaData<Object, Object> metaData = externalSubQuery.getMetaData();
        // these metadata entries exist only if code for the TCStore stream query has been generated:
        if (metaData.contains(TCStoreExternalSubQueryTranslator.TCSTORE_STREAM_QUERY_CELL_DEFINITIONS) && metaData.contains(TCStoreExternalSubQueryTranslator.TCSTORE_STREAM_QUERY)) {
            queryPlan.append("\n\n==== Code generated for TCStore Stream Query API:");
            // The cell definitions and the query code are printed only when both entries are
            // present, so neither appears alone.
            queryPlan.append(metaData.get(TCStoreExternalSubQueryTranslator.TCSTORE_STREAM_QUERY_CELL_DEFINITIONS)).append("\n");
            queryPlan.append(metaData.get(TCStoreExternalSubQueryTranslator.TCSTORE_STREAM_QUERY));
        }
        // this metadata entry exists only if the TCStore query plan has been determined:
        if (metaData.contains(TCStoreExternalSubQueryTranslator.TCSTORE_STREAM_QUERY_PLAN)) {
            queryPlan.append("\n\n==== TCStore query plan:").append(metaData.get(TCStoreExternalSubQueryTranslator.TCSTORE_STREAM_QUERY_PLAN));
        } else {
            // A missing plan entry is reported as text rather than as an error, so the plan can
            // still be printed.
            queryPlan.append("\n\n==== TCStore query plan:").append("\nTCStore query plan could not be determined."
                    + " Please ensure, that the result stream is properly closed!");
        }
        queryPlan.append("\n\n======= Query Plan End =======");
        return queryPlan.toString();
    }

    /**
     * Creates a list of the query operations visited top down, starting at the given node.
     * 
     * @param from Child of the query operation that starts the summing up
     * @param until Predicate that defines the last operator which will be added to the result
     * @return A list of all involved query operators.
     */
    private static List<Node> collectPath(Node from, Predicate<Node> until) {
        List<Node> result = new ArrayList<>();
        // Every visited node is added before the test, so the terminating node is itself included
        // in the result.
        Nodes.TRAVERSALS.walkTopDown(from, (n, path, visited) -> {
            result.add(n);
            if (until.test(n)) {
                return AbstractTraversals.NodeVisitResult.TERMINATE;
            }
            return AbstractTraversals.NodeVisitResult.CONTINUE;
        });
        return result;
    }

    /**
     * Transforms a list of query operations which represents a query operator tree with monotonic growing indentation to
     * its string representation.
     * 
     * @param path List representation of the query operator tree.
     * @return The string representation of the query operator tree.
     */
    private static String pathToTreeString(Iterable<Node> path) {
        StringBuilder sb = new StringBuilder();
        int level = 0;
        for (Node node : path) {
            // Each node is indented one level deeper than its predecessor, giving a staircase
            // rather than a real tree; siblings are not distinguished.
            indent(sb, level).append(operatorToString(node, level));
            level++;
        }
        return sb.toString();
    }

    /**
     * Appends a line break and two spaces per level to this StringBuilder.
     * 
     * @param sb StringBuilder to be appended
     * @param level Indentation level.
     * @return Appended StringBuilder.
     */
    private static StringBuilder indent(StringBuilder sb, int level) {
        sb.append("\n");
        // Appends two spaces per level; level 3 gives six spaces after the line break.
        for (int j = level; j-- > 0;) {
            sb.append("  ");
        }
        return sb;
    }

    /**
     * Adds more detailed information of query operators depending in their operator type.
     * Also collects and displays push down failures if applicable.
     * 
     * @param node Query operator to be transformed to a string
     * @param level Level of the query operator tree
     * @return Enriched string representation of the query operator.
     */
    private static String operatorToString(Node node, int level) {
        String type = Operators.getType(node);
        StringBuilder sb = new StringBuilder().append(type).append("(");
        // A linked set keeps the messages in the order they were found and drops duplicates
        // reported by several expressions.
        Set<LocalizableMessage> pushDownFailures = new LinkedHashSet<>();
        switch (type) {
            case "JOIN":
                sb.append("type=").append(Joins.getType(node))
                    .append(", subType=").append(Joins.getSubtype(node));
                break;
            case "MAPPING":
                sb.append(Nodes.streamNodes(node, "MAPPING->MAPPING_")
                    .map(n -> expressionToString(n, pushDownFailures))
                    .collect(java.util.stream.Collectors.joining(", ", "mappings={", "}")));
                break;
            case "PROJECTION":
                sb.append(Nodes.streamNodes(node, "PROJECTION->PROJECTED_COLUMN_")
                    .map(n -> expressionToString(n, pushDownFailures))
                    .collect(Collectors.joining(", ", "projections={", "}")));
                break;
            case "SOCKET":
                sb.append("type=").append(Sockets.getType(node))
                    .append(", host=").append(Sockets.getHost(node))
                    .append(", port=").append(Sockets.getPort(node));
                break;
            case "AGGREGATION":
                sb.append(Nodes.streamNodes(node, "AGGREGATION->GROUP_EXPRESSION_")
                    .map(n -> expressionToString(n, pushDownFailures))
                    .collect(Collectors.joining(", ", "groupBy={", "}")));
                sb.append(Nodes.streamNodes(node, "AGGREGATION->AGGREGATE_")
                    .map(n -> expressionToString(n, pushDownFailures))
                    .collect(Collectors.joining(", ", ", aggregates={", "}")));
                sb.append(Nodes.streamNodes(node, "AGGREGATION->GROUPING_")
                    .map(n -> expressionToString(n, pushDownFailures))
                    .collect(Collectors.joining(", ", ", groupings={", "}")));
                if (node.getMetaData().contains("AGGREGATION->PREDICATE")) {
                    sb.append(", predicate=")
                        .append(predicateToString(Aggregations.getPredicate(node), pushDownFailures));
                }
                break;
            case "MATCHING":
                // Operators of this kind cannot occur in a pull plan, so reaching one is treated
                // as an illegal state.
                throw new RTMIllegalStateException(Messages.noI18N("Not supported in pull algebra."));
            case "SOURCE":
                sb.append(Sources.getSourceName(node));
                // The second element of the pair holds the factory parameters; they are listed
                // only when there is at least one.
                Object[] parameters = Sources.getSourceFactoryParametersWithTypes(node).getElement2();
                if (parameters.length > 0) {
                    sb.append(Arrays.stream(parameters)
                        .map(String::valueOf)
                        .collect(Collectors.joining(", ", ", parameters={", "}")));
                }
                break;
            case "SELECTION":
                sb.append("predicate=").append(predicateToString(Selections.getPredicate(node), pushDownFailures));
                break;
            case "ORDER":
                sb.append("orderBy").append(Orders.getSortSpecifications(node));
                break;
            case "RECURSION":
                throw new RTMIllegalStateException(Messages.noI18N("Not supported in pull algebra."));
            case "EXPLAIN":
                sb.append(Explains.getExplainOptions(node));
                break;
            case "STREAM":
                throw new RTMIllegalStateException(Messages.noI18N("Not supported in pull algebra."));
            case "EXCEPT":
                sb.append("mode=").append(Excepts.getMode(node));
                break;
            case "INTERSECT":
                sb.append("mode=").append(Intersects.getMode(node));
                break;
            case "LIMIT":
                sb.append("offset=").append(Limits.getOffset(node))
                    .append(", count=").append(Limits.getCount(node));
                break;
            case "UNION":
                sb.append("mode=").append(Unions.getMode(node));
                break;
            case "FILE":
                sb.append("type=").append(Files.getType(node))
                    .append(", path=").append(Files.getPath(node));
                break;
            case "WINDOW":
                throw new RTMIllegalStateException(Messages.noI18N("Not supported in pull algebra."));
            case "RANDOM":
                sb.append("numberOfElements=").append(Randoms.getNumberOfElements(node));
                break;
            case "RENAMING":
                sb.append("tableName=").append(Renamings.getTableName(node));
                break;
            case "USER_DEFINED_OPERATOR":
                sb.append("operatorName=").append(UserDefinedOperators.getUserDefinedOperatorName(node));
                break;
            case "WINDOW_FUNCTION_OPERATOR":
                WindowFunctionOperators.WindowSpecification windowSpecification = WindowFunctionOperators.getWindowSpecification(node);
                sb.append(windowSpecification.getPartitionExpressions().stream()
                    .map(n -> expressionToString(n, pushDownFailures))
                    .collect(Collectors.joining(", ", "partitionBy={", "}")));
                sb.append(windowSpecification.getSortSpecifications().stream()
                    .map(Orders.SortSpecification::toString)
                    .collect(Collectors.joining(", ", ", orderBy={", "}")));
                sb.append(", frame=").append(windowSpecification.getFrame());
                sb.append(Nodes.streamNodes(node, "WINDOW_FUNCTION_OPERATOR->FUNCTION_")
                    .map(n -> expressionToString(n, pushDownFailures))
                    .collect(Collectors.joining(", ", ", functions={", "}")));
                break;
            case "TIME_SHIFT":
                throw new RTMIllegalStateException(Messages.noI18N("Not supported in pull algebra."));
            // Unknown types are rendered with empty parentheses.
            default:
                break;
        }
        sb.append(")");
        // The operator's own failures are added after those of its expressions, so expression
        // failures are listed first.
        collectPushDownFailures(node, pushDownFailures);
        appendPushDownFailures(node, pushDownFailures, level, sb);
        return sb.toString();
    }

    /**
     * Displays the collected push down failures for a specific node if applicable.
     * 
     * @param node Query operator
     * @param level Level of the query operator tree
     * @param sb StringBuilder
     */
    private static void appendPushDownFailures(Node node, Set<LocalizableMessage> pushDownFailures, int level, StringBuilder sb) {
        if (!pushDownFailures.isEmpty()) {
            // The prefix starts with a line break at the operator's level, so warnings appear
            // under their operator.
            StringBuilder indent = indent(new StringBuilder(), level).append("### ");
            sb.append(indent).append("WARN: Pushdown failed due to the following reasons: ");
            // Lengthening the prefix indents each reason six spaces beyond the warning header.
            indent.append("      ");
            sb.append(pushDownFailures.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(indent, indent, "")));
        }
    }

    /**
     * Tries to collect push down failures from a node and adds it to the given set.
     * 
     * @param node Query operator to be analyzed.
     * @param pushDownFailures Set of push down failure messages.
     */
    @SuppressWarnings("unchecked")
    private static void collectPushDownFailures(Node node, Set<LocalizableMessage> pushDownFailures) {
        CompositeMetaData<Object, Object> metaData = node.getMetaData();
        if (metaData.contains(TCStorePullSourceFactory.PUSH_DOWN_FAILURES_ID)) {
             // The entry is assumed to hold a set of messages; any other value fails with a class
             // cast exception.
             Set<LocalizableMessage> messages = (Set<LocalizableMessage>) metaData.get(TCStorePullSourceFactory.PUSH_DOWN_FAILURES_ID);
             pushDownFailures.addAll(messages);
        }
    }

    /**
     * Extracts the name of the given expression and collects its push down failures.
     * 
     * @param expression Query operator representing an expression to be analyzed.
     * @param pushDownFailures Set of push down failures to append push down failures to.
     * @return Name of the given expression.
     */
    private static String expressionToString(Node expression, Set<LocalizableMessage> pushDownFailures) {
        collectPushDownFailures(expression, pushDownFailures);
        // The expression must be a metadata provider, or the cast fails; only its field name is
        // shown.
        return FieldMetaDatas.getFieldMetaData(expression).getName();
    }

    /**
     * Extracts the name of the given predicate and collects its push down failures if applicable
     * 
     * @param predicate Query operator representing an predicate expression to be analyzed.
     * @param pushDownFailures Set of push down failures to append push down failures to.
     * @return Name of the given predicate
     */
    private static String predicateToString(Node predicate, Set<LocalizableMessage> pushDownFailures) {
        collectPushDownFailures(predicate, pushDownFailures);
        return FieldMetaDatas.getFieldMetaData(predicate).getName();
    }
}
