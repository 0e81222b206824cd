package com.selletor.ebook.reader.bookshelf;

/**
 * Lets the adapter ask which grid lines are currently on screen.
 */
interface BookGridStatusListener {

    /** @return the position of the first visible item in the view. */
    int getFirstVisiblePosition();

    /** @return the number of visible lines of the view. */
    int getVisibleLineCount();

    /** @return true if the view of line is visible. */
    boolean isVisible(int line);
}
