/*
 * Compares two possibly null objects with equals, treating two nulls as equal.
 */
package com.evlazo.yosi;

public class EqualsHelper {

    static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
