/*
 * Checks that CircularQueue keeps only its newest entries, up to its size, and hands them out
 * oldest first.
 */
package com.dianping.alpaca.client.queue;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class CircularQueueTest {

    @Test
    public void keepsAtMostItsSizeDroppingTheOldest() {
        CircularQueue<Integer> queue = new CircularQueue<Integer>(3);
        for (int i = 1; i <= 5; i++) {
            queue.offer(i);
        }
        assertEquals(3, queue.size());
        // A queue of size 3 fed 1 to 5 drops 1 and 2, so 3 heads it; poll on an empty queue gives
        // null.
        assertEquals(Integer.valueOf(3), queue.poll());
        assertEquals(Integer.valueOf(4), queue.poll());
        assertEquals(Integer.valueOf(5), queue.poll());
        assertNull(queue.poll());
    }
}
