/*
 * Mutable named entry for a page-direction choice, exposing its name through a string getter and
 * setter.
 */
package com.talbeza.android.ibunko;

class BookDirectionInfo {
    private String mName;

    BookDirectionInfo(String str) {
        mName = str;
    }

    public String getString() {
        return mName;
    }
    public void setString(String str) {mName = str;}
}
