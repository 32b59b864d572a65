/*
 * Stand-in for the host query engine's API, which is not rebuilt here: AND, OR, NOT and IN.
 */
package de.jalbemex.relational.query.predicates;

import de.jalbemex.relational.query.Node;

public final class LogicalOperations {

    public enum Type { AND, OR, NOT, IN }

    private LogicalOperations() {
    }

    public static Type getType(Node operation) {
        return (Type) operation.getMetaData().get(Node.SUBTYPE);
    }

    /** The tested value of IN, its first child. */
    public static Node getMember(Node inOperation) {
        return inOperation.getChild(0);
    }

    /** The value list of IN, its second child. */
    public static Node getSet(Node inOperation) {
        return inOperation.getChild(1);
    }

    public static Node logicalOperation(Type type, Node... operands) {
        return Predicates.predicate("LOGICAL_OPERATION", type, type.name(), operands);
    }
}
