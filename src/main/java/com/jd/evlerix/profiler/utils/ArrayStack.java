/*
 * A last-in-first-out stack kept in an ArrayList, so every list method stays usable and iteration
 * runs from bottom to top.
 */
package com.jd.evlerix.profiler.utils;

import java.util.ArrayList;

/**
 * 基于ArrayList的栈：下标0为栈底，末尾为栈顶；栈为空时pop、peek返回null
 */
public class ArrayStack<E> extends ArrayList<E> {

    public void push(E element) {
        add(element);
    }

    public E pop() {
        return isEmpty() ? null : remove(size() - 1);
    }

    public E peekTop() {
        return isEmpty() ? null : get(size() - 1);
    }

    public E peekBottom() {
        return isEmpty() ? null : get(0);
    }
}
