/*
 * Turns a boolean-expression predicate node into a store predicate. If the wrapped expression is a
 * constant, it is folded into the shared TRUE or FALSE predicate, and an absent value counts as
 * false. Any other expression is translated into a boolean function, and the predicate tests that
 * function for true.
 */
package de.jalbemex.adapters.tcstore.source.translation.predicates;

import com.terracottatech.store.Record;
import com.terracottatech.store.function.BuildableComparableFunction;
import com.terracottatech.store.function.BuildablePredicate;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.translation.TranslationResult;
import de.jalbemex.adapters.tcstore.source.translation.expressions.constants.ConstantTranslation;
import de.jalbemex.adapters.tcstore.source.translation.expressions.primitive.ExpressionTranslation;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.Nodes;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BooleanExpressionTranslation {
    private static final Logger LOGGER = LoggerFactory.getLogger(BooleanExpressionTranslation.class);

    static <K extends Comparable<K>>
    TranslationResult<BuildablePredicate<Record<K>>> translateBooleanExpression(Node predicate, TranslationContext<K> ctx) {
        LOGGER.debug("translateBooleanExpression()");
        // The expression is the single child reached through the BOOLEAN_EXPRESSION->EXPRESSION
        // path of the predicate node.
        Node expression = Nodes.getNode(predicate, "BOOLEAN_EXPRESSION->EXPRESSION");
        if (ConstantTranslation.isConstant(expression)) {

            Optional<Boolean> value = ConstantTranslation.translateAndCastToConstantBoolean(expression, ctx);
            // An empty Optional is folded to false, so this branch always yields one of the two
            // constant predicates.
            return PredicateTranslation.translateBooleanConstant(value.orElse(false), ctx);
        }
        else {

            TranslationResult<BuildableComparableFunction<Record<K>, Boolean>> exp = ExpressionTranslation.translateAndCastToBooleanFunction(expression, ctx);
            // The expression string is built lazily from the child's string, and the child's
            // not-null marker is passed through unchanged.
            return TranslationResult.translationResult(exp.getTranslation().is(true), () -> exp.getExpressionString() + ".is(true)", exp.isNotNull());
        }
    }

}
