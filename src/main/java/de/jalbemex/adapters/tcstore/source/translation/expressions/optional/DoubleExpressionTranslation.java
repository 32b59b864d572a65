/*
 * Translates a double-typed query expression node into a comparable store cell function that reads
 * a double from a Record. The function is packaged in a TranslationResult with a lazily built text
 * form and a not-null predicate. After asserting the DOUBLE type, translateExpression handles
 * fields directly and renamed fields by translating their single child. All other kinds fall to
 * the default branch, which throws RTMIllegalStateException naming the kind and the field.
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
import com.terracottatech.store.definition.DoubleCellDefinition;
import com.terracottatech.store.function.BuildableComparableOptionalFunction;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.translation.TranslationResult;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.expressions.Expressions;
import de.jalbemex.relational.query.expressions.Fields;
import de.jalbemex.util.exception.RTMIllegalStateException;
import de.jalbemex.util.records.metadata.FieldMetaDatas;
import de.jalbemex.util.records.types.RTMType;

class DoubleExpressionTranslation {

  static <K extends Comparable<K>> TranslationResult<BuildableComparableOptionalFunction<Record<K>, Double>> translateExpression(Node expression, TranslationContext<K> ctx) {
    // Runs again for a renamed field's child through recursion, so a rename over a non-DOUBLE node
    // fails here.
    assertCorrectType(expression, RTMType.DOUBLE);
    switch (Expressions.getType(expression)) {
      case "FIELD":
        return translateField(expression, ctx);
      case "RENAMED_FIELD":
        return translateExpression(expression.getChild(0), ctx);
      // Listed only so the unsupported kinds visibly fall through to the exception.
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

  private static <K extends Comparable<K>> TranslationResult<BuildableComparableOptionalFunction<Record<K>, Double>> translateField(Node expression, TranslationContext<K> ctx) {
    // Looks the cell up by the node's field name, requiring a DoubleCellDefinition.
    DoubleCellDefinition doubleDefinition = getCellDefinitionByFieldName(ctx, Fields.getFieldName(expression), DoubleCellDefinition.class);
    BuildableComparableOptionalFunction<Record<K>, Double> tcdbExpression = doubleDefinition.value();
    // For a field marked nullable the not-null predicate is exists(cell), otherwise TRUE; the
    // Supplier defers building the text, e.g. identifier X becomes X.value() only when requested.
    return translationResult(
        tcdbExpression,
        () -> getCellIdentifier(doubleDefinition) + ".value()",
        (FieldMetaDatas.getFieldMetaData(expression).isNullable()) ? exists(doubleDefinition) : TRUE
    );
  }

}
