/*
 * Passes an identity operator straight through: its translation is exactly the translation of its
 * only child, so it adds no stream step and no query text.
 */
package de.jalbemex.adapters.tcstore.source.translation.operators;

import com.terracottatech.store.Record;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.relational.query.Node;

import java.util.function.Supplier;
import java.util.stream.Stream;

class IdentityTranslation {

  static <K extends Comparable<K>> OperatorTranslationResult<K> translateIdentity(final Node operator,
                                                                                  final TranslationContext<K> ctx,
                                                                                  final Supplier<Stream<Record<K>>> recordStreamSupplier) {
    // The returned result keeps the child's logical operator node, not this one.
    return OperatorTranslation.translateOperator(operator.getChild(0), ctx, recordStreamSupplier);
  }

}
