/*
 * Stand-in for the host query engine's API, which is not rebuilt here: an equality of strings, given by an order in which equal strings compare as 0.
 */
package de.jalbemex.util.functional.predicates.binary.equals;

import java.util.Comparator;

public final class StringEquals implements Comparator<String> {

    public static final StringEquals CASE_INSENSITIVE_INSTANCE = new StringEquals(String.CASE_INSENSITIVE_ORDER);

    private final Comparator<String> order;

    private StringEquals(Comparator<String> order) {
        this.order = order;
    }

    @Override
    public int compare(String a, String b) {
        return order.compare(a, b);
    }
}
