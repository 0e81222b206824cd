package com.talbeza.android.nfbookreader.rendering;

import com.talbeza.android.nfbookreader.LogicalDirection;

/**
 * Indicates a verso side or a recto side or spread of a paper form.
 */
public enum LogicalPageSide {
    /**
     * Indicates the backward half of a spread.
     */
    VERSO,

    /**
     * Indicates the forward half of a spread.
     */
    RECTO,

    /**
     * Indicates a double-page spread.
     */
    SPREAD;

    /**
     * SPREAD has no opposite half and maps to itself.
     */
    public LogicalPageSide reverse() {
        switch (this) {
        case VERSO:
            return RECTO;
        case RECTO:
            return VERSO;
        case SPREAD:
            return SPREAD;
        }
        // Unreachable for the three constants, but required because the switch has no default.
        throw new AssertionError();
    }

    /**
     * Only VERSO or RECTO result from this. A null direction throws from the switch.
     */
    public static LogicalPageSide fromDirection(LogicalDirection logicalDirection) {
        switch (logicalDirection) {
        case BACKWARD:
            return VERSO;
        case FORWARD:
            return RECTO;
        }
        throw new AssertionError();
    }
}
