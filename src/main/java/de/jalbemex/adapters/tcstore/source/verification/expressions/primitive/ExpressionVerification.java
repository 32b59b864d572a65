/*
 * Checks whether a query expression can run as a typed cell function of the store, one public
 * method per target type. Each method first rejects any expression that involves the key field. It
 * then compares the Java type in the node's field metadata with the target type and, on a match,
 * hands the node to the type-specific verifier in this package. The int and long verifiers call
 * back into the methods here for the operands of arithmetic, so the checks recurse through nested
 * operations.
 */
package de.jalbemex.adapters.tcstore.source.verification.expressions.primitive;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.translation.expressions.KeyFieldTranslation;
import de.jalbemex.adapters.tcstore.source.verification.VerificationResult;
import de.jalbemex.relational.query.Node;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.metadata.FieldMetaDatas;
import de.jalbemex.util.records.types.RTMType;

public class ExpressionVerification {


    /**
     * Succeeds only if the metadata type is INTEGER and IntExpressionVerification accepts the
     * node. For example, a LONG field fails at the switch, and no further checks are made. Int
     * arithmetic also uses this method to check its operands, so -(a + 5) passes through it once
     * for each level of nesting.
     */
    public static <K extends Comparable<K>> VerificationResult verifyCastToIntFunction(Node expression, TranslationContext<K> ctx, boolean allowDownCast) {
        // The key field check comes before any type check, so an expression that involves the key
        // field fails with this message even when its type matches.
        if (KeyFieldTranslation.involvesKeyField(expression, ctx)) {
            return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1998")));
        }
        // The type comes from the metadata on the node, not from the kind of expression, so a
        // renamed field or an operation is judged by its declared result type.
        RTMType rtmType = FieldMetaDatas.getFieldMetaData(expression).getRTMType();
        // Only the exact Java type is accepted and nothing is widened, so a CHARACTER or LONG
        // expression is not taken as an int.
        switch (rtmType.getJavaType()) {
            case INTEGER:
                return IntExpressionVerification.verifyExpression(expression, ctx);
            default:
                // The message receives the actual type, the expected type and the field name, in
                // that order.
                return VerificationResult.failure(Messages.newMessage(Messages.msgId("WERME1952"), rtmType, RTMType.INTEGER, FieldMetaDatas.getFieldMetaData(expression).getName()));
        }
    }

    /**
     * Same steps as the int method, with LONG as the only accepted type.
     * LongExpressionVerification calls this for its operands, so an int-typed operand fails here
     * instead of being widened.
     */
    public static <K extends Comparable<K>> VerificationResult verifyCastToLongFunction(Node expression, TranslationContext<K> ctx, boolean allowDownCast) {
        if (KeyFieldTranslation.involvesKeyField(expression, ctx)) {
            return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1998")));
        }
        RTMType rtmType = FieldMetaDatas.getFieldMetaData(expression).getRTMType();
        switch (rtmType.getJavaType()) {
            case LONG:
                return LongExpressionVerification.verifyExpression(expression, ctx);
            default:
                return VerificationResult.failure(Messages.newMessage(Messages.msgId("WERME1952"), rtmType, RTMType.LONG, FieldMetaDatas.getFieldMetaData(expression).getName()));
        }
    }

    /**
     * Same steps, with DOUBLE accepted and the node passed on to DoubleExpressionVerification.
     */
    public static <K extends Comparable<K>> VerificationResult verifyCastToDoubleFunction(Node expression, TranslationContext<K> ctx, boolean allowDownCast) {
        if (KeyFieldTranslation.involvesKeyField(expression, ctx)) {
            return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1998")));
        }
        RTMType rtmType = FieldMetaDatas.getFieldMetaData(expression).getRTMType();
        switch (rtmType.getJavaType()) {
            case DOUBLE:
                return DoubleExpressionVerification.verifyExpression(expression, ctx);
            default:
                return VerificationResult.failure(Messages.newMessage(Messages.msgId("WERME1952"), rtmType, RTMType.DOUBLE, FieldMetaDatas.getFieldMetaData(expression).getName()));
        }
    }

    /**
     * Same steps for STRING; StringExpressionVerification then accepts only fields and renamed
     * fields.
     */
    public static <K extends Comparable<K>> VerificationResult verifyCastToStringFunction(Node expression, TranslationContext<K> ctx) {
        if (KeyFieldTranslation.involvesKeyField(expression, ctx)) {
            return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1998")));
        }
        RTMType rtmType = FieldMetaDatas.getFieldMetaData(expression).getRTMType();
        switch (rtmType.getJavaType()) {
            case STRING:
                return StringExpressionVerification.verifyExpression(expression, ctx);
            default:
                return VerificationResult.failure(Messages.newMessage(Messages.msgId("WERME1952"), rtmType, RTMType.STRING, FieldMetaDatas.getFieldMetaData(expression).getName()));
        }
    }

    /**
     * Same steps, with CHARACTER accepted and CharExpressionVerification doing the rest.
     */
    public static <K extends Comparable<K>> VerificationResult verifyCastToCharFunction(Node expression, TranslationContext<K> ctx) {
        if (KeyFieldTranslation.involvesKeyField(expression, ctx)) {
            return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1998")));
        }
        RTMType rtmType = FieldMetaDatas.getFieldMetaData(expression).getRTMType();
        switch (rtmType.getJavaType()) {
            case CHARACTER:
                return CharExpressionVerification.verifyExpression(expression, ctx);
            default:
                return VerificationResult.failure(Messages.newMessage(Messages.msgId("WERME1952"), rtmType, RTMType.CHARACTER, FieldMetaDatas.getFieldMetaData(expression).getName()));
        }
    }

    /**
     * Same steps, with BOOLEAN accepted and BooleanExpressionVerification doing the rest.
     */
    public static <K extends Comparable<K>> VerificationResult verifyCastToBooleanFunction(Node expression, TranslationContext<K> ctx) {
        if (KeyFieldTranslation.involvesKeyField(expression, ctx)) {
            return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1998")));
        }
        RTMType rtmType = FieldMetaDatas.getFieldMetaData(expression).getRTMType();
        switch (rtmType.getJavaType()) {
            case BOOLEAN:
                return BooleanExpressionVerification.verifyExpression(expression, ctx);
            default:
                return VerificationResult.failure(Messages.newMessage(Messages.msgId("WERME1952"), rtmType, RTMType.BOOLEAN, FieldMetaDatas.getFieldMetaData(expression).getName()));
        }
    }

    /**
     * Same steps, with BYTE_ARRAY accepted and BytesExpressionVerification doing the rest.
     */
    public static <K extends Comparable<K>> VerificationResult verifyCastToBytesFunction(Node expression, TranslationContext<K> ctx) {
        if (KeyFieldTranslation.involvesKeyField(expression, ctx)) {
            return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1998")));
        }
        RTMType rtmType = FieldMetaDatas.getFieldMetaData(expression).getRTMType();
        switch (rtmType.getJavaType()) {
            case BYTE_ARRAY:
                return BytesExpressionVerification.verifyExpression(expression, ctx);
            default:
                return VerificationResult.failure(Messages.newMessage(Messages.msgId("WERME1952"), rtmType, RTMType.BYTE_ARRAY, FieldMetaDatas.getFieldMetaData(expression).getName()));
        }
    }
}
