package com.selletor.ebook.reader.util;

/**
 * A class to manage Rotation object
 */
public class RotationUtils {
	/**
	 * Shared across the whole process. Reads 0 until setRotation is called.
	 */
	private static int mRotation = 0;
	
	public static void setRotation(int rotation) {
		mRotation = rotation;
	}
	
	public static int getRotation() {
		return mRotation;
	}
}
