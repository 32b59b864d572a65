/*
 * Stand-in for the host query engine's API, which is not rebuilt here: aggregate expressions.
 */
package de.jalbemex.relational.query.expressions;

import de.jalbemex.relational.query.Node;
import de.jalbemex.util.records.types.RTMType;

public final class Aggregates {

    public enum Type {
        COUNT, MINIMUM, MAXIMUM, SUM, AVERAGE, STANDARD_DEVIATION_SAMPLE, STANDARD_DEVIATION_POPULATION, VARIANCE_SAMPLE, VARIANCE_POPULATION
    }

    public enum Mode { ALL }

    private Aggregates() {
    }

    public static Type getType(Node aggregate) {
        return (Type) aggregate.getMetaData().get(Node.SUBTYPE);
    }

    /** The stand-in builds aggregates over all values only. */
    public static Mode getMode(Node aggregate) {
        return Mode.ALL;
    }

    /** An aggregate over all values (mode ALL) of its argument. */
    public static Node aggregate(Type type, RTMType resultType, String name, Node argument) {
        return Expressions.expression("AGGREGATE", type, resultType, name, argument);
    }
}
