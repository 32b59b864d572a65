/*
 * Stand-in for the host query engine's API, which is not rebuilt here: a row of field values.
 */
package de.jalbemex.util.records.data;

public interface Record {

    Object get(int index);
}
