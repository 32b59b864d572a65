/*
 * Stand-in for the host query engine's API, which is not rebuilt here: a message, shown as its id and its arguments.
 */
package de.jalbemex.util.log;

public interface LocalizableMessage {

    String getMessage();
}
