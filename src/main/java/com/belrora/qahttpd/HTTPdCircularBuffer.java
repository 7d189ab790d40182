/*
 * Keeps only the most recent elements up to a fixed capacity, with the newest at index 0, and
 * guards every access with one private lock object.
 */
package com.belrora.qahttpd;

import java.util.ArrayList;

/**
 * Creates a buffer of limited capacity which when full loses the oldest elements
 *
 * @param <E>
 */
public class HTTPdCircularBuffer<E> {
    public static final int DEFAULT_CAPACITY = 256;

    private final Integer synchLock = 1;

    private final int capacity;
    private final ArrayList<E> bufferList;

    public HTTPdCircularBuffer() {
        capacity = HTTPdCircularBuffer.DEFAULT_CAPACITY;
        bufferList = new ArrayList<E>(capacity);
    }

    public HTTPdCircularBuffer(int capacity) {
        this.capacity = capacity;
        bufferList = new ArrayList<E>(capacity);
    }

    public void add(E e) {
        synchronized(synchLock) {
            // When the buffer is full, the last element (the oldest) is dropped before the insert;
            // with capacity 3 holding [c, b, a], adding d gives [d, c, b].
            if (bufferList.size() == capacity) {
                bufferList.remove(capacity - 1);
            }
                
            bufferList.add(0, e);
        }
    }

    public boolean contains(Object o) {
        synchronized(synchLock) {
            return bufferList.contains(o);
        }
    }

    public int size() {
        synchronized(synchLock) {
            return bufferList.size();
        }
    }
    
    /**
     * Index 0 is the newest element, and an index at or beyond size() throws
     * IndexOutOfBoundsException from the ArrayList.
     */
    public E get(int index) {
        synchronized(synchLock) {
            return bufferList.get(index);
        }
    }

    public void clear() {
        synchronized(synchLock) {
            bufferList.clear();
        }
    }
}
