/*
 * Translates a BOOLEAN expression node into a TCStore comparable boolean function and accepts only
 * field references, either direct or behind renames. A missing cell reads as false, and
 * nullability travels separately in the result's not-null predicate.
 */
package de.jalbemex.adapters.tcstore.source.translation.expressions.primitive;

import com.terracottatech.store.Record;
import com.terracottatech.store.definition.BoolCellDefinition;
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

class BooleanExpressionTranslation
{

    /**
     * The type assertion runs first. After it, FIELD is translated, RENAMED_FIELD recurses into
     * child 0, and any other kind throws WEPRME1953.
     */
    public static <K extends Comparable<K>> TranslationResult<BuildableComparableFunction<Record<K>, Boolean>> translateExpression(Node expression, TranslationContext<K> ctx)
    {
    	
    	Assertions.assertCorrectType(expression, RTMType.BOOLEAN);
    	
        switch (Expressions.getType(expression)) {
        case "FIELD": return translateField(expression, ctx);
        case "CONSTANT":  
        case "FUNCTION":
        case "OPERATION":
		case "WINDOW_FUNCTION":
        case "AGGREGATE": 
        	throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1953"), Expressions.getType(expression), FieldMetaDatas.getFieldMetaData(expression).getName()));
        case "RENAMED_FIELD": return translateExpression(expression.getChild(0), ctx);
        default: throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1953"), Expressions.getType(expression), FieldMetaDatas.getFieldMetaData(expression).getName()));
        }
    }

    private static <K extends Comparable<K>> TranslationResult<BuildableComparableFunction<Record<K>, Boolean>> translateField(Node expression, TranslationContext<K> ctx)
    {
    	
    	// Resolves the field name through the context to a BoolCellDefinition.
    	BoolCellDefinition boolDefinition =
    			ExpressionTranslation.getCellDefinitionByFieldName(ctx, Fields.getFieldName(expression), BoolCellDefinition.class);

        // valueOr(false) gives every record a value. For example, a record with no cell for a
        // nullable field evaluates to false, and exists(boolDefinition) is then false as well,
        // which is what tells it apart from a stored false.
        BuildableComparableFunction<Record<K>, Boolean> tcdbExpression = boolDefinition.valueOr(false);

        // The supplier's text must mirror the default passed to valueOr so that the description
        // matches what actually runs.
        return TranslationResult.translationResult(tcdbExpression, () -> ExpressionTranslation.getCellIdentifier(boolDefinition) + ".valueOr(false)", FieldMetaDatas.getFieldMetaData(expression).isNullable() ? NotNullPredicate.exists(boolDefinition) : NotNullPredicate.TRUE);
    }

}
