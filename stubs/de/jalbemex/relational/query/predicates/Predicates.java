/*
 * Stand-in for the host query engine's API, which is not rebuilt here: the kind of a predicate node.
 */
package de.jalbemex.relational.query.predicates;

import de.jalbemex.push.adapters.Adapters;
import de.jalbemex.relational.query.Node;
import de.jalbemex.util.records.metadata.FieldMetaDatas;
import de.jalbemex.util.records.types.RTMType;

public final class Predicates {

    private Predicates() {
    }

    /** LOGICAL_OPERATION, COMPARISON, BOOLEAN_EXPRESSION or LOGICAL_CONSTANT. */
    public static String getType(Node predicate) {
        return (String) predicate.getMetaData().get(Node.TYPE);
    }

    /** A predicate node of the given type and sub-type over its operands, with a boolean result of the given name. */
    static Node predicate(String type, Object subtype, String name, Node... operands) {
        return new Node(type, operands).with(Node.SUBTYPE, subtype)
                .with(FieldMetaDatas.FIELD_META_DATA, Adapters.createFieldMetaData(name, RTMType.BOOLEAN, true, true));
    }
}
