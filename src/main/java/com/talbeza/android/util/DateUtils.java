/*
 * Converts timestamp strings of the form yyyy-MM-dd'T'HH:mm:ssZ into epoch milliseconds through
 * one shared formatter, which is also handed to callers.
 */
package com.talbeza.android.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日付・時刻に関連するユーティリティ
 */
public class DateUtils {

	private DateUtils() {

	}

	/**
	 * A single instance shared by convertDateStrToMSec and everyone who calls
	 * getSimpleDataFormatFull.
	 */
	private static final SimpleDateFormat mFormatfull = new SimpleDateFormatSafe("yyyy-MM-dd'T'HH:mm:ssZ");

	public static SimpleDateFormat getSimpleDataFormatFull() {
		return mFormatfull;
	}

	public static long convertDateStrToMSec(String releaseDate) {
		// 日付文字列から、ミリ秒表記に変換する。変換できない場合は0。
		Date date = null;
		long msec = 0;
		if (null != releaseDate) {
			try {
				date = mFormatfull.parse(releaseDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if (null != date) {
				msec = date.getTime();
			}
		}
		return msec;
	}

}
