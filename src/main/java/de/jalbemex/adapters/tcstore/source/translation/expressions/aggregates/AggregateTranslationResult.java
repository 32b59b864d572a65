/*
 * Holds a translated aggregate in two forms: a collector over store records that computes a raw
 * result R, and a mapping that turns R into the final column value. Each part also has a lazily
 * built source string, and the mapping string refers to the raw result through the %X%
 * placeholder. Per-type translators build an instance and then call withNullFilter to restrict
 * which records reach the collector.
 */
package de.jalbemex.adapters.tcstore.source.translation.expressions.aggregates;

import com.terracottatech.store.Record;
import com.terracottatech.store.function.Collectors;

import de.jalbemex.adapters.tcstore.source.translation.NotNullPredicate;

import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

public class AggregateTranslationResult<K extends Comparable<K>, R>
{
    private final Collector<Record<K>, ?, R> collector;
    
    /**
     * Holds the collector's source text. The supplier is evaluated only when getCollectorString is
     * called.
     */
    private final Supplier<String> expressionString;
    
    /**
     * Applied to the collector's result to produce the value reported for the aggregate, for
     * example turning an empty statistics object into null.
     */
    private final Function<R, Object> resultMapping;
    
    private final Supplier<String> resultMappingString;
    
    /**
     * Package-private and unused by the methods shown here. It is carried into the filtered copy.
     */
    final String aggregateName;
    public AggregateTranslationResult(
            String aggregateName,
            Collector<Record<K>, ?, R> collector, 
            Supplier<String>collectorString, 
            Function<R, Object> resultMapping, 
            Supplier<String>resultMappingString)
    {
        super();
        this.collector = collector;
        this.expressionString = collectorString;
        this.aggregateName = aggregateName;
        this.resultMapping = resultMapping;
        this.resultMappingString = resultMappingString;
    }
  
    public Collector<Record<K>, ?, R> getCollector()
    {
        return collector;
    }
    public String getCollectorString()
    {
        return expressionString.get();
    }
    public Function<R, Object> getResultMapping()
    {
        return resultMapping;
    }
    public  String getResultMappingString() {
        return resultMappingString.get();
    }
    
    /**
     * When the predicate is the TRUE singleton, compared by identity, the same instance comes
     * back. Otherwise a new result wraps the collector in a store filtering collector so that
     * records failing the predicate are never accumulated. The mapping is kept unchanged.
     */
    public AggregateTranslationResult<K, R> withNullFilter(NotNullPredicate notNull)
    {
        if (notNull == NotNullPredicate.TRUE)
            return this;
        return new AggregateTranslationResult<K, R>(
                aggregateName,
                Collectors.filtering(notNull.getPredicate(), collector), 
                () -> "filtering("+notNull.getPredicateString()+", "+getCollectorString()+")", 
                resultMapping, 
                resultMappingString);
    }
}
