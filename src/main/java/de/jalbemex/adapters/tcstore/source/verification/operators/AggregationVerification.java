/*
 * Decides whether an aggregation operator node is accepted, returning a VerificationResult that is
 * either SUCCESS or carries failure messages. verifyAggregation first rejects several operator
 * shapes outright, then picks a path by whether any group expressions exist. Both paths check
 * every aggregate through AggregateVerification. The grouped path also checks each group
 * expression: simple fields go to the Optional cast verifiers and other expressions to the
 * primitive cast verifiers. All results are folded together with and.
 */
package de.jalbemex.adapters.tcstore.source.verification.operators;

import static de.jalbemex.adapters.tcstore.source.verification.expressions.optional.OptionalExpressionVerification.verifyCastToBooleanOptionalFunction;
import static de.jalbemex.adapters.tcstore.source.verification.expressions.optional.OptionalExpressionVerification.verifyCastToBytesOptionalFunction;
import static de.jalbemex.adapters.tcstore.source.verification.expressions.optional.OptionalExpressionVerification.verifyCastToCharOptionalFunction;
import static de.jalbemex.adapters.tcstore.source.verification.expressions.optional.OptionalExpressionVerification.verifyCastToDoubleOptionalFunction;
import static de.jalbemex.adapters.tcstore.source.verification.expressions.optional.OptionalExpressionVerification.verifyCastToIntOptionalFunction;
import static de.jalbemex.adapters.tcstore.source.verification.expressions.optional.OptionalExpressionVerification.verifyCastToLongOptionalFunction;
import static de.jalbemex.adapters.tcstore.source.verification.expressions.optional.OptionalExpressionVerification.verifyCastToStringOptionalFunction;
import static de.jalbemex.adapters.tcstore.source.verification.expressions.primitive.ExpressionVerification.verifyCastToBooleanFunction;
import static de.jalbemex.adapters.tcstore.source.verification.expressions.primitive.ExpressionVerification.verifyCastToBytesFunction;
import static de.jalbemex.adapters.tcstore.source.verification.expressions.primitive.ExpressionVerification.verifyCastToCharFunction;
import static de.jalbemex.adapters.tcstore.source.verification.expressions.primitive.ExpressionVerification.verifyCastToDoubleFunction;
import static de.jalbemex.adapters.tcstore.source.verification.expressions.primitive.ExpressionVerification.verifyCastToIntFunction;
import static de.jalbemex.adapters.tcstore.source.verification.expressions.primitive.ExpressionVerification.verifyCastToLongFunction;
import static de.jalbemex.adapters.tcstore.source.verification.expressions.primitive.ExpressionVerification.verifyCastToStringFunction;
import static de.jalbemex.relational.query.operators.Aggregations.getGroupingSets;
import static de.jalbemex.util.log.Messages.msgId;
import static de.jalbemex.util.log.Messages.newMessage;
import static de.jalbemex.util.records.metadata.FieldMetaDatas.getFieldMetaData;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.translation.expressions.constants.ConstantTranslation;
import de.jalbemex.adapters.tcstore.source.translation.expressions.primitive.ExpressionTranslation;
import de.jalbemex.adapters.tcstore.source.verification.VerificationResult;
import de.jalbemex.adapters.tcstore.source.verification.expressions.aggregates.AggregateVerification;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.Nodes;
import de.jalbemex.util.misc.Iterators;
import de.jalbemex.util.records.metadata.FieldMetaData;

import java.util.Collections;
import java.util.List;

public class AggregationVerification {

	/**
	 * The checks run in a fixed order, and the first one that trips returns a single failure
	 * without looking further. They reject a PREDICATE entry in the operator metadata, then
	 * grouping sets that are not simple, then any GROUPING_ child node. Only an operator that
	 * passes all three reaches the aggregate and group-expression checks.
	 */
	public static <K extends Comparable<K>> VerificationResult verifyAggregation(Node operator, TranslationContext<K> ctx) {
		if (operator.getMetaData().contains("AGGREGATION->PREDICATE")) {
			return VerificationResult.failure(newMessage(msgId("WEPRME1963")));
		}

		if (!getGroupingSets(operator).isSimple()) {
			return VerificationResult.failure(newMessage(msgId("WEPRME1977")));
		}

		if (Nodes.countNodes(operator, "AGGREGATION->GROUPING_") > 0) {
			return VerificationResult.failure(newMessage(msgId("WEPRME1978")));
		}

		// A count of zero group expression nodes selects the path that checks aggregates only; one
		// or more selects the path that also checks each group expression.
		if (Nodes.countNodes(operator, "AGGREGATION->GROUP_EXPRESSION_") == 0) {
			return verifySimpleAggregation(operator, ctx);
		} else {
			return verifyGroupAndAggregation(operator, ctx);
		}
	}

	/**
	 * Delegates entirely to verifyAggregates, so an aggregation without group expressions still
	 * fails when it has no aggregates.
	 */
	private static <K extends Comparable<K>> VerificationResult verifySimpleAggregation(Node operator, TranslationContext<K> ctx) {
		return verifyAggregates(operator, ctx);
	}

	private static <K extends Comparable<K>> VerificationResult verifyGroupAndAggregation(Node operator, TranslationContext<K> ctx) {

		// Aggregates are checked first, and each group expression's result is then combined onto
		// this value with and rather than replacing it.
		VerificationResult result = verifyAggregates(operator, ctx);

		List<Node> groupExpressions = Iterators.toList(Nodes.getNodes(operator, "AGGREGATION->GROUP_EXPRESSION_"));
		// Reversing the list makes the loop visit group expressions last to first relative to
		// getNodes, which fixes the order in which their results are combined.
		Collections.reverse(groupExpressions);

		for (Node groupExpr : groupExpressions) {
			// A constant group expression adds a failure and, through continue, skips the type
			// check. The loop keeps going, so every group expression is looked at rather than
			// stopping at the first failure.
			if (ConstantTranslation.isConstant(groupExpr)) {
				result = result.and(VerificationResult.failure(newMessage(msgId("WEPRME1964"))));
				continue;
			}

			// Simple field references go to the Optional-returning cast verifiers; any other
			// expression goes to the primitive ones.
			result = result.and(ExpressionTranslation.isSimpleField(groupExpr) ? verifySimpleField(groupExpr, ctx) : verifyComplexExpression(groupExpr, ctx));

		}

		return result;
	}

	/**
	 * Picks the primitive cast verifier that matches the Java type in the expression's metadata.
	 * For STRING and CHARACTER, a case-insensitive field fails before any cast check runs.
	 * BYTE_ARRAY is accepted here, while OrderVerification has no case for it. Any other type
	 * fails with a message carrying the runtime type and the field name.
	 */
	private static <K extends Comparable<K>> VerificationResult verifyComplexExpression(Node groupExpr, TranslationContext<K> ctx) {
		FieldMetaData fmd = getFieldMetaData(groupExpr);

		switch (fmd.getRTMType().getJavaType()) {
		case BOOLEAN:
			return verifyCastToBooleanFunction(groupExpr, ctx);

		case INTEGER:
			return verifyCastToIntFunction(groupExpr, ctx, false);

		case LONG:
			return verifyCastToLongFunction(groupExpr, ctx, false);

		case DOUBLE:
			return verifyCastToDoubleFunction(groupExpr, ctx, false);

		case STRING:
			if (!getFieldMetaData(groupExpr).isCaseSensitive()) {
				return VerificationResult.failure(newMessage(msgId("WEPRME1994")));
			}
			return verifyCastToStringFunction(groupExpr, ctx);

		case CHARACTER:
			if (!getFieldMetaData(groupExpr).isCaseSensitive()) {
				return VerificationResult.failure(newMessage(msgId("WEPRME1994")));
			}
			return verifyCastToCharFunction(groupExpr, ctx);

		case BYTE_ARRAY:
			return verifyCastToBytesFunction(groupExpr, ctx);

		default:
			return VerificationResult.failure(newMessage(msgId("WEPRME1969"), fmd.getRTMType(), fmd.getName()));
		}

	}

	/**
	 * Mirrors verifyComplexExpression, with the same type cases and the same case-sensitivity
	 * rule, but each case calls the Optional variant of the cast verifier.
	 */
	private static <K extends Comparable<K>> VerificationResult verifySimpleField(Node groupExpr, TranslationContext<K> ctx) {
		FieldMetaData fmd = getFieldMetaData(groupExpr);

		switch (fmd.getRTMType().getJavaType()) {
		case BOOLEAN:
			return verifyCastToBooleanOptionalFunction(groupExpr, ctx);

		case INTEGER:
			return verifyCastToIntOptionalFunction(groupExpr, ctx, false);

		case LONG:
			return verifyCastToLongOptionalFunction(groupExpr, ctx, false);

		case DOUBLE:
			return verifyCastToDoubleOptionalFunction(groupExpr, ctx, false);

		case STRING:
			if (!getFieldMetaData(groupExpr).isCaseSensitive()) {
				return VerificationResult.failure(newMessage(msgId("WEPRME1994")));
			}
			return verifyCastToStringOptionalFunction(groupExpr, ctx);

		case CHARACTER:
			if (!getFieldMetaData(groupExpr).isCaseSensitive()) {
				return VerificationResult.failure(newMessage(msgId("WEPRME1994")));
			}
			return verifyCastToCharOptionalFunction(groupExpr, ctx);

		case BYTE_ARRAY:
			return verifyCastToBytesOptionalFunction(groupExpr, ctx);

		default:
			return VerificationResult.failure(newMessage(msgId("WEPRME1969"), fmd.getRTMType(), fmd.getName()));
		}

	}

	/**
	 * An aggregation must contain at least one AGGREGATE_ node, and zero fails immediately.
	 * Otherwise every aggregate is verified and reduced with and, starting from SUCCESS, so each
	 * aggregate's result is combined in stream order.
	 */
	private static <K extends Comparable<K>> VerificationResult verifyAggregates(Node operator, TranslationContext<K> ctx) {
		if (Nodes.countNodes(operator, "AGGREGATION->AGGREGATE_") == 0) {
			return VerificationResult.failure(newMessage(msgId("WEPRME1966")));
		}

		return Nodes
				.streamNodes(operator, "AGGREGATION->AGGREGATE_")
				.map(agg -> AggregateVerification.verifyAggregate(agg, ctx))
				.reduce(VerificationResult.SUCCESS, VerificationResult::and);
	}
}
