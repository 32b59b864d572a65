/*
 * Stand-in for the store client API, which no registry here serves: a function whose result may be absent and is ordered.
 */
package com.terracottatech.store.function;

public interface BuildableComparableOptionalFunction<T, R extends Comparable<? super R>> extends BuildableOptionalFunction<T, R> {
}
