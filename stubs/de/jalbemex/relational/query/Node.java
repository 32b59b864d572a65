/*
 * Stand-in for the host query engine's API, which is not rebuilt here: a node of a query plan: its ordered children
 * (the inputs of an operator, the operands of an expression), its parents, and its metadata. An owned
 * expression or predicate is not a child: it is held in the metadata under "OWNER->ROLE".
 */
package de.jalbemex.relational.query;

import de.jalbemex.util.metadata.CompositeMetaData;
import de.jalbemex.util.metadata.MetaDataProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public class Node implements MetaDataProvider<CompositeMetaData<Object, Object>> {

    /** The metadata keys of the node's type and of its sub-type (e.g. the kind of comparison). */
    public static final String TYPE = "TYPE";
    public static final String SUBTYPE = "SUBTYPE";

    private final List<Node> children = new ArrayList<>();
    private final List<Node> parents = new ArrayList<>();
    private final CompositeMetaData<Object, Object> metaData = new CompositeMetaData<>();

    /** A node of the given type over the given children; each child gets this node as a parent. */
    public Node(String type, Node... children) {
        metaData.put(TYPE, type);
        for (Node child : children) {
            this.children.add(child);
            child.parents.add(this);
        }
    }

    /** Puts a metadata entry; returns this node. */
    public Node with(Object key, Object value) {
        metaData.put(key, value);
        return this;
    }

    /** Puts the new child in the place of the old one, and this node in the place of the new child's parent. */
    void relink(Node oldChild, Node newChild) {
        children.set(children.indexOf(oldChild), newChild);
        newChild.parents.clear();
        newChild.parents.add(this);
    }

    public Node getChild(int index) {
        return children.get(index);
    }

    public Iterator<Node> getChildren() {
        return children.iterator();
    }

    public Stream<Node> streamChildren() {
        return children.stream();
    }

    public int getNumberOfChildren() {
        return children.size();
    }

    public Node getParent(int index) {
        return parents.get(index);
    }

    public int getNumberOfParents() {
        return parents.size();
    }

    @Override
    public CompositeMetaData<Object, Object> getMetaData() {
        return metaData;
    }

    @Override
    public String toString() {
        return Nodes.toSimplifiedString(this);
    }
}
