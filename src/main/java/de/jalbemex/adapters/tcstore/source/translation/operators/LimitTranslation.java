/*
 * Turns a limit operator into skip and limit steps on the child's record stream. The offset and
 * count are read from the operator, and the same steps are written into the query text.
 */
package de.jalbemex.adapters.tcstore.source.translation.operators;

import com.terracottatech.store.Record;

import de.jalbemex.adapters.tcstore.source.translation.Assertions;
import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.operators.Limits;

import java.util.function.Supplier;
import java.util.stream.Stream;

public class LimitTranslation {

  static <K extends Comparable<K>> OperatorTranslationResult<K> translateLimit(final Node operator,
                                                                               final TranslationContext<K> ctx,
                                                                               final Supplier<Stream<Record<K>>> recordStreamSupplier) {
    final OperatorTranslationResult<K> childResult = Assertions
        .assertIsRecordStream(OperatorTranslation.translateOperator(operator.getChild(0), ctx, recordStreamSupplier), operator);

    // An offset of zero or less adds no skip, and a negative count adds no limit. For example,
    // offset 10 with count -1 yields only ".skip(10)" after the child's text.
    final Long offset = Limits.getOffset(operator);
    final Long count = Limits.getCount(operator);
    return OperatorTranslationResult.newRecordStreamResult(
        () -> limit(((OperatorTranslationResult.RecordStreamResult<K>) childResult).recordStreamSupplier.get(), offset, count),
        () -> childResult.queryString.get() + (offset > 0 ? ".skip(" + offset + ")" : "") + (count >= 0 ? ".limit(" + count + ")" : ""),
        operator);
  }

  /**
   * Applies the same two rules as the query text, so the stream and the string agree. For example,
   * offset 5 with limit 0 gives skip(5) then limit(0), which is an empty stream.
   */
  private static <E> Stream<E> limit(final Stream<E> s, final long offset, final long limit) {
    Stream<E> result = s;
    if (offset > 0) {
      result = result.skip(offset);
    }
    if (limit >= 0) {
      result = result.limit(limit);
    }
    return result;
  }

}
