/*
 * Translates the source leaf. The base store-record supplier handed down from the top is returned
 * unchanged and labelled with the query text "reader.records()".
 */
package de.jalbemex.adapters.tcstore.source.translation.operators;

import com.terracottatech.store.Record;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.relational.query.Node;

import java.util.function.Supplier;
import java.util.stream.Stream;

class SourceTranslation {

  static <K extends Comparable<K>> OperatorTranslationResult<K> translateSource(final Node operator, final TranslationContext<K> ctx,
                                                                                 final Supplier<Stream<Record<K>>> recordStreamSupplier) {
    // Handlers above append their own steps to this label, for example
    // "reader.records().distinct()".
    return OperatorTranslationResult.newRecordStreamResult(recordStreamSupplier, () -> "reader.records()", operator);
  }

}
