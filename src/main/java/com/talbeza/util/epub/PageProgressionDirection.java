package com.talbeza.util.epub;

/**
 * The page-progression-direction of an OPF spine. null stands for "default" (not given).
 */
public enum PageProgressionDirection {
    /** ltr */
    LEFT_TO_RIGHT,
    /** rtl */
    RIGHT_TO_LEFT,
}
