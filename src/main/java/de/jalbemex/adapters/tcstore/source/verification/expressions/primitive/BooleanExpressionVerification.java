/*
 * Checks a boolean-valued expression. The type check against BOOLEAN is chained first, and then
 * the node kind decides. A plain field must have a BoolCellDefinition in the translation context,
 * and a renamed field is verified through its first child. Every other kind, including constants
 * and operations, fails with a message naming the kind and the field.
 */
package de.jalbemex.adapters.tcstore.source.verification.expressions.primitive;

import com.terracottatech.store.definition.BoolCellDefinition;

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

class BooleanExpressionVerification {

    /**
     * Chains the kind switch onto the BOOLEAN type check through andOnSuccess; the recursion for
     * renamed fields re-enters this method, so each wrapped child is type-checked as well.
     */
    public static <K extends Comparable<K>> VerificationResult verifyExpression(Node expression,
                                                                                TranslationContext<K> ctx) {
        return Verifications.verifyCorrectType(expression, RTMType.BOOLEAN)
            .andOnSuccess(() -> {
                switch (Expressions.getType(expression)) {
                    case "RENAMED_FIELD":
                        return verifyExpression(expression.getChild(0), ctx);
                    case "FIELD":
                        return verifyField(expression, ctx);
                    // TODO: add boolean operations
                    case "CONSTANT":
                    case "AGGREGATE":
                    case "FUNCTION":
                    case "OPERATION":
                    case "WINDOW_FUNCTION":
                    default:
                        // Constants and operations are refused along with aggregates, functions,
                        // window functions and any unlisted kind; the message carries the kind
                        // string and the field name from the metadata.
                        return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1953"),
                            Expressions.getType(expression),
                            FieldMetaDatas.getFieldMetaData(expression).getName()));
                }
            });
    }

    /**
     * Reads the field name from the node and defers to the shared cell-definition check, with
     * BoolCellDefinition as the required class; an unknown field name fails there with that name.
     */
    private static <K extends Comparable<K>> VerificationResult verifyField(Node expression,
                                                                            TranslationContext<K> ctx) {
        String fieldName = Fields.getFieldName(expression);
        return OptionalExpressionVerification.verifyCellDefinition(ctx, fieldName, BoolCellDefinition.class);
    }

}
