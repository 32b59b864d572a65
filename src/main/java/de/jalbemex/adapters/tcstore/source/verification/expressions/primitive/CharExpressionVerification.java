/*
 * Checks a character expression: the CHARACTER type check comes first, then a plain field must
 * resolve to a CharCellDefinition through the context, and a renamed field is verified through its
 * first child. Constants, aggregates, operations, functions and window functions are all refused,
 * as is any kind not listed.
 */
package de.jalbemex.adapters.tcstore.source.verification.expressions.primitive;

import com.terracottatech.store.definition.CharCellDefinition;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.verification.VerificationResult;
import de.jalbemex.adapters.tcstore.source.verification.Verifications;
import de.jalbemex.adapters.tcstore.source.verification.expressions.optional.OptionalExpressionVerification;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.expressions.Expressions;
import de.jalbemex.relational.query.expressions.Fields;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.metadata.FieldMetaDatas;
import de.jalbemex.util.records.types.RTMType;

class CharExpressionVerification {

  static <K extends Comparable<K>> VerificationResult verifyExpression(Node expression, TranslationContext<K> ctx) {
    return Verifications.verifyCorrectType(expression, RTMType.CHARACTER)
        .andOnSuccess(() -> {
          switch (Expressions.getType(expression)) {
            case "FIELD":
              return verifyField(expression, ctx);
            case "RENAMED_FIELD":
              // Recursion repeats the type check on the first child, so a chain of renames ends
              // only at a field or at a failure.
              return verifyExpression(expression.getChild(0), ctx);
            // TODO: add constants
            // TODO: add operations
            case "CONSTANT":
            case "AGGREGATE":
            case "OPERATION":
            case "FUNCTION":
            case "WINDOW_FUNCTION":
            default:
              return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1953"),
                  Expressions.getType(expression),
                  FieldMetaDatas.getFieldMetaData(expression).getName()));
          }
        });
  }

  private static <K extends Comparable<K>> VerificationResult verifyField(Node expression, TranslationContext<K> ctx) {
    String fieldName = Fields.getFieldName(expression);
    // Any cell definition whose class is not assignable to CharCellDefinition fails with the
    // expected and actual class names.
    return OptionalExpressionVerification.verifyCellDefinition(ctx, fieldName, CharCellDefinition.class);
  }

}
