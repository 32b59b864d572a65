/*
 * Translates a long-typed query expression node into a comparable store cell function that reads a
 * long from a Record. The function is returned in a TranslationResult with a deferred text form
 * and a not-null predicate. translateExpression asserts the LONG type and then supports two kinds:
 * fields are read from their long cell, and renamed fields are translated through their child.
 * Every other kind throws RTMIllegalStateException carrying the kind and the node's field name.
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
import com.terracottatech.store.definition.LongCellDefinition;
import com.terracottatech.store.function.BuildableComparableOptionalFunction;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.translation.TranslationResult;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.expressions.Expressions;
import de.jalbemex.relational.query.expressions.Fields;
import de.jalbemex.util.exception.RTMIllegalStateException;
import de.jalbemex.util.records.metadata.FieldMetaDatas;
import de.jalbemex.util.records.types.RTMType;

class LongExpressionTranslation {

  static <K extends Comparable<K>> TranslationResult<BuildableComparableOptionalFunction<Record<K>, Long>> translateExpression(Node expression, TranslationContext<K> ctx) {
    // The check also applies to a renamed field's child on recursion, so the wrapped node must be
    // LONG too.
    assertCorrectType(expression, RTMType.LONG);
    switch (Expressions.getType(expression)) {
      case "FIELD":
        return translateField(expression, ctx);
      case "RENAMED_FIELD":
        return translateExpression(expression.getChild(0), ctx);
      // These kinds fall through to the default branch and are rejected with it.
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

  private static <K extends Comparable<K>> TranslationResult<BuildableComparableOptionalFunction<Record<K>, Long>> translateField(Node expression, TranslationContext<K> ctx) {
    // The cell is chosen by field name and must be a LongCellDefinition.
    LongCellDefinition longDefinition = getCellDefinitionByFieldName(ctx, Fields.getFieldName(expression), LongCellDefinition.class);
    BuildableComparableOptionalFunction<Record<K>, Long> tcdbExpression = longDefinition.value();
    // Nullable fields get exists(cell) as the not-null predicate and others TRUE; the text form,
    // identifier X followed by .value(), is produced only when the Supplier runs.
    return translationResult(
        tcdbExpression,
        () -> getCellIdentifier(longDefinition) + ".value()",
        (FieldMetaDatas.getFieldMetaData(expression).isNullable()) ? exists(longDefinition) : TRUE
    );
  }

}
