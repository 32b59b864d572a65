/*
 * Translates a BYTE_ARRAY expression node into a TCStore function over records and accepts only
 * field references, either direct or behind renames. A missing cell reads as an empty array, and
 * nullability is reported through the result's not-null predicate.
 */
package de.jalbemex.adapters.tcstore.source.translation.expressions.primitive;

import com.terracottatech.store.Record;
import com.terracottatech.store.definition.BytesCellDefinition;
import com.terracottatech.store.function.BuildableFunction;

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

class BytesExpressionTranslation
{

    /**
     * Fails fast on a node that is not a byte array. After that, only FIELD is translated,
     * RENAMED_FIELD recurses into child 0, and any other kind throws WEPRME1953.
     */
    static <K extends Comparable<K>> TranslationResult<BuildableFunction<Record<K>, byte[]>> translateExpression(Node expression, TranslationContext<K> ctx)
    {
    	
    	Assertions.assertCorrectType(expression, RTMType.BYTE_ARRAY);
    	
        switch (Expressions.getType(expression)) {
        case "FIELD": return translateField(expression, ctx);
        case "CONSTANT": 
        case "OPERATION":   
        case "FUNCTION": 
		case "WINDOW_FUNCTION":
        case "AGGREGATE": 
        	throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1953"), Expressions.getType(expression), FieldMetaDatas.getFieldMetaData(expression).getName()));
        case "RENAMED_FIELD": return translateExpression(expression.getChild(0), ctx);
        default: throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1953"), Expressions.getType(expression), FieldMetaDatas.getFieldMetaData(expression).getName()));
        }
    }

    private static <K extends Comparable<K>> TranslationResult<BuildableFunction<Record<K>, byte[]>> translateField(Node expression, TranslationContext<K> ctx)
    {

    	BytesCellDefinition bytesDefinition =
    			ExpressionTranslation.getCellDefinitionByFieldName(ctx, Fields.getFieldName(expression), BytesCellDefinition.class);

        // The result is a plain function, since byte[] has no natural order. An absent cell yields
        // a zero-length array. For a nullable field, a stored empty array and a missing cell
        // therefore give equal values, and only exists(bytesDefinition) separates them.
        BuildableFunction<Record<K>, byte[]> tcdbExpression = bytesDefinition.valueOr(new byte[0]);

        // The description text spells out the same empty-array default used above, so it matches
        // what actually runs.
        return TranslationResult.translationResult(tcdbExpression, () -> ExpressionTranslation.getCellIdentifier(bytesDefinition) + ".valueOr(new byte[0])", FieldMetaDatas.getFieldMetaData(expression).isNullable() ? NotNullPredicate.exists(bytesDefinition) : NotNullPredicate.TRUE);
    }
}
