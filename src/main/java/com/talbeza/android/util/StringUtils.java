package com.talbeza.android.util;

import android.util.Patterns;

import java.util.Locale;

public class StringUtils {

	/** The distance from a hiragana to its katakana. */
	private static final int KANA_OFFSET = '\u30a1' - '\u3041';

	/**
	 * Turns katakana ァ..ヶ into the matching hiragana; other characters stay.
	 */
	public static String katakanaTohiragana(String text) {
		StringBuilder sb = new StringBuilder(text);
		for (int i = 0; i < sb.length(); i++) {
			char c = sb.charAt(i);
			if (c >= '\u30a1' && c <= '\u30f6') {
				sb.setCharAt(i, (char) (c - KANA_OFFSET));
			}
		}
		return sb.toString();
	}

	/**
	 * Turns hiragana ぁ..ゖ into the matching katakana; other characters stay.
	 */
	public static String hiraganaTokatakana(String text) {
		StringBuilder sb = new StringBuilder(text);
		for (int i = 0; i < sb.length(); i++) {
			char c = sb.charAt(i);
			if (c >= '\u3041' && c <= '\u3096') {
				sb.setCharAt(i, (char) (c + KANA_OFFSET));
			}
		}
		return sb.toString();
	}

	/**
	 * Writes each "+" as "%2B", so a later URL decoding keeps it a plus sign instead of a space.
	 */
	public static String encodePlusSignByPercentEncoding(String text) {
		return (text != null) ? text.replace("+", "%2B") : null;
	}

	/**
	 * @param tag a language tag such as "ja", "ja_JP" or "en-US"
	 * @return its Locale, or null for a null or empty tag
	 */
	public static Locale convertStringToLocale(String tag) {
		if (tag == null || tag.length() == 0) {
			return null;
		}
		String[] parts = tag.split("[_-]", 3);
		if (parts.length == 1) {
			return new Locale(parts[0]);
		} else if (parts.length == 2) {
			return new Locale(parts[0], parts[1]);
		}
		return new Locale(parts[0], parts[1], parts[2]);
	}

	/**
	 * @param mailAddress an address such as "user@example.com"
	 * @return true when it has the form of a mail address; false for null or anything else
	 */
	public static boolean checkMailAddressFormat(String mailAddress) {
		return mailAddress != null && Patterns.EMAIL_ADDRESS.matcher(mailAddress).matches();
	}
}
