/*
 * Combines two values into one key whose equals and hashCode both use the two values through
 * Objects.equals and Objects.hash, so either may be null and equal pairs hash alike.
 */
package com.dianping.alpaca.common.bo;

import java.util.Objects;

/**
 * Two values used together as a map key; shown as "first,second".
 */
public class Pair {
    private final Object first;
    private final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        // Subclass instances compare equal to a Pair with the same values, since the test is
        // instanceof.
        return o instanceof Pair && Objects.equals(first, ((Pair) o).first) && Objects.equals(second, ((Pair) o).second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return first + "," + second;
    }
}
