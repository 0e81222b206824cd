/*
 * Reports visible grid rows to the adapter for cover eviction and update checks.
 */
package com.selletor.ebook.reader.bookshelf;

interface MagazineGridStatusListener {
    public int getFirstVisiblePosition();
    public int getVisibleLineCount();
    boolean isVisible(int targetLine);
}
