/*
 * Stand-in for the store client API, which no registry here serves: the cell that
 * CellDefinition.newCell creates.
 */
package com.terracottatech.store.definition;

import com.terracottatech.store.Cell;

record SimpleCell<T>(CellDefinition<T> definition, T value) implements Cell<T> {
}
