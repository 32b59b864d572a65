/*
 * Checks that a boolean expression can be served directly from a stored cell. verifyExpression
 * requires the declared type BOOLEAN and then accepts only two kinds. A plain field is accepted if
 * OptionalExpressionVerification confirms that the context defines it as a boolean cell. An alias
 * is unwrapped and its child verified again. Function nodes are routed to verifyFunction, but its
 * switch has only a default branch, so every function type fails, as does every other kind of
 * expression.
 */
package de.jalbemex.adapters.tcstore.source.verification.expressions.optional;

import com.terracottatech.store.definition.BoolCellDefinition;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.verification.VerificationResult;
import de.jalbemex.adapters.tcstore.source.verification.Verifications;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.expressions.Expressions;
import de.jalbemex.relational.query.expressions.Fields;
import de.jalbemex.relational.query.expressions.Functions;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.metadata.FieldMetaDatas;
import de.jalbemex.util.records.types.RTMType;

class BooleanExpressionVerification {

    public static <K extends Comparable<K>> VerificationResult verifyExpression(Node expression, TranslationContext<K> ctx) {
        return Verifications.verifyCorrectType(expression, RTMType.BOOLEAN)
                .andOnSuccess(() -> {
                    switch (Expressions.getType(expression)) {
                    case "FIELD":
                        return verifyField(expression, ctx);
                    case "FUNCTION":
                        return verifyFunction(expression, ctx);
                    case "RENAMED_FIELD":
                        return verifyExpression(expression.getChild(0), ctx);
                    default:
                        return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1953"),
                                Expressions.getType(expression),
                                FieldMetaDatas.getFieldMetaData(expression).getName()));
                    }
                });
    }

    /**
     * Looks up the field's name and asks OptionalExpressionVerification whether the translation
     * context holds a cell of that name with a BoolCellDefinition.
     */
    private static <K extends Comparable<K>> VerificationResult verifyField(Node expression, TranslationContext<K> ctx) {
        String fieldName = Fields.getFieldName(expression);
        return OptionalExpressionVerification.verifyCellDefinition(ctx, fieldName, BoolCellDefinition.class);
    }

    /**
     * The switch has only a default branch, so every function, whatever its type, produces the
     * failure message with its function type and field name.
     */
    private static <K extends Comparable<K>> VerificationResult verifyFunction(Node function, TranslationContext<K> ctx) {
        switch (Functions.getType(function)) {
        default:
            return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1953"),
                    Functions.getType(function),
                    FieldMetaDatas.getFieldMetaData(function).getName()));
        }
    }

}
