/*
 * Stand-in for the store client API, which no registry here serves: a function whose result may be absent.
 */
package com.terracottatech.store.function;

import java.util.Optional;
import java.util.function.Function;

public interface BuildableOptionalFunction<T, R> extends Function<T, Optional<R>> {
}
