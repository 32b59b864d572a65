/*
 * Dispatches a logical-operation node of the query tree to the translator for its type and returns
 * the store predicate that translator builds.
 */
package de.jalbemex.adapters.tcstore.source.translation.predicates.logicaloperations;

import com.terracottatech.store.Record;
import com.terracottatech.store.function.BuildablePredicate;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.translation.TranslationResult;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.predicates.LogicalOperations;
import de.jalbemex.util.exception.RTMIllegalStateException;
import de.jalbemex.util.log.Messages;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogicalOperationTranslation
{
    public static final Logger LOGGER = LoggerFactory.getLogger( LogicalOperationTranslation.class );

    /**
     * Reads the node's operation type and logs it at debug level before delegating. The AND, OR
     * and NOT translators each receive the same node and context unchanged.
     */
    public static <K extends Comparable<K>, E extends Comparable<E>> TranslationResult<BuildablePredicate<Record<K>>>
    translateLogicalOperation( final Node op, final TranslationContext<K> ctx )
    {
        final LogicalOperations.Type type = LogicalOperations.getType( op );
        LOGGER.debug( "translate( " + type + " )" );
        switch ( type )
        {
            case AND:
                return AndPredicateTranslation.translate( op, ctx );
            case OR:
                return OrPredicateTranslation.translate( op, ctx );
            case NOT:
                return NotPredicateTranslation.translate( op, ctx );
            // Throws instead of translating, so an IN left in the tree aborts the whole predicate
            // translation.
            case IN:
                // Should have been removed by query optimizer
                throw new RTMIllegalStateException( Messages.noI18N( "IN predicate should have been removed by logical query optimizer." ) );
            // Any other type is rejected with an exception whose message carries that type.
            default:
                throw new RTMIllegalStateException( Messages.newMessage( Messages.msgId( "WEPRME0622" ), type ) );
        }
    }

}
