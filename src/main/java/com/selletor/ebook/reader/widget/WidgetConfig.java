/*
 * Holds constants: three tap-area fractions (0.3, 0.5, 0.4), a slope factor of 0.666, and two
 * indicator durations, 1000 and 7000.
 */
package com.selletor.ebook.reader.widget;

public class WidgetConfig {

    public static final float CONFIG_DEF_TAP_AREA_PER_DISP = 0.3f;

    public static final float CONFIG_MAX_TAP_AREA_PER_DISP = 0.5f;

    public static final float CONFIG_TAP_AREA_TOP_PER_DISP = 0.4f;

    public static final float CONFIG_SLOPE_TAP_AREA = 0.666f;

    public static final int CONFIG_TAP_AREA_INDICATOR_DURATION = 1000;

    public static final int CONFIG_TAP_AREA_INDICATOR_DURATION_FOR_EXPLANATION = 7000;
}
