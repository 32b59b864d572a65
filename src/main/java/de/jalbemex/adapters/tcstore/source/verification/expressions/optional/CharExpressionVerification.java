/*
 * Checks that a character expression refers directly to a stored cell. verifyExpression requires
 * the declared type CHARACTER and accepts only a plain field or an alias wrapping one. A field
 * must appear in the translation context as a CharCellDefinition cell, checked through
 * OptionalExpressionVerification. Every other kind of expression, including functions and
 * constants, fails with a message naming the kind and the field name.
 */
package de.jalbemex.adapters.tcstore.source.verification.expressions.optional;

import com.terracottatech.store.definition.CharCellDefinition;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.verification.VerificationResult;
import de.jalbemex.adapters.tcstore.source.verification.Verifications;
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
                        // The alias is unwrapped and its child goes through the same CHARACTER
                        // type check and kind switch.
                        return verifyExpression(expression.getChild(0), ctx);
                    default:
                        return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1953"),
                                Expressions.getType(expression),
                                FieldMetaDatas.getFieldMetaData(expression).getName()));
                    }
                });
    }

    /**
     * Resolves the cell by field name in the context and succeeds only if its definition is a
     * CharCellDefinition.
     */
    private static <K extends Comparable<K>> VerificationResult verifyField(Node expression, TranslationContext<K> ctx) {
        String fieldName = Fields.getFieldName(expression);
        return OptionalExpressionVerification.verifyCellDefinition(ctx, fieldName, CharCellDefinition.class);
    }
}
