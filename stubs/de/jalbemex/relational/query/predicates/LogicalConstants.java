/*
 * Stand-in for the host query engine's API, which is not rebuilt here: the predicates TRUE and FALSE.
 */
package de.jalbemex.relational.query.predicates;

import de.jalbemex.relational.query.Node;

public final class LogicalConstants {

    public enum Type { TRUE, FALSE }

    private LogicalConstants() {
    }

    public static Type getType(Node predicate) {
        return (Type) predicate.getMetaData().get(Node.SUBTYPE);
    }

    public static Node logicalConstant(Type type) {
        return Predicates.predicate("LOGICAL_CONSTANT", type, type.name());
    }
}
