/*
 * Entry points that turn expression nodes into typed TCStore record functions for the int, long,
 * double, string, char, boolean and byte-array types. Each `translateAndCastTo*` method first
 * rejects expressions that involve the record key field. It then reads the node's RTMType and
 * delegates to the matching per-type translator only when the Java type matches exactly; any other
 * type throws WERME1952 with the actual and expected types. Shared helpers detect plain field
 * references, look up a typed cell definition by field name, and build the cell identifier used in
 * the text renderings of translated expressions.
 */
package de.jalbemex.adapters.tcstore.source.translation.expressions.primitive;

import com.terracottatech.store.Record;
import com.terracottatech.store.definition.CellDefinition;
import com.terracottatech.store.function.BuildableComparableFunction;
import com.terracottatech.store.function.BuildableFunction;
import com.terracottatech.store.function.BuildableStringFunction;
import com.terracottatech.store.function.BuildableToDoubleFunction;
import com.terracottatech.store.function.BuildableToIntFunction;
import com.terracottatech.store.function.BuildableToLongFunction;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.translation.TranslationResult;
import de.jalbemex.adapters.tcstore.source.translation.expressions.KeyFieldTranslation;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.expressions.Expressions;
import de.jalbemex.util.exception.RTMIllegalStateException;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.metadata.FieldMetaDatas;
import de.jalbemex.util.records.types.RTMType;

public class ExpressionTranslation {

    /**
     * Accepts only nodes whose RTMType maps to the Java INTEGER type and hands them to
     * `IntExpressionTranslation`.
     */
    public static <K extends Comparable<K>> TranslationResult<BuildableToIntFunction<Record<K>>> translateAndCastToIntFunction(Node expression, TranslationContext<K> ctx, boolean allowDownCast) {

        // The key-field check runs before the type check. An expression that involves the key and
        // also has the wrong type therefore reports the key error, WEPRME1998.
        if (KeyFieldTranslation.involvesKeyField(expression, ctx))
            throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1998"), new Object[0]));

        RTMType rtmType = FieldMetaDatas.getFieldMetaData(expression).getRTMType();

        // The switch uses the Java type, not the RTMType itself, so any RTMType backed by INTEGER
        // is accepted.
        switch (rtmType.getJavaType()) {
            case INTEGER:
                return IntExpressionTranslation.translateExpression(expression, ctx);
            default:
                throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WERME1952"), new Object[]{rtmType, RTMType.INTEGER, FieldMetaDatas.getFieldMetaData(expression).getName()}));
        }
    }

    /**
     * Same pattern as the int variant, for LONG through `LongExpressionTranslation`.
     */
    public static <K extends Comparable<K>> TranslationResult<BuildableToLongFunction<Record<K>>> translateAndCastToLongFunction(Node expression, TranslationContext<K> ctx, boolean allowDownCast) {

        if (KeyFieldTranslation.involvesKeyField(expression, ctx))
            throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1998"), new Object[0]));

        RTMType rtmType = FieldMetaDatas.getFieldMetaData(expression).getRTMType();

        switch (rtmType.getJavaType()) {
            case LONG:
                return LongExpressionTranslation.translateExpression(expression, ctx);
            default:
                throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WERME1952"), new Object[]{rtmType, RTMType.LONG, FieldMetaDatas.getFieldMetaData(expression).getName()}));
        }
    }

    /**
     * Same pattern, for DOUBLE. `DoubleExpressionTranslation` calls this method for its
     * non-constant operands, so the key-field and type checks apply at every nesting level.
     */
    public static <K extends Comparable<K>> TranslationResult<BuildableToDoubleFunction<Record<K>>> translateAndCastToDoubleFunction(Node expression, TranslationContext<K> ctx, boolean allowDownCast) {

        if (KeyFieldTranslation.involvesKeyField(expression, ctx))
            throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1998"), new Object[0]));

        RTMType rtmType = FieldMetaDatas.getFieldMetaData(expression).getRTMType();

        switch (rtmType.getJavaType()) {
            case DOUBLE:
                return DoubleExpressionTranslation.translateExpression(expression, ctx);
            default:
                throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WERME1952"), new Object[]{rtmType, RTMType.DOUBLE, FieldMetaDatas.getFieldMetaData(expression).getName()}));
        }
    }

    /**
     * Same pattern, for STRING through `StringExpressionTranslation`.
     */
    public static <K extends Comparable<K>> TranslationResult<BuildableStringFunction<Record<K>>> translateAndCastToStringFunction(Node expression, TranslationContext<K> ctx) {

        if (KeyFieldTranslation.involvesKeyField(expression, ctx))
            throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1998"), new Object[0]));

        RTMType rtmType = FieldMetaDatas.getFieldMetaData(expression).getRTMType();

        switch (rtmType.getJavaType()) {
            case STRING:
                return StringExpressionTranslation.translateExpression(expression, ctx);
            default:
                throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WERME1952"), new Object[]{rtmType, RTMType.STRING, FieldMetaDatas.getFieldMetaData(expression).getName()}));
        }
    }

    /**
     * Same pattern, for CHARACTER, producing a comparable function over Character values.
     */
    public static <K extends Comparable<K>> TranslationResult<BuildableComparableFunction<Record<K>, Character>> translateAndCastToCharFunction(Node expression, TranslationContext<K> ctx) {

        if (KeyFieldTranslation.involvesKeyField(expression, ctx))
            throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1998"), new Object[0]));

        RTMType rtmType = FieldMetaDatas.getFieldMetaData(expression).getRTMType();

        switch (rtmType.getJavaType()) {
            case CHARACTER:
                return CharExpressionTranslation.translateExpression(expression, ctx);
            default:
                throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WERME1952"), new Object[]{rtmType, RTMType.CHARACTER, FieldMetaDatas.getFieldMetaData(expression).getName()}));
        }
    }

    /**
     * Same pattern, for BOOLEAN, producing a comparable function over Boolean values.
     */
    public static <K extends Comparable<K>> TranslationResult<BuildableComparableFunction<Record<K>, Boolean>> translateAndCastToBooleanFunction(Node expression, TranslationContext<K> ctx) {

        if (KeyFieldTranslation.involvesKeyField(expression, ctx))
            throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1998"), new Object[0]));

        RTMType rtmType = FieldMetaDatas.getFieldMetaData(expression).getRTMType();

        switch (rtmType.getJavaType()) {
            case BOOLEAN:
                return BooleanExpressionTranslation.translateExpression(expression, ctx);
            default:
                throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WERME1952"), new Object[]{rtmType, RTMType.BOOLEAN, FieldMetaDatas.getFieldMetaData(expression).getName()}));
        }
    }

    /**
     * Same pattern, for BYTE_ARRAY, producing a plain function that yields byte arrays.
     */
    public static <K extends Comparable<K>> TranslationResult<BuildableFunction<Record<K>, byte[]>> translateAndCastToBytesFunction(Node expression, TranslationContext<K> ctx) {

        if (KeyFieldTranslation.involvesKeyField(expression, ctx))
            throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1998"), new Object[0]));

        RTMType rtmType = FieldMetaDatas.getFieldMetaData(expression).getRTMType();

        switch (rtmType.getJavaType()) {
            case BYTE_ARRAY:
                return BytesExpressionTranslation.translateExpression(expression, ctx);
            default:
                throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WERME1952"), new Object[]{rtmType, RTMType.BYTE_ARRAY, FieldMetaDatas.getFieldMetaData(expression).getName()}));
        }
    }

    /**
     * Returns true for a FIELD node, including one wrapped in any number of RENAMED_FIELD nodes.
     * For example, RENAMED_FIELD over RENAMED_FIELD over FIELD gives true, while RENAMED_FIELD
     * over OPERATION gives false.
     */
    public static boolean isSimpleField(Node child) {
        switch (Expressions.getType(child)) {
            case "FIELD":
                return true;
            case "RENAMED_FIELD":
                return isSimpleField(child.getChild(0));
            case "CONSTANT":
            case "AGGREGATE":
            case "FUNCTION":
            case "WINDOW_FUNCTION":
            case "OPERATION":
            default:
                return false;
        }
    }

    /**
     * Looks up the cell definition that the context holds for the field name and returns it
     * narrowed to the requested class. A missing name throws WEPRME1957, naming the field and the
     * expected type.
     */
    public static <T extends CellDefinition<?>> T getCellDefinitionByFieldName(TranslationContext<?> ctx, String fieldName, Class<T> cellDefinitionType) {

        CellDefinition<?> definition = ctx.getCellDefinitionByFieldName(fieldName).orElseThrow(
                () -> new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1957"), new Object[]{fieldName, cellDefinitionType.getSimpleName()}))
        );

        // The check uses the definition's runtime class, so any class assignable to the requested
        // type is accepted. A definition of some other type throws WEPRME1976, naming both the
        // expected and the actual class.
        if (cellDefinitionType.isAssignableFrom(definition.getClass())) {
            return cellDefinitionType.cast(definition);
        }

        throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1976"), new Object[]{cellDefinitionType.getSimpleName(), definition.getClass().getSimpleName()}));
    }

    /**
     * Joins the cell's name and its type's enum constant name with an underscore. For a cell named
     * price, this gives price_ followed by that name. `DoubleExpressionTranslation.translateField`
     * uses it in its text rendering.
     */
    public static String getCellIdentifier(CellDefinition<?> cellDefinition) {
        return cellDefinition.name() + "_" + cellDefinition.type().asEnum().name();
    }
}
