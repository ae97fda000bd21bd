package com.lanteza.gocoder.logging;

import java.util.Stack;

public class ObjectStack {

    /**
     * Capacity default kept for the stack; the constructor below does not use it.
     */
    private static int defaultCapacity = 5;

    private Stack<Object> items = null;

    public ObjectStack() {
        items = new Stack<Object>();
    }

    /** Clears the stack and returns the number of items it held. */
    public int drain() {
        int numCleared = items.size();
        items.clear();
        return numCleared;
    }
}
