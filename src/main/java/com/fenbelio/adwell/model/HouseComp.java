/*
 * Base comparator for houses: compareIntLow orders ascending and compareIntHigh descending, and
 * both put non-positive values after every positive one.
 */
package com.fenbelio.adwell.model;

import java.util.Comparator;

abstract class HouseComp implements Comparator<House> {
    protected int compareIntLow(int a, int b) {
        a = a > 0 ? a : Integer.MAX_VALUE;
        b = b > 0 ? b : Integer.MAX_VALUE;
        return a == b ? 0 : (a < b ? -1 : 1);
    }

    protected int compareIntHigh(int a, int b) {
        a = a > 0 ? a : Integer.MIN_VALUE;
        b = b > 0 ? b : Integer.MIN_VALUE;
        return a == b ? 0 : (a < b ? 1 : -1);
    }
}
