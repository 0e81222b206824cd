/*
 * Holds the book icon height and splits a string into width-limited lines for drawing text on an
 * icon.
 */
package com.talbeza.android.ibunko;

import android.graphics.Paint;

public class BookIcon {
	static final int BOOKICON_HEIGHT = 160;

    /**
     * Greedy split: each line takes the longest prefix of the rest that fits boundWidth, trimmed
     * one character at a time, but always at least one character. Text left after maxLine lines is
     * dropped, and unused lines are filled with "" so the array has no nulls.
     */
    public static final String[] getSeparatedStr(Paint paint, String original, int boundWidth, int maxLine) {
        String[] text_array = new String[maxLine];
        int start_char = 0;
        int text_length = original.length();
        int cur_line = 0;
        
        for (cur_line = 0; cur_line < maxLine && start_char < text_length; ++cur_line) {
        	int end_char = text_length;
            while (end_char > start_char + 1 && paint.measureText(original.substring(start_char, end_char)) > boundWidth) {
                --end_char;
                if (start_char + 1 == end_char) break;
            }
            text_array[cur_line] = original.substring(start_char, end_char);
            start_char = end_char;
        }
        for (; cur_line < maxLine; ++cur_line) {
        	text_array[cur_line] = "";
        }
        return text_array;
    }

}
