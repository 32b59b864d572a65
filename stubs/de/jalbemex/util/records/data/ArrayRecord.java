/*
 * Stand-in for the host query engine's API, which is not rebuilt here: a row held in an array; equal rows hold equal values.
 */
package de.jalbemex.util.records.data;

import java.util.Arrays;

public class ArrayRecord implements Record {

    private final Object[] values;

    public ArrayRecord(Object[] values) {
        this.values = values;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ArrayRecord && Arrays.deepEquals(values, ((ArrayRecord) o).values);
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(values);
    }

    @Override
    public String toString() {
        return Arrays.deepToString(values);
    }
}
