/*
 * Decides which relational operators may be pushed down into a TCStore query and builds the pull
 * sources that run them. Every entry point first validates the instantiation parameters, which are
 * either empty or one string equal to NoPushDown or ExplainPlan. Each supports method combines up
 * to three checks: isPushDownEnabled reads the source parameters at the leaf of the subquery,
 * noAggregationPushedDown rejects the operator once an aggregation already sits below the subquery
 * root, and a verifier runs against the shared verificationContext. Every rejection goes through
 * fail, which logs the reason and records it on the affected node's metadata under
 * PUSH_DOWN_FAILURES_ID.
 */
package de.jalbemex.adapters.tcstore.source;

import de.jalbemex.adapters.tcstore.TCStoreConfiguration;
import de.jalbemex.adapters.tcstore.source.translation.TCStoreExternalSubQueryTranslator;
import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.verification.VerificationResult;
import de.jalbemex.adapters.tcstore.source.verification.operators.AggregationVerification;
import de.jalbemex.adapters.tcstore.source.verification.operators.DistinctVerification;
import de.jalbemex.adapters.tcstore.source.verification.operators.LimitVerification;
import de.jalbemex.adapters.tcstore.source.verification.operators.MappingVerification;
import de.jalbemex.adapters.tcstore.source.verification.operators.OrderVerification;
import de.jalbemex.adapters.tcstore.source.verification.predicates.PredicateVerification;
import de.jalbemex.onc.adapters.IntraPullSourceFactory;
import de.jalbemex.onc.adapters.PullSource;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.Nodes;
import de.jalbemex.relational.query.operators.Aggregations;
import de.jalbemex.relational.query.operators.Orders.SortSpecification;
import de.jalbemex.relational.query.operators.Sources;
import de.jalbemex.relational.translation.QueryTranslator;
import de.jalbemex.relational.translation.QueryTranslator.TranslationOptions;
import de.jalbemex.relational.util.NormalizedGroupingSets;
import de.jalbemex.util.exception.PullSourceException;
import de.jalbemex.util.log.LocalizableMessage;
import de.jalbemex.util.log.LocalizableMessageList;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.metadata.CompositeMetaData;
import de.jalbemex.util.metadata.MetaDataProvider;
import de.jalbemex.util.misc.Pair;
import de.jalbemex.util.records.metadata.RecordMetaData;
import de.jalbemex.util.records.types.JavaTypes.Type;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static de.jalbemex.util.log.Messages.noI18N;
import static de.jalbemex.util.misc.RTMCollections.addAll;
import static de.jalbemex.util.misc.RTMCollections.newLinkedList;

/** Creates {@link TCStorePullSource} instances. */
public class TCStorePullSourceFactory<K extends Comparable<K>> implements IntraPullSourceFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(TCStorePullSourceFactory.class);

    /**
     * When false, isPushDownEnabled rejects every subquery, whatever parameters its source was
     * created with.
     */
    private static final boolean IS_PUSH_DOWN_PARAMETER_ENABELED = true;
    private static final boolean DEBUG_PUSH_DOWN_FAILURES = false;
    /**
     * When true, fail stores each rejection message in the metadata of the node it concerns.
     */
    private static final boolean PERSIST_PUSH_DOWN_FAILURES = true;

    /**
     * Package-private metadata key under which fail collects rejection messages as a LinkedHashSet
     * on each affected node.
     */
    static final String PUSH_DOWN_FAILURES_ID = "PUSH_DOWN_FAILURES_ID";

    /**
     * These are the only two values accepted for the single string parameter, and they are
     * compared case-sensitively with equals.
     */
    private static final String NO_PUSH_DOWN = "NoPushDown";
    private static final String EXPLAIN_PLAN = "ExplainPlan";

    private final TCStoreConfiguration<K> tcStoreConfig;
	
    /**
     * Built once and shared by every verifier call in resultOf, whereas createInstance with a
     * subquery builds a fresh context for each translation.
     */
    private final TranslationContext<K> verificationContext;

    /**
     * Forwarded into each translation context built by the subquery form of createInstance,
     * independently of the per-call ExplainPlan parameter.
     */
    private final boolean explainTCQueryPlan;

    public TCStorePullSourceFactory(final TCStoreConfiguration<K> tcStoreConfig) {
        this(tcStoreConfig, false);
    }

    public TCStorePullSourceFactory(final TCStoreConfiguration<K> tcStoreConfig, boolean explainTCQueryPlan) {
        this.tcStoreConfig = tcStoreConfig;
        // The verification context carries no translation options and has explain turned off.
        this.verificationContext = new TranslationContext<>(tcStoreConfig, null, false);
        this.explainTCQueryPlan = explainTCQueryPlan;
    }


    @Override
    public List<Type[]> getInstantiationParameterTypes() {
        // Two accepted signatures: no parameters at all, or exactly one STRING parameter.
        return Arrays.asList(new Type[0], new Type[]{Type.STRING});
    }

    @Override
    public RecordMetaData getRecordMetaData(final Type[] instantiationParameterTypes, final Object[] instantiationParameters) throws PullSourceException  {
        // The same record metadata is returned for both accepted parameter forms once validation
        // passes.
        assertValidInstantiationParameters(instantiationParameterTypes, instantiationParameters);
        return this.tcStoreConfig.getRecordMetaData();
    }

    /**
     * @throws {@link PullSourceException} in case of an invalid type or value of the {@code instantiationParameters}
     */
    private static void assertValidInstantiationParameters(final Type[] instantiationParameterTypes, final Object[] instantiationParameters ) {
        // Dispatches on the number of types and reads index 0 of the values for the one-type case,
        // so the values array must be at least as long as the types array. The default branch
        // reports the length of the values array, not the types array.
        switch (instantiationParameterTypes.length) {
            case 0:
                break;
            case 1:
                if (!instantiationParameterTypes[0].equals(Type.STRING)) {
                    throw new PullSourceException(Messages.newMessage(Messages.msgId("WEPRME1974"), instantiationParameterTypes[0]));
                }
                // The match is exact: "noPushDown" or "explainplan" fails with WEPRME1986, which
                // lists both accepted values.
                if (!instantiationParameters[0].equals(NO_PUSH_DOWN) && !instantiationParameters[0].equals(EXPLAIN_PLAN)) {
                    throw new PullSourceException(Messages.newMessage(Messages.msgId("WEPRME1986"), instantiationParameters[0], NO_PUSH_DOWN + " or " + EXPLAIN_PLAN));
                }
                break;
            default:
                throw new PullSourceException(Messages.newMessage(Messages.msgId("WEPRME1987"), instantiationParameters.length));
        }
    }

    @Override
    public PullSource createInstance(final Type[] instantiationParameterTypes, final Object[] instantiationParameters) {
        assertValidInstantiationParameters(instantiationParameterTypes, instantiationParameters);
        // The validated parameter is not passed on, so NoPushDown and ExplainPlan both yield the
        // same plain pull source over the configuration.
        return new TCStorePullSource<>(this.tcStoreConfig);
    }

    /**
     * Translate {@code subQuery} into a corresponding TCQuery and return a pull source that encapsulates this TCQuery.
     */
    @Override
    public PullSource createInstance(final Type[] instantiationParameterTypes, final Object[] instantiationParameters, final Node subQuery, final QueryTranslator<MetaDataProvider<CompositeMetaData<Object,Object>>> queryTranslator, final TranslationOptions translationOptions) {
        assertValidInstantiationParameters(instantiationParameterTypes, instantiationParameters);

        // The length check is required because the zero-parameter form has no index 0. With
        // NoPushDown the subquery is ignored and the plain pull source from the two-argument
        // overload is returned.
        if ((instantiationParameters.length > 0) && instantiationParameters[0].equals(NO_PUSH_DOWN)) {
            LOGGER.warn("*****************************************************************************************************");
            LOGGER.warn("**************** NO_PUSH_DOWN WORKAROUND FOR DEMO PURPOSES. SHOULD BE REMOVED. **********************");
            LOGGER.warn("*****************************************************************************************************");
            return createInstance(instantiationParameterTypes, instantiationParameters);
        }

        // True only for the one-parameter ExplainPlan form. This flag and the factory-wide
        // explainTCQueryPlan both reach the translation context.
        final boolean explainQuery = (instantiationParameters.length > 0) && instantiationParameters[0].equals(EXPLAIN_PLAN);

        return TCStoreExternalSubQueryTranslator.translate(subQuery, new TranslationContext<>(this.tcStoreConfig, translationOptions, explainQuery, explainTCQueryPlan));
    }

    @Override
    public boolean supportsExternalSubquery() {
        return true;
    }

    @Override
    public boolean supportsPredicate(final Node subQuery, final Node predicate) {
        // The && chain short-circuits left to right. The verifier runs only when push-down is
        // enabled and no aggregation sits below, and only the first failing check records a
        // message.
        return isPushDownEnabled(subQuery) && noAggregationPushedDown(subQuery, "SELECTION") && resultOf(PredicateVerification::verifyPredicate, predicate);
    }

    @Override
    public boolean supportsMapping(final Node subQuery, final Iterator<Node> mappingSpecifications) {
        // The operator under consideration is the first parent of the subquery root. The
        // mappingSpecifications iterator is not consulted; MappingVerification inspects the whole
        // mapping node.
        final Node mapping = subQuery.getParent(0);
        return isPushDownEnabled(subQuery) && noAggregationPushedDown(subQuery, "MAPPING") && resultOf(MappingVerification::verifyMapping, mapping);
    }

    @Override
    public boolean supportsAggregates(final Node subQuery, final Iterator<Node> aggregates) {
        final Node aggregation = subQuery.getParent(0);
        return isPushDownEnabled(subQuery) && noAggregationPushedDown(subQuery, "AGGREGATION") && resultOf(AggregationVerification::verifyAggregation, aggregation);
    }

    @Override
    public boolean supportsGroupExpressions(final Node subQuery, final Iterator<Node> children) {
        // Group expressions, grouping sets and grouping operations are gated only by the push-down
        // flag. The aggregation node itself is verified in supportsAggregates.
        return isPushDownEnabled(subQuery);
    }

    @Override
    public boolean supportsGroupingSet(final Node subQuery, final NormalizedGroupingSets groupingSets) {
        return isPushDownEnabled(subQuery);
    }

    @Override
    public boolean supportsGroupingOperations(final Node subQuery, final Iterator<Node> groupingOperations) {
        return isPushDownEnabled(subQuery);
    }

    @Override
    public boolean supportsSortSpecifications(final Node subQuery, final Iterator<SortSpecification> sortSpecifications) {
        // As with mapping, the first parent of the subquery is verified as a whole, and the
        // sortSpecifications iterator is not read.
        final Node order = subQuery.getParent(0);
        return isPushDownEnabled(subQuery) && noAggregationPushedDown(subQuery, "ORDER BY") && resultOf(OrderVerification::verifyOrder, order);
    }

    @Override
    public boolean supportsLimit(final Node subQuery, final Node limit) {
        // Unlike mapping and order, the limit node passed in is verified directly rather than
        // being looked up as a parent.
        return isPushDownEnabled(subQuery) && noAggregationPushedDown(subQuery, "LIMIT") && resultOf(LimitVerification::verifyLimit, limit);
    }

    @Override
    public boolean supportsDistinct(final Node subQuery, final Node distinct) {
        return isPushDownEnabled(subQuery) && noAggregationPushedDown(subQuery, "DISTINCT") && resultOf(DistinctVerification::verifyDistinct, distinct);
    }

    /**
     * operatorType only fills the message text, so for example a LIMIT placed over an aggregation
     * is logged with "LIMIT" as its operator name.
     */
    private static boolean noAggregationPushedDown(final Node subQuery, final String operatorType) {
        if (subqueryContainsOperatorMatching(subQuery, Aggregations.TYPE_CHECK)) {
            return fail(Messages.newMessage(Messages.msgId("WEPRMW1991") , operatorType), subQuery);
        }
        return true;
    }

    /**
     * The verifier gets the shared verificationContext. On failure, all of its failures are
     * wrapped in one LocalizableMessageList and recorded against affectedNode.
     */
    private boolean resultOf(final BiFunction<Node, TranslationContext<?>, VerificationResult> verifier, final Node affectedNode) {
        final VerificationResult verificationResult = verifier.apply(affectedNode, this.verificationContext);
        if (verificationResult.isVerificationSuccess()) {
            return true; // success
        } else { // failure
            return fail(new LocalizableMessageList(verificationResult.failures()), affectedNode);
        }
    }

    /**
     * Always returns false so callers can write return fail(...). A null node, as passed by
     * isPushDownEnabled, is logged but not recorded.
     */
    private static boolean fail(final LocalizableMessage message, final Node node) { // returns false
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(message.getMessage());
        }
        if (node != null) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Affected node: " + Nodes.toSimplifiedString(node));
            }
            if (TCStorePullSourceFactory.PERSIST_PUSH_DOWN_FAILURES) {
                addPushDownFailure(node, message);
            }
        }
        return false;
    }

    /**
     * The first message creates a LinkedHashSet, which keeps insertion order and ignores a
     * repeated equal message. It is copied from Arrays.asList so later calls can add to it.
     */
    private static void addPushDownFailure(final Node node, final LocalizableMessage message) {
        final CompositeMetaData<Object, Object> metaData = node.getMetaData();
        if (!metaData.contains(PUSH_DOWN_FAILURES_ID)) {
            metaData.put(PUSH_DOWN_FAILURES_ID, new LinkedHashSet<>(Arrays.asList(message)));
        } else {
            @SuppressWarnings("unchecked")
            final Set<LocalizableMessage> messages = (Set<LocalizableMessage>) metaData.get(PUSH_DOWN_FAILURES_ID);
            messages.add(message);
        }
    }

    private static final boolean isPushDownEnabled(final Node node) {
        // Each inner node returns the result of its first child, and each leaf must be a source
        // that yields its factory parameters. For Selection over Source the result is therefore
        // the Source's types and values.
        final Pair<Type[], Object[]> pair = Nodes.TRAVERSALS.traverseTopDownToLeafs(node, (child, pairs) -> {
            // inner nodes pass on the result of their single child, leafs yield the source factory parameters
            if (child.getNumberOfChildren() > 0) {
                return pairs.remove(0);
            }
            assert Sources.TYPE_CHECK.test(child);
            return Sources.getSourceFactoryParametersWithTypes(child);
        });

        // Element1 holds the parameter types and element2 the values. The values are checked only
        // when at least one type exists, so a source created with NoPushDown disables push-down
        // for every operator above it.
        if ((!IS_PUSH_DOWN_PARAMETER_ENABELED) || ((pair.getElement1().length > 0) && pair.getElement2()[0].equals(NO_PUSH_DOWN))) { // for demo
            return fail(noI18N("Push-down is disabled"), null);
        } else {
            return true;
        }
    }

    private static final boolean subqueryContainsOperatorMatching(final Node subQuery, final Predicate<Node> predicate) {
        // Breadth-first walk over children, starting at the subquery root. The root itself is
        // excluded, so for Aggregation over Source nothing matches and the result is false, while
        // for Selection over Aggregation over Source with Selection as root the aggregation
        // matches and the result is true.
        final Queue<Node> nodesToProcess = newLinkedList(subQuery);
        while(!nodesToProcess.isEmpty()) {
            final Node node = nodesToProcess.poll();
            if (node != subQuery && predicate.test(node)) {
                return true;
            }
            addAll(nodesToProcess, node.getChildren());
        }
        return false;
    }

}
