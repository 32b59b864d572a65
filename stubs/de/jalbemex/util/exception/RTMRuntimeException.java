/*
 * Stand-in for the host query engine's API, which is not rebuilt here: an exception carrying a message.
 */
package de.jalbemex.util.exception;

import de.jalbemex.util.log.LocalizableMessage;

public class RTMRuntimeException extends RuntimeException {

    public RTMRuntimeException(LocalizableMessage message) {
        super(message.getMessage());
    }

    public RTMRuntimeException(LocalizableMessage message, Throwable cause) {
        super(message.getMessage(), cause);
    }

    public RTMRuntimeException(Throwable cause) {
        super(cause);
    }
}
