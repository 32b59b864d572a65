/*
 * Turns a relational comparison between long-valued operands into a TCStore record predicate, plus
 * a lazily built expression string and a not-null predicate. The comparison type selects a case.
 * In each case, two constants are folded into a boolean constant. A constant against a field or
 * key becomes a method call on the operand's comparable function, with the operator mirrored when
 * the constant is on the left. Two non-constant operands raise a translation exception. The
 * private helper gives key fields and other long expressions the same comparable-function form, so
 * every case can use the same comparison methods.
 */
package de.jalbemex.adapters.tcstore.source.translation.predicates.comparisons;

import com.terracottatech.store.Record;
import com.terracottatech.store.function.BuildableComparableFunction;
import com.terracottatech.store.function.BuildablePredicate;
import com.terracottatech.store.function.BuildableToLongFunction;

import de.jalbemex.adapters.tcstore.source.translation.NotNullPredicate;
import de.jalbemex.adapters.tcstore.source.translation.TCStoreTranslation;
import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.translation.TranslationResult;
import de.jalbemex.adapters.tcstore.source.translation.expressions.KeyFieldTranslation;
import de.jalbemex.adapters.tcstore.source.translation.expressions.constants.ConstantTranslation;
import de.jalbemex.adapters.tcstore.source.translation.expressions.primitive.ExpressionTranslation;
import de.jalbemex.adapters.tcstore.source.translation.predicates.PredicateTranslation;
import de.jalbemex.relational.query.Node;
import de.jalbemex.relational.query.predicates.Comparisons;
import de.jalbemex.util.exception.RTMIllegalStateException;
import de.jalbemex.util.log.Messages;
import de.jalbemex.util.records.metadata.FieldMetaDatas;

import java.util.Optional;

/**
 * Translation of comparisons of long values
 */
class LongComparisonTranslation
{
    /**
     * Returns a TranslationResult holding the predicate, a Supplier for its source-like string,
     * and the not-null predicate of the non-constant operand, which the caller can combine with
     * the predicate. Constants are detected with ConstantTranslation.isConstant. A null constant
     * translates to an empty Optional, and the null checks below rely on that. The IS and IS_NOT
     * cases read only leftArgument. Any type without its own case ends in the default branch and
     * throws.
     */
    static <K extends Comparable<K>> TranslationResult<BuildablePredicate<Record<K>>> translateLongComparison( final TranslationContext<K> ctx, final Node comparison, final Node leftArgument, final Node rightArgument, final Comparisons.Type type )
    {
        //Create the predicate for the comparison depending on the comparison type
        switch ( type )
        {
            case EQUAL:
                // The left operand is tested first. A constant on the left therefore decides the
                // branch even when the right is also constant, and the right is checked for
                // constness only inside this branch.
                if ( ConstantTranslation.isConstant( leftArgument ) )
                {
                    final Optional<Long> leftValue = ConstantTranslation.translateAndCastToConstantLong( leftArgument, ctx, false );
                    if ( ConstantTranslation.isConstant( rightArgument ) )
                    {
                        // Both sides are constant, so no record access is needed and the result
                        // folds to true or false. An empty Optional on either side makes the map
                        // chain fall to orElse(false). For example, 5 == 5 gives true, 5 == 6
                        // gives false, and null == 5 gives false.
                        final Optional<Long> rightValue = ConstantTranslation.translateAndCastToConstantLong( rightArgument, ctx, false );
                        //CONSTANT == CONSTANT
                        return PredicateTranslation.translateBooleanConstant( ( ( Boolean ) leftValue.map( l -> ( Boolean ) rightValue.map( r -> Long.compare( l.longValue( ), r.longValue( ) ) == 0 ).orElse( false ) ).orElse( false ) ), ctx );
                    }
                    // A null constant compared with a field goes to nullComparisonResult and no
                    // predicate is built. The check also guards the leftValue.get() calls below,
                    // including the one inside the lazy string Supplier. Because it comes first,
                    // the field operand is not translated in this case.
                    if ( !leftValue.isPresent( ) )
                    {
                        return ComparisonTranslation.nullComparisonResult( ctx );
                    }
                    //CONSTANT == FIELD
                    final TranslationResult<BuildableComparableFunction<Record<K>, Long>> right = translateAndCastToLongKeyOrField( rightArgument, ctx );
                    // Equality is symmetric, so the constant can be passed to is() on the field's
                    // function without swapping sides. For a field translated as "f" and constant
                    // 7, the string reads f.is(7l). The trailing l marks the value as a long
                    // literal.
                    return TranslationResult.translationResult(
                            right.getTranslation().is( leftValue.get( ) ),
                            ( ) -> right.getExpressionString( ) + ".is(" + leftValue.get( ) + "l)",
                            right.isNotNull( ) );
                }
                else if ( ConstantTranslation.isConstant( rightArgument ) )
                {
                    // The field is on the left and the constant on the right. As in the mirrored
                    // branch, an empty constant short-circuits before the field is translated.
                    final Optional<Long> rightValue = ConstantTranslation.translateAndCastToConstantLong( rightArgument, ctx, false );
                    if ( !rightValue.isPresent( ) )
                    {
                        return ComparisonTranslation.nullComparisonResult( ctx );
                    }
                    //FIELD == CONSTANT
                    final TranslationResult<BuildableComparableFunction<Record<K>, Long>> left = translateAndCastToLongKeyOrField( leftArgument, ctx );
                    // The operand's not-null predicate passes through unchanged, so the result
                    // still says when the field side may be null.
                    return TranslationResult.translationResult( left.getTranslation().is( rightValue.get( ) ),
                            ( ) -> left.getExpressionString( ) + ".is(" + rightValue.get( ) + "l)",
                            left.isNotNull( ) );
                }
                else
                {
                    //FIELD == FIELD
                    throw TCStoreTranslation.newTranslationException( Messages.newMessage( Messages.msgId( "WEPRME1950" ), new Object[]{ FieldMetaDatas.getFieldMetaData( comparison ).getName() } ) );
                }

            // Same structure as EQUAL, but the predicates are negated. Folding two constants gives
            // false whenever either is null, not true. For example, 3 != 4 gives true, 4 != 4
            // gives false, and null != 4 gives false.
            case UNEQUAL:
                if ( ConstantTranslation.isConstant( leftArgument ) )
                {
                    final Optional<Long> leftValue = ConstantTranslation.translateAndCastToConstantLong( leftArgument, ctx, false );
                    if ( ConstantTranslation.isConstant( rightArgument ) )
                    {
                        final Optional<Long> rightValue = ConstantTranslation.translateAndCastToConstantLong( rightArgument, ctx, false );
                        //CONSTANT != CONSTANT
                        return PredicateTranslation.translateBooleanConstant( ( ( Boolean ) leftValue.map( l -> ( Boolean ) rightValue.map( r -> Long.compare( l.longValue( ), r.longValue( ) ) != 0 ).orElse( false ) ).orElse( false ) ), ctx );
                    }
                    // A null constant is handed to nullComparisonResult before any negation is
                    // built, so null never turns into a match through negate().
                    if ( !leftValue.isPresent( ) )
                    {
                        return ComparisonTranslation.nullComparisonResult( ctx );
                    }
                    //CONSTANT != FIELD
                    final TranslationResult<BuildableComparableFunction<Record<K>, Long>> right = translateAndCastToLongKeyOrField( rightArgument, ctx );
                    // The inequality is the negation of is(constant). The not-null predicate is
                    // returned separately, so the negation alone does not decide how records
                    // without a value are treated.
                    return TranslationResult.translationResult(
                            right.getTranslation().is( leftValue.get( ) ).negate( ),
                            ( ) -> right.getExpressionString( ) + ".is(" + leftValue.get( ) + "l).negate()",
                            right.isNotNull( ) );
                }
                else if ( ConstantTranslation.isConstant( rightArgument ) )
                {
                    // The right-hand constant is checked for presence before the left field is
                    // translated. This matches the mirrored branch above.
                    final Optional<Long> rightValue = ConstantTranslation.translateAndCastToConstantLong( rightArgument, ctx, false );
                    if ( !rightValue.isPresent( ) )
                    {
                        return ComparisonTranslation.nullComparisonResult( ctx );
                    }
                    //FIELD != CONSTANT
                    final TranslationResult<BuildableComparableFunction<Record<K>, Long>> left = translateAndCastToLongKeyOrField( leftArgument, ctx );
                    // Same as the branch above with the sides swapped. Inequality is symmetric, so
                    // no operator mirroring is needed.
                    return TranslationResult.translationResult(
                            left.getTranslation().is( rightValue.get( ) ).negate( ),
                            ( ) -> left.getExpressionString( ) + ".is(" + rightValue.get( ) + "l).negate()",
                            left.isNotNull( ) );
                }
                else
                {
                    //FIELD != FIELD
                    throw TCStoreTranslation.newTranslationException( Messages.newMessage( Messages.msgId( "WEPRME1950" ), new Object[]{ FieldMetaDatas.getFieldMetaData( comparison ).getName() } ) );
                }

            // Constant folding uses Long.compare on the unboxed values. For example, 9 > 4 gives
            // true, 4 > 4 gives false, and any null side gives false.
            case GREATER:
                if ( ConstantTranslation.isConstant( leftArgument ) )
                {
                    final Optional<Long> leftValue = ConstantTranslation.translateAndCastToConstantLong( leftArgument, ctx, false );
                    if ( ConstantTranslation.isConstant( rightArgument ) )
                    {
                        final Optional<Long> rightValue = ConstantTranslation.translateAndCastToConstantLong( rightArgument, ctx, false );
                        //CONSTANT > CONSTANT
                        return PredicateTranslation.translateBooleanConstant( ( ( Boolean ) leftValue.map( l -> ( Boolean ) rightValue.map( r -> Long.compare( l, r ) > 0 ).orElse( false ) ).orElse( false ) ), ctx );
                    }
                    // Guards leftValue.get() in the predicate and in the string Supplier below.
                    if ( !leftValue.isPresent( ) )
                    {
                        return ComparisonTranslation.nullComparisonResult( ctx );
                    }
                    //CONSTANT > FIELD
                    final TranslationResult<BuildableComparableFunction<Record<K>, Long>> right = translateAndCastToLongKeyOrField( rightArgument, ctx );
                    // The constant sits on the left, so the operator is mirrored onto the field.
                    // The condition 10 > f becomes f.isLessThan(10), and its string reads
                    // f.isLessThan(10l).
                    return TranslationResult.translationResult(
                            right.getTranslation( ).isLessThan( leftValue.get( ) ),
                            ( ) -> right.getExpressionString( ) + ".isLessThan(" + leftValue.get( ) + "l)",
                            right.isNotNull( ) );
                }
                else if ( ConstantTranslation.isConstant( rightArgument ) )
                {
                    final Optional<Long> rightValue = ConstantTranslation.translateAndCastToConstantLong( rightArgument, ctx, false );
                    // An empty right constant returns the null comparison result instead of a
                    // predicate.
                    if ( !rightValue.isPresent( ) )
                    {
                        return ComparisonTranslation.nullComparisonResult( ctx );
                    }
                    //FIELD > CONSTANT
                    final TranslationResult<BuildableComparableFunction<Record<K>, Long>> left = translateAndCastToLongKeyOrField( leftArgument, ctx );

                    // The field is already on the left, so the operator keeps its direction. The
                    // condition f > 10 becomes f.isGreaterThan(10).
                    return TranslationResult.translationResult(
                            left.getTranslation( ).isGreaterThan( rightValue.get( ) ),
                            ( ) -> left.getExpressionString( ) + ".isGreaterThan(" + rightValue.get( ) + "l)",
                            left.isNotNull( ) );
                }
                else
                {
                    //FIELD > FIELD
                    throw TCStoreTranslation.newTranslationException( Messages.newMessage( Messages.msgId( "WEPRME1950" ), new Object[]{ FieldMetaDatas.getFieldMetaData( comparison ).getName() } ) );
                }

            // Constant folding treats equal values as a match. For example, 4 >= 4 gives true, 3
            // >= 4 gives false, and a null side gives false.
            case GREATER_EQUAL:
                if ( ConstantTranslation.isConstant( leftArgument ) )
                {
                    final Optional<Long> leftValue = ConstantTranslation.translateAndCastToConstantLong( leftArgument, ctx, false );
                    if ( ConstantTranslation.isConstant( rightArgument ) )
                    {
                        final Optional<Long> rightValue = ConstantTranslation.translateAndCastToConstantLong( rightArgument, ctx, false );
                        //CONSTANT >= CONSTANT
                        return PredicateTranslation.translateBooleanConstant( ( ( Boolean ) leftValue.map( l -> ( Boolean ) rightValue.map( r -> Long.compare( l, r ) >= 0 ).orElse( false ) ).orElse( false ) ), ctx );
                    }
                    // A null constant on the left stops translation here and returns the null
                    // comparison result.
                    if ( !leftValue.isPresent( ) )
                    {
                        return ComparisonTranslation.nullComparisonResult( ctx );
                    }
                    //CONSTANT >= FIELD
                    final TranslationResult<BuildableComparableFunction<Record<K>, Long>> right = translateAndCastToLongKeyOrField( rightArgument, ctx );
                    // The condition c >= f is mirrored to f <= c. For example, 10 >= f becomes
                    // f.isLessThanOrEqualTo(10).
                    return TranslationResult.translationResult(
                            right.getTranslation( ).isLessThanOrEqualTo( leftValue.get( ) ),
                            ( ) -> right.getExpressionString( ) + ".isLessThanOrEqualTo(" + leftValue.get( ) + "l)",
                            right.isNotNull( ) );
                }
                else if ( ConstantTranslation.isConstant( rightArgument ) )
                {
                    final Optional<Long> rightValue = ConstantTranslation.translateAndCastToConstantLong( rightArgument, ctx, false );
                    // An empty right constant short-circuits before the left field is translated.
                    if ( !rightValue.isPresent( ) )
                    {
                        return ComparisonTranslation.nullComparisonResult( ctx );
                    }
                    //FIELD >= CONSTANT
                    final TranslationResult<BuildableComparableFunction<Record<K>, Long>> left = translateAndCastToLongKeyOrField( leftArgument, ctx );

                    // The direction is unchanged. The condition f >= 10 becomes
                    // f.isGreaterThanOrEqualTo(10).
                    return TranslationResult.translationResult(
                            left.getTranslation( ).isGreaterThanOrEqualTo( rightValue.get( ) ),
                            ( ) -> left.getExpressionString( ) + ".isGreaterThanOrEqualTo(" + rightValue.get( ) + "l)",
                            left.isNotNull( ) );
                }
                else
                {
                    //FIELD >= FIELD
                    throw TCStoreTranslation.newTranslationException( Messages.newMessage( Messages.msgId( "WEPRME1950" ), new Object[]{ FieldMetaDatas.getFieldMetaData( comparison ).getName() } ) );
                }

            // Constant folding gives true only when the left value is strictly smaller. For
            // example, 3 < 4 gives true, 4 < 4 gives false, and a null side gives false.
            case LESS:
                if ( ConstantTranslation.isConstant( leftArgument ) )
                {
                    final Optional<Long> leftValue = ConstantTranslation.translateAndCastToConstantLong( leftArgument, ctx, false );
                    if ( ConstantTranslation.isConstant( rightArgument ) )
                    {
                        final Optional<Long> rightValue = ConstantTranslation.translateAndCastToConstantLong( rightArgument, ctx, false );
                        //CONSTANT < CONSTANT
                        return PredicateTranslation.translateBooleanConstant( ( ( Boolean ) leftValue.map( l -> ( Boolean ) rightValue.map( r -> Long.compare( l, r ) < 0 ).orElse( false ) ).orElse( false ) ), ctx );
                    }
                    // Guards the leftValue.get() calls in the mirrored predicate below.
                    if ( !leftValue.isPresent( ) )
                    {
                        return ComparisonTranslation.nullComparisonResult( ctx );
                    }
                    //CONSTANT < FIELD
                    final TranslationResult<BuildableComparableFunction<Record<K>, Long>> right = translateAndCastToLongKeyOrField( rightArgument, ctx );
                    // The condition c < f is mirrored to f > c. For example, 10 < f becomes
                    // f.isGreaterThan(10).
                    return TranslationResult.translationResult(
                            right.getTranslation( ).isGreaterThan( leftValue.get( ) ),
                            ( ) -> right.getExpressionString( ) + ".isGreaterThan(" + leftValue.get( ) + "l)",
                            right.isNotNull( ) );
                }
                else if ( ConstantTranslation.isConstant( rightArgument ) )
                {
                    final Optional<Long> rightValue = ConstantTranslation.translateAndCastToConstantLong( rightArgument, ctx, false );
                    // An empty right constant returns the null comparison result and skips
                    // translating the field.
                    if ( !rightValue.isPresent( ) )
                    {
                        return ComparisonTranslation.nullComparisonResult( ctx );
                    }
                    //FIELD < CONSTANT
                    final TranslationResult<BuildableComparableFunction<Record<K>, Long>> left = translateAndCastToLongKeyOrField( leftArgument, ctx );
                    // The direction is unchanged. The condition f < 10 becomes f.isLessThan(10).
                    return TranslationResult.translationResult(
                            left.getTranslation( ).isLessThan( rightValue.get( ) ),
                            ( ) -> left.getExpressionString( ) + ".isLessThan(" + rightValue.get( ) + "l)",
                            left.isNotNull( ) );
                }
                else
                {
                    //FIELD < FIELD
                    throw TCStoreTranslation.newTranslationException( Messages.newMessage( Messages.msgId( "WEPRME1950" ), new Object[]{ FieldMetaDatas.getFieldMetaData( comparison ).getName() } ) );
                }

            // Constant folding includes equality. For example, 4 <= 4 gives true, 5 <= 4 gives
            // false, and a null side gives false.
            case LESS_EQUAL:
                if ( ConstantTranslation.isConstant( leftArgument ) )
                {
                    final Optional<Long> leftValue = ConstantTranslation.translateAndCastToConstantLong( leftArgument, ctx, false );
                    if ( ConstantTranslation.isConstant( rightArgument ) )
                    {
                        final Optional<Long> rightValue = ConstantTranslation.translateAndCastToConstantLong( rightArgument, ctx, false );
                        //CONSTANT <= CONSTANT
                        return PredicateTranslation.translateBooleanConstant( ( ( Boolean ) leftValue.map( l -> ( Boolean ) rightValue.map( r -> Long.compare( l, r ) <= 0 ).orElse( false ) ).orElse( false ) ), ctx );
                    }
                    // A null left constant yields the null comparison result before the right
                    // field is touched.
                    if ( !leftValue.isPresent( ) )
                    {
                        return ComparisonTranslation.nullComparisonResult( ctx );
                    }
                    //CONSTANT <= FIELD
                    final TranslationResult<BuildableComparableFunction<Record<K>, Long>> right = translateAndCastToLongKeyOrField( rightArgument, ctx );
                    // The condition c <= f is mirrored to f >= c. For example, 10 <= f becomes
                    // f.isGreaterThanOrEqualTo(10).
                    return TranslationResult.translationResult(
                            right.getTranslation( ).isGreaterThanOrEqualTo( leftValue.get( ) ),
                            ( ) -> right.getExpressionString( ) + ".isGreaterThanOrEqualTo(" + leftValue.get( ) + "l)",
                            right.isNotNull( ) );
                }
                else if ( ConstantTranslation.isConstant( rightArgument ) )
                {
                    final Optional<Long> rightValue = ConstantTranslation.translateAndCastToConstantLong( rightArgument, ctx, false );
                    // An empty right constant short-circuits before the left field is translated.
                    if ( !rightValue.isPresent( ) )
                    {
                        return ComparisonTranslation.nullComparisonResult( ctx );
                    }
                    //FIELD <= CONSTANT
                    final TranslationResult<BuildableComparableFunction<Record<K>, Long>> left = translateAndCastToLongKeyOrField( leftArgument, ctx );
                    // The direction is unchanged. The condition f <= 10 becomes
                    // f.isLessThanOrEqualTo(10).
                    return TranslationResult.translationResult(
                            left.getTranslation( ).isLessThanOrEqualTo( rightValue.get( ) ),
                            ( ) -> left.getExpressionString( ) + ".isLessThanOrEqualTo(" + rightValue.get( ) + "l)",
                            left.isNotNull( ) );
                }
                else
                {
                    //FIELD <= FIELD
                    throw TCStoreTranslation.newTranslationException( Messages.newMessage( Messages.msgId( "WEPRME1950" ), new Object[]{ FieldMetaDatas.getFieldMetaData( comparison ).getName() } ) );
                }

            // Null test. Only leftArgument is inspected, and rightArgument is not used in this
            // case.
            case IS:
                if ( ConstantTranslation.isConstant( leftArgument ) )
                {
                    final Optional<Long> leftValue = ConstantTranslation.translateAndCastToConstantLong( leftArgument, ctx, false );
                    // A constant is null exactly when its translation is empty. A null literal
                    // folds to true and the value 5 folds to false.
                    return PredicateTranslation.translateBooleanConstant( !leftValue.isPresent( ), ctx );
                }
                else
                {
                    //FIELD IS NULL
                    final TranslationResult<BuildableComparableFunction<Record<K>, Long>> left = translateAndCastToLongKeyOrField( leftArgument, ctx );
                    // The operand's not-null predicate, negated, is the null test itself. The
                    // comparison function from the translation is used only to obtain that
                    // predicate. The returned not-null part is NotNullPredicate.TRUE, so no
                    // further null condition is attached.
                    final NotNullPredicate p = left.isNotNull( ).negate( );
                    return TranslationResult.translationResult( p.getPredicate( ), p::getPredicateString, NotNullPredicate.TRUE );
                }

            // Mirror of IS. The condition holds when the left operand has a value.
            case IS_NOT:
                if ( ConstantTranslation.isConstant( leftArgument ) )
                {
                    final Optional<Long> leftValue = ConstantTranslation.translateAndCastToConstantLong( leftArgument, ctx, false );
                    // A constant folds to true when present. The value 5 gives true and a null
                    // literal gives false.
                    return PredicateTranslation.translateBooleanConstant( leftValue.isPresent( ), ctx );
                }
                else
                {
                    //FIELD IS NOT NULL
                    final TranslationResult<BuildableComparableFunction<Record<K>, Long>> left = translateAndCastToLongKeyOrField( leftArgument, ctx );
                    // The operand's not-null predicate is used directly as the result. As with IS,
                    // NotNullPredicate.TRUE is attached as its own not-null part.
                    final NotNullPredicate p = left.isNotNull();
                    return TranslationResult.translationResult( p.getPredicate( ), p::getPredicateString, NotNullPredicate.TRUE );
                }
            default:
                // Any comparison type not handled above ends here. The unknown type is reported in
                // the message instead of returning a result.
                throw new RTMIllegalStateException( Messages.newMessage( Messages.msgId( "WEPRME1951" ), new Object[]{ type } ) );
        }
    }

    /**
     * Gives both operand kinds a BuildableComparableFunction over Long, so the callers can use is,
     * isGreaterThan and the other comparison methods without knowing which kind they hold. The
     * expression string and not-null predicate come along with the translation.
     */
    private static <K extends Comparable<K>> TranslationResult<BuildableComparableFunction<Record<K>, Long>> translateAndCastToLongKeyOrField( final Node expression, final TranslationContext<K> ctx )
    {
        if ( KeyFieldTranslation.isKeyField( expression, ctx ) )
        {
            // Key fields are translated by KeyFieldTranslation, whose result is returned as is
            // with no boxing step.
            return KeyFieldTranslation.translateKeyField( expression, ctx );
        }
        else
        {
            // Any other operand is translated to a primitive long function. Translation errors
            // from that call propagate to the caller.
            final TranslationResult<BuildableToLongFunction<Record<K>>> longFunction = ExpressionTranslation.translateAndCastToLongFunction(expression, ctx, false );
            // Calling boxed() turns the primitive long function into a comparable function over
            // Long, which is the form the comparison cases need. The string gains a ".boxed()"
            // suffix, and the inner not-null predicate passes through unchanged.
            return TranslationResult.translationResult( longFunction.getTranslation().boxed(), ( ) -> longFunction.getExpressionString() + ".boxed()", longFunction.isNotNull() );
        }
    }
}
