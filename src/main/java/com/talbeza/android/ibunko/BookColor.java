/*
 * Serializable holder for one red, green and blue component triple, filled in directly by
 * same-package code.
 */
package com.talbeza.android.ibunko;

import java.io.Serializable;

public class BookColor implements Serializable {
    private static final long serialVersionUID = -6771692514687742425L;
    int mRed;
    int mBlue;
    int mGreen;

    BookColor() {
    }
}
