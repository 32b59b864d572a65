/*
 * Stand-in for the host query engine's API, which is not rebuilt here: mapping operators.
 */
package de.jalbemex.relational.query.operators;

import de.jalbemex.push.adapters.Adapters;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.Nodes;
import de.jalbemex.util.functional.predicates.unary.UnaryPredicate;
import de.jalbemex.util.records.metadata.FieldMetaData;
import de.jalbemex.util.records.metadata.FieldMetaDatas;
import de.jalbemex.util.records.metadata.RecordMetaDatas;

import java.util.List;

public final class Mappings {

    public static final UnaryPredicate<Node> TYPE_CHECK = n -> "MAPPING".equals(Operators.getType(n));

    private Mappings() {
    }

    /** A mapping of its input to the given expressions, one field each. */
    public static Node mapping(Node input, Node... expressions) {
        Node mapping = new Node("MAPPING", input).with(RecordMetaDatas.RECORD_META_DATA,
                Adapters.createRecordMetaData(List.of(expressions).stream().map(FieldMetaDatas::getFieldMetaData).toArray(FieldMetaData[]::new)));
        return Nodes.withNodes(mapping, "MAPPING->MAPPING_", List.of(expressions));
    }
}
