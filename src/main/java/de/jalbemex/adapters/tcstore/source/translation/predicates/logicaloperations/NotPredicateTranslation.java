/*
 * Translates a NOT node by translating its first child and negating the result through
 * PredicateTranslation.not.
 */
package de.jalbemex.adapters.tcstore.source.translation.predicates.logicaloperations;

import com.terracottatech.store.Record;
import com.terracottatech.store.function.BuildablePredicate;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.translation.TranslationResult;
import de.jalbemex.adapters.tcstore.source.translation.predicates.PredicateTranslation;
import de.jalbemex.relational.query.Node;

public class NotPredicateTranslation
{
    /**
     * Only child 0 is read, so any further children are ignored.
     */
    static <K extends Comparable<K>> TranslationResult<BuildablePredicate<Record<K>>> translate( final Node op, final TranslationContext<K> ctx )
    {
        final TranslationResult<BuildablePredicate<Record<K>>> predicate = PredicateTranslation.translatePredicate( op.getChild( 0 ), ctx );
        return PredicateTranslation.not( predicate );
    }
}
