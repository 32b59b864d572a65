/*
 * Turns a selection into a filter on the child's record stream. There are shortcuts when the
 * translated predicate is exactly the shared TRUE or FALSE predicate instance.
 */
package de.jalbemex.adapters.tcstore.source.translation.operators;

import com.terracottatech.store.Record;
import com.terracottatech.store.function.BuildablePredicate;

import de.jalbemex.adapters.tcstore.source.translation.Assertions;
import de.jalbemex.adapters.tcstore.source.translation.NotNullPredicate;
import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.translation.TranslationResult;
import de.jalbemex.adapters.tcstore.source.translation.predicates.PredicateTranslation;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.Nodes;

import java.util.function.Supplier;
import java.util.stream.Stream;

class SelectionTranslation {

  static <K extends Comparable<K>> OperatorTranslationResult<K> translateSelection(final Node operator,
                                                                                   final TranslationContext<K> ctx,
                                                                                   final Supplier<Stream<Record<K>>> recordStreamSupplier) {
    // The child is translated and checked before the predicate, so errors in the child's subtree
    // are raised even when the predicate is constant.
    final OperatorTranslationResult<K> childResult = Assertions
        .assertIsRecordStream(
            OperatorTranslation.translateOperator(operator.getChild(0), ctx, recordStreamSupplier), operator);

    final TranslationResult<BuildablePredicate<Record<K>>> predicate =
        PredicateTranslation.translatePredicate(Nodes.getNode(operator, "SELECTION->PREDICATE"), ctx);

    // This is an identity comparison. Only the very TRUE instance leaves the child result as it
    // is, adding no filter and no query text.
    if (predicate.getTranslation() == (BuildablePredicate) NotNullPredicate.TRUE.getPredicate()) {
      return childResult;
    } else if (predicate.getTranslation() == (BuildablePredicate) NotNullPredicate.FALSE.getPredicate()) {
      // The FALSE instance replaces the child with an empty stream. The key type's simple name
      // goes into the text, so a Long key gives "Stream.<Record<Long>>of()".
      final String keyType = ctx.datasetReader().getKeyType().getJDKType().getSimpleName();
      return OperatorTranslationResult.newRecordStreamResult(() -> Stream.<com.terracottatech.store.Record<K>>of(), () -> "Stream.<Record<" + keyType + ">>of()", operator);
    }

    // The not-null guard is combined with the predicate through and, both in the stream filter and
    // in the query text, so the two stay consistent.
    final NotNullPredicate nullGuard = predicate.isNotNull();
    return OperatorTranslationResult.newRecordStreamResult(
        () -> ((OperatorTranslationResult.RecordStreamResult<K>) childResult).recordStreamSupplier.get().filter(nullGuard.and(predicate.getTranslation())),
        () -> childResult.queryString.get() + ".filter(" + nullGuard.and(predicate.getExpressionString()) + ")",
        operator);
  }

}
