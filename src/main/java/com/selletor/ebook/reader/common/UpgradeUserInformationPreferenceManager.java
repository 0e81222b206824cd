package com.selletor.ebook.reader.common;

import android.content.Context;
import android.content.SharedPreferences;

public class UpgradeUserInformationPreferenceManager {
  private final Context mContext;
  private final static String KEY = "upgradeinformation";
  private final static boolean DEF_VALUE = true;
  private boolean requestUpgrade;


  /**
   * コンストラクタ<br>
   * アップグレード要求フラグをSharedPreferenceから読み込む。
   * @param context コンテキスト
   */
  public UpgradeUserInformationPreferenceManager(Context context) {
    mContext = context;
    // Read once at construction. When nothing has been stored yet, the flag is true.
    requestUpgrade = getBooleanFromSharedPreferences(KEY, DEF_VALUE);
  }

  /**
   * アップグレード要求フラグの取得
   * @return true：アップグレード要求を通知する。　false：アップグレード要求を通知しない。
   */
  public boolean getRequestUpgrade() {
    return requestUpgrade;
  }

  /**
   * アップグレード要求フラグの設定
   * @param requestUpgrade true：アップグレード要求を通知する。　false：アップグレード要求を通知しない。
   * @return 設定した値
   *          true：アップグレード要求を通知する。　false：アップグレード要求を通知しない。
   */
  public boolean setRequestUpgrade(boolean requestUpgrade) {
    // アップグレード要求フラグを設定
    this.requestUpgrade = requestUpgrade;
    commit();
    // Returns the value just stored in memory, whether or not the commit succeeded.
    return this.requestUpgrade;
  }

  private void commit() {
    // アップグレード要求フラグを保持
    commitBooleanToSharedPreference(KEY, requestUpgrade);
  }

  /**
   * SharedPreferencesから真偽値を取得する。
   * @param key キー（ファイル名としても使用する）
   * @param defValue デフォルト値
   * @return 取得結果
   */
  private boolean getBooleanFromSharedPreferences(String key, boolean defValue) {
    // The key is also used as the preferences file name, so each flag gets its own file.
    SharedPreferences pref = mContext.getSharedPreferences(key, Context.MODE_PRIVATE);
    return pref.getBoolean(key, defValue);
  }

  /**
   * SharedPreferencesに真偽値を保持する。
   * @param key キー（ファイル名としても使用する）
   * @param value 値
   */
  private void commitBooleanToSharedPreference(String key, boolean value) {
    SharedPreferences pref = mContext.getSharedPreferences(key, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    // 情報を設定
    editor.putBoolean(key, value);
    // commit() writes synchronously and blocks until the value is on disk.
    editor.commit();
  }

}
