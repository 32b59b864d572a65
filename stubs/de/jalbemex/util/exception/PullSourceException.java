/*
 * Stand-in for the host query engine's API, which is not rebuilt here: a pull source that cannot be made.
 */
package de.jalbemex.util.exception;

import de.jalbemex.util.log.LocalizableMessage;

public class PullSourceException extends RuntimeException {

    public PullSourceException(LocalizableMessage message) {
        super(message.getMessage());
    }
}
