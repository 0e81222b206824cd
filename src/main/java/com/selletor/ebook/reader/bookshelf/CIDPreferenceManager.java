/*
 * Keeps seven lists or tables of CIDs in memory as encoded strings. Each is loaded at construction
 * from its own SharedPreferences file, whose file name and entry key are the same constant. The
 * typed setters encode a list or Hashtable and replace only the in-memory field. Nothing is stored
 * until the matching commit method runs, so a value set without a commit is lost with this object.
 * The typed getters decode the current field on each call and return null when it holds DEF_VALUE.
 * The static helpers encode lists as " a b" and tables as " k:v", and they decode by splitting on
 * spaces and colons.
 */
package com.selletor.ebook.reader.bookshelf;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CID関連のSharedPreferenceをここで管理する
 */
public class CIDPreferenceManager {
    /**
     * Each key constant serves as both the SharedPreferences file name and the entry key inside
     * that file.
     */
    private static final String KEY = "CID";
    private static final String TAP_KEY = "TAPCID";
    private static final String OFFLINE_COUNT_KEY = "OFFLINECOUNTCID";
    private static final String ONLINE_COUNT_KEY = "ONLINECOUNTCID";
    private static final String RET_KEY = "RETCID";
    private static final String STOPDAY_KEY = "STOPDAYCID";
    private static final String MG_KEY = "MGCID";

    /**
     * What null or empty input is stored as, and what a missing entry reads as.
     */
    private static final String DEF_VALUE = "";

    /**
     * Used by every read and commit for as long as this object lives.
     */
    private final Context mContext;

    // 未読用CID LIST
    private String mCID = DEF_VALUE;
    private String mTapCID = DEF_VALUE;
    private String mOfflineCountCID = DEF_VALUE;
    private String mOnlineCountCID = DEF_VALUE;
    private String mRetCID = DEF_VALUE;
    private String mstopDayCID = DEF_VALUE;
    private String mMgCID = DEF_VALUE;

    public CIDPreferenceManager(Context context) {
        mContext = context;
        // All seven files are read once, here. Writes made later by another instance are not
        // picked up until a new instance is created.
        mCID = getStringFromSharedPreferences(KEY, DEF_VALUE);
        mTapCID = getStringFromSharedPreferences(TAP_KEY, DEF_VALUE);
        mOfflineCountCID = getStringFromSharedPreferences(OFFLINE_COUNT_KEY, DEF_VALUE);
        mOnlineCountCID = getStringFromSharedPreferences(ONLINE_COUNT_KEY, DEF_VALUE);
        mRetCID = getStringFromSharedPreferences(RET_KEY, DEF_VALUE);
        mstopDayCID = getStringFromSharedPreferences(STOPDAY_KEY, DEF_VALUE);
        mMgCID = getStringFromSharedPreferences(MG_KEY, DEF_VALUE);
    }

    public String getPreferenceValue() {
        return mCID;
    }

    /**
     * An empty or null list encodes to null, which setPreferenceValue turns into DEF_VALUE. The
     * encoded string is returned and not stored until commit runs.
     */
    public String setCidListToPref(ArrayList<String> in) {
        String tmp = list2Json(in);
        return setPreferenceValue(tmp);
    }

    public String setTapCidListToPref(ArrayList<String> in) {
        String tmp = list2Json(in);
        return setPreferenceTapValue(tmp);
    }

    /**
     * The table is encoded as " key:value" pairs, and entries with an empty key or value are
     * dropped. It is not stored until commitOfflineCount runs.
     */
    public String setOfflineCountCidHashToPref(Hashtable<String, String> in) {
        String tmp = hash2Json(in);
        return setPreferenceOfflineCountValue(tmp);
    }

    public String setOnlineCountCidHashToPref(Hashtable<String, String> in) {
        String tmp = hash2Json(in);
        return setPreferenceOnlineCountValue(tmp);
    }

    /**
     * Writes mRetCID space-joined, while setRetListToPref writes the same field comma-joined.
     * getRetCid decodes either form.
     */
    public String setRetCidListToPref(ArrayList<String> in) {
        String tmp = list2Json(in);
        return setPreferenceRetValue(tmp);
    }

    public String setRetListToPref(ArrayList<String> in) {
        String tmp = list2String(in);
        return setPreferenceRetValue(tmp);
    }

    public String setStopDayCidListToPref(ArrayList<String> in) {
        String tmp = list2Json(in);
        return setPreferenceStopDayValue(tmp);
    }

    public String setMGListToPref(ArrayList<String> in) {
        String tmp = list2Json(in);
        return setPreferenceMGValue(tmp);
    }

    /**
     * Each call builds a new list from the field, or returns null when the field is empty.
     * Changing the returned list does not change the field; pass it to the setter instead.
     */
    public ArrayList<String> getCidList() {
        return json2List(mCID);
    }

    public ArrayList<String> getTapCidList() {
        return json2List(mTapCID);
    }

    public Hashtable<String, String> getOfflineCountCidHash() {
        return json2Hash(mOfflineCountCID);
    }

    public Hashtable<String, String> getOnlineCountCidHash() {
        return json2Hash(mOnlineCountCID);
    }

    public ArrayList<String> getRetCid() {
        // Commas become spaces before splitting, so a comma-joined value decodes the same way.
        // ",a,b" becomes " a b", which gives [a, b].
        return json2List(mRetCID.replace(',', ' '));
    }

    public ArrayList<String> getStopDayCidList() {
        return json2List(mstopDayCID);
    }

    public ArrayList<String> getMGCidList() {
        return json2List(mMgCID);
    }

    /**
     * 未読用CID LISTをセット(Commitは行わない)
     *
     * @param value 未読CID
     */
    public String setPreferenceValue(String value) {
        // Takes a string that is already encoded, and null or empty becomes DEF_VALUE. The other
        // setPreference methods follow the same rule, each for its own field.
        mCID = TextUtils.isEmpty(value) ? DEF_VALUE : value;
        return mCID;
    }

    public String setPreferenceTapValue(String value) {
        mTapCID = TextUtils.isEmpty(value) ? DEF_VALUE : value;
        return mTapCID;
    }

    public String setPreferenceOfflineCountValue(String value) {
        mOfflineCountCID = TextUtils.isEmpty(value) ? DEF_VALUE : value;
        // Logs the full encoded value on every set.
        Log.d("DEVLOG", "setPreferenceOfflineCountValue()==>mOfflineCountCID: " + mOfflineCountCID);
        return mOfflineCountCID;
    }

    public String setPreferenceOnlineCountValue(String value) {
        mOnlineCountCID = TextUtils.isEmpty(value) ? DEF_VALUE : value;
        Log.d("DEVLOG", "setPreferenceOfflineCountValue()==>mOnlineCountCID: " + mOnlineCountCID);
        return mOnlineCountCID;
    }

    public String setPreferenceRetValue(String value) {
        mRetCID = TextUtils.isEmpty(value) ? DEF_VALUE : value;
        return mRetCID;
    }

    public String setPreferenceStopDayValue(String value) {
        mstopDayCID = TextUtils.isEmpty(value) ? DEF_VALUE : value;
        return mstopDayCID;
    }

    public String setPreferenceMGValue(String value) {
        mMgCID = TextUtils.isEmpty(value) ? DEF_VALUE : value;
        return mMgCID;
    }

    /**
     * Commitする
     */
    public void commit() {
        // Each commit method writes only its own field, and editor.commit() writes synchronously
        // on the calling thread. Fields that were set but not committed stay in memory only.
        commitStringToSharedPreference(KEY, mCID);
    }

    public void commitTap() {
        commitStringToSharedPreference(TAP_KEY, mTapCID);
    }

    public void commitOfflineCount() {
        commitStringToSharedPreference(OFFLINE_COUNT_KEY, mOfflineCountCID);
    }

    public void commitOnlineCount() {
        commitStringToSharedPreference(ONLINE_COUNT_KEY, mOnlineCountCID);
    }

    public void commitRet() {
        commitStringToSharedPreference(RET_KEY, mRetCID);
    }

    public void commitStopDay() {
        commitStringToSharedPreference(STOPDAY_KEY, mstopDayCID);
    }

    public void commitMG() {
        commitStringToSharedPreference(MG_KEY, mMgCID);
    }

    /**
     * 指定のキーから文字列を取得する
     *
     * @param key          キー
     * @param defalutValue デフォルト値
     * @return キーの値（取得できない場合は引数指定のデフォルト値を返却）
     */
    private String getStringFromSharedPreferences(final String key, final String defalutValue) {
        // The file name equals the key, so each value sits alone in its own preferences file.
        SharedPreferences pref = mContext.getSharedPreferences(key, Context.MODE_PRIVATE);
        return pref.getString(key, defalutValue);
    }

    /**
     * 指定のキーに対して指定の文字列を保存する
     *
     * @param key   キー
     * @param value 値
     */
    private void commitStringToSharedPreference(final String key, final String value) {
        SharedPreferences pref = mContext.getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.commit();
    }


    // ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
    // ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊ List​（ARRAY ）TO JSON ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
    // ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
    // cid1 cid2 cid3 cid4 cid5

    public static String list2Json(ArrayList<String> outList) {
        // Returns null for a null or empty list. Each non-empty CID is prefixed with a space, so
        // ["a", "", "b"] gives " a b". CIDs must not contain spaces, because json2List splits on
        // them.
        String ret = null;
        if (outList != null && outList.size() > 0) {

            StringBuilder builder = new StringBuilder();
            for (String cid : outList) {
                if (!TextUtils.isEmpty(cid)) {
                    builder.append(" ").append(cid);
                }
            }
            ret = builder.toString();
        }

        return ret;
    }

    // ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
    // ＊＊＊＊＊＊＊＊ HAST MAP​（ARRAY ）TO JSON ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
    // ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
    // cid1:COUNT1 cid2:COUNT2 cid3:COUNT3 ....
    public static String hash2Json(Hashtable<String, String> outList) {
        // Returns null for a null or empty table. Pairs come out in Hashtable iteration order, not
        // insertion order. A key or value that contains ' ' or ':' will not decode back through
        // json2Hash.
        String ret = null;

        if (outList != null && outList.size() > 0) {
            StringBuilder builder = new StringBuilder();

            Set<String> keys = outList.keySet();
            for (String key : keys) {
                if (!TextUtils.isEmpty(key)) {
                    String value = outList.get(key);
                    if (!TextUtils.isEmpty(value)) {
                        builder.append(" ").append(key).append(":").append(value);
                    }
                }
            }

            ret = builder.toString();
        }
        return ret;
    }

    /**
     * Hashtable​数据转换为JSON
     * outList: key-value
     * JSOn:[
     * { cid: abf, number_open: 1},
     * { cid: abd, number_open: 1},
     * { cid: qqd, number_open: 1} ...
     * ]
     */
    public static String hash2Json2(Hashtable<String, String> outList) {
        // Builds a JSON array text of {"cid": key, "number_open": value} objects, with the value
        // stored as a string. A JSONException skips only that entry. Returns null for a null or
        // empty table.
        String ret = null;
        if (outList != null && outList.size() > 0) {
            JSONArray rootArray = new JSONArray();

            Set<String> keys = outList.keySet();
            for (String key : keys) {
                if (!TextUtils.isEmpty(key)) {
                    String value = outList.get(key);
                    if (!TextUtils.isEmpty(value)) {
                        try {
                            JSONObject obj = new JSONObject();
                            obj.put("cid", key);
                            obj.put("number_open", value);
                            rootArray.put(obj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            ret = rootArray.toString();
        }
        return ret;
    }

    public static String list2String(ArrayList<String> outList) {
        // The same as list2Json, but each CID is prefixed with a comma, so ["a", "b"] gives
        // ",a,b".
        String ret = null;
        if (outList != null && outList.size() > 0) {

            StringBuilder builder = new StringBuilder();
            for (String cid : outList) {
                if (!TextUtils.isEmpty(cid)) {
                    builder.append(",").append(cid);
                }
            }
            ret = builder.toString();
        }
        return ret;
    }


    // ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
    // ＊＊＊＊＊＊＊＊＊＊＊＊＊＊ JSON  LIST （ARRAY ）＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
    // ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
    // cid1 cid2 cid3 cid4 cid5
    public static ArrayList<String> json2List(final String json) {
        // Returns null for null or empty input. Empty tokens from the leading space or from
        // doubled spaces are skipped, so " a  b" gives [a, b].
        ArrayList<String> ret = null;
        if (!TextUtils.isEmpty(json)) {

            ret = new ArrayList<String>();
            String[] tmp = json.split(" ");

            if (tmp != null && tmp.length > 0) {
                for (String cid : tmp) {
                    if (!TextUtils.isEmpty(cid)) {
                        ret.add(cid);
                    }
                }
            }
        }
        return ret;
    }

    // ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
    // ＊＊＊＊＊＊＊＊＊＊＊＊＊＊ JSON  HASH TABLE （ARRAY） ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
    // ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
    // cid1:COUNT1 cid2:COUNT2 cid3:COUNT3 ....
    public static Hashtable<String, String> json2Hash(final String json) {
        // Returns null for null or empty input. A token is kept only when it splits into exactly
        // two parts: "a:1" is kept, while "a", "a:" and "a:1:2" are dropped. A repeated key keeps
        // its last value.
        Hashtable<String, String> ret = null;
        if (!TextUtils.isEmpty(json)) {

            ret = new Hashtable<String, String>();
            Log.d("DEVLOG", "json2Hash()==>JSON INPUT: " + json);
            String[] tmp = json.split(" ");
            Log.d("DEVLOG", "json2Hash()==>JSON OUTPUT: " + tmp);
            if (tmp != null && tmp.length > 0) {
                for (String cid : tmp) {
                    if (!TextUtils.isEmpty(cid)) {

                        String[] item = cid.trim().split(":");
                        if (item != null && item.length == 2) {
                            String key = item[0];
                            String value = item[1];
                            ret.put(key, value);
                            Log.d("DEVLOG", "json2Hash()==>ret.put(key, value); " + ret);
                        }
                    }
                }
            }
        }
        return ret;
    }
}
