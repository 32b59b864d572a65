/*
 * Verifies that a query expression can be treated as an optional value of one target type, and
 * that referenced fields match the store's cell definitions. Each verifyCastTo… method first
 * rejects expressions that involve the key field. It then reads the expression's record type from
 * its field metadata and accepts only an exact match of the target Java type, handing the
 * expression to that type's verifyExpression for structural checks. Any other type fails with a
 * message naming the actual type, the expected type and the field name. verifyCellDefinition is
 * the shared last step the per-type verifiers use for plain fields: it looks the field up in the
 * translation context and checks its cell definition class.
 */
package de.jalbemex.adapters.tcstore.source.verification.expressions.optional;

import com.terracottatech.store.definition.CellDefinition;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.translation.expressions.KeyFieldTranslation;
import de.jalbemex.adapters.tcstore.source.verification.VerificationResult;
import de.jalbemex.relational.query.Node;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.metadata.FieldMetaDatas;
import de.jalbemex.util.records.types.RTMType;

import java.util.Optional;

/**
 * Holds only static checks and no state; every check reports its outcome through a returned
 * VerificationResult.
 */
public class OptionalExpressionVerification {

  /**
   * The key-field test runs before the type test, so a key expression fails with the key-field
   * message whatever its type. Only an exact INTEGER Java type goes on; a LONG or DOUBLE
   * expression, for example, reaches the default branch and fails.
   */
  public static <K extends Comparable<K>> VerificationResult verifyCastToIntOptionalFunction(Node expression,
                                                                                            TranslationContext<K> ctx,
                                                                                            boolean allowDownCast) {
    if (KeyFieldTranslation.involvesKeyField(expression, ctx)) {
      return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1998")));
    }
    // The type is taken from the field metadata attached to the node; matching against the store's
    // cell definition is a separate step done in verifyCellDefinition.
    RTMType rtmType = FieldMetaDatas.getFieldMetaData(expression).getRTMType();
    switch (rtmType.getJavaType()) {
      case INTEGER:
        return IntExpressionVerification.verifyExpression(expression, ctx);
      default:
        // The message arguments are, in order, the actual type, the expected type and the field
        // name; the other cast methods keep this same order.
        return VerificationResult.failure(Messages.newMessage(Messages.msgId("WERME1952"),
            rtmType, RTMType.INTEGER, FieldMetaDatas.getFieldMetaData(expression).getName()));
    }
  }

  /**
   * Same shape as the int variant, with LONG as the one accepted Java type; an INTEGER expression
   * is not widened and fails here.
   */
  public static <K extends Comparable<K>> VerificationResult verifyCastToLongOptionalFunction(Node expression,
                                                                                             TranslationContext<K> ctx,
                                                                                             boolean allowDownCast) {
    if (KeyFieldTranslation.involvesKeyField(expression, ctx)) {
      return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1998")));
    }
    RTMType rtmType = FieldMetaDatas.getFieldMetaData(expression).getRTMType();
    switch (rtmType.getJavaType()) {
      case LONG:
        return LongExpressionVerification.verifyExpression(expression, ctx);
      default:
        return VerificationResult.failure(Messages.newMessage(Messages.msgId("WERME1952"),
            rtmType, RTMType.LONG, FieldMetaDatas.getFieldMetaData(expression).getName()));
    }
  }

  /**
   * Same shape again for DOUBLE; integer and long expressions fail instead of being converted.
   */
  public static <K extends Comparable<K>> VerificationResult verifyCastToDoubleOptionalFunction(Node expression,
                                                                                          TranslationContext<K> ctx,
                                                                                          boolean allowDownCast) {
    if (KeyFieldTranslation.involvesKeyField(expression, ctx)) {
      return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1998")));
    }
    RTMType rtmType = FieldMetaDatas.getFieldMetaData(expression).getRTMType();
    switch (rtmType.getJavaType()) {
      case DOUBLE:
        return DoubleExpressionVerification.verifyExpression(expression, ctx);
      default:
        return VerificationResult.failure(Messages.newMessage(Messages.msgId("WERME1952"),
            rtmType, RTMType.DOUBLE, FieldMetaDatas.getFieldMetaData(expression).getName()));
    }
  }

  /**
   * The string, char, boolean and bytes variants take no downcast flag but keep the same order:
   * key-field rejection, exact type match, then delegation.
   */
  public static<K extends Comparable<K>> VerificationResult verifyCastToStringOptionalFunction(Node expression,
                                                                                               TranslationContext<K> ctx) {
    if (KeyFieldTranslation.involvesKeyField(expression, ctx)) {
      return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1998")));
    }
    RTMType rtmType = FieldMetaDatas.getFieldMetaData(expression).getRTMType();
    switch (rtmType.getJavaType()) {
      case STRING:
        return StringExpressionVerification.verifyExpression(expression, ctx);
      default:
        return VerificationResult.failure(Messages.newMessage(Messages.msgId("WERME1952"),
            rtmType, RTMType.STRING, FieldMetaDatas.getFieldMetaData(expression).getName()));
    }
  }

  public static<K extends Comparable<K>> VerificationResult verifyCastToCharOptionalFunction(Node expression,
                                                                                             TranslationContext<K> ctx) {
    if (KeyFieldTranslation.involvesKeyField(expression, ctx)) {
      return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1998")));
    }
    RTMType rtmType = FieldMetaDatas.getFieldMetaData(expression).getRTMType();
    switch (rtmType.getJavaType()) {
      case CHARACTER:
        return CharExpressionVerification.verifyExpression(expression, ctx);
      default:
        return VerificationResult.failure(Messages.newMessage(Messages.msgId("WERME1952"),
            rtmType, RTMType.CHARACTER, FieldMetaDatas.getFieldMetaData(expression).getName()));
    }
  }

  public static<K extends Comparable<K>> VerificationResult verifyCastToBooleanOptionalFunction(Node expression,
                                                                                                TranslationContext<K> ctx) {
    if (KeyFieldTranslation.involvesKeyField(expression, ctx)) {
      return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1998")));
    }
    RTMType rtmType = FieldMetaDatas.getFieldMetaData(expression).getRTMType();
    switch (rtmType.getJavaType()) {
      case BOOLEAN:
        return BooleanExpressionVerification.verifyExpression(expression, ctx);
      default:
        return VerificationResult.failure(Messages.newMessage(Messages.msgId("WERME1952"),
            rtmType, RTMType.BOOLEAN, FieldMetaDatas.getFieldMetaData(expression).getName()));
    }
  }

  public static<K extends Comparable<K>> VerificationResult verifyCastToBytesOptionalFunction(Node expression,
                                                                                              TranslationContext<K> ctx) {
    if (KeyFieldTranslation.involvesKeyField(expression, ctx)) {
      return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1998")));
    }
    RTMType rtmType = FieldMetaDatas.getFieldMetaData(expression).getRTMType();
    switch (rtmType.getJavaType()) {
      case BYTE_ARRAY:
        return BytesExpressionVerification.verifyExpression(expression, ctx);
      default:
        return VerificationResult.failure(Messages.newMessage(Messages.msgId("WERME1952"),
            rtmType, RTMType.BYTE_ARRAY, FieldMetaDatas.getFieldMetaData(expression).getName()));
    }
  }

  /**
   * Looks the field up by name in the context and tests the runtime class of its cell definition
   * with isAssignableFrom, so the requested class may be an interface or supertype of the concrete
   * definition. Example: asking for StringCellDefinition.class passes for any definition object
   * whose class implements or extends it. A field with another definition fails with the expected
   * and actual simple class names, and an unknown field fails with the field name and the expected
   * name.
   */
  public static<T extends CellDefinition<?>> VerificationResult verifyCellDefinition(TranslationContext<?> ctx,
                                                                          String fieldName,
                                                                          Class<T> cellDefinitionType) {
    Optional<CellDefinition<?>> cellDef = ctx.getCellDefinitionByFieldName(fieldName);
    // An absent definition is reported here, so the get call below only runs on a present
    // Optional.
    if (!cellDef.isPresent()) {
      return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1957"),
          fieldName, cellDefinitionType.getSimpleName()));
    }
    // The concrete class of the definition object is used, so the failure message shows the
    // implementation's simple name rather than the requested type's.
    Class<?> cdClass = cellDef.get().getClass();
    if (cellDefinitionType.isAssignableFrom(cdClass)) {
      return VerificationResult.SUCCESS;
    } else {
      return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1976"),
          cellDefinitionType.getSimpleName(), cdClass.getSimpleName()));
    }
  }

}
