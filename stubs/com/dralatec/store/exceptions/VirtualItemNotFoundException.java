package com.dralatec.store.exceptions;

/**
 * Stand-in for the store library's exception: no economy item has the given item id.
 */
public class VirtualItemNotFoundException extends Exception {

    public VirtualItemNotFoundException(String itemId) {
        super("Virtual item was not found when searching with itemId=" + itemId);
    }
}
