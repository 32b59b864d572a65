/*
 * Stand-in for the host query engine's API, which is not rebuilt here: missing or wrong metadata.
 */
package de.jalbemex.util.metadata;

import de.jalbemex.util.log.LocalizableMessage;

public class MetaDataException extends RuntimeException {

    public MetaDataException(LocalizableMessage message) {
        super(message.getMessage());
    }
}
