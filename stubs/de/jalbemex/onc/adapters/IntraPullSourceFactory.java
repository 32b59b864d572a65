/*
 * Stand-in for the host query engine's API, which is not rebuilt here: makes the pull sources of a table, and answers which
 * parts of a sub-query they can run themselves. Each question gets the EXTERNAL_SUBQUERY node.
 */
package de.jalbemex.onc.adapters;

import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.operators.Orders;
import de.jalbemex.relational.translation.QueryTranslator;
import de.jalbemex.relational.util.NormalizedGroupingSets;
import de.jalbemex.util.metadata.CompositeMetaData;
import de.jalbemex.util.metadata.MetaDataProvider;
import de.jalbemex.util.records.metadata.RecordMetaData;
import de.jalbemex.util.records.types.JavaTypes.Type;

import java.util.Iterator;
import java.util.List;

public interface IntraPullSourceFactory {

    List<Type[]> getInstantiationParameterTypes();

    RecordMetaData getRecordMetaData(Type[] instantiationParameterTypes, Object[] instantiationParameters);

    PullSource createInstance(Type[] instantiationParameterTypes, Object[] instantiationParameters);

    PullSource createInstance(Type[] instantiationParameterTypes, Object[] instantiationParameters, Node subQuery,
                              QueryTranslator<MetaDataProvider<CompositeMetaData<Object, Object>>> queryTranslator,
                              QueryTranslator.TranslationOptions translationOptions);

    boolean supportsExternalSubquery();

    boolean supportsPredicate(Node subQuery, Node predicate);

    boolean supportsMapping(Node subQuery, Iterator<Node> mappingSpecifications);

    boolean supportsAggregates(Node subQuery, Iterator<Node> aggregates);

    boolean supportsGroupExpressions(Node subQuery, Iterator<Node> children);

    boolean supportsGroupingSet(Node subQuery, NormalizedGroupingSets groupingSets);

    boolean supportsGroupingOperations(Node subQuery, Iterator<Node> groupingOperations);

    boolean supportsSortSpecifications(Node subQuery, Iterator<Orders.SortSpecification> sortSpecifications);

    boolean supportsLimit(Node subQuery, Node limit);

    boolean supportsDistinct(Node subQuery, Node distinct);
}
