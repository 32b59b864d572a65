/*
 * Stand-in for the store client API, which no registry here serves: a function whose result is a string, if present.
 */
package com.terracottatech.store.function;

public interface BuildableStringOptionalFunction<T> extends BuildableComparableOptionalFunction<T, String> {

    /** The length of the string, if present. */
    default BuildableComparableOptionalFunction<T, Integer> length() {
        return t -> apply(t).map(String::length);
    }
}
