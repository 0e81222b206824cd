/*
 * Serializable named pair of foreground and background colors, with flags marking whether the
 * entry may be edited and whether it is pending deletion.
 */
package com.talbeza.android.ibunko;

import android.support.annotation.NonNull;

import java.io.Serializable;

public class BookColorInfo implements Serializable {
    private static final long serialVersionUID = -7364185168331317387L;
    public boolean mEditable = true;
    public boolean mWaitingDelete = false;
    public BookColor mFore;
    public BookColor mBack;
    public String mName = "";

    /**
     * Channel arguments come in r, g, b order for each color and are stored as given, with no
     * range check.
     */
    BookColorInfo(int fore_r, int fore_g, int fore_b, int back_r, int back_g, int back_b, String name, boolean edit) {
        mEditable = edit;
        mWaitingDelete = false;
        mFore = new BookColor();
        mBack = new BookColor();
        mFore.mRed = fore_r;
        mFore.mBlue = fore_b;
        mFore.mGreen = fore_g;
        mBack.mRed = back_r;
        mBack.mGreen = back_g;
        mBack.mBlue = back_b;
        mName = name;
    }

    /**
     * Deep copy: new BookColor objects are created so changes to the copy's colors don't affect
     * bci. A null color in bci leaves the copy's components at 0.
     */
    BookColorInfo(@NonNull BookColorInfo bci) {
        mFore = new BookColor();
        mBack = new BookColor();
        if (bci.mFore != null) {
            mFore.mRed = bci.mFore.mRed;
            mFore.mGreen = bci.mFore.mGreen;
            mFore.mBlue = bci.mFore.mBlue;
        }
        if (bci.mBack != null) {
            mBack.mRed = bci.mBack.mRed;
            mBack.mGreen = bci.mBack.mGreen;
            mBack.mBlue = bci.mBack.mBlue;
        }
        mName = bci.mName;
        mEditable = bci.mEditable;
        mWaitingDelete = bci.mWaitingDelete;
    }

    /**
     * The name doubles as the display string through this getter/setter pair.
     */
    public String getString() {
        return mName;
    }

    public void setString(String str) {
        mName = str;
    }
}
