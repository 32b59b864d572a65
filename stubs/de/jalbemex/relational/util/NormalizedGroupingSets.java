/*
 * Stand-in for the host query engine's API, which is not rebuilt here: the grouping sets of an aggregation.
 */
package de.jalbemex.relational.util;

public interface NormalizedGroupingSets {

    /** True for one grouping set of all group expressions, as in a plain GROUP BY. */
    boolean isSimple();
}
