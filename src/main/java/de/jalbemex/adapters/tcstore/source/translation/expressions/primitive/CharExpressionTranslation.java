/*
 * Translates a CHARACTER expression node into a TCStore comparable character function and accepts
 * only field references, either direct or behind renames. A missing cell reads as the character
 * with code 0, and nullability is carried in the result's not-null predicate.
 */
package de.jalbemex.adapters.tcstore.source.translation.expressions.primitive;

import com.terracottatech.store.Record;
import com.terracottatech.store.definition.CharCellDefinition;
import com.terracottatech.store.function.BuildableComparableFunction;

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

class CharExpressionTranslation
{

    /**
     * Asserts the CHARACTER type first. After that, FIELD is translated, RENAMED_FIELD recurses
     * into child 0, and every other kind throws WEPRME1953.
     */
    static <K extends Comparable<K>> TranslationResult<BuildableComparableFunction<Record<K>, Character>> translateExpression(Node expression, TranslationContext<K> ctx)
    {
    	
    	Assertions.assertCorrectType(expression, RTMType.CHARACTER);
    	
        switch (Expressions.getType(expression)) {
        case "FIELD": return translateField(expression, ctx);
        case "CONSTANT":
        case "OPERATION":
		case "WINDOW_FUNCTION":
        case "AGGREGATE":
        case "FUNCTION": 
        	throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1953"), Expressions.getType(expression), FieldMetaDatas.getFieldMetaData(expression).getName()));
        case "RENAMED_FIELD": return translateExpression(expression.getChild(0), ctx);
        default: throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1953"), Expressions.getType(expression), FieldMetaDatas.getFieldMetaData(expression).getName()));
        }
    }

    private static <K extends Comparable<K>> TranslationResult<BuildableComparableFunction<Record<K>, Character>> translateField(Node expression, TranslationContext<K> ctx)
    {

    	CharCellDefinition charDefinition =
    			ExpressionTranslation.getCellDefinitionByFieldName(ctx, Fields.getFieldName(expression), CharCellDefinition.class);

        // (char)0 is the fallback for a missing cell, so an absent value of a nullable field reads
        // as code 0. The exists predicate is what distinguishes it from a stored code-0 character.
        BuildableComparableFunction<Record<K>, Character> tcdbExpression = charDefinition.valueOr((char)0);

        // The description concatenates (char)0 itself between the quotes, so the text holds a raw
        // code-0 character rather than an escape sequence.
        return TranslationResult.translationResult(tcdbExpression, () -> ExpressionTranslation.getCellIdentifier(charDefinition) + ".valueOr('" + (char)0 + "')", FieldMetaDatas.getFieldMetaData(expression).isNullable() ? NotNullPredicate.exists(charDefinition) : NotNullPredicate.TRUE);
    }
}
