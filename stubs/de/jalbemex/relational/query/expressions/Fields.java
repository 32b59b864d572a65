/*
 * Stand-in for the host query engine's API, which is not rebuilt here: field expressions.
 */
package de.jalbemex.relational.query.expressions;

import de.jalbemex.relational.query.Node;
import de.jalbemex.util.functional.predicates.unary.UnaryPredicate;
import de.jalbemex.util.records.metadata.FieldMetaData;
import de.jalbemex.util.records.metadata.FieldMetaDatas;
import de.jalbemex.util.records.metadata.RecordMetaDatas;

import java.util.stream.StreamSupport;

public final class Fields {

    public static final UnaryPredicate<Node> TYPE_CHECK = n -> "FIELD".equals(Expressions.getType(n));

    private static final String FIELD_NAME = "FIELD_NAME";

    private Fields() {
    }

    public static String getFieldName(Node field) {
        return (String) field.getMetaData().get(FIELD_NAME);
    }

    /** The field of the given name of the input operator, with that field's metadata. */
    public static Node field(Node input, String name) {
        FieldMetaData fieldMetaData = StreamSupport.stream(RecordMetaDatas.getRecordMetaData(input).spliterator(), false)
                .filter(f -> f.getName().equals(name)).findFirst().orElseThrow(() -> new IllegalArgumentException("no field " + name));
        return new Node("FIELD").with(FIELD_NAME, name).with(FieldMetaDatas.FIELD_META_DATA, fieldMetaData);
    }
}
