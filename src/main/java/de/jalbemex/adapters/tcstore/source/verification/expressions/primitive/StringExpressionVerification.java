/*
 * Decides whether a string-typed expression can be used through string cell definitions. Only
 * plain fields, and renamed fields unwrapped down to one, are accepted after the STRING type
 * check; operations, constants and functions all fail.
 */
package de.jalbemex.adapters.tcstore.source.verification.expressions.primitive;

import com.terracottatech.store.definition.StringCellDefinition;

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

class StringExpressionVerification {

    static <K extends Comparable<K>> VerificationResult verifyExpression(Node expression, TranslationContext<K> ctx) {
        // The dispatch runs inside the lambda passed to andOnSuccess on the result of the STRING
        // type check.
        return Verifications.verifyCorrectType(expression, RTMType.STRING).andOnSuccess(() -> {
            switch (Expressions.getType(expression)) {
                case "FIELD":
                    return verifyField(expression, ctx);
                case "RENAMED_FIELD":
                    return verifyExpression(expression.getChild(0), ctx);
                case "CONSTANT":
                case "AGGREGATE":
                // No string operation is supported, so for example a concatenation of two fields
                // fails here.
                case "OPERATION":
                case "FUNCTION":
                case "WINDOW_FUNCTION":
                default:
                    return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1953"), Expressions.getType(expression), FieldMetaDatas.getFieldMetaData(expression).getName()));
            }
        });
    }

    private static <K extends Comparable<K>> VerificationResult verifyField(Node expression, TranslationContext<K> ctx) {
        String fieldName = Fields.getFieldName(expression);
        // Passes only if the context holds a StringCellDefinition for this field name.
        return OptionalExpressionVerification.verifyCellDefinition(ctx, fieldName, StringCellDefinition.class);
    }
}
