/*
 * Adds a distinct step to the record stream built for the operator's single child. The stream
 * stays lazy, and ".distinct()" is appended to the child's query text.
 */
package de.jalbemex.adapters.tcstore.source.translation.operators;

import com.terracottatech.store.Record;

import de.jalbemex.adapters.tcstore.source.translation.Assertions;
import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.relational.query.Node;

import java.util.function.Supplier;
import java.util.stream.Stream;

class DistinctTranslation {

  static <K extends Comparable<K>> OperatorTranslationResult<K> translateDistinct(final Node operator,
                                                                                  final TranslationContext<K> ctx,
                                                                                  final Supplier<Stream<Record<K>>> recordStreamSupplier) {
    // The child must translate to a record stream, and the cast inside the lambda relies on that
    // check. Each call to the supplier rebuilds the child stream and applies distinct to it
    // afresh.
    final OperatorTranslationResult<K> childResult = Assertions
        .assertIsRecordStream(OperatorTranslation.translateOperator(operator.getChild(0), ctx, recordStreamSupplier), operator);
    return OperatorTranslationResult.newRecordStreamResult(
        () -> ((OperatorTranslationResult.RecordStreamResult<K>) childResult).recordStreamSupplier.get().distinct(),
        () -> childResult.queryString.get() + ".distinct()",
        operator);
  }

}
