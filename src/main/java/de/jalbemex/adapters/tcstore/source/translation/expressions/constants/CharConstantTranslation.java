/*
 * Evaluates a CHARACTER-typed constant expression into an Optional<Character>, which is empty for
 * a null constant. Only CONSTANT nodes and RENAMED_FIELD wrappers around them are accepted. Every
 * other kind, including functions and operations, throws RTMIllegalStateException.
 */
package de.jalbemex.adapters.tcstore.source.translation.expressions.constants;

import de.jalbemex.adapters.tcstore.source.translation.Assertions;
import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.expressions.Expressions;
import de.jalbemex.util.exception.RTMIllegalStateException;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.metadata.FieldMetaDatas;
import de.jalbemex.util.records.types.RTMType;

import java.util.Optional;

class CharConstantTranslation {
	static <K extends Comparable<K>> Optional<Character> translateExpression(Node expression, TranslationContext<K> ctx) {
		Assertions.assertCorrectType(expression, RTMType.CHARACTER);
		switch (Expressions.getType(expression)) {
			case "CONSTANT":
				return ConstantTranslation.translateConstant(expression, ctx, Character.class);
			case "RENAMED_FIELD":
				// The child is translated by a fresh call, so the type assertion is repeated on it
				// and nested renames are peeled one level at a time.
				return translateExpression(expression.getChild(0), ctx);
			case "AGGREGATE":
			case "FIELD":
			case "FUNCTION":
			case "OPERATION":
			case "WINDOW_FUNCTION":
			default:
				throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1953"),
						new Object[]{Expressions.getType(expression),
						FieldMetaDatas.getFieldMetaData(expression).getName()}));
		}
	}
}
