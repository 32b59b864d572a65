/*
 * Turns a STRING-typed expression node into a TCStore string optional function by mapping a field
 * reference to value() on the matching string cell definition. Renamed fields are unwrapped to
 * their first child, and every other node kind is refused.
 */
package de.jalbemex.adapters.tcstore.source.translation.expressions.optional;

import com.terracottatech.store.Record;
import com.terracottatech.store.definition.StringCellDefinition;
import com.terracottatech.store.function.BuildableStringOptionalFunction;

import de.jalbemex.adapters.tcstore.source.translation.Assertions;
import de.jalbemex.adapters.tcstore.source.translation.NotNullPredicate;
import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.translation.TranslationResult;
import de.jalbemex.adapters.tcstore.source.translation.expressions.primitive.ExpressionTranslation;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.expressions.Expressions;
import de.jalbemex.relational.query.expressions.Fields;
import de.jalbemex.util.exception.RTMIllegalStateException;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.metadata.FieldMetaDatas;
import de.jalbemex.util.records.types.RTMType;

class StringExpressionTranslation {

    /**
     * Only FIELD nodes translate directly. RENAMED_FIELD recurses on child 0, so a chain of
     * renames is unwrapped one level per call. Constants, operations, functions, window functions,
     * aggregates and unknown kinds all throw WEPRME1953 with the node kind and field name.
     */
    static <K extends Comparable<K>> TranslationResult<BuildableStringOptionalFunction<Record<K>>> translateExpression(Node expression, TranslationContext<K> ctx) {
    	
    	// Runs before the switch, so a node of the wrong RTM type fails here even if it is a plain
    	// field.
    	Assertions.assertCorrectType(expression, RTMType.STRING);
    	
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

    @SuppressWarnings("unchecked")
    private static <K extends Comparable<K>> TranslationResult<BuildableStringOptionalFunction<Record<K>>> translateField(Node expression, TranslationContext<K> ctx) {
    	
    	StringCellDefinition stringDefinition;
    	
    	// The cell definition is looked up through the context by the node's field name and
    	// requested as a StringCellDefinition.
    	stringDefinition =
    			ExpressionTranslation.getCellDefinitionByFieldName(ctx, Fields.getFieldName(expression), StringCellDefinition.class);

        // value() yields an optional result with no default substituted, unlike the valueOr calls
        // used for the primitive types.
        BuildableStringOptionalFunction<Record<K>> tcdbExpression = stringDefinition.value();
        // The result bundles the function, a supplier that builds its text form on demand, and a
        // not-null predicate. For a nullable field the predicate is exists on the cell; for a
        // non-nullable one it is the constant TRUE.
        return TranslationResult.translationResult(tcdbExpression, () -> ExpressionTranslation.getCellIdentifier(stringDefinition) + ".value()", FieldMetaDatas.getFieldMetaData(expression).isNullable() ? NotNullPredicate.exists(stringDefinition) : NotNullPredicate.TRUE);
    }
}
