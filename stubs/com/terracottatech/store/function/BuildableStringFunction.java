/*
 * Stand-in for the store client API, which no registry here serves: a function with a string result.
 */
package com.terracottatech.store.function;

public interface BuildableStringFunction<T> extends BuildableComparableFunction<T, String> {
}
