/*
 * Translates a character-typed query expression node into a comparable store cell function that
 * reads one character from a Record. The function is returned in a TranslationResult with a text
 * form and a not-null predicate. translateExpression asserts the CHARACTER type and accepts only
 * fields, unwrapping renamed fields to their child first. Constants, aggregates, operations,
 * functions and window functions all reach the default branch and throw RTMIllegalStateException
 * with the kind and field name.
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
import com.terracottatech.store.definition.CharCellDefinition;
import com.terracottatech.store.function.BuildableComparableOptionalFunction;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.translation.TranslationResult;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.expressions.Expressions;
import de.jalbemex.relational.query.expressions.Fields;
import de.jalbemex.util.exception.RTMIllegalStateException;
import de.jalbemex.util.records.metadata.FieldMetaDatas;
import de.jalbemex.util.records.types.RTMType;

class CharExpressionTranslation {

  static <K extends Comparable<K>> TranslationResult<BuildableComparableOptionalFunction<Record<K>, Character>> translateExpression(Node expression, TranslationContext<K> ctx) {
    // Checked on every call, including the recursive one for a renamed field's child, so the child
    // must also be CHARACTER.
    assertCorrectType(expression, RTMType.CHARACTER);
    switch (Expressions.getType(expression)) {
      case "FIELD":
        return translateField(expression, ctx);
      case "RENAMED_FIELD":
        return translateExpression(expression.getChild(0), ctx);
      // Explicitly listed kinds share the default branch; nothing here translates them.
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

  private static <K extends Comparable<K>> TranslationResult<BuildableComparableOptionalFunction<Record<K>, Character>> translateField(Node expression, TranslationContext<K> ctx) {
    // The field name selects the cell, and CharCellDefinition is the class the lookup must return
    // for this type.
    CharCellDefinition charDefinition = getCellDefinitionByFieldName(ctx, Fields.getFieldName(expression), CharCellDefinition.class);
    BuildableComparableOptionalFunction<Record<K>, Character> tcdbExpression = charDefinition.value();
    // A nullable field gets exists(cell) as its not-null predicate so callers can tell an absent
    // cell apart; a non-nullable field uses TRUE, and the text form is the cell identifier
    // followed by .value(), built lazily.
    return translationResult(
        tcdbExpression,
        () -> getCellIdentifier(charDefinition) + ".value()",
        (FieldMetaDatas.getFieldMetaData(expression).isNullable()) ? exists(charDefinition) : TRUE
    );
  }

}
