/*
 * Decides whether a mapping operator is accepted by checking its mapping entries and the operator
 * chain around it. verifyMapping runs three checks in order and returns on the first failure.
 * Every MAPPING_ entry must pass TYPE_CHECK, and the chain below must reach SOURCE without meeting
 * AGGREGATION. Finally, no operator above may depend on the projected schema. The two public
 * helpers walk single-parent and single-child chains recursively.
 */
package de.jalbemex.adapters.tcstore.source.verification.operators;

import static de.jalbemex.relational.query.Nodes.streamNodes;
import static de.jalbemex.relational.query.expressions.Fields.TYPE_CHECK;
import static de.jalbemex.util.log.Messages.msgId;
import static de.jalbemex.util.log.Messages.newMessage;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.verification.VerificationResult;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.Nodes;
import de.jalbemex.relational.query.operators.Operators;

public class MappingVerification {

	public static <K extends Comparable<K>> VerificationResult verifyMapping(Node operator, TranslationContext<K> ctx) {

		// Because anyMatch runs on the negated predicate, one entry failing TYPE_CHECK is enough
		// to reject the whole mapping.
		if (streamNodes(operator, "MAPPING->MAPPING_").anyMatch(TYPE_CHECK.negate())) {
			return VerificationResult.failure(newMessage(msgId("WEPRME1980")));
		}

		if (!allChildNodesAreSchemaPreserving(operator)) {
			return VerificationResult.failure(newMessage(msgId("WEPRME1981")));
		}

		if (anyParentDependsOnProjectedSchema(operator)) {
			return VerificationResult.failure(newMessage(msgId("WEPRME1982")));
		}

		return VerificationResult.SUCCESS;
	}

	/**
	 * Walks upward one parent at a time. An AGGREGATION parent ends the walk with false, and a
	 * DISTINCT parent ends it with true. A RENAMING parent with no parent of its own ends it with
	 * false. Every other type, listed or not, continues from that parent. Example: a MAPPING whose
	 * parent is ORDER, whose parent is DISTINCT, gives true.
	 */
	public static boolean anyParentDependsOnProjectedSchema(Node operator) {
		assert operator.getNumberOfParents() == 1 : "Operator is expected to have exactly one parent node: " + Nodes.typedNodeId(operator);

		Node parent = operator.getParent(0);
		switch (Operators.getType(parent)) {
		case "AGGREGATION":
			return false;

		case "DISTINCT":
			return true;

		case "RENAMING":
			return parent.getNumberOfParents() > 0 && anyParentDependsOnProjectedSchema(parent);

		case "LIMIT":
		case "MAPPING":
		case "ORDER":
		case "SELECTION":
		case "SOURCE":
		default:
			return anyParentDependsOnProjectedSchema(parent);
		}

	}

	/**
	 * Walks down through the only child until it reaches SOURCE, which gives true, or AGGREGATION,
	 * which gives false; every other type recurses. Example: the chain MAPPING → SELECTION →
	 * SOURCE returns true.
	 */
	public static boolean allChildNodesAreSchemaPreserving(Node operator) {
		assert operator.getNumberOfChildren() == 1 : "Operator is expected to have exactly one child node: " + Nodes.typedNodeId(operator);

		Node child = operator.getChild(0);
		switch (Operators.getType(child)) {
		case "AGGREGATION":
			return false;

		case "SOURCE":
			return true;

		case "DISTINCT":
		case "LIMIT":
		case "MAPPING":
		case "ORDER":
		case "SELECTION":
		case "RENAMING":
		default:
			return allChildNodesAreSchemaPreserving(child);
		}
	}
}
