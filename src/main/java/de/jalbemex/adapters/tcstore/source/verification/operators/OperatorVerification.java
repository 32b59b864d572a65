/*
 * Dispatches an operator node to the verifier for its type, as returned by Operators.getType.
 * SOURCE, SELECTION, DISTINCT, MAPPING, IDENTITY, AGGREGATION, ORDER and LIMIT each go to their
 * own verifier class. The long list of other named types, and any type not named at all, fail with
 * the same message.
 */
package de.jalbemex.adapters.tcstore.source.verification.operators;

import static de.jalbemex.adapters.tcstore.source.verification.VerificationResult.failure;
import static de.jalbemex.util.log.Messages.msgId;
import static de.jalbemex.util.log.Messages.newMessage;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.verification.VerificationResult;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.operators.Operators;

public class OperatorVerification {

	public static <K extends Comparable<K>> VerificationResult verifyOperator(Node operator, TranslationContext<K> ctx) {

		String type = Operators.getType(operator);
		switch (type) {
        case "SOURCE":
    		return SourceVerification.verifySource(operator, ctx);

        case "SELECTION":
    		return SelectionVerification.verifySelection(operator, ctx);

		// These types have no verifier and are rejected outright. RENAMING is among them, even
		// though MappingVerification walks past RENAMING nodes when it inspects neighbouring
		// operators.
		case "EXTERNAL_SUBQUERY":
		case "EQUIVALENCE":
		case "EXCEPT":
		case "INTERSECT":
    	case "PROJECTION":
    	case "RENAMING":
		case "JOIN":
		case "UNION":
		case "MATCHING":
		case "WINDOW_FUNCTION_OPERATOR":
		case "WINDOW":
		case "RECURSION":
    	case "TIME_SHIFT":
    	case "ENUMERATION":
    	case "REPOSITORY_ENTRY":
    	case "RANDOM":
    	case "SCALAR":
    	case "FILE":
    	case "SOCKET":
    	case "SET_OPERATOR":
    	case "STREAM":
    	case "USER_DEFINED_OPERATOR":
			return failure(newMessage(msgId("WEPRME1967")));

        case "DISTINCT":
    		return DistinctVerification.verifyDistinct(operator, ctx);

        case "MAPPING":
    		return MappingVerification.verifyMapping(operator, ctx);

        case "IDENTITY":
    		return IdentityVerification.verifyIdentity(operator, ctx);

        case "AGGREGATION":
    		return AggregationVerification.verifyAggregation(operator, ctx);

        case "ORDER":
    		return OrderVerification.verifyOrder(operator, ctx);

        case "LIMIT":
    		return LimitVerification.verifyLimit(operator, ctx);

    	}

		// Reached only by a type that matches no case, since every case returns; it yields the
		// same failure as the rejected list.
		return failure(newMessage(msgId("WEPRME1967")));
	}


}
