/*
 * Holds two public, non-final static int settings that any code may reassign.
 */
package com.mimerex.stamp.util;

public final class Constants {
    public static int multiTouchCount = 3;
    public static int maxTouchNum = 5;
}
