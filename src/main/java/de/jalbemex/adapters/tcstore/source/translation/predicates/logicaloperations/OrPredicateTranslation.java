/*
 * Translates an OR node into a store predicate by translating each child, joining it with its own
 * not-null guard, and folding the guarded children together with PredicateTranslation.or in input
 * order. The combined result is returned with NotNullPredicate.TRUE as its guard, because the null
 * checks sit inside each disjunct rather than on the result.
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

public class OrPredicateTranslation
{
    static <K extends Comparable<K>> TranslationResult<BuildablePredicate<Record<K>>> translate( final Node op, final TranslationContext<K> ctx )
    {
        // Translate all children to predicates and link them
        TranslationResult<BuildablePredicate<Record<K>>> predicate = null;
        for ( Iterator<Node> children = op.getChildren(); children.hasNext(); )
        {
            final Node child = children.next();
            TranslationResult<BuildablePredicate<Record<K>>> nextPredicate = PredicateTranslation.translatePredicate( child, ctx );
            // Wraps the child as and(its not-null guard, its predicate). Example: children a and b
            // become or(and(guard(a), a), and(guard(b), b)). isNotNull() is called twice here,
            // once for the predicate and once for the string supplier.
            nextPredicate = PredicateTranslation.and( Pair.newInstance( nextPredicate.isNotNull().getPredicate(), (Supplier<String>) nextPredicate.isNotNull()::getPredicateString ),
                                                      Pair.newInstance( nextPredicate.getTranslation(), (Supplier<String>) nextPredicate::getExpressionString ) );
            if ( predicate == null )
                predicate = nextPredicate;
            else
                predicate = PredicateTranslation.or( Pair.newInstance( predicate.getTranslation(), (Supplier<String>) predicate::getExpressionString ),
                                                     Pair.newInstance( nextPredicate.getTranslation(), (Supplier<String>) nextPredicate::getExpressionString ) );

        }

        if ( predicate == null )
            // This can happen if the or node has no nodes which is the same as false
            return PredicateTranslation.translateBooleanConstant( false, ctx );
        else
            return TranslationResult.translationResult( predicate.getTranslation(), predicate::getExpressionString, NotNullPredicate.TRUE );
    }
}
