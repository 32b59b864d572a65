/*
 * Translates a relational operator tree into a lazy stream of store records, then converts those
 * into this library's records. The public entry point builds the base supplier from the context's
 * dataset reader. The package-private dispatcher then recurses through the tree by operator type,
 * and each handler wraps its child's result in a further stream step. Nothing reads the store
 * until the final supplier is called.
 */
package de.jalbemex.adapters.tcstore.source.translation.operators;

import de.jalbemex.adapters.tcstore.source.translation.NotNullPredicate;
import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.translation.TranslationResult;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.operators.Operators;
import de.jalbemex.relational.translation.RTMTranslationException;
import de.jalbemex.util.exception.RTMIllegalStateException;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.data.Record;

import java.util.function.Supplier;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OperatorTranslation {

  private static final Logger LOGGER = LoggerFactory.getLogger(OperatorTranslation.class);

  @SuppressWarnings("unchecked")
  public static <K extends Comparable<K>> TranslationResult<Supplier<Stream<Record>>> translateOperator(final Node operator,
                                                                                                        final TranslationContext<K> ctx)
      throws RTMTranslationException {
    // In explain mode, each plan text the store reports is appended to the context's accumulated
    // plan. Every evaluation of this supplier therefore adds its own plan to that string.
    final Supplier<Stream<com.terracottatech.store.Record<K>>> records = () -> (ctx.isExplainTCQueryPlan() ?
        ctx.datasetReader().records().explain(o -> ctx.setTcQueryPlan(ctx.getTcQueryPlan() + o)) :
        ctx.datasetReader().records());
    // Records are converted only when the returned supplier is called. The not-null part of the
    // result is fixed to TRUE.
    final OperatorTranslationResult<K> translationResult = translateOperator(operator, ctx, records);
    return TranslationResult.translationResult(translationResult.mapToRecords(ctx.recordConverter()), translationResult.queryString,
        NotNullPredicate.TRUE);
  }

  /**
   * Each unary handler calls back here for child 0 and passes the same base supplier down. As a
   * result, the source leaf receives the supplier built by the public entry point.
   */
  static <K extends Comparable<K>> OperatorTranslationResult<K> translateOperator(final Node operator, final TranslationContext<K> ctx,
                                                                                  final Supplier<Stream<com.terracottatech.store.Record<K>>> recordStreamSupplier)
      throws RTMTranslationException {
    final String type = Operators.getType(operator);

    LOGGER.debug("translate( " + type + " )");

    // Only the eight types with handlers are translated. Every other type, whether listed below or
    // not, ends in the same illegal-state error.
    switch (type) {
      case "SOURCE":
        return SourceTranslation.translateSource(operator, ctx, recordStreamSupplier);
      case "SELECTION":
        return SelectionTranslation.translateSelection(operator, ctx, recordStreamSupplier);
      case "DISTINCT":
        return DistinctTranslation.translateDistinct(operator, ctx, recordStreamSupplier);
      case "MAPPING":
        return MappingTranslation.translateMapping(operator, ctx, recordStreamSupplier);
      case "IDENTITY":
        return IdentityTranslation.translateIdentity(operator, ctx, recordStreamSupplier);
      case "AGGREGATION":
        return AggregationTranslation.translateAggregation(operator, ctx, recordStreamSupplier);
      case "ORDER":
        return OrderTranslation.translateOrder(operator, ctx, recordStreamSupplier);
      case "LIMIT":
        return LimitTranslation.translateLimit(operator, ctx, recordStreamSupplier);

      // These named cases fall through to default and share its error.
      case "EQUIVALENCE":
      case "ENUMERATION":
      case "SOCKET":
      case "RANDOM":
      case "USER_DEFINED_OPERATOR":
      case "FILE":
      case "TIME_SHIFT":
      case "STREAM":
      case "MATCHING":
      case "RECURSION":
      case "WINDOW":
      case "WINDOW_FUNCTION_OPERATOR":
      case "REPOSITORY_ENTRY":
      case "SCALAR":
      case "PROJECTION":
      case "JOIN":
      case "INTERSECT":
      case "EXCEPT":
      case "SET_OPERATOR":
      case "UNION":
      case "RENAMING":
      case "EXTERNAL_SUBQUERY":
      default:
        throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1967")));
    }
  }

}
