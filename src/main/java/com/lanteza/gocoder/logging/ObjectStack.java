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

    /** Returns the number of items on the stack. */
    public int drain() {
        int numCleared = items.size();
        items.empty();
        return numCleared;
    }
}
