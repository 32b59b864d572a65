/*
 * Stand-in for the host query engine's API, which is not rebuilt here: limit operators.
 */
package de.jalbemex.relational.query.operators;

import de.jalbemex.relational.query.Node;

public final class Limits {

    private static final String LIMIT_OFFSET = "LIMIT_OFFSET";
    private static final String LIMIT_COUNT = "LIMIT_COUNT";

    private Limits() {
    }

    public static Long getOffset(Node limit) {
        return (Long) limit.getMetaData().get(LIMIT_OFFSET);
    }

    /** The number of records to keep; -1 keeps all. */
    public static Long getCount(Node limit) {
        return (Long) limit.getMetaData().get(LIMIT_COUNT);
    }

    public static Node limit(Node input, long offset, long count) {
        return Operators.operator("LIMIT", input).with(LIMIT_OFFSET, offset).with(LIMIT_COUNT, count);
    }
}
