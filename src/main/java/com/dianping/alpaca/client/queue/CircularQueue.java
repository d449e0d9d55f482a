/*
 * Bounded FIFO queue over an array with one slot always left empty, so head == tail means empty
 * and (tail + 1) % size == head means full. When the queue is full, offer evicts the oldest
 * element through poll, so it never rejects an element and always returns true. Every public
 * operation except iterator is synchronized on the instance, which lets several producers and a
 * consumer share one queue; iteration is unsupported. main is a demo in which ten threads each
 * offer 200 values while the main thread polls forever.
 */
package com.dianping.alpaca.client.queue;

import java.util.AbstractQueue;
import java.util.Iterator;

public class CircularQueue<E> extends AbstractQueue<E> {

    private int size;
    private E[] elements;
    private int head;
    private int tail;

    public CircularQueue(int maxSize) {
        if (maxSize < 1) {
            throw new IllegalArgumentException("maxSize at least 1");
        }
        // The spare slot is what tells full from empty; for example, maxSize 3 gives a 4-slot
        // array that holds at most 3 elements.
        size = maxSize + 1; // make one space always be vacant
        elements = (E[]) new Object[size];
        tail = 0;
        head = 0;
    }

    public synchronized boolean isEmpty() {
        return (head == tail);
    }

    private synchronized boolean isFull() {
        return ((tail + 1) % size) == head;
    }

    public synchronized int size() {
        if (head <= tail) {
            return tail - head;
        } else {
            // Wrapped case: with 4 slots, head 3 and tail 1, the count is 4 - 3 + 1 = 2.
            return elements.length - head + tail;
        }
    }

    public Iterator<E> iterator() {
        throw new UnsupportedOperationException();
    }

    public synchronized boolean offer(E e) {
        if (isFull()) {
            // Makes room by dropping the oldest element, so the newest data is kept.
            poll();
        }
        elements[tail] = e;
        tail = (tail + 1) % size;
        return true;
    }

    public synchronized E peek() {
        if (isEmpty()) {
            return null;
        }
        return elements[head];
    }

    public synchronized E poll() {
        if (isEmpty()) {
            return null;
        }
        E obj = elements[head];
        // Clears the slot so that the array no longer references the removed element.
        elements[head] = null;
        head = (head + 1) % size;
        return obj;
    }

    public static void main(String[] args) throws Exception {
        final CircularQueue<Integer> queue = new CircularQueue<Integer>(2000);
        for (int i = 0; i < 10; i++) {
            int j = i;
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    int k = 0;
                    while (k++ < 200) {
                        queue.offer(j);
                    }
                }
            });
            t.start();
        }

        while (true) {
            Integer i = queue.poll();
            System.out.println("size: " + queue.size());
            if (i != null) {
                System.out.println(i);
            }
            Thread.sleep(100);
        }
    }
}
