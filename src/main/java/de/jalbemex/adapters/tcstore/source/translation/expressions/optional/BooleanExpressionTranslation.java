/*
 * Translates a boolean-typed query expression node into a store cell function that reads the value
 * from a Record. The function is returned in a TranslationResult together with a lazily built text
 * form and a not-null predicate. translateExpression checks the node's type and then dispatches on
 * its expression kind. Plain fields go to translateField, renamed fields are unwrapped to their
 * single child and retried, and functions go to translateFunction. Every other kind, and every
 * function kind, ends in an RTMIllegalStateException carrying the offending kind and the field
 * name from the node's metadata.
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
import com.terracottatech.store.definition.BoolCellDefinition;
import com.terracottatech.store.function.BuildableComparableOptionalFunction;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.translation.TranslationResult;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.expressions.Expressions;
import de.jalbemex.relational.query.expressions.Fields;
import de.jalbemex.relational.query.expressions.Functions;
import de.jalbemex.util.exception.RTMIllegalStateException;
import de.jalbemex.util.records.metadata.FieldMetaDatas;
import de.jalbemex.util.records.types.RTMType;

class BooleanExpressionTranslation {

  public static <K extends Comparable<K>> TranslationResult<BuildableComparableOptionalFunction<Record<K>, Boolean>> translateExpression(Node expression, TranslationContext<K> ctx) {
    // Fails before dispatch if the node is not BOOLEAN; because renamed fields recurse through
    // this method, each wrapped child is checked too.
    assertCorrectType(expression, RTMType.BOOLEAN);
    switch (Expressions.getType(expression)) {
      case "FUNCTION":
        return translateFunction(expression, ctx);
      case "FIELD":
        return translateField(expression, ctx);
      // A rename only relabels its child, so child 0 is translated in its place; nested renames
      // unwrap one level per call.
      case "RENAMED_FIELD":
        return translateExpression(expression.getChild(0), ctx);
      // These kinds are listed only to fall through to the default branch, which rejects them.
      case "CONSTANT":
      case "AGGREGATE":
      case "OPERATION":
      case "WINDOW_FUNCTION":
      default:
        throw new RTMIllegalStateException(newMessage(
            msgId("WEPRME1953"),
            Expressions.getType(expression),
            FieldMetaDatas.getFieldMetaData(expression).getName()
        ));
    }
  }

  private static <K extends Comparable<K>> TranslationResult<BuildableComparableOptionalFunction<Record<K>, Boolean>> translateField(Node expression, TranslationContext<K> ctx) {
    BoolCellDefinition boolDefinition = getCellDefinitionByFieldName(ctx, Fields.getFieldName(expression), BoolCellDefinition.class);
    BuildableComparableOptionalFunction<Record<K>, Boolean> tcdbExpression = boolDefinition.value();
    // The text form is assembled only when the Supplier is asked for it; the not-null predicate
    // tests that the cell exists only when the metadata marks the field nullable, and is TRUE
    // otherwise.
    return translationResult(
        tcdbExpression,
        () -> getCellIdentifier(boolDefinition) + ".value()",
        (FieldMetaDatas.getFieldMetaData(expression).isNullable()) ? exists(boolDefinition) : TRUE
    );
  }

  /**
   * Has no supported function types: whatever Functions.getType returns, the default branch throws
   * with that type and the node's field name.
   */
  private static <K extends Comparable<K>> TranslationResult<BuildableComparableOptionalFunction<Record<K>, Boolean>> translateFunction(Node function, TranslationContext<K> ctx) {
    switch (Functions.getType(function)) {
      default:
        throw new RTMIllegalStateException(newMessage(
            msgId("WEPRME1953"),
            Functions.getType(function),
            FieldMetaDatas.getFieldMetaData(function).getName()
        ));
    }
  }
}
