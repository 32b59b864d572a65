/*
 * Stand-in for the host query engine's API, which is not rebuilt here: the kind of an operator node.
 */
package de.jalbemex.relational.query.operators;

import de.jalbemex.relational.query.Node;
import de.jalbemex.util.records.metadata.RecordMetaDatas;

public final class Operators {

    private Operators() {
    }

    public static String getType(Node operator) {
        return (String) operator.getMetaData().get(Node.TYPE);
    }

    /** An operator of the given type over its input, with the input's record metadata (e.g. DISTINCT, EXTERNAL_SUBQUERY). */
    public static Node operator(String type, Node input) {
        return new Node(type, input).with(RecordMetaDatas.RECORD_META_DATA, RecordMetaDatas.getRecordMetaData(input));
    }
}
