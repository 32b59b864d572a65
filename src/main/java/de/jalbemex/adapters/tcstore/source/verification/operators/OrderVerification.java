/*
 * Checks that every sort specification of an ORDER operator uses an expression type the verifiers
 * accept. verifyOrder reads the specifications through Orders and hands them, via the iterable
 * overload, to the iterator overload that does the work. Each expression's Java type picks a
 * primitive cast verifier. Results are combined with and, except that an unsupported type returns
 * at once.
 */
package de.jalbemex.adapters.tcstore.source.verification.operators;

import static de.jalbemex.adapters.tcstore.source.verification.VerificationResult.SUCCESS;
import static de.jalbemex.adapters.tcstore.source.verification.VerificationResult.failure;
import static de.jalbemex.adapters.tcstore.source.verification.expressions.primitive.ExpressionVerification.verifyCastToBooleanFunction;
import static de.jalbemex.adapters.tcstore.source.verification.expressions.primitive.ExpressionVerification.verifyCastToCharFunction;
import static de.jalbemex.adapters.tcstore.source.verification.expressions.primitive.ExpressionVerification.verifyCastToDoubleFunction;
import static de.jalbemex.adapters.tcstore.source.verification.expressions.primitive.ExpressionVerification.verifyCastToIntFunction;
import static de.jalbemex.adapters.tcstore.source.verification.expressions.primitive.ExpressionVerification.verifyCastToLongFunction;
import static de.jalbemex.adapters.tcstore.source.verification.expressions.primitive.ExpressionVerification.verifyCastToStringFunction;
import static de.jalbemex.util.log.Messages.msgId;
import static de.jalbemex.util.log.Messages.newMessage;
import static de.jalbemex.util.records.metadata.FieldMetaDatas.getFieldMetaData;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.translation.expressions.constants.ConstantTranslation;
import de.jalbemex.adapters.tcstore.source.verification.VerificationResult;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.operators.Orders;
import de.jalbemex.relational.query.operators.Orders.SortSpecification;
import de.jalbemex.relational.query.operators.Orders.SortSpecifications;
import de.jalbemex.util.records.metadata.FieldMetaData;
import de.jalbemex.util.records.types.JavaTypes;

import java.util.Iterator;

public class OrderVerification {

	public static <K extends Comparable<K>> VerificationResult verifyOrder(Node operator, TranslationContext<K> ctx) {
		return verifySortSpecifications(Orders.getSortSpecifications(operator), ctx);
	}

	static <K extends Comparable<K>> VerificationResult verifySortSpecifications(SortSpecifications sortSpecifications, TranslationContext<K> ctx) {
		return verifySortSpecifications(sortSpecifications.iterator(), ctx);
	}

	/**
	 * Visits specifications in iteration order, folding each check into result starting from
	 * SUCCESS; an empty iterator gives SUCCESS.
	 */
	static <K extends Comparable<K>> VerificationResult verifySortSpecifications(Iterator<SortSpecification> sortSpecifications, TranslationContext<K> ctx) {
		VerificationResult result = SUCCESS;
		while (sortSpecifications.hasNext()) {
			SortSpecification sortSpecification = sortSpecifications.next();
			Node expression = sortSpecification.getExpression();
			// A constant sort key adds a failure but does not skip the type check below, unlike
			// the aggregation grouping check. One constant key can therefore contribute two
			// results.
			if (ConstantTranslation.isConstant(expression)) {
				result = result.and(failure(newMessage(msgId("WEPRME1968"))));
			}

			FieldMetaData fieldMetaData = getFieldMetaData(expression);
			JavaTypes.Type javaType = fieldMetaData.getRTMType().getJavaType();
			switch (javaType) {
			case BOOLEAN:
				result = result.and(verifyCastToBooleanFunction(expression, ctx));
				break;

			case INTEGER:
				result = result.and(verifyCastToIntFunction(expression, ctx, false));
				break;

			case LONG:
				result = result.and(verifyCastToLongFunction(expression, ctx, false));
				break;

			case DOUBLE:
				result = result.and(verifyCastToDoubleFunction(expression, ctx, false));
				break;

			// For STRING and CHARACTER, the cast check runs first, and a case-insensitive field
			// then adds a second failure on top of it. Aggregation grouping instead fails before
			// running any cast check.
			case STRING:
				result = result.and(verifyCastToStringFunction(expression, ctx));
				if (!fieldMetaData.isCaseSensitive()) {
					result = result.and(failure(newMessage(msgId("WEPRME2009"))));
				}
				break;

			case CHARACTER:
				result = result.and(verifyCastToCharFunction(expression, ctx));
				if (!fieldMetaData.isCaseSensitive()) {
					result = result.and(failure(newMessage(msgId("WEPRME2009"))));
				}
				break;

			// Any other type, BYTE_ARRAY included, returns only this failure at once. Results
			// gathered for earlier specifications are dropped, and later specifications are never
			// visited.
			default:
				return failure(newMessage(msgId("WEPRME1975"), javaType));
			}
		}
		return result;
	}

}
