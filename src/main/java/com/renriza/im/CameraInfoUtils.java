/*
 * Tests whether a double has no fractional part after int truncation.
 */
package com.renriza.im;

public class CameraInfoUtils {

    public static boolean isZeroAfterDecimal(double val) {
        return val - (int) val == 0;
    }

}
