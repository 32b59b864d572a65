/*
 * Checks a string-valued expression: it confirms that the node types as STRING, then accepts
 * either a plain field whose cell definition is a StringCellDefinition or a renamed field whose
 * child passes the same checks. Constants, aggregates, operations and functions all fail.
 */
package de.jalbemex.adapters.tcstore.source.verification.expressions.optional;

import com.terracottatech.store.definition.StringCellDefinition;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.verification.VerificationResult;
import de.jalbemex.adapters.tcstore.source.verification.Verifications;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.expressions.Expressions;
import de.jalbemex.relational.query.expressions.Fields;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.metadata.FieldMetaDatas;
import de.jalbemex.util.records.types.RTMType;

class StringExpressionVerification {

  static <K extends Comparable<K>> VerificationResult verifyExpression(Node expression, TranslationContext<K> ctx) {
    return Verifications.verifyCorrectType(expression, RTMType.STRING)
        .andOnSuccess(() -> {
          switch (Expressions.getType(expression)) {
            case "FIELD":
              return verifyField(expression, ctx);
            case "RENAMED_FIELD":
              // A renamed field is verified through its first child, recursing until a non-renamed
              // node is reached; each child goes through the STRING type check again.
              return verifyExpression(expression.getChild(0), ctx);
            // TODO: add constants
            // TODO: add operations
            case "CONSTANT":
            case "AGGREGATE":
            case "OPERATION":
            case "FUNCTION":
            case "WINDOW_FUNCTION":
            // Listed kinds and unknown kinds share this failure, whose message carries the
            // expression kind and the field name.
            default:
              return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1953"),
                  Expressions.getType(expression),
                  FieldMetaDatas.getFieldMetaData(expression).getName()));
          }
        });
  }

  private static <K extends Comparable<K>> VerificationResult verifyField(Node expression, TranslationContext<K> ctx) {
    String fieldName = Fields.getFieldName(expression);
    return OptionalExpressionVerification.verifyCellDefinition(ctx, fieldName, StringCellDefinition.class);
  }

}
