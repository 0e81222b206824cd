/*
 * Builds a URL query string of name=value pairs from a bit mask. makeParam tests each flag in
 * index and collects the matching values from its arguments, the device build fields and hardware
 * DMI data. addParamIfNecessary URL-encodes each present value and joins the pairs with '&'. The
 * pairs always come in a fixed order: DID, PIN, EMAIL, USERID, ACCOUNTID, AID, AVER, STOREID,
 * JSON, DMODEL, HW_MODEL, HW_VER, OEM_CODE. Null values are logged and left out.
 */
package com.selletor.ebook.reader.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class GeneralWebApiParamCreater {
	/**
	 * Single-bit flags are OR-ed together into the index passed to makeParam. A flag matches only
	 * when all of its bits are set in index.
	 */
	public static final int MAKE_URL_PARAM_DID = (1 << 0);
	public static final int MAKE_URL_PARAM_DMODEL = (1 << 1);
	public static final int MAKE_URL_PARAM_AID = (1 << 2);
	public static final int MAKE_URL_PARAM_AVER = (1 << 3);
	public static final int MAKE_URL_PARAM_PIN = (1 << 4);
	public static final int MAKE_URL_PARAM_EMAIL = (1 << 5);
	public static final int MAKE_URL_PARAM_HWMODEL = (1 << 6);
	public static final int MAKE_URL_PARAM_HWVER = (1 << 7);
	public static final int MAKE_URL_PARAM_OEMCODE = (1 << 8);
	public static final int MAKE_URL_PARAM_STORE = (1 << 12);
	/**
	 * These composite values share bits with the single flags, so they match whenever those bits
	 * are present. USERID (4097) needs STORE and DID, ACCOUNTID (4113) also needs PIN, and
	 * COUNT_VIEW (4369) also needs OEMCODE. For example, index = STORE | DID | PIN = 4113 emits
	 * the DID, PIN, USERID, ACCOUNTID and STOREID pairs when those values are non-null.
	 */
	public static final int MAKE_URL_PARAM_USERID = (1 << 12) + 1;
	public static final int MAKE_URL_PARAM_ACCOUNTID = (1 << 12) + (1 << 4) + 1;
	public static final int MAKE_URL_PARAM_COUNT_VIEW = (1 << 12) + 1 + (1<<8) + (1 << 4);

	private static final String LOGTAG = "GenelalWebApiParamCreater : ";

	public static String makeParam(int index, Context context,
			String CONF_AID, String CONF_AVER, String deviceID,
			String deviceConfirmationNumber, String deviceEmail, String storeID, String userID, String accountID, String json) {
		StringBuilder builder = new StringBuilder();

		addParamIfNecessary(builder, index, MAKE_URL_PARAM_DID, "DID", deviceID); 
		addParamIfNecessary(builder, index, MAKE_URL_PARAM_PIN, "PIN", deviceConfirmationNumber);
		addParamIfNecessary(builder, index, MAKE_URL_PARAM_EMAIL, "EMAIL", deviceEmail);
		addParamIfNecessary(builder, index, MAKE_URL_PARAM_USERID, "USERID",userID);
		addParamIfNecessary(builder, index, MAKE_URL_PARAM_ACCOUNTID, "ACCOUNTID", accountID);
		addParamIfNecessary(builder, index, MAKE_URL_PARAM_AID, "AID", CONF_AID);
		addParamIfNecessary(builder, index, MAKE_URL_PARAM_AVER, "AVER", CONF_AVER);
		addParamIfNecessary(builder, index, MAKE_URL_PARAM_STORE, "STOREID", storeID);

		addParamIfNecessary(builder, index, MAKE_URL_PARAM_COUNT_VIEW, "JSON", json);
		
		// The model pair is written directly rather than through addParamIfNecessary. Its leading
		// '&' is therefore appended even when nothing precedes it, and the Android version suffix
		// after the encoded model is appended without encoding.
		if ((index & MAKE_URL_PARAM_DMODEL) == MAKE_URL_PARAM_DMODEL) {
			try {
				String DMODEL = StringUtils.getURLEncodedString(Build.MODEL);
				String version = StringUtils.getURLEncodedString(Build.VERSION.RELEASE);
				builder.append("&DMODEL=").append(DMODEL);
				builder.append(" : Android v" + version);

			}catch (UnsupportedEncodingException e) {
				Log.w("PUBLIS", LOGTAG +
						"MAKE_URL_PARAM_DMODEL-" + e.getClass().getName());

			}
		}

		// DMI values are fetched in one getDmi call for all three keys, and only when at least one
		// hardware flag is set. Each branch below then adds its pair only if the map contains its
		// key.
		Map<String, String> dmiMap = null;
		if (((index & MAKE_URL_PARAM_HWMODEL) == MAKE_URL_PARAM_HWMODEL) ||
				((index & MAKE_URL_PARAM_HWVER) == MAKE_URL_PARAM_HWVER) ||
				((index & MAKE_URL_PARAM_OEMCODE) == MAKE_URL_PARAM_OEMCODE)) {
			dmiMap = DmiUtil.getDmi(context, new String[] {
					DmiUtil.DMI_PRODUCTNAME, DmiUtil.DMI_VERSION, DmiUtil.DMI_OEMSTRING
			});
		}
		if ((index & MAKE_URL_PARAM_HWMODEL) == MAKE_URL_PARAM_HWMODEL) {
			if (dmiMap.containsKey(DmiUtil.DMI_PRODUCTNAME)) {
				addParamIfNecessary(
						builder, index,
						MAKE_URL_PARAM_HWMODEL,
						"HW_MODEL",
						dmiMap.get(DmiUtil.DMI_PRODUCTNAME));
			}
		}

		if ((index & MAKE_URL_PARAM_HWVER) == MAKE_URL_PARAM_HWVER) {
			if (dmiMap.containsKey(DmiUtil.DMI_VERSION)) {
				addParamIfNecessary(
						builder, index,
						MAKE_URL_PARAM_HWVER,
						"HW_VER",
						dmiMap.get(DmiUtil.DMI_VERSION));
			}
		}

		if ((index & MAKE_URL_PARAM_OEMCODE) == MAKE_URL_PARAM_OEMCODE) {
			if (dmiMap.containsKey(DmiUtil.DMI_OEMSTRING)) {
				addParamIfNecessary(
						builder, index,
						MAKE_URL_PARAM_OEMCODE,
						"OEM_CODE",
						dmiMap.get(DmiUtil.DMI_OEMSTRING));
			}
		}
       
		String param_https= builder.toString();
		Log.d("KINH", "GeneralWebApiParamCreater.makeParam_222 length="+param_https.length());
		return builder.toString();
	}

	/**
	 * Appends "param=encodedValue" only when every bit of check_index is set in index, with a '&'
	 * first if the builder already holds text. If encoding throws, the chained calls have already
	 * appended the '&' and "param=", so the pair is left with an empty value.
	 */
	private static void addParamIfNecessary(StringBuilder builder, int index, int check_index, String param, String value) {
		if ((index & check_index) == check_index) {
			if (value != null) {
				if (builder.length()!=0) {
					builder.append('&');
				}
				try {
					builder.append(param).append('=').append(
							StringUtils.getURLEncodedString(value));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			else
			{
				Log.w("PUBLIS", LOGTAG +
						param + " is null");
			}
		}
	}
}
