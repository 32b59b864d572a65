/*
 * Stand-in for the host query engine's API, which is not rebuilt here: walks over the nodes of a graph, from a node to its
 * children.
 */
package de.jalbemex.util.graph;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

public abstract class AbstractTraversals<N> {

    public enum NodeVisitResult { CONTINUE, TERMINATE }

    public interface NodeVisitor<N> {

        NodeVisitResult visit(N node, List<N> path, Set<N> visited);
    }

    protected abstract List<N> getChildren(N node);

    /** Folds the graph from the leaves up: each node's result is made of the node and its children's results, in order. */
    public <R> R traverseTopDownToLeafs(N start, BiFunction<N, List<R>, R> combine) {
        List<R> childResults = new ArrayList<>();
        for (N child : getChildren(start)) {
            childResults.add(traverseTopDownToLeafs(child, combine));
        }
        return combine.apply(start, childResults);
    }

    /** Visits each node once, a node before its children, until a visit answers TERMINATE. */
    public void walkTopDown(N start, NodeVisitor<N> visitor) {
        walkTopDown(start, new ArrayList<>(), new HashSet<>(), visitor);
    }

    private boolean walkTopDown(N node, List<N> path, Set<N> visited, NodeVisitor<N> visitor) {
        if (!visited.add(node)) {
            return true;
        }
        path.add(node);
        boolean goOn = visitor.visit(node, path, visited) == NodeVisitResult.CONTINUE;
        for (N child : getChildren(node)) {
            goOn = goOn && walkTopDown(child, path, visited, visitor);
        }
        path.remove(path.size() - 1);
        return goOn;
    }
}
