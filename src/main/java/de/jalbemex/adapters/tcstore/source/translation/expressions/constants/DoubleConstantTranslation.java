/*
 * Folds a DOUBLE-typed constant expression into an Optional<Double>, which is empty when any null
 * constant takes part. translateExpression dispatches on the expression kind. Constants are read
 * directly, renames are unwrapped, and arithmetic operations and CAST_AS functions are computed.
 * Operands are read through ConstantTranslation.translateAndCastToConstantDouble, which picks the
 * reader by each operand's own Java type and widens INTEGER and LONG values. Nested DOUBLE
 * operands therefore recurse back into translateExpression. Unsupported kinds, operations,
 * functions and cast sources throw RTMIllegalStateException.
 */
package de.jalbemex.adapters.tcstore.source.translation.expressions.constants;

import de.jalbemex.adapters.tcstore.source.translation.Assertions;
import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.expressions.Expressions;
import de.jalbemex.relational.query.expressions.Functions;
import de.jalbemex.relational.query.expressions.Operations;
import de.jalbemex.util.exception.RTMIllegalStateException;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.metadata.FieldMetaDatas;
import de.jalbemex.util.records.types.RTMType;

import java.util.Optional;

class DoubleConstantTranslation {
	static <K extends Comparable<K>> Optional<Double> translateExpression(Node expression, TranslationContext<K> ctx) {
		Assertions.assertCorrectType(expression, RTMType.DOUBLE);
		switch (Expressions.getType(expression)) {
			case "CONSTANT":
				return ConstantTranslation.translateConstant(expression, ctx, Double.class);
			case "FUNCTION":
				return translateFunction(expression, ctx);
			// Operations are evaluated arithmetically here, so an expression such as 2.0 * 3 folds
			// to the single constant 6.0.
			case "OPERATION":
				return translateOperation(expression, ctx);
			case "RENAMED_FIELD":
				return translateExpression(expression.getChild(0), ctx);
			case "AGGREGATE":
			case "FIELD":
			case "WINDOW_FUNCTION":
			default:
				throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1953"),
						new Object[]{Expressions.getType(expression),
						FieldMetaDatas.getFieldMetaData(expression).getName()}));
		}
	}

	/**
	 * Each case checks the child count first, then reads every operand as a Double; a mix such as
	 * INTEGER 2 plus DOUBLE 0.5 becomes 2.0 + 0.5 = 2.5.
	 */
	private static <K extends Comparable<K>> Optional<Double> translateOperation(Node operation, TranslationContext<K> ctx) {
		switch (Operations.getType(operation)) {
			case MINUS: {
				Assertions.assertNumberOfChildren(operation, 1);
				Node argument = operation.getChild(0);
				Optional<Double> value = ConstantTranslation.translateAndCastToConstantDouble(argument, ctx, false);
				// Unary minus negates its one operand, for example 2.5 becomes -2.5; a null
				// operand stays empty.
				return value.map(i -> -i);
			}
			case ADDITION: {
				Assertions.assertNumberOfChildren(operation, 2);
				Node leftArgument = operation.getChild(0);
				Node rightArgument = operation.getChild(1);
				Optional<Double> left = ConstantTranslation.translateAndCastToConstantDouble(leftArgument, ctx, false);
				Optional<Double> right = ConstantTranslation.translateAndCastToConstantDouble(rightArgument, ctx, false);
				// When right is empty the inner map gives null, and the outer map turns that null
				// into an empty Optional, so a null on either side makes the whole result empty.
				return left.map(l -> right.map(r -> l + r).orElse(null));
			}
			case SUBTRACTION: {
				Assertions.assertNumberOfChildren(operation, 2);
				Node leftArgument = operation.getChild(0);
				Node rightArgument = operation.getChild(1);
				Optional<Double> left = ConstantTranslation.translateAndCastToConstantDouble(leftArgument, ctx, false);
				Optional<Double> right = ConstantTranslation.translateAndCastToConstantDouble(rightArgument, ctx, false);
				return left.map(l -> right.map(r -> l - r).orElse(null));
			}
			case MULTIPLICATION: {
				Assertions.assertNumberOfChildren(operation, 2);
				Node leftArgument = operation.getChild(0);
				Node rightArgument = operation.getChild(1);
				Optional<Double> left = ConstantTranslation.translateAndCastToConstantDouble(leftArgument, ctx, false);
				Optional<Double> right = ConstantTranslation.translateAndCastToConstantDouble(rightArgument, ctx, false);
				return left.map(l -> right.map(r -> l * r).orElse(null));
			}
			case DIVISION: {
				Assertions.assertNumberOfChildren(operation, 2);
				Node leftArgument = operation.getChild(0);
				Node rightArgument = operation.getChild(1);
				Optional<Double> left = ConstantTranslation.translateAndCastToConstantDouble(leftArgument, ctx, false);
				Optional<Double> right = ConstantTranslation.translateAndCastToConstantDouble(rightArgument, ctx, false);
				// Division by zero on doubles does not throw: 1.0 / 0.0 gives Infinity and 0.0 /
				// 0.0 gives NaN.
				return left.map(l -> right.map(r -> l / r).orElse(null));
			}
			case MODULUS: {
				Assertions.assertNumberOfChildren(operation, 2);
				Node leftArgument = operation.getChild(0);
				Node rightArgument = operation.getChild(1);
				Optional<Double> left = ConstantTranslation.translateAndCastToConstantDouble(leftArgument, ctx, false);
				Optional<Double> right = ConstantTranslation.translateAndCastToConstantDouble(rightArgument, ctx, false);
				// Java's % on doubles keeps the sign of the left operand, so 5.5 % 2.0 is 1.5 and
				// -5.5 % 2.0 is -1.5.
				return left.map(l -> right.map(r -> l % r).orElse(null));
			}
			// Operation types other than the six handled above are rejected with the operation
			// type and the field name.
			default:
				throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1953"),
						new Object[]{Operations.getType(operation),
						FieldMetaDatas.getFieldMetaData(operation).getName()}));
		}
	}

	private static <K extends Comparable<K>> Optional<Double> translateFunction(Node function, TranslationContext<K> ctx) {
		switch (Functions.getType(function)) {
			case CAST_AS:
				return translateCast(function, ctx);
			default:
				throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1953"),
						new Object[]{Functions.getType(function),
						FieldMetaDatas.getFieldMetaData(function).getName()}));
		}
	}

	private static <K extends Comparable<K>> Optional<Double> translateCast(Node function, TranslationContext<K> ctx) {
		Node childNode = function.getChild(0);
		RTMType originalType = FieldMetaDatas.getFieldMetaData(childNode).getRTMType();
		// A child with no metadata type yields an empty result instead of an exception.
		if (originalType == null) {
			// Without a known source type there is no value to cast.
			return Optional.empty();
		}
		// Numeric sources are delegated to translateAndCastToConstantDouble, which widens INTEGER
		// and LONG values, for example LONG 7 becomes 7.0.
		if (RTMType.isNumericType(originalType)) {
			return ConstantTranslation.translateAndCastToConstantDouble(childNode, ctx, false);
		}
		if (originalType == RTMType.STRING) {
			Optional<String> string = ConstantTranslation.translateAndCastToConstantString(childNode, ctx);
			// Double.parseDouble accepts text such as "2.5" or "1e3", while text that is not a
			// number throws NumberFormatException.
			return string.map(Double::parseDouble);
		}
		// Any other source type, such as BOOLEAN, is rejected with the source type and DOUBLE in
		// the message.
		throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1952"), new Object[]{originalType, RTMType.DOUBLE}));
	}
}
