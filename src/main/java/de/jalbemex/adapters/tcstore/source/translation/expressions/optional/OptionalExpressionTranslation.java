/*
 * Translates a relational query expression node into a TCStore optional-valued function over
 * records keyed by K. There is one static entry point per target type: int, long, double, string,
 * char, boolean and byte array. Each entry point works in the same order. It rejects expressions
 * that touch the key field, reads the node's RTM type from its field metadata, and hands the node
 * to the same-package translator for that Java type, but only when the type matches exactly. Any
 * mismatch throws an RTMIllegalStateException, so no value is converted on this path.
 */
package de.jalbemex.adapters.tcstore.source.translation.expressions.optional;

import com.terracottatech.store.Record;
import com.terracottatech.store.function.BuildableComparableOptionalFunction;
import com.terracottatech.store.function.BuildableOptionalFunction;
import com.terracottatech.store.function.BuildableStringOptionalFunction;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.translation.TranslationResult;
import de.jalbemex.adapters.tcstore.source.translation.expressions.KeyFieldTranslation;
import de.jalbemex.relational.query.Node;
import de.jalbemex.util.exception.RTMIllegalStateException;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.metadata.FieldMetaDatas;
import de.jalbemex.util.records.types.RTMType;

public class OptionalExpressionTranslation {
	

	/**
	 * Yields an optional Integer function, and only an expression whose Java type is INTEGER gets
	 * through. A LONG field, for instance, is refused rather than narrowed.
	 */
	public static <K extends Comparable<K>> TranslationResult<BuildableComparableOptionalFunction<Record<K>, Integer>> translateAndCastToIntOptionalFunction(Node expression, TranslationContext<K> ctx, boolean allowDownCast) {
		
		// Checked before any metadata is read, so an expression involving the key field fails with
		// WEPRME1998 even when its type would match.
		if (KeyFieldTranslation.involvesKeyField(expression, ctx)) {
			throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1998")));
		}
		
		// The type comes from the metadata attached to the node. The node's kind (field, constant,
		// rename and so on) is not looked at here; the delegate decides that.
		RTMType rtmType = FieldMetaDatas.getFieldMetaData(expression).getRTMType();
		
		// The switch has a single accepted case. The default reports the actual RTM type, the
		// expected one and the field name under WERME1952.
		switch (rtmType.getJavaType()) {
		case INTEGER: return IntExpressionTranslation.translateExpression(expression, ctx);
		default: throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WERME1952"), rtmType, RTMType.INTEGER,
				FieldMetaDatas.getFieldMetaData(expression).getName()));
		}	
	}
	
	/**
	 * Long counterpart of the int entry point. It accepts only a LONG-typed expression, so an
	 * INTEGER field is rejected here, not widened.
	 */
	public static <K extends Comparable<K>> TranslationResult<BuildableComparableOptionalFunction<Record<K>, Long>> translateAndCastToLongOptionalFunction(Node expression, TranslationContext<K> ctx, boolean allowDownCast) {

		if (KeyFieldTranslation.involvesKeyField(expression, ctx)) {
			throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1998")));
		}
		
		RTMType rtmType = FieldMetaDatas.getFieldMetaData(expression).getRTMType();
		
		switch (rtmType.getJavaType()) {
		case LONG: return LongExpressionTranslation.translateExpression(expression, ctx); 
		default: throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WERME1952"), rtmType, RTMType.LONG,
				FieldMetaDatas.getFieldMetaData(expression).getName()));
		}	
	}

	/**
	 * Double counterpart. An INTEGER or LONG expression is refused rather than widened, because
	 * only DOUBLE passes the switch.
	 */
	public static <K extends Comparable<K>> TranslationResult<BuildableComparableOptionalFunction<Record<K>, Double>> translateAndCastToDoubleOptionalFunction(Node expression, TranslationContext<K> ctx, boolean ignored) {
		
		if (KeyFieldTranslation.involvesKeyField(expression, ctx)) {
			throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1998")));
		}		
		
		RTMType rtmType = FieldMetaDatas.getFieldMetaData(expression).getRTMType();
		
		switch (rtmType.getJavaType()) {
		case DOUBLE:return DoubleExpressionTranslation.translateExpression(expression, ctx);

		default: throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WERME1952"), rtmType, RTMType.DOUBLE,
				FieldMetaDatas.getFieldMetaData(expression).getName()));
		}	
	}
	
	/**
	 * Returns a string-specialised optional function instead of a comparable one, and only STRING
	 * expressions pass.
	 */
	public static <K extends Comparable<K>> TranslationResult<BuildableStringOptionalFunction<Record<K>>> translateAndCastToStringOptionalFunction(Node expression, TranslationContext<K> ctx) {
		
		if (KeyFieldTranslation.involvesKeyField(expression, ctx)) {
			throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1998")));
		}		
		
	
		RTMType rtmType = FieldMetaDatas.getFieldMetaData(expression).getRTMType();
		
		switch (rtmType.getJavaType()) {
		case STRING: return StringExpressionTranslation.translateExpression(expression, ctx);
		default: throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WERME1952"), rtmType, RTMType.STRING,
				FieldMetaDatas.getFieldMetaData(expression).getName()));
		}	
	}

	/**
	 * Character counterpart, built the same way. Only CHARACTER expressions reach the delegate.
	 */
	public static <K extends Comparable<K>> TranslationResult<BuildableComparableOptionalFunction<Record<K>, Character>> translateAndCastToCharOptionalFunction(Node expression, TranslationContext<K> ctx) {
		
		if (KeyFieldTranslation.involvesKeyField(expression, ctx)) {
			throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1998")));
		}		
		
		RTMType rtmType = FieldMetaDatas.getFieldMetaData(expression).getRTMType();
		
		switch (rtmType.getJavaType()) {
		case CHARACTER: return CharExpressionTranslation.translateExpression(expression, ctx);
		default: throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WERME1952"), rtmType, RTMType.CHARACTER,
				FieldMetaDatas.getFieldMetaData(expression).getName()));
		}	
	}

	/**
	 * Boolean counterpart. Only BOOLEAN expressions reach the delegate, and every other type is
	 * rejected with WERME1952.
	 */
	public static <K extends Comparable<K>> TranslationResult<BuildableComparableOptionalFunction<Record<K>, Boolean>> translateAndCastToBooleanOptionalFunction(Node expression, TranslationContext<K> ctx) {
		
		if (KeyFieldTranslation.involvesKeyField(expression, ctx)) {
			throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1998")));
		}		
		
		RTMType rtmType = FieldMetaDatas.getFieldMetaData(expression).getRTMType();
		
		switch (rtmType.getJavaType()) {
		case BOOLEAN: return BooleanExpressionTranslation.translateExpression(expression, ctx);
		default: throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WERME1952"), rtmType, RTMType.BOOLEAN,
				FieldMetaDatas.getFieldMetaData(expression).getName()));
		}	
	}
	
	/**
	 * byte[] is not Comparable, so this entry point returns a plain BuildableOptionalFunction
	 * rather than a comparable one.
	 */
	public static <K extends Comparable<K>> TranslationResult<BuildableOptionalFunction<Record<K>, byte[]>> translateAndCastToBytesOptionalFunction(Node expression, TranslationContext<K> ctx) {
		
		if (KeyFieldTranslation.involvesKeyField(expression, ctx)) {
			throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1998")));
		}			
		
		RTMType rtmType = FieldMetaDatas.getFieldMetaData(expression).getRTMType();
		switch (rtmType.getJavaType()) {
		case BYTE_ARRAY: return BytesExpressionTranslation.translateExpression(expression, ctx);
		default: throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WERME1952"), rtmType, RTMType.BYTE_ARRAY,
				FieldMetaDatas.getFieldMetaData(expression).getName()));
		}	
	}
	


}
