/*
 * Stand-in for the host query engine's API, which is not rebuilt here: a failed translation.
 */
package de.jalbemex.relational.translation;

public class RTMTranslationException extends RuntimeException {
}
