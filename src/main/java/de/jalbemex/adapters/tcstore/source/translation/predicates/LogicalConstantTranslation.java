/*
 * Maps a logical-constant predicate node onto the shared constant TRUE or FALSE predicate, and
 * throws a MetaDataException for any other constant type.
 */
package de.jalbemex.adapters.tcstore.source.translation.predicates;

import com.terracottatech.store.Record;
import com.terracottatech.store.function.BuildablePredicate;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.translation.TranslationResult;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.predicates.LogicalConstants;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.metadata.MetaDataException;

public class LogicalConstantTranslation {
    static <K extends Comparable<K>>
    TranslationResult<BuildablePredicate<Record<K>>> translateLogicalConstant(Node predicate, TranslationContext<K> ctx) {
        // Both known cases delegate to PredicateTranslation.translateBooleanConstant, so these
        // constants share one representation with folded boolean expressions.
        LogicalConstants.Type type = LogicalConstants.getType(predicate);
        switch (type) {
            case FALSE:
                return PredicateTranslation.translateBooleanConstant(false, ctx);
            case TRUE:
                return PredicateTranslation.translateBooleanConstant(true, ctx);
            default:
                throw new MetaDataException(Messages.newMessage(Messages.msgId("WEPRME0616"), type));
        }
    }
}
