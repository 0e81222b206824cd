/*
 * Builds a per-device ID string by the method a DidType names: the telephony device ID, the Wi-Fi
 * MAC address, or a DMI serial number, with Build.SERIAL as the fallback. The filtered variants
 * send the raw value through passFilter, which returns an uppercase SHA-256 hex string with a
 * fixed suffix. getDeviceId(Context) and getOldDeviceId take the method from SLIM_CONFIG, so
 * callers can compare a current and a previous ID. When no usable serial exists, an
 * IllegalStateException from setSerialId reaches the caller.
 */
package com.selletor.ebook.reader.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.talbeza.android.util.MDUtils;
import com.selletor.ebook.reader.common.SLIM_CONFIG;

import java.security.NoSuchAlgorithmException;

public class DidUtils {

    /**
     * 端末固有のIDを取得する。<br>
     * SLIM_CONFIG.DID_TYPE の算出法を使用する。
     * 
     * @param c
     *            Context
     * @return 同一端末では、呼び出しのたびに変化しないID
     */
    static public String getDeviceId(final Context c) {
        // The result follows DID_TYPE; changing that setting changes the ID every device reports.
        return getDeviceId(c, SLIM_CONFIG.DID_TYPE);
    }

    /**
     * 過去端末固有IDを取得する。<br>
     * SLIM_CONFIG.OLD_DID_TYPE の算出法を使用する。<br>
     * 利用出来ない場合は、null を返却します。<br>
     * 
     * @param c
     *            Context
     * @return 同一端末では、呼び出しのたびに変化しないID
     *         返却が null で無い場合は、サポートされているDID算出法で算出したものです。
     *         
     */
    static public String getOldDeviceId(final Context c) {
        // Null means no previous method is configured, which callers must tell apart from a real
        // ID.
        if (SLIM_CONFIG.OLD_DID_TYPE == null) {
            return null;
        }
        return getDeviceId(c, SLIM_CONFIG.OLD_DID_TYPE); // DIDを返す
    }

    /**
     * 端末固有のIDを指定の算出法で取得する。
     * 
     * @param c
     *            Context
     * @param type
     *            DID算出法
     * @return 同一端末では、呼び出しのたびに変化しないID
     */
    public static String getDeviceId(final Context c, final DidType type) {
        StringBuilder buf = new StringBuilder();
        // The filtered cases build the raw value in a separate builder first, so only the hash
        // reaches buf.
        switch(type){
            case DID_BASE_UDID:
                setDeviceId(c,buf);
                break;

            case DID_BASE_UDID_PASS_FILTER:
                // 端末IDをフィルター処理する
                StringBuilder iBuilder = new StringBuilder();
                setDeviceId(c,iBuilder);
                passFilter(iBuilder.toString(),buf);
                break;

            case DID_BASE_MACADD_PASS_FILTER:
                // MACアドレスをフィルター処理する
                StringBuilder iBuilder1 = new StringBuilder();
                setMdId(c, iBuilder1);
                passFilter(iBuilder1.toString(),buf);
                break;

            case DID_BASE_ANDROIDID_PASS_FILTER:
                // ＜未使用＞
                break;

            case DID_EXTEND:
                //extend did
                ExtendDidGenerator generator = new ExtendDidGenerator();
                // ExtendDidGenerator uses the DMI serial number when present and otherwise
                // DID_BASE_UDID_PASS_FILTER.
                generator.generateDid(buf, c);
                break;

            default:
                // Every current DidType constant has a case, so this is reached only by a constant
                // added without one.
                throw new IllegalStateException("Unknown DID_TYPE");
        }

        return buf.toString();

    }

    /**
     * フィルタ処理1:<br>
     * emulator専用IDを設定する。
     * 
     * @param builder StringBuilder
     */
    static void setEmulatorId(final StringBuilder builder) {
        // emulator の DID は固定値とする
        builder.append("mgv_emulator");
    }

    /**
     * フィルタ処理:<br>
     * TelephonyManager#getDeviceId() から端末固有のIDを取得する。
     * 取得できない場合は serial から端末固有のIDを取得する。
     * 
     * @param c Context
     * @param builder StringBuilder
     */
    static void setDeviceId(final Context c, final StringBuilder builder) {
        String aid = null;
        try {
            TelephonyManager tmgr = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            // The value is rejected when null, empty, or "unknown" in any letter case.
            if (tmgr.getDeviceId() != null && !tmgr.getDeviceId().equalsIgnoreCase("unknown") && tmgr.getDeviceId().length() != 0) {
                aid = tmgr.getDeviceId();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (aid == null) {
            setSerialId(builder);
        } else {
            builder.append(aid);
        }
    }

    /**
     * フィルタ処理:<br>
     * MAC アドレス(MA-C)を使用する。
     * 
     * @param c Context
     * @param builder StringBuilder
     */
    static void setMdId(final Context c, final StringBuilder builder) {
        WifiManager wifiManager = (WifiManager)c.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String macAdd = wifiInfo.getMacAddress();
        // Only null counts as missing here; any non-null address is appended as it is.
        if (macAdd != null) {
            Log.d("PUBLIS", "DidUtils$setMdId() MACADD obtained");
            builder.append(macAdd);
        } else {
            // MAC アドレス(MA-C)が取得できない場合、シリアルナンバーを使用する。
            setSerialId(builder);
        }
    }

    /**
     * フィルタ処理:<br>
     * シリアルナンバーを使用する。
     * @param builder StringBuilder
     */
    static void setSerialId(final StringBuilder builder ) {
        // Null, empty or "unknown" in any case means no usable serial; the exception propagates
        // out of every getDeviceId call that reaches this point.
        if ( android.os.Build.SERIAL == null
          || android.os.Build.SERIAL.length() == 0
          || android.os.Build.SERIAL.equalsIgnoreCase("unknown") ) {
            // Default Serialが取得できない場合、ＤＩＤ取得時にエラー通知する。
            throw new IllegalStateException("serial isn't available");
        } else {
            builder.append(android.os.Build.SERIAL);
        }
    }

    /**
     * フィルタ処理:<br>
     * 入力値の SHA256 ハッシュを大文字の16進文字列にし、固定文字を付加する。
     * @param in String
     * @param builder StringBuilder
     */
    static void passFilter(final String in, final StringBuilder builder) {
        try {
            // Hashes the bytes of in using the platform default charset.
            byte[] key = MDUtils.createMessageDigest(in.getBytes(), "SHA256");
            // On a null digest, as on NoSuchAlgorithmException, nothing is appended, so the
            // calling getDeviceId returns an empty string.
            if (key == null) {
                return;
            }
            String keyStr = MDUtils.convertByteArrayToHexString(key);
            builder.append(keyStr.toUpperCase());
            // 固定文字
            builder.append("ACSPUBECO");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    public enum DidType {
        /** 端末IDを直接使用する。 */
        DID_BASE_UDID,
        /** MACADD値の通過フィルタ。 */
        DID_BASE_MACADD_PASS_FILTER,
        /** 端末IDの通過フィルタ。 */
        DID_BASE_UDID_PASS_FILTER,
        /** 未使用。 */
        DID_BASE_ANDROIDID_PASS_FILTER,
        
        /** Extend DID. Get DID from DMI */
        DID_EXTEND,
    }
}
