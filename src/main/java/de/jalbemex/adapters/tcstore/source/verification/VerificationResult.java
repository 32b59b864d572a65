/*
 * Collects localized failure messages from verification steps, where an empty list means success.
 * Results are chained with and, which merges messages, or with andOnSuccess, which runs the next
 * check only after a success.
 */
package de.jalbemex.adapters.tcstore.source.verification;

import de.jalbemex.util.log.LocalizableMessage;

import java.util.LinkedList;
import java.util.List;
import java.util.function.Supplier;

public class VerificationResult
{
    /**
     * Shared instance with no failures. and and andOnSuccess compare against it by identity and
     * never add messages to it.
     */
    public static final VerificationResult SUCCESS = new VerificationResult();

    public static VerificationResult failure( LocalizableMessage message )
    {
        return new VerificationResult().fail( message );
    }

    protected final List<LocalizableMessage> failures = new LinkedList<>();

    public VerificationResult fail( LocalizableMessage message )
    {
        failures.add( message );
        return this;
    }

    public boolean isVerificationSuccess()
    {
        return failures.isEmpty();
    }

    public Iterable<LocalizableMessage> failures()
    {
        return failures;
    }

    /**
     * Short-circuits: the supplier is called only when this result has no failures, so later
     * checks can rely on the earlier ones having passed.
     */
    public VerificationResult andOnSuccess( Supplier<VerificationResult> verificationResult )
    {
        if ( this != SUCCESS && !failures.isEmpty() )
            return this;
        else
            return verificationResult.get();
    }

    /**
     * Merges by changing this result. failure(A).and(failure(B)) appends B to A's list and returns
     * A's object, while SUCCESS.and(failure(B)) returns B's object itself.
     */
    public VerificationResult and( VerificationResult verificationResult )
    {
        if ( this != SUCCESS && !failures.isEmpty() )
        {
            failures.addAll( verificationResult.failures );
            return this;
        }
        else
            return verificationResult;
    }
}
