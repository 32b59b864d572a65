/*
 * Stand-in for the host query engine's API, which is not rebuilt here: what carries metadata.
 */
package de.jalbemex.util.metadata;

public interface MetaDataProvider<M> {

    M getMetaData();
}
