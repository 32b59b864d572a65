/*
 * Translates an integer-typed query expression node into a comparable store cell function over a
 * Record, returned in a TranslationResult with a text form and a not-null predicate. Fields are
 * read straight from their int cell, and renamed fields are unwrapped to their child and retried.
 * Functions go to translateFunction, whose only supported type is CHAR_LENGTH. That type
 * translates its string argument through OptionalExpressionTranslation and takes the length of the
 * result. Anything else throws RTMIllegalStateException with the kind or function type and the
 * field name.
 */
package de.jalbemex.adapters.tcstore.source.translation.expressions.optional;

import static de.jalbemex.adapters.tcstore.source.translation.Assertions.assertCorrectType;
import static de.jalbemex.adapters.tcstore.source.translation.Assertions.assertNumberOfChildren;
import static de.jalbemex.adapters.tcstore.source.translation.NotNullPredicate.TRUE;
import static de.jalbemex.adapters.tcstore.source.translation.NotNullPredicate.exists;
import static de.jalbemex.adapters.tcstore.source.translation.TranslationResult.translationResult;
import static de.jalbemex.adapters.tcstore.source.translation.expressions.primitive.ExpressionTranslation.getCellDefinitionByFieldName;
import static de.jalbemex.adapters.tcstore.source.translation.expressions.primitive.ExpressionTranslation.getCellIdentifier;
import static de.jalbemex.util.log.Messages.msgId;
import static de.jalbemex.util.log.Messages.newMessage;

import com.terracottatech.store.Record;
import com.terracottatech.store.definition.IntCellDefinition;
import com.terracottatech.store.function.BuildableComparableOptionalFunction;
import com.terracottatech.store.function.BuildableStringOptionalFunction;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.translation.TranslationResult;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.expressions.Expressions;
import de.jalbemex.relational.query.expressions.Fields;
import de.jalbemex.relational.query.expressions.Functions;
import de.jalbemex.util.exception.RTMIllegalStateException;
import de.jalbemex.util.records.metadata.FieldMetaDatas;
import de.jalbemex.util.records.types.RTMType;

class IntExpressionTranslation {

  static <K extends Comparable<K>> TranslationResult<BuildableComparableOptionalFunction<Record<K>, Integer>> translateExpression(Node expression, TranslationContext<K> ctx) {
    // Also re-runs on a renamed field's child, so the child must be INTEGER as well.
    assertCorrectType(expression, RTMType.INTEGER);
    switch (Expressions.getType(expression)) {
      case "FIELD":
        return translateField(expression, ctx);
      case "FUNCTION":
        return translateFunction(expression, ctx);
      case "RENAMED_FIELD":
        return translateExpression(expression.getChild(0), ctx);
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

  private static <K extends Comparable<K>> TranslationResult<BuildableComparableOptionalFunction<Record<K>, Integer>> translateField(Node expression, TranslationContext<K> ctx) {
    // The field name picks the cell, and the lookup must yield an IntCellDefinition.
    IntCellDefinition intDefinition = getCellDefinitionByFieldName(ctx, Fields.getFieldName(expression), IntCellDefinition.class);
    BuildableComparableOptionalFunction<Record<K>, Integer> tcdbExpression = intDefinition.value();
    // The not-null predicate is exists(cell) when metadata marks the field nullable and TRUE
    // otherwise; the text form, e.g. X.value() for identifier X, is built only when the Supplier
    // is called.
    return translationResult(
        tcdbExpression,
        () -> getCellIdentifier(intDefinition) + ".value()",
        (FieldMetaDatas.getFieldMetaData(expression).isNullable()) ? exists(intDefinition) : TRUE
    );
  }

  private static <K extends Comparable<K>> TranslationResult<BuildableComparableOptionalFunction<Record<K>, Integer>> translateFunction(Node function, TranslationContext<K> ctx) {
    switch (Functions.getType(function)) {
      case CHAR_LENGTH:
        // CHAR_LENGTH takes exactly one argument; the assertion runs before child 0 is read.
        assertNumberOfChildren(function, 1);
        Node argument = function.getChild(0);
        // The argument may be any expression that translateAndCastToStringOptionalFunction can
        // turn into a string function, so the length is computed over the translated string rather
        // than a raw cell.
        TranslationResult<BuildableStringOptionalFunction<Record<K>>> f = OptionalExpressionTranslation.translateAndCastToStringOptionalFunction(argument, ctx);
        // The result reuses the argument's not-null predicate, since a length exists only where
        // the string does; the text form appends .length(), so an argument text S becomes
        // S.length().
        return translationResult(
            f.getTranslation().length(),
            () -> f.getExpressionString() + ".length()",
            f.isNotNull());
      default:
        throw new RTMIllegalStateException(newMessage(
            msgId("WEPRME1953"),
            Functions.getType(function),
            FieldMetaDatas.getFieldMetaData(function).getName()
        ));
    }
  }

}
