/*
 * Android Paint subclass built from a file plus font and face indexes, with hooks for vertical
 * layout and preparation.
 */
package jp.co.dalvozo.keitype;

import java.io.File;

public class Paint extends android.graphics.Paint {
	public static final int TEXT_SIZE_MIN = 0;
	public static final int TEXT_SIZE_MAX = 1;

	public Paint(File keitypeFile, int fontIndex, int faceIndex) {
        super();
	}

	public void setVertical(boolean vertical) {
	}

	public void prepare() {
	}
}
