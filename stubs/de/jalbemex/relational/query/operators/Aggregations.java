/*
 * Stand-in for the host query engine's API, which is not rebuilt here: aggregation operators: group expressions, then aggregates.
 */
package de.jalbemex.relational.query.operators;

import de.jalbemex.push.adapters.Adapters;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.Nodes;
import de.jalbemex.relational.util.NormalizedGroupingSets;
import de.jalbemex.util.functional.predicates.unary.UnaryPredicate;
import de.jalbemex.util.records.metadata.FieldMetaData;
import de.jalbemex.util.records.metadata.FieldMetaDatas;
import de.jalbemex.util.records.metadata.RecordMetaDatas;

import java.util.List;
import java.util.stream.Stream;

public final class Aggregations {

    public static final UnaryPredicate<Node> TYPE_CHECK = n -> "AGGREGATION".equals(Operators.getType(n));

    private Aggregations() {
    }

    /** The stand-in builds plain GROUP BY only: one grouping set of all group expressions. */
    public static NormalizedGroupingSets getGroupingSets(Node aggregation) {
        return () -> true;
    }

    /** The HAVING predicate. */
    public static Node getPredicate(Node aggregation) {
        return Nodes.getNode(aggregation, "AGGREGATION->PREDICATE");
    }

    /** An aggregation of its input, grouped by the group expressions; its fields are the group expressions, then the aggregates. */
    public static Node aggregation(Node input, List<Node> groupExpressions, List<Node> aggregates) {
        Node aggregation = new Node("AGGREGATION", input).with(RecordMetaDatas.RECORD_META_DATA, Adapters.createRecordMetaData(
                Stream.concat(groupExpressions.stream(), aggregates.stream()).map(FieldMetaDatas::getFieldMetaData).toArray(FieldMetaData[]::new)));
        Nodes.withNodes(aggregation, "AGGREGATION->GROUP_EXPRESSION_", groupExpressions);
        return Nodes.withNodes(aggregation, "AGGREGATION->AGGREGATE_", aggregates);
    }
}
