/*
 * Translates a byte-array-typed query expression node into a store cell function that reads a
 * record's bytes. The function is wrapped in a TranslationResult with a text form and a not-null
 * predicate. Only field references are supported: a renamed field is unwrapped to its child and
 * translated again. Every other kind, including functions and constants, throws
 * RTMIllegalStateException naming the kind and the field.
 */
package de.jalbemex.adapters.tcstore.source.translation.expressions.optional;

import static de.jalbemex.adapters.tcstore.source.translation.Assertions.assertCorrectType;
import static de.jalbemex.adapters.tcstore.source.translation.NotNullPredicate.TRUE;
import static de.jalbemex.adapters.tcstore.source.translation.NotNullPredicate.exists;
import static de.jalbemex.adapters.tcstore.source.translation.TranslationResult.translationResult;
import static de.jalbemex.adapters.tcstore.source.translation.expressions.primitive.ExpressionTranslation.getCellDefinitionByFieldName;
import static de.jalbemex.adapters.tcstore.source.translation.expressions.primitive.ExpressionTranslation.getCellIdentifier;
import static de.jalbemex.util.log.Messages.msgId;
import static de.jalbemex.util.log.Messages.newMessage;

import com.terracottatech.store.Record;
import com.terracottatech.store.definition.BytesCellDefinition;
import com.terracottatech.store.function.BuildableOptionalFunction;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.translation.TranslationResult;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.expressions.Expressions;
import de.jalbemex.relational.query.expressions.Fields;
import de.jalbemex.util.exception.RTMIllegalStateException;
import de.jalbemex.util.records.metadata.FieldMetaDatas;
import de.jalbemex.util.records.types.RTMType;

class BytesExpressionTranslation {

  static <K extends Comparable<K>> TranslationResult<BuildableOptionalFunction<Record<K>, byte[]>> translateExpression(Node expression, TranslationContext<K> ctx) {
    // Rejects nodes not typed BYTE_ARRAY before the cell lookup below; renamed children pass
    // through this check again on recursion.
    assertCorrectType(expression, RTMType.BYTE_ARRAY);
    switch (Expressions.getType(expression)) {
      case "FIELD":
        return translateField(expression, ctx);
      case "RENAMED_FIELD":
        return translateExpression(expression.getChild(0), ctx);
      case "CONSTANT":
      case "AGGREGATE":
      case "OPERATION":
      case "FUNCTION":
      case "WINDOW_FUNCTION":
      default:
        throw new RTMIllegalStateException(newMessage(
            msgId("WEPRME1953"),
            Expressions.getType(expression),
            FieldMetaDatas.getFieldMetaData(expression).getName()
        ));
    }
  }

  private static <K extends Comparable<K>> TranslationResult<BuildableOptionalFunction<Record<K>, byte[]>> translateField(Node expression, TranslationContext<K> ctx) {
    // The cell is found by field name and must be a BytesCellDefinition; its value() gives an
    // optional-valued function, so a record without the cell yields no value instead of a byte
    // array.
    BytesCellDefinition bytesDefinition = getCellDefinitionByFieldName(ctx, Fields.getFieldName(expression), BytesCellDefinition.class);
    BuildableOptionalFunction<Record<K>, byte[]> tcdbExpression = bytesDefinition.value();
    // The text form is built by a Supplier, so it is only assembled on demand, e.g. identifier X
    // gives X.value(); the not-null predicate is exists(cell) for nullable fields and TRUE
    // otherwise.
    return translationResult(
        tcdbExpression,
        () -> getCellIdentifier(bytesDefinition) + ".value()",
        (FieldMetaDatas.getFieldMetaData(expression).isNullable()) ? exists(bytesDefinition) : TRUE
    );
  }

}
