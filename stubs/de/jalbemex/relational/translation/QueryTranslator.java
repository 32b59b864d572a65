/*
 * Stand-in for the host query engine's API, which is not rebuilt here: the host's query translator, and the options and
 * system a translation runs with.
 */
package de.jalbemex.relational.translation;

public class QueryTranslator<N> {

    public interface TranslationOptions {

        TranslationSystem getSystem();
    }

    public interface TranslationSystem {

        QueryTranslator<?> getTranslator();
    }
}
