/*
 * Stand-in for the host query engine's API, which is not rebuilt here: window function operators; the stand-in builds none of them, so these attributes are never set.
 */
package de.jalbemex.relational.query.operators;

import de.jalbemex.relational.query.Node;

import java.util.List;

public final class WindowFunctionOperators {

    private WindowFunctionOperators() {
    }

    public interface WindowSpecification {

        List<Node> getPartitionExpressions();

        List<Orders.SortSpecification> getSortSpecifications();

        Object getFrame();
    }

    public static WindowSpecification getWindowSpecification(Node node) {
        return (WindowSpecification) node.getMetaData().get("WINDOW_SPECIFICATION");
    }
}
