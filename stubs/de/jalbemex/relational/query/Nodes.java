/*
 * Stand-in for the host query engine's API, which is not rebuilt here: helpers on query plan nodes. A list of owned
 * nodes is held under keys of a common prefix and an index: "MAPPING->MAPPING_0", "MAPPING->MAPPING_1", ...
 */
package de.jalbemex.relational.query;

import de.jalbemex.util.graph.AbstractTraversals;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.metadata.MetaDataException;
import de.jalbemex.util.records.metadata.RecordMetaDatas;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public final class Nodes {

    public static final AbstractTraversals<Node> TRAVERSALS = new AbstractTraversals<>() {
        @Override
        protected List<Node> getChildren(Node node) {
            return node.streamChildren().collect(Collectors.toList());
        }
    };

    private Nodes() {
    }

    /** The node held under the key; it must be there. */
    public static Node getNode(Node node, String childRole) {
        Object child = node.getMetaData().get(childRole);
        if (!(child instanceof Node)) {
            throw new MetaDataException(Messages.noI18N("no " + childRole + " in " + typedNodeId(node)));
        }
        return (Node) child;
    }

    /** The nodes held under the prefix followed by an index, in the order of the index. */
    public static Stream<Node> streamNodes(Node node, String childRolePrefix) {
        return node.getMetaData().entrySet().stream()
                .filter(e -> e.getValue() instanceof Node && String.valueOf(e.getKey()).matches(Pattern.quote(childRolePrefix) + "\\d+"))
                .sorted(Comparator.comparingInt(e -> Integer.parseInt(String.valueOf(e.getKey()).substring(childRolePrefix.length()))))
                .map(e -> (Node) e.getValue());
    }

    public static Iterator<Node> getNodes(Node node, String childRolePrefix) {
        return streamNodes(node, childRolePrefix).iterator();
    }

    public static int countNodes(Node node, String childRolePrefix) {
        return (int) streamNodes(node, childRolePrefix).count();
    }

    /** Puts the nodes under the prefix followed by their index; returns the owner. */
    public static Node withNodes(Node owner, String childRolePrefix, List<Node> nodes) {
        IntStream.range(0, nodes.size()).forEach(i -> owner.with(childRolePrefix + i, nodes.get(i)));
        return owner;
    }

    public static String typedNodeId(Node node) {
        return node.getMetaData().get(Node.TYPE) + "#" + Integer.toHexString(System.identityHashCode(node));
    }

    /** The types of the node and of its children, nested: "LIMIT(ORDER(SOURCE))". */
    public static String toSimplifiedString(Node node) {
        return node.getMetaData().get(Node.TYPE) + (node.getNumberOfChildren() == 0 ? ""
                : node.streamChildren().map(Nodes::toSimplifiedString).collect(Collectors.joining(", ", "(", ")")));
    }

    /**
     * Moves the operator above the sub-query into it, as the host does once the sub-query's source supports that
     * operator: P(S(C)) becomes S(P(C)), and S takes P's record metadata.
     */
    public static void pushBelow(Node subQuery) {
        Node operator = subQuery.getParent(0);
        Node above = operator.getParent(0);
        Node child = subQuery.getChild(0);
        operator.relink(subQuery, child);
        subQuery.relink(child, operator);
        above.relink(operator, subQuery);
        subQuery.with(RecordMetaDatas.RECORD_META_DATA, RecordMetaDatas.getRecordMetaData(operator));
    }
}
