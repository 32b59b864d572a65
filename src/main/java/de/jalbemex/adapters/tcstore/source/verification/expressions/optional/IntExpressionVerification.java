/*
 * Checks that an integer expression can be served from stored cells. verifyExpression requires the
 * declared type INTEGER and then accepts three kinds. A plain field must appear in the context as
 * an IntCellDefinition cell. An alias is unwrapped and checked again. A function passes only as
 * CHAR_LENGTH, taking exactly one argument that OptionalExpressionVerification accepts as a
 * string-producing optional expression. Every other kind fails with a message naming the kind and
 * the field name.
 */
package de.jalbemex.adapters.tcstore.source.verification.expressions.optional;

import com.terracottatech.store.definition.IntCellDefinition;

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

class IntExpressionVerification {

    static <K extends Comparable<K>> VerificationResult verifyExpression(Node expression, TranslationContext<K> ctx) {
        return Verifications.verifyCorrectType(expression, RTMType.INTEGER)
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
     * Resolves the cell by field name in the context and succeeds only if its definition is an
     * IntCellDefinition.
     */
    private static <K extends Comparable<K>> VerificationResult verifyField(Node expression, TranslationContext<K> ctx) {
        String fieldName = Fields.getFieldName(expression);
        return OptionalExpressionVerification.verifyCellDefinition(ctx, fieldName, IntCellDefinition.class);
    }

    private static <K extends Comparable<K>> VerificationResult verifyFunction(Node function, TranslationContext<K> ctx) {
        switch (Functions.getType(function)) {
        // For example, CHAR_LENGTH(name) first needs exactly one child. That child, name, is then
        // checked by verifyCastToStringOptionalFunction, and that second check runs only after the
        // arity check succeeds.
        case CHAR_LENGTH:
            return Verifications.verifyNumberOfChildren(function, 1)
                    .andOnSuccess(() -> {
                        return OptionalExpressionVerification.verifyCastToStringOptionalFunction(function.getChild(0), ctx);
                    });
        // Every other function type fails with the function type and the field name.
        default:
            return VerificationResult.failure(Messages.newMessage(Messages.msgId("WEPRME1953"),
                    Functions.getType(function),
                    FieldMetaDatas.getFieldMetaData(function).getName()));
        }
    }
}
