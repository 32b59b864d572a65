/*
 * Stand-in for the store client API, which no registry here serves: a named, typed value of a record.
 */
package com.terracottatech.store;

import com.terracottatech.store.definition.CellDefinition;

public interface Cell<T> {

    CellDefinition<T> definition();

    T value();
}
