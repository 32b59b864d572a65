/*
 * Translates an order operator into a sorted step on the child's record stream. Each sort key
 * becomes a typed comparator, and the comparators are chained in key order. A key's Java type
 * picks how its expression is translated. Its not-null predicate decides where nulls go, or
 * whether the key is dropped. The query text is built alongside the comparator, so it shows the
 * same chain.
 */
package de.jalbemex.adapters.tcstore.source.translation.operators;

import com.terracottatech.store.Record;
import com.terracottatech.store.function.BuildableComparableFunction;
import com.terracottatech.store.function.BuildableStringFunction;
import com.terracottatech.store.function.BuildableToDoubleFunction;
import com.terracottatech.store.function.BuildableToIntFunction;
import com.terracottatech.store.function.BuildableToLongFunction;

import de.jalbemex.adapters.tcstore.source.translation.Assertions;
import de.jalbemex.adapters.tcstore.source.translation.NotNullPredicate;
import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.translation.TranslationResult;
import de.jalbemex.adapters.tcstore.source.translation.expressions.constants.ConstantTranslation;
import de.jalbemex.adapters.tcstore.source.translation.expressions.primitive.ExpressionTranslation;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.operators.Orders;
import de.jalbemex.util.exception.RTMIllegalStateException;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.misc.Pair;
import de.jalbemex.util.records.metadata.FieldMetaData;
import de.jalbemex.util.records.metadata.FieldMetaDatas;
import de.jalbemex.util.records.types.JavaTypes;

import java.util.Comparator;
import java.util.function.Supplier;
import java.util.stream.Stream;

class OrderTranslation {

  static <K extends Comparable<K>> OperatorTranslationResult<K> translateOrder(final Node operator,
                                                                               final TranslationContext<K> ctx,
                                                                               final Supplier<Stream<Record<K>>> recordStreamSupplier) {
    final OperatorTranslationResult<K> childResult = Assertions
        .assertIsRecordStream(OperatorTranslation.translateOperator(operator.getChild(0), ctx, recordStreamSupplier), operator);
    final Orders.SortSpecifications sortSpecifications = Orders.getSortSpecifications(operator);
    // The comparator is built once, at translation time, and shared by every evaluation of the
    // stream supplier. Errors in the sort keys therefore surface here, before any record is read.
    final TranslationResult<Comparator<Record<K>>> r = buildComparator(sortSpecifications, ctx);
    return OperatorTranslationResult.newRecordStreamResult(
        () -> ((OperatorTranslationResult.RecordStreamResult<K>) childResult).recordStreamSupplier.get().sorted(r.getTranslation()),
        () -> childResult.queryString.get() + ".sorted(" + r.getExpressionString() + ")",
        operator);
  }

  /**
   * Walks the keys in order. The first kept key becomes the primary comparator, and each later
   * kept key becomes a tie-breaker through thenComparing. For example, keys a then b give
   * cmpA.thenComparing(cmpB).
   */
  private static <K extends Comparable<K>> TranslationResult<Comparator<Record<K>>> buildComparator(final Orders.SortSpecifications sortSpecifications,
                                                                                                   final TranslationContext<K> ctx) {
    Comparator<Record<K>> resultComparator = null;
    String resultComparatorExpression = null;
    for (final Orders.SortSpecification sortSpecification : sortSpecifications) {
      final boolean ascending = sortSpecification.isAscending();
      final boolean nullsFirst = sortSpecification.isNullsFirst();
      final Node expression = sortSpecification.getExpression();
      // A constant sort key is refused with an error rather than ignored.
      if (ConstantTranslation.isConstant(expression)) {
        throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1968")));
      }
      Pair<Comparator<Record<K>>, String> cmp = null;
      // The metadata's Java type for this expression selects the branch, and with it the typed
      // translation and comparator.
      final FieldMetaData fieldMetaData = FieldMetaDatas.getFieldMetaData(expression);
      final JavaTypes.Type javaType = fieldMetaData.getRTMType().getJavaType();
      switch (javaType) {
        case BOOLEAN: {
          final TranslationResult<BuildableComparableFunction<Record<K>, Boolean>> f =
              ExpressionTranslation.translateAndCastToBooleanFunction(expression, ctx);
          cmp = buildComparator(f.getTranslation().asComparator(), f.getExpressionString() + ".asComparator()", ascending, nullsFirst,
              f.isNotNull());
          break;
        }

        case INTEGER: {
          final TranslationResult<BuildableToIntFunction<Record<K>>> f = ExpressionTranslation.translateAndCastToIntFunction(expression, ctx, false);
          cmp = buildComparator(f.getTranslation().asComparator(), f.getExpressionString() + ".asComparator()", ascending, nullsFirst,
              f.isNotNull());
          break;
        }

        case LONG: {
          final TranslationResult<BuildableToLongFunction<Record<K>>> f = ExpressionTranslation.translateAndCastToLongFunction(expression, ctx,
              false);
          cmp = buildComparator(f.getTranslation().asComparator(), f.getExpressionString() + ".asComparator()", ascending, nullsFirst,
              f.isNotNull());
          break;
        }

        case DOUBLE: {
          final TranslationResult<BuildableToDoubleFunction<Record<K>>> f = ExpressionTranslation.translateAndCastToDoubleFunction(expression,
              ctx, false);
          cmp = buildComparator(f.getTranslation().asComparator(), f.getExpressionString() + ".asComparator()", ascending, nullsFirst,
              f.isNotNull());
          break;
        }

        case STRING: {
          // A string key that is not case-sensitive raises an error instead of being sorted.
          if (!fieldMetaData.isCaseSensitive()) {
            throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME2009")));
          }
          final TranslationResult<BuildableStringFunction<Record<K>>> f = ExpressionTranslation.translateAndCastToStringFunction(expression,
              ctx);
          cmp = buildComparator(f.getTranslation().asComparator(), f.getExpressionString() + ".asComparator()", ascending, nullsFirst,
              f.isNotNull());
          break;
        }

        case CHARACTER: {
          // Character keys follow the same case-sensitivity rule as strings.
          if (!fieldMetaData.isCaseSensitive()) {
            throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME2009")));
          }
          final TranslationResult<BuildableComparableFunction<Record<K>, Character>> f = ExpressionTranslation.translateAndCastToCharFunction(
              expression, ctx);
          cmp = buildComparator(f.getTranslation().asComparator(), f.getExpressionString() + ".asComparator()", ascending, nullsFirst,
              f.isNotNull());
          break;
        }

        // Any Java type without a branch raises an error that names that type.
        default:
          throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1975"), javaType));
      }
      // A null pair marks a key whose value is never non-null. Such a key cannot order anything,
      // so it is skipped.
      if (cmp == null) {
        continue;
      }
      if (resultComparator == null) {
        resultComparator = cmp.getElement1();
        resultComparatorExpression = cmp.getElement2();
      } else {
        // The expression text grows in step with the comparator chain, so the two always describe
        // the same order.
        resultComparator = resultComparator.thenComparing(cmp.getElement1());
        resultComparatorExpression =
            resultComparatorExpression + ".thenComparing(" + cmp.getElement2() + ")";
      }
    }
    // If every key is skipped, no key orders the records, and they keep their order.
    if (resultComparator == null) {
      // The constant-zero comparator relies on sorted being stable for ordered streams.
      resultComparator = (a, b) -> 0;
      resultComparatorExpression = "(a, b) -> 0";
    }
    // The not-null flag is TRUE because null values are already handled inside each key's
    // comparator.
    return TranslationResult.translationResult(resultComparator, resultComparatorExpression::toString, NotNullPredicate.TRUE);
  }

  /**
   * Wraps one typed comparator according to its not-null predicate. TRUE means the value is never
   * null, so only the direction applies. FALSE means it is never non-null, and null is returned to
   * mark the key as skipped. Any other predicate gets a comparator on the null flag placed first.
   */
  private static <K extends Comparable<K>> Pair<Comparator<Record<K>>, String> buildComparator(final Comparator<Record<K>> comparator,
                                                                                               final String comparatorExpression,
                                                                                               final boolean ascending, final boolean nullsFirst,
                                                                                               final NotNullPredicate notNull) {
    if (notNull.equals(NotNullPredicate.TRUE)) {
      // For a descending key the whole comparator is reversed; for example, values 1, 3, 2 sort to
      // 3, 2, 1.
      return Pair.newInstance(ascending ? comparator : comparator.reversed(),
          comparatorExpression + (ascending ? "" : ".reversed()"));
    } else if (notNull.equals(NotNullPredicate.FALSE)) {
      return null;
    }

    // Order by the not-null flag first (nulls first unless reversed), then by the value itself
    Comparator<Record<K>> result = Comparator.comparing(notNull.getPredicate().boxed());
    String resultExpression = "comparing(" + notNull.getPredicateString() + ".boxed())";

    // Boolean ordering puts false, the null rows, before true, which gives nulls first. Reversing
    // it puts the non-null rows first when nullsFirst is false.
    if (!nullsFirst) {
      result = result.reversed();
      resultExpression = resultExpression + ".reversed()";
    }
    // Only the value comparator is reversed for a descending key, never the null flag, so null
    // placement follows nullsFirst alone. For example, descending with nulls last gives 3, 2, 1,
    // null.
    result = result.thenComparing(ascending ? comparator : comparator.reversed());
    resultExpression = resultExpression + ".thenComparing(" + comparatorExpression + (ascending ? "" : ".reversed()") + ")";
    return Pair.newInstance(result, resultExpression);
  }

}
