/*
 * Converts a page's screen placement (left, right, or a spread over both) to and from a logical
 * side (verso, recto or spread), using a PageProgressionDirection to translate between physical
 * and logical directions. toLogical turns LEFT or RIGHT into a PhysicalDirection and lets the
 * progression direction pick the logical side. fromLogical maps VERSO to BACKWARD and RECTO to
 * FORWARD before converting back. SPREAD passes through unchanged both ways.
 */
package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.nfbookreader.LogicalDirection;
import com.talbeza.android.nfbookreader.PageProgressionDirection;
import com.talbeza.android.nfbookreader.PhysicalDirection;
import com.talbeza.android.nfbookreader.rendering.LogicalPageSide;

/**
 * ページの物理的な配置
 */
enum PhysicalPageSide {
    LEFT,
    RIGHT,
    SPREAD;

    /**
     * Mirrors the side across the spine. SPREAD covers both pages, so it maps to itself.
     */
    public PhysicalPageSide reverse() {
        switch (this) {
            case LEFT:
                return RIGHT;
            case RIGHT:
                return LEFT;
            case SPREAD:
                return SPREAD;
            default:
                throw new AssertionError();
        }
    }

    /**
     * Returns null for any PhysicalDirection other than LEFT or RIGHT, so fromLogical yields null
     * if the progression direction maps to such a value.
     */
    private static PhysicalPageSide fromDirection(PhysicalDirection direction) {
        switch (direction) {
            case LEFT:
                return LEFT;
            case RIGHT:
                return RIGHT;
            default:
                return null;
        }
    }

    /**
     * A single page goes through PhysicalDirection and then the progression direction. SPREAD
     * returns early because it has no one direction.
     */
    public LogicalPageSide toLogical(PageProgressionDirection ppd) {
        PhysicalDirection pd = null;
        switch (this) {
            case LEFT:
                pd = PhysicalDirection.LEFT;
                break;
            case RIGHT:
                pd = PhysicalDirection.RIGHT;
                break;
            case SPREAD:
                return LogicalPageSide.SPREAD;
        }
        return LogicalPageSide.fromDirection(ppd.toLogicalDirection(pd));
    }

    /**
     * VERSO is taken as the backward page and RECTO as the forward one. The progression direction
     * then decides which screen side each lands on.
     */
    public static PhysicalPageSide fromLogical(LogicalPageSide lps,
            PageProgressionDirection ppd) {
        LogicalDirection ld = null;
        switch (lps) {
            case VERSO:
                ld = LogicalDirection.BACKWARD;
                break;
            case RECTO:
                ld = LogicalDirection.FORWARD;
                break;
            case SPREAD:
                return SPREAD;
        }
        return fromDirection(ppd.toPhysicalDirection(ld));
    }
}
