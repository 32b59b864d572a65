/*
 * Verifies a comparison predicate by working out the Java type both sides share and handing the
 * node to the verifier for that type. The left and right types come from each argument's field
 * metadata. IS and IS_NOT have no second argument, so the left type alone decides the verifier and
 * the right argument stays null. nullComparisonResult is the shared outcome the per-type verifiers
 * use when a constant side has no value.
 */
package de.jalbemex.adapters.tcstore.source.verification.predicates.comparisons;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.translation.predicates.PredicateTranslation;
import de.jalbemex.adapters.tcstore.source.verification.VerificationResult;
import de.jalbemex.adapters.tcstore.source.verification.predicates.PredicateVerification;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.Nodes;
import de.jalbemex.relational.query.predicates.Comparisons;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.metadata.FieldMetaDatas;
import de.jalbemex.util.records.types.JavaTypes;

public class ComparisonVerification {

	public static <K extends Comparable<K>, E extends Comparable<E>> VerificationResult verify(
			final Node comparison, final TranslationContext<K> ctx) {
		// The left argument is read for every comparison type, including IS and IS_NOT.
		final Node leftArgument = Nodes.getNode(comparison, "COMPARISON->FIRST_ARGUMENT");
		final JavaTypes.Type leftType = FieldMetaDatas.getFieldMetaData(leftArgument).getJavaType();

		final Comparisons.Type type = Comparisons.getType(comparison);
		final Node rightArgument;
		final JavaTypes.Type rightType;
		final JavaTypes.Type commonType;
		// For IS and IS_NOT, the right argument and right type stay null, and the common type is
		// simply the left type.
		if (type == Comparisons.Type.IS || type == Comparisons.Type.IS_NOT) {
			rightArgument = null;
			rightType = null;
			commonType = leftType;
		} else {
			rightArgument = Nodes.getNode(comparison, "COMPARISON->SECOND_ARGUMENT");
			rightType = FieldMetaDatas.getFieldMetaData(rightArgument).getJavaType();
			// The common type comes from PredicateTranslation, so the verifier chosen here follows
			// the same type the translation uses.
			commonType = PredicateTranslation.getCommonSuperType(leftType, rightType);
		}

		// With no common type the comparison is treated as a null comparison. That reduces to
		// verifyBooleanConstant(false), which succeeds, so it does not fail verification. An IS
		// with a left type of null also ends here.
		if (commonType == null) {
			return nullComparisonResult(ctx);
		}

		// Each common type selects exactly one verifier, and that verifier receives the original
		// argument nodes and the comparison type.
		switch (commonType) {
		case CHARACTER:
			return CharComparisonVerification.verify(ctx, comparison, leftArgument, rightArgument, type);

		case BOOLEAN:
			return BooleanComparisonVerification.verify(ctx, comparison, leftArgument, rightArgument, type);

		case BYTE_ARRAY:
			return BytesComparisonVerification.verify(ctx, comparison, leftArgument, rightArgument, type);

		case DOUBLE:
			return DoubleComparisonVerification.verify(ctx, comparison, leftArgument, rightArgument, type);

		case INTEGER:
			return IntComparisonVerification.verify(ctx, comparison, leftArgument, rightArgument, type);

		case LONG:
			return LongComparisonVerification.verify(ctx, comparison, leftArgument, rightArgument, type);

		case STRING:
			return StringComparisonVerification.verify(ctx, comparison, leftArgument, rightArgument, type);

		// Any other common type fails with a message built from the common type and the comparison
		// type joined by a dot.
		default:
			return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1951"),
					new Object[] { commonType + "." + Comparisons.getType(comparison) }));
		}
	}

	/**
	 * A comparison that can never match is verified as the constant false, which is the same check
	 * a FALSE logical constant goes through.
	 */
	static <K extends Comparable<K>> VerificationResult nullComparisonResult(final TranslationContext<K> ctx) {
		return PredicateVerification.verifyBooleanConstant(false, ctx);
	}

}
