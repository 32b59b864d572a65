/*
 * Dispatches a relational comparison node to the translator for its operand type, and supplies the
 * constant-false predicate those translators return for null comparisons. The operands' Java types
 * from field metadata are reduced to one common type, which picks the per-type translator. The
 * comparison node, both operand nodes and the comparison type are passed through unchanged.
 */
package de.jalbemex.adapters.tcstore.source.translation.predicates.comparisons;

import com.terracottatech.store.Record;
import com.terracottatech.store.function.BuildablePredicate;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.translation.TranslationResult;
import de.jalbemex.adapters.tcstore.source.translation.predicates.PredicateTranslation;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.Nodes;
import de.jalbemex.relational.query.predicates.Comparisons;
import de.jalbemex.util.exception.RTMIllegalStateException;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.metadata.FieldMetaDatas;
import de.jalbemex.util.records.types.JavaTypes;

public class ComparisonTranslation {
  /**
   * For IS and IS_NOT only the first argument is read and its type is used directly, so the
   * per-type translators receive a null right argument in that case.
   */
  public static <K extends Comparable<K>, E extends Comparable<E>> TranslationResult<BuildablePredicate<Record<K>>> translateComparison(
      de.jalbemex.relational.query.Node comparison, TranslationContext<K> ctx) {
    Node leftArgument = Nodes.getNode(comparison, "COMPARISON->FIRST_ARGUMENT");
    JavaTypes.Type leftType = FieldMetaDatas.getFieldMetaData(leftArgument).getJavaType();
    Comparisons.Type type = Comparisons.getType(comparison);
    JavaTypes.Type commonType;
    Node rightArgument;

    if (type != Comparisons.Type.IS &&
            type != Comparisons.Type.IS_NOT) {
      rightArgument = Nodes.getNode(comparison, "COMPARISON->SECOND_ARGUMENT");
      JavaTypes.Type rightType = FieldMetaDatas.getFieldMetaData(rightArgument).getJavaType();
      // The common super type decides which translator handles mixed operand types. A null common
      // type is handled below by returning the false result rather than dispatching.
      commonType = PredicateTranslation.getCommonSuperType(leftType, rightType);
    } else {
      rightArgument = null;
      JavaTypes.Type rightType = null;
      commonType = leftType;
    }
    
    if (commonType == null)
      return nullComparisonResult(ctx);
    
    // Only the seven listed types have translators; any other type raises an illegal-state error
    // naming the type and the comparison operator.
    switch (commonType) {
      case INTEGER:
        return IntComparisonTranslation.translateIntComparison(ctx, comparison, leftArgument, rightArgument, type);
      case LONG:
        return LongComparisonTranslation.translateLongComparison(ctx, comparison, leftArgument, rightArgument, type);
      case DOUBLE:
        return DoubleComparisonTranslation.translateDoubleComparison(ctx, comparison, leftArgument, rightArgument, type);
      case STRING:
        return StringComparisonTranslation.translateStringComparison(ctx, comparison, leftArgument, rightArgument, type);
      case BOOLEAN:
        return BooleanComparisonTranslation.translateBooleanComparison(ctx, comparison, leftArgument, rightArgument, type);
      case CHARACTER:
        return CharComparisonTranslation.translateCharComparison(ctx, comparison, leftArgument, rightArgument, type);
      case BYTE_ARRAY:
        return BytesComparisonTranslation.translateBytesComparison(ctx, comparison, leftArgument, rightArgument, type);
      default:
        throw new RTMIllegalStateException(
            de.jalbemex.util.log.Messages.newMessage(de.jalbemex.util.log.Messages.msgId("WEPRME1951"), commonType + "." + Comparisons.getType(comparison)));
    }
  }

  /**
   * The per-type translators call this whenever a constant operand is null, which turns the
   * comparison into a constant false predicate through PredicateTranslation.
   */
  static <K extends Comparable<K>> TranslationResult<BuildablePredicate<Record<K>>> nullComparisonResult(TranslationContext<K> ctx) {
        return de.jalbemex.adapters.tcstore.source.translation.predicates.PredicateTranslation.translateBooleanConstant(false,ctx); 
  }
 
  
}
