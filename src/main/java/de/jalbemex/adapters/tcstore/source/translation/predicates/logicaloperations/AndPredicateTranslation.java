/*
 * Translates an AND node of the query tree into one store predicate by folding its children from
 * left to right. Each child goes through PredicateTranslation.translatePredicate. The running
 * result is then combined with the next child under a merged not-null guard, so the final
 * TranslationResult nests the children in input order.
 */
package de.jalbemex.adapters.tcstore.source.translation.predicates.logicaloperations;

import com.terracottatech.store.Record;
import com.terracottatech.store.function.BuildablePredicate;

import de.jalbemex.adapters.tcstore.source.translation.NotNullPredicate;
import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.translation.TranslationResult;
import de.jalbemex.adapters.tcstore.source.translation.predicates.PredicateTranslation;
import de.jalbemex.relational.query.Node;
import de.jalbemex.util.misc.Pair;

import java.util.Iterator;
import java.util.function.Supplier;

class AndPredicateTranslation
{
    /**
     * Example with children a, b, c: after a the result is a itself; after b it is and(guard(a,b),
     * a, b); after c it is and(guard(previous, c), previous, c). Each pair couples a built
     * predicate with a supplier that yields its expression text only when asked.
     */
    static <K extends Comparable<K>> TranslationResult<BuildablePredicate<Record<K>>> translate( final Node op, final TranslationContext<K> ctx )
    {
        // Translate all children to predicates and link them
        TranslationResult<BuildablePredicate<Record<K>>> predicate = null;
        for ( Iterator<Node> children = op.getChildren(); children.hasNext(); )
        {
            final Node child = children.next();
            final TranslationResult<BuildablePredicate<Record<K>>> nextPredicate = PredicateTranslation.translatePredicate( child, ctx );
            if ( predicate == null )
                predicate = nextPredicate;
            else
            {
                final TranslationResult<BuildablePredicate<Record<K>>> p = predicate;

                // The guard combines the not-null conditions of both operands, so each conjunction
                // carries a guard that covers every child folded in so far.
                final NotNullPredicate nullGuard = p.isNotNull().and( nextPredicate.isNotNull() );
                predicate = PredicateTranslation.and( Pair.newInstance( nullGuard.getPredicate(), (Supplier<String>) nullGuard::getPredicateString ),
                                                      Pair.newInstance( p.getTranslation(), (Supplier<String>) p::getExpressionString ),
                                                      Pair.newInstance( nextPredicate.getTranslation(), (Supplier<String>) nextPredicate::getExpressionString ) );
            }
        }

        // A node with a single child falls through here with that child's result unchanged and no
        // extra guard around it.
        if ( predicate == null )
            // This can happen if the and node has no nodes which is the same as false
            return PredicateTranslation.translateBooleanConstant( false, ctx );
        else
            return predicate;
    }
}
