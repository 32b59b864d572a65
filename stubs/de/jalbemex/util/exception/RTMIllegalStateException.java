/*
 * Stand-in for the host query engine's API, which is not rebuilt here: an exception carrying a message.
 */
package de.jalbemex.util.exception;

import de.jalbemex.util.log.LocalizableMessage;

public class RTMIllegalStateException extends IllegalStateException {

    public RTMIllegalStateException(LocalizableMessage message) {
        super(message.getMessage());
    }

    public RTMIllegalStateException(LocalizableMessage message, Throwable cause) {
        super(message.getMessage(), cause);
    }
}
