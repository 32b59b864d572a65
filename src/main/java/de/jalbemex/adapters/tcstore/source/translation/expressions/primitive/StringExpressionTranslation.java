package de.jalbemex.adapters.tcstore.source.translation.expressions.primitive;

import com.terracottatech.store.Record;
import com.terracottatech.store.definition.StringCellDefinition;
import com.terracottatech.store.function.BuildableStringFunction;

import de.jalbemex.adapters.tcstore.source.translation.Assertions;
import de.jalbemex.adapters.tcstore.source.translation.NotNullPredicate;
import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.translation.TranslationResult;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.expressions.Expressions;
import de.jalbemex.relational.query.expressions.Fields;
import de.jalbemex.util.exception.RTMIllegalStateException;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.metadata.FieldMetaDatas;
import de.jalbemex.util.records.types.RTMType;

/**
 * This class is responsible for translating the string expressions in a query to tcstore string cell definitions.
 */
class StringExpressionTranslation
{
    /**
     * Translates a string expression to a cell value function in tcstore query DSL.
     *
     * @param   ctx         The translation context
     * @param   expression  Query expression
     *
     * @return  Returns the translation result
     */
    @SuppressWarnings("unchecked")
    static <K extends Comparable<K>> TranslationResult<BuildableStringFunction<Record<K>>> translateExpression(Node  expression,
                                                                                                               TranslationContext<K> ctx)
    {
        // Rejects any expression whose metadata type is not STRING, so every branch below may
        // assume a string-valued node.
        Assertions.assertCorrectType(expression, RTMType.STRING);

        // Only plain and renamed field references can be translated. Every other kind, including
        // constants, ends in the default branch and throws.
        switch (Expressions.getType(expression))
        {
            case "FIELD":
                return translateField(expression, ctx);
            case "RENAMED_FIELD":
                // A renamed field carries the referenced expression as child 0, so the rename is
                // unwrapped and translated recursively.
                return translateExpression(expression.getChild(0), ctx);
            case "CONSTANT":
            case "AGGREGATE":
            case "OPERATION":
            case "FUNCTION":
            case "WINDOW_FUNCTION":
            default:
                // The error message names the expression kind and the field, so the unsupported
                // construct can be identified.
                throw new RTMIllegalStateException(
                    Messages.newMessage(
                        Messages.msgId("WEPRME1953"),
                        Expressions.getType(expression), FieldMetaDatas.getFieldMetaData(expression).getName()));
        }
    }



    /**
     * Translates a field reference to a cell value function in tcstore query DSL;
     * absent values are mapped to the empty string.
     *
     * @param   ctx         The translation context
     * @param   expression  Query expression
     *
     * @return  Returns the translation result
     */
    private static <K extends Comparable<K>>
    TranslationResult<BuildableStringFunction<Record<K>>> translateField(Node  expression,
                                                                         TranslationContext<K> ctx)
    {
        // Looks up the cell definition by field name. The requested class fixes the expected cell
        // type as string.
        StringCellDefinition stringDefinition = ExpressionTranslation.getCellDefinitionByFieldName(ctx,
                                                                             Fields.getFieldName(expression),
                                                                             StringCellDefinition.class);
        // Absent cells become "", so the function itself never reports null. Nullness is carried
        // separately by the not-null predicate below.
        BuildableStringFunction<Record<K>> tcdbExpression = stringDefinition.valueOr("");

        // Nullable fields get an exists-predicate so callers can tell a missing cell from a real
        // "". Non-nullable fields use TRUE, which lets grouping skip the null partition.
        return TranslationResult.translationResult(tcdbExpression,
                                 () -> ExpressionTranslation.getCellIdentifier(stringDefinition) + ".valueOr(\"\")",
                                 FieldMetaDatas.getFieldMetaData(expression).isNullable() ?
                                    NotNullPredicate.exists(stringDefinition) :
                                    NotNullPredicate.TRUE);
    }
}
