/*
 * Decides whether a relational expression tree refers to a key field and maps such a field onto
 * the store's record key function. involvesKeyField walks the tree and uses isKeyField at each
 * field node, while translateKeyField relies on isKeyField as its precondition. The context
 * supplies which field names count as key fields. The translation result carries the key function,
 * a lazily built source string for it and a not-null marker.
 */
package de.jalbemex.adapters.tcstore.source.translation.expressions;

import com.terracottatech.store.Record;
import com.terracottatech.store.function.BuildableComparableFunction;

import de.jalbemex.adapters.tcstore.source.translation.NotNullPredicate;
import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.translation.TranslationResult;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.expressions.Expressions;
import de.jalbemex.relational.query.expressions.Fields;
import de.jalbemex.util.exception.RTMIllegalStateException;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.metadata.FieldMetaDatas;

public class KeyFieldTranslation 
{
    /**
     * Returns true when the node or any descendant is a key field: a field node is tested
     * directly, a renamed field is judged by its first child only, and every other node type,
     * including unknown ones, is true if any child qualifies. A node with no children falls
     * through to anyMatch on an empty stream and yields false.
     */
    public static <K extends Comparable<K>> boolean involvesKeyField(Node child, TranslationContext<K> ctx) {
        switch (Expressions.getType(child))
        {
            case "FIELD":
                return isKeyField(child, ctx);
            case "RENAMED_FIELD":
                return involvesKeyField(child.getChild(0), ctx);
            case "FUNCTION":
            case "OPERATION":
            case "CONSTANT":
            case "AGGREGATE":
            case "WINDOW_FUNCTION":
            default:
                return child.streamChildren().anyMatch(n -> involvesKeyField(n, ctx));
        }
    }

    /**
     * The node must pass the field type check before its name is read, so a non-field node yields
     * false and never reaches the context.
     */
    public static <K extends Comparable<K>> boolean isKeyField(Node expression, TranslationContext<K> ctx) {
        return Fields.TYPE_CHECK.test(expression) && ctx.isKeyField(Fields.getFieldName(expression));
    }

    /**
     * Maps a key field to the store's record key function; the caller must pass a node for which
     * isKeyField holds, otherwise an RTMIllegalStateException names the field. The key values
     * are typed V, the Java type of the key field, which is the key type K.
     */
    public static <K extends Comparable<K>, V extends Comparable<V>> TranslationResult<BuildableComparableFunction<Record<K>, V>> translateKeyField(
            Node expression,
            TranslationContext<K> ctx) 
    {
        if (!isKeyField(expression, ctx))
            throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1999"), FieldMetaDatas.getFieldMetaData(expression).getName()));
        // The simple class name is used only to build the readable expression string.
        String keyType = FieldMetaDatas.getFieldMetaData(expression).getRTMType().getJavaType().getJavaClass().getSimpleName();
        // The raw cast retypes the key function, typed by K, to the V requested by the caller.
        // Nothing is checked at run time here.
        BuildableComparableFunction<Record<K>, V> tcdbExpression = (BuildableComparableFunction) Record.<K>keyFunction();
        return TranslationResult.translationResult(
                    tcdbExpression,
                    () -> "Record.<"+keyType+">keyFunction()",
                    NotNullPredicate.TRUE
                );
    }
}
