/*
 * Evaluates a BOOLEAN-typed expression tree that is expected to be constant into an
 * Optional<Boolean>, which is empty when the constant is null. translateExpression dispatches on
 * the expression kind. Constants go to ConstantTranslation.translateConstant, renamed fields are
 * unwrapped, and functions go to translateFunction. translateFunction accepts only CAST_AS and
 * passes it on to translateCast. Every other kind throws RTMIllegalStateException carrying the
 * kind and the field name.
 */
package de.jalbemex.adapters.tcstore.source.translation.expressions.constants;

import de.jalbemex.adapters.tcstore.source.translation.Assertions;
import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.expressions.Expressions;
import de.jalbemex.relational.query.expressions.Functions;
import de.jalbemex.util.exception.RTMIllegalStateException;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.metadata.FieldMetaDatas;
import de.jalbemex.util.records.types.RTMType;

import java.util.Optional;

class BooleanConstantTranslation {
	public static <K extends Comparable<K>> Optional<Boolean> translateExpression(Node expression, TranslationContext<K> ctx) {
		Assertions.assertCorrectType(expression, RTMType.BOOLEAN);
		switch (Expressions.getType(expression)) {
			case "CONSTANT":
				return ConstantTranslation.translateConstant(expression, ctx, Boolean.class);
			case "FUNCTION":
				return translateFunction(expression, ctx);
			case "RENAMED_FIELD":
				// A rename is peeled by recursing into its single child, so the type assertion
				// runs again on that child, and nested renames are unwrapped one level per call.
				return translateExpression(expression.getChild(0), ctx);
			case "FIELD":
			case "AGGREGATE":
			case "OPERATION":
			case "WINDOW_FUNCTION":
			default:
				throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1953"),
						new Object[]{Expressions.getType(expression),
						FieldMetaDatas.getFieldMetaData(expression).getName()}));
		}
	}

	private static <K extends Comparable<K>> Optional<Boolean> translateFunction(Node function, TranslationContext<K> ctx) {
		switch (Functions.getType(function)) {
			case CAST_AS:
				return translateCast(function, ctx);
			default:
				throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1953"),
						new Object[]{Functions.getType(function),
						FieldMetaDatas.getFieldMetaData(function).getName()}));
		}
	}

	private static <K extends Comparable<K>> Optional<Boolean> translateCast(Node function, TranslationContext<K> ctx) {
		// Child 0 is the value being cast, and its metadata type, not the BOOLEAN target, decides
		// how it is read.
		Node childNode = function.getChild(0);
		RTMType originalType = FieldMetaDatas.getFieldMetaData(childNode).getRTMType();
		if (originalType == null) {
			// Without a known source type there is no value to cast.
			return Optional.empty();
		}
		if (originalType == RTMType.STRING) {
			Optional<String> string = ConstantTranslation.translateAndCastToConstantString(childNode, ctx);
			// Boolean.parseBoolean gives true only for "true" in any letter case; other text such
			// as "yes" gives false rather than an error, and an empty Optional stays empty.
			return string.map(Boolean::parseBoolean);
		}
		// Any other known source type, such as INTEGER, is rejected with the source type and
		// BOOLEAN in the message.
		throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1952"), new Object[]{originalType, RTMType.BOOLEAN}));
	}
}
