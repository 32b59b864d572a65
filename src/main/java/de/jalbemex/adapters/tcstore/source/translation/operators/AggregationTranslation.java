/*
 * Turns an aggregation operator into a collector run over the child operator's record stream, and
 * builds a matching query string alongside it. Unsupported shapes are rejected first. Without
 * group expressions, one aggregate collector reduces the whole input to a single row. With group
 * expressions, that collector is wrapped in one groupingBy level per expression, and in a
 * partitioningBy level for each nullable one. The nested maps are then flattened into rows of
 * group keys followed by aggregate values. The isPartitioned list records the kind of each nesting
 * level, and both the runtime flattener and the string builder read it.
 */
package de.jalbemex.adapters.tcstore.source.translation.operators;

import com.terracottatech.store.Record;
import com.terracottatech.store.function.BuildableComparableFunction;
import com.terracottatech.store.function.BuildableComparableOptionalFunction;
import com.terracottatech.store.function.BuildableFunction;
import com.terracottatech.store.function.BuildableOptionalFunction;
import com.terracottatech.store.function.BuildableStringFunction;
import com.terracottatech.store.function.BuildableStringOptionalFunction;
import com.terracottatech.store.function.BuildableToDoubleFunction;
import com.terracottatech.store.function.BuildableToIntFunction;
import com.terracottatech.store.function.BuildableToLongFunction;

import de.jalbemex.adapters.tcstore.source.translation.Assertions;
import de.jalbemex.adapters.tcstore.source.translation.NotNullPredicate;
import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.translation.TranslationResult;
import de.jalbemex.adapters.tcstore.source.translation.expressions.aggregates.AggregateTranslation;
import de.jalbemex.adapters.tcstore.source.translation.expressions.aggregates.AggregateTranslationResult;
import de.jalbemex.adapters.tcstore.source.translation.expressions.constants.ConstantTranslation;
import de.jalbemex.adapters.tcstore.source.translation.expressions.optional.OptionalExpressionTranslation;
import de.jalbemex.adapters.tcstore.source.translation.expressions.primitive.ExpressionTranslation;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.Nodes;
import de.jalbemex.relational.query.operators.Aggregations;
import de.jalbemex.util.exception.RTMIllegalStateException;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.misc.Iterators;
import de.jalbemex.util.misc.Triple;
import de.jalbemex.util.records.metadata.FieldMetaData;
import de.jalbemex.util.records.metadata.FieldMetaDatas;
import de.jalbemex.util.records.types.RTMType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * This class is responsible for translating aggregation operations in a query to a tcstore operation.
 */
class AggregationTranslation
{
    /**
     * Translates an aggregate operator to the REPL statement in tcstore query DSL.
     *
     * @param   operator             Query operation
     * @param   ctx                  The translation context
     * @param   recordStreamSupplier Supplier of the source record stream
     *
     * @return  Returns the operator translation result
     */
    @SuppressWarnings("unchecked")
    static <K extends Comparable<K>>
    OperatorTranslationResult<K> translateAggregation(Node                   operator,
                                                      TranslationContext<K>  ctx,
                                                      Supplier<Stream<Record<K>>>  recordStreamSupplier)
    {
        // The child is translated before any checks. Both branches below cast the child result to
        // RecordStreamResult and collect its records, so it has to be a record stream.
        OperatorTranslationResult<K> childResult = Assertions.assertIsRecordStream(OperatorTranslation.translateOperator(operator.getChild(0),
            ctx,
            recordStreamSupplier),
            operator);

        // FIXME: either transform aggregation to group, or implement having predicate in code (expression with aggregation not allowed)
        if (operator.getMetaData().contains("AGGREGATION->PREDICATE"))
        {
            // An aggregation whose metadata contains the AGGREGATION->PREDICATE key is rejected
            // outright, before any collector is built.
            throw new RTMIllegalStateException(
                Messages.newMessage(
                    Messages.msgId("WEPRME1963")));
        }

        // Only simple grouping sets are translated; any other kind stops translation here.
        if (!Aggregations.getGroupingSets(operator).isSimple())
        {
            throw new RTMIllegalStateException(
                Messages.newMessage(
                    Messages.msgId("WEPRME1977")));
        }
        // FIXME: convert grouping sets / or convert set operations
        if (Nodes.countNodes(operator, "AGGREGATION->GROUPING_") > 0)
        {
            // A single node matching the AGGREGATION->GROUPING_ prefix is enough to reject the
            // operator.
            throw new RTMIllegalStateException(
                Messages.newMessage(
                    Messages.msgId("WEPRME1978")));
        }

        // With no group expression nodes, the whole input collapses to one row. Otherwise one
        // nesting level is built per group expression.
        if (Nodes.countNodes(operator, "AGGREGATION->GROUP_EXPRESSION_") == 0)
            return translateSimpleAggregation(operator, ctx, childResult);
        else
            return translateGroupAndAggregation(operator, ctx, childResult);
    }



    /**
     * Translate without any grouping.
     */
    @SuppressWarnings("unchecked")
    private static <K extends Comparable<K>>
    OperatorTranslationResult<K> translateSimpleAggregation(Node                          operator,
                                                            TranslationContext<K>         ctx,
                                                            OperatorTranslationResult<K>  childResult)
    {
        // Aggregates are translated in the order the node stream yields them. That order fixes the
        // column order of the result row and the index each aggregate gets inside a composite
        // collector.
        List<AggregateTranslationResult<K, Object>> aggregates = translateAggregates(operator, ctx);

        // The child's stream is only fetched when the returned supplier is called, and the query
        // string is also assembled lazily. The collector yields a stream holding exactly one list,
        // which is the single result row.
        return OperatorTranslationResult.newListStreamResult(() -> ((OperatorTranslationResult.RecordStreamResult<K>) childResult).recordStreamSupplier.get().collect(buildAggregateCollector(aggregates)),
                                   () -> childResult.queryString.get() + ".collect(" + buildAggregateCollectorString(aggregates).get() + ")",
                                   operator);
    }



    /**
     * Translate with grouping: CompositeExpression of partitions with the aggregate surrounding.
     */
    @SuppressWarnings("unchecked")
    private static <K extends Comparable<K>>
    OperatorTranslationResult<K> translateGroupAndAggregation(Node                          operator,
                                                              TranslationContext<K>         ctx,
                                                              OperatorTranslationResult<K>  childResult)
    {
        // This list becomes the innermost collector that every grouping level wraps, so each group
        // ends with one row of aggregate values.
        List<AggregateTranslationResult<K, Object>> aggregates = translateAggregates(operator, ctx);

        // build the aggregates collector
        Collector<Record<K>, ?, ?> tmpCollector = buildAggregateCollector(aggregates);
        // At runtime the innermost collector already finishes into a one-row stream. The string,
        // however, shows only the raw collector, either one aggregate's or composite(...) for
        // several. The per-aggregate result mapping is left to the expression built by
        // groupsAndAggregatesToStreamExpression.
        Supplier<String> tmpCollectorStr = aggregates.size() > 1 ?
                                              () -> aggregates.stream()
                                                              .map(AggregateTranslationResult::getCollectorString)
                                                              .collect(Collectors.joining(", ", "composite(", ")"))
                                            : aggregates.get(0)::getCollectorString;

        // collect the group expressions (backwards)
        List<Node> groupExpressions = Iterators.toList(Nodes.getNodes(operator, "AGGREGATION->GROUP_EXPRESSION_"));
        // Each loop pass wraps the collector built so far, so the last element of this list
        // becomes the outermost map level. For group expressions (a, b) the reversed list is [b,
        // a], which yields a Map keyed by a whose values are maps keyed by b.
        Collections.reverse(groupExpressions);

        // finally, collect the groups (partitions can extract NULL)
        List<Boolean> isPartitioned = new ArrayList<>(groupExpressions.size() * 2);
        // also nest the groups (if multiple expressions)
        for (Node groupExpr : groupExpressions)
        {
            // Constants and case-insensitive string or character expressions are rejected before
            // any collector is built for them.
            assertIsPushableGroupExpression(groupExpr);
            // Plain fields are grouped through optional functions and computed expressions through
            // plain functions. partitionOnNull then adds a partition level unless the not-null
            // predicate is NotNullPredicate.TRUE.
            Triple<Collector<Record<K>, ?, ?>, Supplier<String>, Boolean> f = partitionOnNull(ExpressionTranslation.isSimpleField(groupExpr) ?
                                                                translateSimpleField(groupExpr, tmpCollector, tmpCollectorStr, ctx) :
                                                                translateComplexExpression(groupExpr, tmpCollector, tmpCollectorStr, ctx));
            // The wrapped collector and its string become the inner parts for the next, outer,
            // group expression.
            tmpCollector = f.getElement1();
            tmpCollectorStr = f.getElement2();
            // Inserting at index 0 keeps the list ordered from the outermost level inwards, which
            // is the order streamGroupsAsLists walks. The grouping level goes in first, then the
            // partition level in front of it, because partitioningBy wraps the groupingBy. Example
            // with non-null b and nullable a: after b the list is [false], and after a it is
            // [true, false, false].
            isPartitioned.add(0, false);
            if (f.getElement3()) isPartitioned.add(0, true);
        }

        // The finisher flattens the nested maps. Its depth is the number of recorded levels, so a
        // partition counts as a level of its own.
        Collector<Record<K>, ?, Stream<List<Object>>> resultCollector = Collectors.collectingAndThen(tmpCollector, t -> streamGroupsAsLists(t, 0, isPartitioned.size(), isPartitioned));

        // tmpCollectorStr is reassigned in the loop, so the lambda below captures this final copy.
        Supplier<String> finalTmpCollectorStr = tmpCollectorStr;
        // The string mirrors the runtime result: the nested collector, then a finisher expression
        // that walks the same levels described by isPartitioned.
        Supplier<String> resultCollectorString = () -> childResult.queryString.get() +
                                                       ".collect(collectingAndThen(" +
                                                       finalTmpCollectorStr.get() + ", " +
                                                       groupsAndAggregatesToStreamExpression(isPartitioned, aggregates) + "))";

        // Like the simple case, the records are read only when the supplier is called, and each
        // produced list is one group row.
        return OperatorTranslationResult.newListStreamResult(() -> ((OperatorTranslationResult.RecordStreamResult<K>) childResult).recordStreamSupplier.get().collect(resultCollector),
                                   resultCollectorString,
                                   operator);
    }



    /**
     * Asserts that the group expression can be pushed down to tcstore.
     */
    private static void assertIsPushableGroupExpression(Node groupExpr)
    {
        // A constant group expression is rejected, since grouping by it would only put every
        // record into one group.
        if (ConstantTranslation.isConstant(groupExpr))
        {
            throw new RTMIllegalStateException(
                Messages.newMessage(
                    Messages.msgId("WEPRME1964")));
        }

        // also we can't push case-insensitive Strings or Characters down
        FieldMetaData fieldMetaData = FieldMetaDatas.getFieldMetaData(groupExpr);
        // String.equals and Character.equals are case-sensitive, so values differing only in case
        // would land in separate groups. Case-insensitive string and character fields are
        // therefore rejected; case-sensitive ones pass.
        if (fieldMetaData.getRTMType() == RTMType.STRING  || fieldMetaData.getRTMType() == RTMType.CHARACTER)
        {
            if (!fieldMetaData.isCaseSensitive()) {
                throw new RTMIllegalStateException(
                    Messages.newMessage(
                        Messages.msgId("WEPRME1994")));
            }
        }

    }



    /**
     * Wraps the grouping collector into a partition on the not-null predicate, if the expression can be null.
     */
    private static <K extends Comparable<K>> Triple<Collector<Record<K>, ?, ?>, Supplier<String>, Boolean>
    partitionOnNull(Triple<Collector<Record<K>, ?, ?>, NotNullPredicate, Supplier<String>> f)
    {
        // This is an identity check against the shared TRUE constant. A non-nullable expression
        // keeps its collector as is, with the flag false. Note that the triple's order changes
        // from (collector, predicate, string) to (collector, string, partitioned).
        if (f.getElement2() == NotNullPredicate.TRUE)
            return Triple.newInstance(f.getElement1(), f.getElement3(),false); // nothing to partition

        // extract the NULLs (false = NULL, true = NOT NULL)
        return Triple.newInstance(com.terracottatech.store.function.Collectors.partitioningBy(f.getElement2().getPredicate(), f.getElement1()),
                           (Supplier<String>) () -> "partitioningBy(" + f.getElement2().getPredicateString() + ", " + f.getElement3().get() + ")",
                           true);
    }



    /**
     * Builds the string of a groupingBy collector.
     */
    private static Supplier<String> groupingByStr(String                 expression,
                                                  Supplier<String>       tmpCollectorStr,
                                                  boolean                boxed)
    {
        // The boxed flag mirrors the runtime use of boxed() on primitive functions. With
        // expression "e" and inner string "c" it yields "groupingBy(e.boxed(), c)"; without the
        // flag it yields "groupingBy(e, c)".
        return () -> "groupingBy(" + expression + (boxed ? ".boxed(), " : ", ") + tmpCollectorStr.get() + ")";
    }



    /**
     * Groups by a computed expression.
     */
    @SuppressWarnings("unchecked")
    private static <K extends Comparable<K>> Triple<Collector<Record<K>, ?, ?>, NotNullPredicate, Supplier<String>>
    translateComplexExpression(Node                          groupExpr,
                               Collector<Record<K>, ?, ?>    tmpCollector,
                               Supplier<String>              tmpCollectorStr,
                               TranslationContext<K>         ctx)
    {
        // results: collector, not-null predicate, collector string
        FieldMetaData fmd = FieldMetaDatas.getFieldMetaData(groupExpr);
        // The classifier function is chosen by the Java type behind the field's RTM type. Each
        // branch returns the grouping collector, the expression's not-null predicate and the
        // collector string.
        switch (fmd.getRTMType().getJavaType())
        {
            // The boolean function is comparable and yields objects, so it serves directly as the
            // grouping classifier.
            case BOOLEAN:
                {
                TranslationResult<BuildableComparableFunction<Record<K>, Boolean>> function =
                                       ExpressionTranslation.translateAndCastToBooleanFunction(groupExpr, ctx);
                return Triple.newInstance(Collectors.groupingBy(function.getTranslation(), tmpCollector),
                                          function.isNotNull(),
                                          groupingByStr(function.getExpressionString(), tmpCollectorStr, false));
                }
            // Primitive int functions are boxed, because groupingBy needs object keys; the string
            // gets the same .boxed() call.
            case INTEGER:
                {
                TranslationResult<BuildableToIntFunction<Record<K>>> function =
                                    ExpressionTranslation.translateAndCastToIntFunction(groupExpr, ctx, false);
                return Triple.newInstance(Collectors.groupingBy(function.getTranslation().boxed(), tmpCollector),
                                          function.isNotNull(),
                                          groupingByStr(function.getExpressionString(), tmpCollectorStr, true));
                }
            // Same as the int case, with Long keys.
            case LONG:
                {
                TranslationResult<BuildableToLongFunction<Record<K>>> function =
                                    ExpressionTranslation.translateAndCastToLongFunction(groupExpr, ctx, false);
                return Triple.newInstance(Collectors.groupingBy(function.getTranslation().boxed(), tmpCollector),
                                          function.isNotNull(),
                                          groupingByStr(function.getExpressionString(), tmpCollectorStr, true));
                }
            // Same as the int case, with Double keys.
            case DOUBLE:
                {
                final TranslationResult<BuildableToDoubleFunction<Record<K>>> function =
                                    ExpressionTranslation.translateAndCastToDoubleFunction(groupExpr, ctx, false);
                return Triple.newInstance(Collectors.groupingBy(function.getTranslation().boxed(), tmpCollector),
                                          function.isNotNull(),
                                          groupingByStr(function.getExpressionString(), tmpCollectorStr, true));
                }
            // String functions already yield objects, so no boxing is needed and the string passes
            // false.
            case STRING:
                {
                final TranslationResult<BuildableStringFunction<Record<K>>> function =
                                    ExpressionTranslation.translateAndCastToStringFunction(groupExpr, ctx);
                return Triple.newInstance(Collectors.groupingBy(function.getTranslation(), tmpCollector),
                                          function.isNotNull(),
                                          groupingByStr(function.getExpressionString(), tmpCollectorStr, false));
                }
            // Character functions already yield Character objects, so no boxing is needed.
            case CHARACTER:
            {
                TranslationResult<BuildableComparableFunction<Record<K>, Character>> function =
                                       ExpressionTranslation.translateAndCastToCharFunction(groupExpr, ctx);
                return Triple.newInstance(Collectors.groupingBy(function.getTranslation(), tmpCollector),
                                          function.isNotNull(),
                                          groupingByStr(function.getExpressionString(), tmpCollectorStr, false));
            }
            // Besides comparing contents, the TreeMap orders the groups by Arrays.compare, which
            // compares the arrays element by element.
            case BYTE_ARRAY:
            {
                TranslationResult<BuildableFunction<Record<K>, byte[]>> function =
                                       ExpressionTranslation.translateAndCastToBytesFunction(groupExpr, ctx);
                // Arrays are grouped by their contents, not by identity.
                return Triple.newInstance(Collectors.groupingBy(function.getTranslation(), () -> new TreeMap<>(Arrays::compare), tmpCollector),
                                          function.isNotNull(),
                                          groupingByStr(function.getExpressionString(), tmpCollectorStr, false));
            }
            // Any other Java type cannot be grouped, and the error names both the type and the
            // field.
            default:
                throw new RTMIllegalStateException(
                    Messages.newMessage(
                        Messages.msgId("WEPRME1969"),
                        fmd.getRTMType(), fmd.getName()));
        }
    }



    /**
     * Groups by the optional value of a plain field.
     */
    @SuppressWarnings("unchecked")
    private static <K extends Comparable<K>> Triple<Collector<Record<K>, ?, ?>, NotNullPredicate, Supplier<String>>
    translateSimpleField(Node                          groupExpr,
                         Collector<Record<K>, ?, ?>    tmpCollector,
                         Supplier<String>              tmpCollectorStr,
                         TranslationContext<K>         ctx)
    {
        // results: collector, not-null predicate, collector string
        FieldMetaData fmd = FieldMetaDatas.getFieldMetaData(groupExpr);
        // Same dispatch as for computed expressions, but over optional functions, so every group
        // key is an Optional wrapping the cell value.
        switch (fmd.getRTMType().getJavaType())
        {
            // The optional boolean function is used directly as the classifier.
            case BOOLEAN:
            {
                TranslationResult<BuildableComparableOptionalFunction<Record<K>, Boolean>> function =
                                       OptionalExpressionTranslation.translateAndCastToBooleanOptionalFunction(groupExpr, ctx);
                return Triple.newInstance(Collectors.groupingBy(function.getTranslation(), tmpCollector),
                                          function.isNotNull(),
                                          groupingByStr(function.getExpressionString(), tmpCollectorStr, false));
            }
            // The optional function already yields object keys, so unlike the computed int case no
            // boxing is needed and the string passes false.
            case INTEGER:
            {
                TranslationResult<BuildableComparableOptionalFunction<Record<K>, Integer>> function =
                                       OptionalExpressionTranslation.translateAndCastToIntOptionalFunction(groupExpr, ctx, false);
                return Triple.newInstance(Collectors.groupingBy(function.getTranslation(), tmpCollector),
                                          function.isNotNull(),
                                          groupingByStr(function.getExpressionString(), tmpCollectorStr, false));
            }
            // Same as the int case, with optional Long keys.
            case LONG:
            {
                TranslationResult<BuildableComparableOptionalFunction<Record<K>, Long>> function =
                                       OptionalExpressionTranslation.translateAndCastToLongOptionalFunction(groupExpr, ctx, false);
                return Triple.newInstance(Collectors.groupingBy(function.getTranslation(), tmpCollector),
                                          function.isNotNull(),
                                          groupingByStr(function.getExpressionString(), tmpCollectorStr, false));
            }
            // Same as the int case, with optional Double keys.
            case DOUBLE:
            {
                TranslationResult<BuildableComparableOptionalFunction<Record<K>, Double>> function =
                                       OptionalExpressionTranslation.translateAndCastToDoubleOptionalFunction(groupExpr, ctx, false);
                return Triple.newInstance(Collectors.groupingBy(function.getTranslation(), tmpCollector),
                                          function.isNotNull(),
                                          groupingByStr(function.getExpressionString(), tmpCollectorStr, false));
            }
            // Optional string values serve directly as keys.
            case STRING:
            {
                TranslationResult<BuildableStringOptionalFunction<Record<K>>> function =
                                       OptionalExpressionTranslation.translateAndCastToStringOptionalFunction(groupExpr, ctx);
                return Triple.newInstance(Collectors.groupingBy(function.getTranslation(), tmpCollector),
                                          function.isNotNull(),
                                          groupingByStr(function.getExpressionString(), tmpCollectorStr, false));
            }
            // Optional character values serve directly as keys.
            case CHARACTER:
            {
                TranslationResult<BuildableComparableOptionalFunction<Record<K>, Character>> function =
                                       OptionalExpressionTranslation.translateAndCastToCharOptionalFunction(groupExpr, ctx);
                return Triple.newInstance(Collectors.groupingBy(function.getTranslation(), tmpCollector),
                                          function.isNotNull(),
                                          groupingByStr(function.getExpressionString(), tmpCollectorStr, false));
            }
            case BYTE_ARRAY:
            {
                // The comparator unwraps each Optional before handing it to Arrays.compare. This
                // lets the TreeMap compare array contents instead of Optional instances.
                TranslationResult<BuildableOptionalFunction<Record<K>, byte[]>> function =
                                        OptionalExpressionTranslation.translateAndCastToBytesOptionalFunction(groupExpr, ctx);
                // Arrays are grouped by their contents, not by identity; an absent cell sorts first.
                return Triple.newInstance(Collectors.groupingBy(function.getTranslation(),
                                                                () -> new TreeMap<>(Comparator.comparing((Optional<byte[]> o) -> o.orElse(null), Arrays::compare)),
                                                                tmpCollector),
                                          function.isNotNull(),
                                          groupingByStr(function.getExpressionString(), tmpCollectorStr, false));
            }
            // Unsupported Java types fail with the same message as in the computed-expression
            // path.
            default:
                throw new RTMIllegalStateException(
                    Messages.newMessage(
                        Messages.msgId("WEPRME1969"),
                        fmd.getRTMType(),
                        fmd.getName()));
        }
    }



    /**
     * Translates the aggregates of the operator.
     *
     * @param   operator     Query operation
     * @param   ctx          The translation context
     *
     * @return  Returns the translated aggregate functions.
     */
    @SuppressWarnings("unchecked")
    private static <K extends Comparable<K>>
    List<AggregateTranslationResult<K, Object>> translateAggregates(Node                   operator,
                                                                    TranslationContext<K>  ctx)
    {
        // The raw List cast widens the element type to Object, so all aggregates share one list
        // type whatever their value types.
        List<AggregateTranslationResult<K, Object>> aggregates = (List) Nodes.streamNodes(operator, "AGGREGATION->AGGREGATE_")
            .map(agg -> AggregateTranslation.translateAggregate(agg, ctx))
            .map(agg -> agg)
            .collect(Collectors.toList());

        return aggregates;
    }



    /**
     * Builds a collector for aggregates.
     *
     * @return  A collector to be used to collect aggregates.
     */
    @SuppressWarnings("unchecked")
    private static <K extends Comparable<K>> Collector<Record<K>, ?, Stream<List<Object>>>
    buildAggregateCollector(List<AggregateTranslationResult<K, Object>> aggregates)
    {
        // no aggregates: assert
        int size = aggregates.size();
        // The aggregate count decides the collector shape, and buildAggregateCollectorString makes
        // the same choice, so the runtime collector and its string stay aligned.
        switch (size)
        {
            case 0:
                // Zero aggregates is an error here and in the string builder alike.
                throw new RTMIllegalStateException(
                    Messages.newMessage(
                        Messages.msgId("WEPRME1966")));
            case 1:
                // A single aggregate's result goes through its result mapping and becomes a
                // one-element list inside a one-element stream. Callers thus see the same row
                // shape as in the multi-aggregate case.
                return Collectors.collectingAndThen(aggregates.get(0).getCollector(),
                                                    a -> Stream.of(Arrays.asList(aggregates.get(0).getResultMapping().apply(a))));
            default:
                // Collectors are placed in aggregate order, so composite result slot i belongs to
                // aggregate i.
                Collector<Record<K>, ?, ?>[] aggregateCollector = aggregates.stream()
                                                                            .map(AggregateTranslationResult::getCollector)
                                                                            .toArray(Collector[]::new);

                // Each composite slot is mapped by its own aggregate's result mapping. Example: a
                // composite result [3, 10] for aggregates [A0, A1] becomes one row [A0 mapping of
                // 3, A1 mapping of 10].
                Function<List<Object>, Stream<List<Object>>> aggregateFinalizer =  l -> Stream.of(
                    IntStream.range(0, size)
                             .mapToObj(i -> aggregates.get(i).getResultMapping().apply(l.get(i)))
                             .collect(Collectors.toList()));

                // The composite collector runs every aggregate in one pass over the records, and
                // the finalizer turns its list into the single result row.
                return Collectors.collectingAndThen(com.terracottatech.store.function.Collectors.composite(aggregateCollector),
                                         aggregateFinalizer
                                        );
        }
    }



    /**
     * Builds the string of the collector for aggregates.
     *
     * @param   aggregates  The list of aggregates to be collected
     *
     * @return  A supplier of the collector string.
     */
    @SuppressWarnings("unchecked")
    private static <K extends Comparable<K>> Supplier<String>
    buildAggregateCollectorString(List<AggregateTranslationResult<K, Object>> aggregates)
    {
        // no aggregates: assert
        int size = aggregates.size();
        switch (size)
        {
            case 0:
                throw new RTMIllegalStateException(
                    Messages.newMessage(
                        Messages.msgId("WEPRME1966")));
            case 1:
                AggregateTranslationResult<K, Object> agg = aggregates.get(0);
                // %X% in the mapping string is a placeholder for the collected value and is
                // replaced by the lambda parameter x. With collector string C and mapping f(%X%),
                // the result is "collectingAndThen(C, x -> Stream.of(asList(f(x))))".
                return () -> "collectingAndThen(" + agg.getCollectorString() + ", x -> Stream.of(asList(" + agg.getResultMappingString().replaceAll("%X%", "x") + ")))";
            default:
                // Mirrors the composite branch of buildAggregateCollector: a composite(...) of all
                // collector strings, followed by the finisher lambda.
                return () -> "collectingAndThen(" +
                                aggregates.stream()
                                             .map(AggregateTranslationResult::getCollectorString)
                                             .collect(Collectors.joining(", ", "composite(", ")")) +
                                ", " +
                                buildAggregatesAsListStreamExpression(aggregates) +
                             ")";
        }
    }



    /**
     * Builds the expression mapping the composite aggregate results to a stream of one list.
     *
     * @param aggregates The aggregates to operate on
     *
     * @return  The finisher expression string
     */
    private static <K extends Comparable<K>> String buildAggregatesAsListStreamExpression(List<AggregateTranslationResult<K, Object>> aggregates)
    {
        // Each placeholder is replaced by its slot in the composite list. Two aggregates give "l
        // -> Stream.of(asList(M0 with l.get(0), M1 with l.get(1)))", where Mi stands for each
        // mapping string.
        return IntStream.range(0, aggregates.size())
                        .mapToObj(i -> aggregates.get(i).getResultMappingString().replaceAll("%X%", "l.get(" + i +")"))
                        .collect(Collectors.joining(", ", "l -> Stream.of(asList(", "))"));
    }



    /**
     * nested grouping collector:
     * a partition key of false sets the following group key to null, other keys are prepended to the list
     *
     * @param input                 Can be Stream (REPL aggregates) or Map (nested groups)
     * @param i                     step of nesting
     * @param depth                 total depth of nesting
     * @param isPartitioned         whether the nesting level is a null partition
     *
     * @return  Stream of rows with group keys and aggregate values
     */
    @SuppressWarnings("unchecked")
    private static <K extends Comparable<K>> Stream<List<Object>>
    streamGroupsAsLists(Object input, int i, int depth, List<Boolean> isPartitioned)
    {
        // Levels 0 to depth-1 are maps, and at level depth the input is the one-row stream the
        // aggregate collector produced.
        if (i < depth) // inner part is a map (group of group)
        {
            // Partition levels are maps with Boolean keys, while grouping levels are keyed by the
            // group value.
            Map<Object, Object> groups = (Map<Object, Object>) input;
            // Each entry recurses one level deeper, and the rows coming back are adjusted for this
            // level's key.
            return groups.entrySet()
                         .stream()
                         .flatMap(e -> streamGroupsAsLists(e.getValue(), i + 1, depth, isPartitioned)
                                           .map(l -> {
                                                         // A partition level sits directly outside its
                                                         // grouping level, which has already put its key at
                                                         // index 0. For the false partition, the null group,
                                                         // that key is overwritten with null. For true it is
                                                         // kept, so the partition never adds a column of its
                                                         // own.
                                                         if (isPartitioned.get(i))
                                                         {
                                                             // inject null
                                                             if (!((Boolean)e.getKey())) l.set(0, null);
                                                         }
                                                         else
                                                         {
                                                             // Grouping levels prepend their key, so once
                                                             // recursion unwinds a row reads outermost key first,
                                                             // then inner keys, then aggregate values.
                                                             l.add(0, e.getKey());
                                                         }
                                                         return l;
                                                     }));
        }
        else
        {
            // At the leaf the input is the stream from the aggregate collector's finisher.
            Stream<List<Object>> stream = (Stream<List<Object>>) input;
            // Rows are copied into ArrayLists because the outer levels call add(0, ...) and set on
            // them. The single-aggregate finisher creates fixed-size Arrays.asList lists, which
            // support neither call.
            return stream.map(ArrayList::new);
        }
    }



    /**
     * Creates an expression with all entries for grouping.
     *
     * @param isPartitioned Has the dimension been partitioned?
     * @param aggregates    The aggregates currently being collected
     *
     * @return  tcdb expression assembling all componets of the grouping.
     */
    private static <K extends Comparable<K>> String groupsAndAggregatesToStreamExpression(List<Boolean> isPartitioned,
                                                                                          List<AggregateTranslationResult<K, Object>> aggregates)
    {
        // The string counterpart of streamGroupsAsLists: m stands for the outermost map, and each
        // nested level is flattened through its entries.
        return "m -> m.entrySet().stream().flatMap(" +
                groupsAndAggregatesToStreamExpression0(0, isPartitioned.size(), isPartitioned, aggregates)
                +
                ")";
    }



    /**
     * Creates an expression for nested grouping.
     *
     * @param i             Current depth.
     * @param depth         The maximum depth of the grouping expressions.
     * @param isPartitioned Has the dimension been partitioned?
     * @param aggregates    The aggregates currently being collected
     *
     * @return  tcstore expression assembling all components of the grouping.
     */
    private static <K extends Comparable<K>> String groupsAndAggregatesToStreamExpression0(int i,
                                                                                           int depth,
                                                                                           List<Boolean> isPartitioned,
                                                                                           List<AggregateTranslationResult<K, Object>> aggregates)
    {
        // Only the innermost lambda builds the row, and it can do so because it can refer to every
        // enclosing entry variable e0 to e(depth-1).
        if (i == depth - 1)
        {
            // The row list starts with the group key columns; the aggregate values follow in
            // aggregatesToListStreamExpression.
            StringBuilder sb = new StringBuilder("e" + i + " -> Stream.of(asList(");
            // Incrementing j inside the loop makes a partition level and the grouping level under
            // it yield one column. For [true, false, false] the row begins "e0.getKey() ?
            // e1.getKey() : null, e2.getKey(), ".
            for (int j = 0; j < depth; j++)
            {
                if (isPartitioned.get(j))
                    sb.append("e" + j + ".getKey() ? e" + (++j) + ".getKey() : null, " );
                else
                    sb.append("e" + j + ".getKey(), " );
            }
            // The aggregate values are read from the innermost entry's value, and the suffix
            // closes both asList and Stream.of.
            return aggregatesToListStreamExpression(aggregates, sb.toString(), "))", i);
        }
        else
        {
            // Each outer level flattens the entries of its value map into the next lambda, whose
            // parameter is numbered i+1.
            return "e" + i + " -> e" + i + ".getValue().entrySet().stream().flatMap(" +
                    groupsAndAggregatesToStreamExpression0(i + 1, depth, isPartitioned, aggregates)
                    +
                    ")";
        }
    }



    /**
     * Creates the aggregate part of the grouping expression.
     *
     * @param aggregates The aggregates
     * @param prefix     also grouped
     * @param suffix     also grouped
     * @param entry      index of the innermost entry variable
     *
     * @return tcstore expression
     */
    private static <K extends Comparable<K>> String aggregatesToListStreamExpression(List<AggregateTranslationResult<K, Object>> aggregates,
                                                                                      String prefix,
                                                                                      String suffix,
                                                                                      int entry)
    {
        // With one aggregate the entry value is the collected result itself, and with several it
        // is the composite list indexed per aggregate. For entry 2 and two aggregates, the
        // placeholders become e2.getValue().get(0) and e2.getValue().get(1).
        return IntStream.range(0, aggregates.size())
                        .mapToObj(i -> aggregates.get(i)
                                                 .getResultMappingString()
                                                 .replaceAll("%X%", "e" + entry + ".getValue()" + (aggregates.size() > 1 ? ".get(" + i + ")" : "")))
                        .collect(Collectors.joining(", ", prefix, suffix));
    }
}
