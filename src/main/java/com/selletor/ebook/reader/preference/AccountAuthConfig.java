/*
 * Holds compile-time boolean switches for account behaviour; as static final constants, code that
 * tests them, such as the first-sync toast check, is fixed at build time.
 */
package com.selletor.ebook.reader.preference;

public final class AccountAuthConfig {
    /** 初回Sync時のトーストの表示の有無を決めるConfig値.
     *  trueのときに表示. */
    public static final boolean CONFIG_SHOW_FIRST_SYNC_TOAST = true;
        
    /** アカウント作成時にユーザデータも登録するかどうかを決めるConfig値.
        trueのときに登録. */
    public static final boolean CONFIG_REGISTER_USER_DATA_IN_ACCOUNT_CREATION = true;
        
    /** メールアドレス変更機能をデフォルト状態にするかどうかのConfig値.
     *  trueのとき変更可能. */
    public static final boolean CONFIG_ENABlE_CHANGE_ACCOUNT_EMAIL_ADDRESS = false;

}
