/*
 * Stand-in for the host query engine's API, which is not rebuilt here: order operators and their sort specifications.
 */
package de.jalbemex.relational.query.operators;

import de.jalbemex.relational.query.Node;
import de.jalbemex.util.records.metadata.FieldMetaDatas;

import java.util.Iterator;
import java.util.List;

public final class Orders {

    private static final String SORT_SPECIFICATIONS = "SORT_SPECIFICATIONS";

    private Orders() {
    }

    /** One sort key: an expression, its direction, and where nulls go. */
    public static final class SortSpecification {

        private final Node expression;
        private final boolean ascending;
        private final boolean nullsFirst;

        public SortSpecification(Node expression, boolean ascending, boolean nullsFirst) {
            this.expression = expression;
            this.ascending = ascending;
            this.nullsFirst = nullsFirst;
        }

        public Node getExpression() {
            return expression;
        }

        public boolean isAscending() {
            return ascending;
        }

        public boolean isNullsFirst() {
            return nullsFirst;
        }

        @Override
        public String toString() {
            return FieldMetaDatas.getFieldMetaData(expression).getName() + (ascending ? " ASC" : " DESC") + (nullsFirst ? " NULLS FIRST" : " NULLS LAST");
        }
    }

    /** The sort keys of an order: iterable any number of times, and itself an iterator over them once. */
    public static final class SortSpecifications implements Iterable<SortSpecification>, Iterator<SortSpecification> {

        private final List<SortSpecification> specifications;
        private final Iterator<SortSpecification> cursor;

        private SortSpecifications(List<SortSpecification> specifications) {
            this.specifications = specifications;
            this.cursor = specifications.iterator();
        }

        @Override
        public Iterator<SortSpecification> iterator() {
            return specifications.iterator();
        }

        @Override
        public boolean hasNext() {
            return cursor.hasNext();
        }

        @Override
        public SortSpecification next() {
            return cursor.next();
        }

        @Override
        public String toString() {
            return specifications.toString();
        }
    }

    @SuppressWarnings("unchecked")
    public static SortSpecifications getSortSpecifications(Node order) {
        return new SortSpecifications((List<SortSpecification>) order.getMetaData().get(SORT_SPECIFICATIONS));
    }

    public static Node order(Node input, SortSpecification... specifications) {
        return Operators.operator("ORDER", input).with(SORT_SPECIFICATIONS, List.of(specifications));
    }
}
