/*
 * Tests the operator verification that decides whether an operator under an external sub-query can
 * be run by the store. Each check wraps the operator in an EXTERNAL_SUBQUERY node under a RENAMING
 * root and verifies it. The failures are joined into a single message, which is empty when nothing
 * is refused. Accepted shapes are checked next to refused ones built from the same source.
 */
package de.jalbemex.adapters.tcstore.source.verification;

import static de.jalbemex.relational.query.predicates.Comparisons.comparison;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.jalbemex.adapters.tcstore.TCStoreConfiguration;
import de.jalbemex.adapters.tcstore.source.People;
import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.verification.operators.OperatorVerification;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.expressions.Aggregates;
import de.jalbemex.relational.query.expressions.Constants;
import de.jalbemex.relational.query.expressions.Fields;
import de.jalbemex.relational.query.expressions.Operations;
import de.jalbemex.relational.query.operators.Aggregations;
import de.jalbemex.relational.query.operators.Mappings;
import de.jalbemex.relational.query.operators.Operators;
import de.jalbemex.relational.query.operators.Orders;
import de.jalbemex.relational.query.operators.Selections;
import de.jalbemex.relational.query.predicates.Comparisons;
import de.jalbemex.util.log.LocalizableMessageList;
import de.jalbemex.util.records.types.RTMType;

import java.util.List;

import org.junit.Test;

public class OperatorVerificationTest {

    private final TCStoreConfiguration<Integer> config = People.configuration(People.dataset());
    private final Node source = People.source(config);
    /**
     * Verification runs without a translator supplier, so it is given null.
     */
    private final TranslationContext<Integer> ctx = new TranslationContext<>(config, null, false);

    /** The failures of verifying the operator, which stands in a sub-query under a renaming root. */
    private String failures(Node operator) {
        // Building the wrappers around the operator is what places it under the sub-query, and the
        // root node itself is not kept.
        Operators.operator("RENAMING", Operators.operator("EXTERNAL_SUBQUERY", operator));
        // With no failures the list's message is the empty string, which the accepted cases
        // assert.
        return new LocalizableMessageList(OperatorVerification.verifyOperator(operator, ctx).failures()).getMessage();
    }

    private Node count() {
        return Aggregates.aggregate(Aggregates.Type.COUNT, RTMType.LONG, "COUNT(*)", Constants.constant(Constants.STAR, null));
    }

    @Test
    public void whatTheStoreCannotRunIsRefused() {
        Node age = Fields.field(source, "age");

        // The message names both fields and the comparison, so the full text is asserted.
        assertEquals("WEPRME1950: age GREATER visits",
                     failures(Selections.selection(source, comparison(Comparisons.Type.GREATER, age, Fields.field(source, "visits")))));
        assertEquals("WEPRME1980", failures(Mappings.mapping(source,
                Operations.operation(Operations.Type.ADDITION, RTMType.INTEGER, "age + 1", age, Constants.constant(1, RTMType.INTEGER)))));
        // An aggregation that carries a predicate on an aggregate, here COUNT(*) > 1, is refused.
        // The same aggregation without the predicate is accepted below.
        assertEquals("WEPRME1963", failures(Aggregations.aggregation(source, List.of(), List.of(count()))
                .with("AGGREGATION->PREDICATE", comparison(Comparisons.Type.GREATER, count(), Constants.constant(1L, RTMType.LONG)))));
        // Only the prefix is checked for a constant sort key, because the message carries more
        // text after the id.
        String constantKey = failures(Orders.order(source, new Orders.SortSpecification(Constants.constant(1, RTMType.INTEGER), true, true)));
        assertTrue(constantKey, constantKey.startsWith("WEPRME1968"));
    }

    @Test
    public void whatTheStoreCanRunIsAccepted() {
        assertEquals("", failures(Selections.selection(source, comparison(Comparisons.Type.GREATER, Fields.field(source, "age"),
                                                                           Constants.constant(30, RTMType.INTEGER)))));
        assertEquals("", failures(Mappings.mapping(source, Fields.field(source, "name"))));
        assertEquals("", failures(Aggregations.aggregation(source, List.of(Fields.field(source, "city")), List.of(count()))));
    }

    @Test
    public void aRefusedConstantGroupKeyLeavesOtherVerificationsAlone() {
        // A constant group key is refused on its own, and the COUNT(*) beside it adds no failure.
        assertEquals("WEPRME1964", failures(Aggregations.aggregation(source, List.of(Constants.constant("a", RTMType.STRING)), List.of(count()))));

        assertTrue(VerificationResult.SUCCESS.isVerificationSuccess());
        // A later verification of an order by a field still yields no failure, so the earlier
        // refusal left nothing behind.
        assertEquals("", failures(Orders.order(source, new Orders.SortSpecification(Fields.field(source, "age"), true, true))));
    }
}
