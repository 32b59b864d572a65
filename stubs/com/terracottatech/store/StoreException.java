/*
 * Stand-in for the store client API, which no registry here serves: a failed store operation.
 */
package com.terracottatech.store;

public class StoreException extends Exception {

    public StoreException(String message) {
        super(message);
    }
}
