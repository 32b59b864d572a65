/*
 * Stand-in for the host query engine's API, which is not rebuilt here: comparison predicates; IS and IS_NOT test for null.
 */
package de.jalbemex.relational.query.predicates;

import de.jalbemex.relational.query.Node;
import de.jalbemex.util.records.metadata.FieldMetaDatas;

public final class Comparisons {

    public enum Type { EQUAL, UNEQUAL, LESS, LESS_EQUAL, GREATER, GREATER_EQUAL, IS, IS_NOT }

    private Comparisons() {
    }

    public static Type getType(Node comparison) {
        return (Type) comparison.getMetaData().get(Node.SUBTYPE);
    }

    /** A comparison of the two arguments; the second is null for IS and IS_NOT. */
    public static Node comparison(Type type, Node first, Node second) {
        String name = FieldMetaDatas.getFieldMetaData(first).getName() + " " + type + (second == null ? " NULL" : " " + FieldMetaDatas.getFieldMetaData(second).getName());
        Node comparison = Predicates.predicate("COMPARISON", type, name).with("COMPARISON->FIRST_ARGUMENT", first);
        return second == null ? comparison : comparison.with("COMPARISON->SECOND_ARGUMENT", second);
    }
}
