/*
 * Orders strings with String.compareToIgnoreCase, so "Title" and "title" compare equal and "apple"
 * sorts before "Banana".
 */
package com.selletor.ebook.reader.common;

import java.util.Comparator;

class CaseInsensitiveComparator implements Comparator<String> {
    final MGContentsManager outer;

    CaseInsensitiveComparator(MGContentsManager mgContentsManager) {
        outer = mgContentsManager;
    }

    @Override
    public int compare(String lhs, String rhs) {
        return lhs.compareToIgnoreCase(rhs);
    }
}
