/*
 * Translates a MIN aggregate over one argument expression into a stream collector plus a finishing
 * step that turns the collector's result into the output value. ExpressionTranslation first turns
 * the argument into a typed record function. That function's comparator drives Collectors.minBy,
 * which keeps the whole record holding the smallest value, and the finisher applies the same
 * function again to that record to pull out the value. Each branch also carries printable forms of
 * both steps, and the finisher's form uses %X% as a placeholder for the collector's result.
 */
package de.jalbemex.adapters.tcstore.source.translation.expressions.aggregates;

import com.terracottatech.store.Record;
import com.terracottatech.store.function.BuildableComparableFunction;
import com.terracottatech.store.function.BuildableStringFunction;
import com.terracottatech.store.function.BuildableToDoubleFunction;
import com.terracottatech.store.function.BuildableToIntFunction;
import com.terracottatech.store.function.BuildableToLongFunction;

import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.translation.TranslationResult;
import de.jalbemex.adapters.tcstore.source.translation.expressions.primitive.ExpressionTranslation;
import de.jalbemex.relational.query.Node;
import de.jalbemex.util.exception.RTMIllegalStateException;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.types.JavaTypes;

import java.util.stream.Collectors;

class MinimumTranslation {

  /**
   * The function kind is chosen from the argument's JavaTypes type: INTEGER, LONG, DOUBLE, STRING,
   * CHARACTER and BOOLEAN are handled, and any other type raises an exception. Example: for
   * integer values 5, 2 and 9, minBy yields the record holding 2, and the finisher applies
   * applyAsInt to it to return 2. With no records the Optional is empty and the result is null.
   */
  static <K extends Comparable<K>> AggregateTranslationResult<K, ?> translateMinimum(TranslationContext<K> ctx, String name, Node arg, JavaTypes.Type type) {
    // The simple name of the key's JDK type, such as Long, is spliced into the printed cast to
    // Optional<Record<...>> so that the finisher text names the concrete record type.
    String keyTypeName = ctx.datasetReader().getKeyType().getJDKType().getSimpleName();

    switch (type) {
      case INTEGER: {
        TranslationResult<BuildableToIntFunction<Record<K>>> comparator =
            ExpressionTranslation.translateAndCastToIntFunction(arg, ctx, false);

        // Every branch hands the translated argument's isNotNull() to withNullFilter, tying the
        // null check to the same expression whose values are compared.
        return new AggregateTranslationResult<>(name,
            Collectors.minBy(comparator.getTranslation().asComparator()),
            () -> "minBy(" + comparator.getExpressionString() + ".asComparator())",
            rec -> rec.map(r -> comparator.getTranslation().applyAsInt(r)).orElse(null),
            () -> "((Optional<Record<" + keyTypeName + ">>)%X%).map(t -> " + comparator.getExpressionString() + ".applyAsInt(t)).orElse(null)")
            .withNullFilter(comparator.isNotNull());
      }
      case LONG: {
        TranslationResult<BuildableToLongFunction<Record<K>>> comparator =
            ExpressionTranslation.translateAndCastToLongFunction(arg, ctx, false);

        return new AggregateTranslationResult<>(name,
            Collectors.minBy(comparator.getTranslation().asComparator()),
            () -> "minBy(" + comparator.getExpressionString() + ".asComparator())",
            rec -> rec.map(r -> comparator.getTranslation().applyAsLong(r)).orElse(null),
            () -> "((Optional<Record<" + keyTypeName + ">>)%X%).map(t -> " + comparator.getExpressionString() + ".applyAsLong(t)).orElse(null)")
            .withNullFilter(comparator.isNotNull());
      }
      case DOUBLE: {
        TranslationResult<BuildableToDoubleFunction<Record<K>>> comparator =
            ExpressionTranslation.translateAndCastToDoubleFunction(arg, ctx, false);

        return new AggregateTranslationResult<>(name,
            Collectors.minBy(comparator.getTranslation().asComparator()),
            () -> "minBy(" + comparator.getExpressionString() + ".asComparator())",
            rec -> rec.map(r -> comparator.getTranslation().applyAsDouble(r)).orElse(null),
            () -> "((Optional<Record<" + keyTypeName + ">>)%X%).map(t -> " + comparator.getExpressionString() + ".applyAsDouble(t)).orElse(null)")
            .withNullFilter(comparator.isNotNull());
      }
      // String, character and boolean functions return objects, so the finisher can pass the
      // translated function straight to Optional.map instead of calling a primitive applyAs method
      // inside a lambda.
      case STRING: {
        TranslationResult<BuildableStringFunction<Record<K>>> comparator =
            ExpressionTranslation.translateAndCastToStringFunction(arg, ctx);

        return new AggregateTranslationResult<>(name,
            Collectors.minBy(comparator.getTranslation().asComparator()),
            () -> "minBy(" + comparator.getExpressionString() + ".asComparator())",
            rec -> rec.map(comparator.getTranslation()).orElse(null),
            () -> "((Optional<Record<" + keyTypeName + ">>)%X%).map(" + comparator.getExpressionString() + ").orElse(null)")
            .withNullFilter(comparator.isNotNull());
      }
      case CHARACTER: {
        TranslationResult<BuildableComparableFunction<Record<K>, Character>> comparator =
            ExpressionTranslation.translateAndCastToCharFunction(arg, ctx);

        return new AggregateTranslationResult<>(name,
            Collectors.minBy(comparator.getTranslation().asComparator()),
            () -> "minBy(" + comparator.getExpressionString() + ".asComparator())",
            rec -> rec.map(comparator.getTranslation()).orElse(null),
            () -> "((Optional<Record<" + keyTypeName + ">>)%X%).map(" + comparator.getExpressionString() + ").orElse(null)")
            .withNullFilter(comparator.isNotNull());
      }
      case BOOLEAN: {
        TranslationResult<BuildableComparableFunction<Record<K>, Boolean>> comparator =
            ExpressionTranslation.translateAndCastToBooleanFunction(arg, ctx);

        return new AggregateTranslationResult<>(name,
            Collectors.minBy(comparator.getTranslation().asComparator()),
            () -> "minBy(" + comparator.getExpressionString() + ".asComparator())",
            rec -> rec.map(comparator.getTranslation()).orElse(null),
            () -> "((Optional<Record<" + keyTypeName + ">>)%X%).map(" + comparator.getExpressionString() + ").orElse(null)")
            .withNullFilter(comparator.isNotNull());
      }
      // Any other type ends translation with an RTMIllegalStateException whose message arguments
      // are MIN(type) and the aggregate's name.
      default:
        throw new RTMIllegalStateException(Messages.newMessage(Messages.msgId("WEPRME1956"), new Object[]{"MIN(" + type + ")", name}));
    }
  }
}
