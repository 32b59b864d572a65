/*
 * Verifies a BOOLEAN_EXPRESSION predicate by taking its single EXPRESSION child and checking that
 * the child can be cast to a boolean.
 */
package de.jalbemex.adapters.tcstore.source.verification.predicates;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.translation.expressions.constants.ConstantTranslation;
import de.jalbemex.adapters.tcstore.source.verification.VerificationResult;
import de.jalbemex.adapters.tcstore.source.verification.expressions.constants.ConstantVerification;
import de.jalbemex.adapters.tcstore.source.verification.expressions.primitive.ExpressionVerification;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.Nodes;

public class BooleanExpressionVerification {

	static <K extends Comparable<K>> VerificationResult verify(final Node predicate,
			final TranslationContext<K> ctx) {
		final Node expression = Nodes.getNode(predicate, "BOOLEAN_EXPRESSION->EXPRESSION");
		// A constant is checked by its value, and any other node is checked as a function that
		// yields a boolean, so literals and computed expressions each get their own cast check.
		if (ConstantTranslation.isConstant(expression)) {
			return ConstantVerification.verifyCastToConstantBoolean(expression, ctx);
		} else {
			return ExpressionVerification.verifyCastToBooleanFunction(expression, ctx);
		}
	}

}
