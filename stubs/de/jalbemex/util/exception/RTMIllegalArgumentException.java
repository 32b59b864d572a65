/*
 * Stand-in for the host query engine's API, which is not rebuilt here: an exception carrying a message.
 */
package de.jalbemex.util.exception;

import de.jalbemex.util.log.LocalizableMessage;

public class RTMIllegalArgumentException extends IllegalArgumentException {

    public RTMIllegalArgumentException(LocalizableMessage message) {
        super(message.getMessage());
    }

    public RTMIllegalArgumentException(LocalizableMessage message, Throwable cause) {
        super(message.getMessage(), cause);
    }
}
