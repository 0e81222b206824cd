/*
 * Keeps the signed-in account, password, store, account type and account name in the app-data
 * store through MGDatabaseManager, and runs server authentication for them one request at a time.
 * Account and password are written in an encoded form by the setters and decoded by the getters,
 * which re-save any value they cannot decode. Callers queue requests with auth; startAuthRequest
 * runs the head of the queue through MGTaskManager, and the response callback stores the new
 * credentials, tells the requester's listener, notifies Observers, drops finished requests and
 * starts the next one. An add-device step can take over a request before it is removed. setManager
 * must run before any credential getter or setter, since they all use the database manager it
 * installs.
 */
package com.selletor.ebook.reader.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.main.MainActivity;
import com.selletor.ebook.reader.preference.AccountAuthActivity;
import com.selletor.ebook.reader.preference.AccountAuthConnection;
import com.selletor.ebook.reader.util.SecureUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Random;

/**
 * Observable so that screens can follow auth results: observers get a ResultNotify for each
 * reported response and, on a sign-in or sign-out, an Integer change-state code.
 */
public class MGAccountManager extends Observable {

    /**
     * Passed to notifyObservers when a successful auth moves from the device-only state to a real
     * account.
     */
    public static final int CHANGE_STATE_SIGNIN = 1;

    /**
     * Passed to notifyObservers when a successful auth moves from a real account back to the
     * device-only state.
     */
    public static final int CHANGE_STATE_SIGNOUT = 2;

    /**
     * Returned by checkNewState when neither transition applies; the response callback notifies
     * observers of a state change only when the state differs from this value.
     */
    private static final int CHANGE_STATE_NO_CHANGE = -1;

    /**
     * Used for resource string lookups of the app-data keys and for the upgrade preference.
     */
    private final Context act;

    /**
     * Also serves as the password when no account is stored, so the device-only state is "no
     * account, password equals this id".
     */
    private final String mDeviceId;

    private int resultResponse = 0;

    private MGDatabaseManager dbmgr = null;

    private MGTaskManager tskmgr = null;

    private StaticUrlConnect.StaticUrl mStaticUrl;

    private final String LOGTAG = "MGAccountManager : ";

    /**
     * Pending auth requests in arrival order; the head is the one that is running or about to run,
     * and the queue is only touched while holding mQueueLock.
     */
    private final LinkedList<AuthRequestQueue> mRequestQueue = new LinkedList<AuthRequestQueue>();

    /**
     * Serialises credential reads and writes; getPassword calls getAccount while already holding
     * it, which works because Java monitors are reentrant.
     */
    private final Object mAccountAccessLock = new Object();

    private final Object mQueueLock = new Object();

    /**
     * Stores only the context and device id; dbmgr and tskmgr stay null until setManager is
     * called.
     */
    public MGAccountManager(Context ctx, String deviceId) {
        act = ctx;
        mDeviceId = deviceId;
    }

    public void setStaticUrl(StaticUrlConnect.StaticUrl staticUrl) {
        mStaticUrl = staticUrl;
    }

    public StaticUrlConnect.StaticUrl getStaticUrl() {
        return mStaticUrl;
    }
    public String getDeviceId() {
        return mDeviceId;
    }

    /**
     * Installs the database and task managers and then, once, moves stored credentials into the
     * encoded format if the upgrade preference asks for it. The flag is cleared afterwards
     * whatever the result, so the upgrade never runs twice.
     */
    public void setManager(MGDatabaseManager dbmgr, MGTaskManager tskmgr) {
        this.dbmgr = dbmgr;
        this.tskmgr = tskmgr;

        UpgradeUserInformationPreferenceManager pref = new UpgradeUserInformationPreferenceManager(act);
        boolean requestUpgrade = pref.getRequestUpgrade();
        Log.d("KINH", "UPGRADE:requestUpgrade=" + requestUpgrade);
        if (requestUpgrade) {
            upgradeUserInformation();
        }
        pref.setRequestUpgrade(false);

    }

    public Context getAct() {
        return act;
    }

    /**
     * Reads the raw stored account value and writes it back through setAccount, which stores it in
     * encoded form; an empty value is left as it is.
     */
    private void upgradeAccount() {
        synchronized (mAccountAccessLock) {
            Log.d("KINH", "UPGRADE:upgradeAccount>>>1");
            String account = dbmgr.getAppData(act.getString(R.string.MGV_APPDATA_KEY_ACCOUNT));
            if (!TextUtils.isEmpty(account)) {
                Log.d("KINH", "UPGRADE:upgradeAccount>>>2");
                setAccount(account);
            }
        }
    }

    /**
     * Same as upgradeAccount for the password: the raw stored value, if not empty, is re-saved
     * through setPassword.
     */
    private void upgradePassword() {
        synchronized (mAccountAccessLock) {
            Log.d("KINH", "UPGRADE:upgradePassword>>>1");
            String password = dbmgr.getAppData(act.getString(R.string.MGV_APPDATA_KEY_PASS));
            if (!TextUtils.isEmpty(password)) {
                Log.d("KINH", "UPGRADE:upgradePassword>>>2");
                setPassword(password);
            }
        }
    }

    /**
     * After re-saving the credentials, an account that can be read back gets account type "1",
     * store "1" and an account name equal to the account itself, so the old data looks like a
     * type-1 sign-in.
     */
    private void upgradeUserInformation() {
        Log.d("KINH", "UPGRADE:upgradeUserInformation");

        upgradeAccount();
        upgradePassword();
        String account = getAccount();
        if (!TextUtils.isEmpty(account)) {
            setAccountType(String.valueOf(1));
            setStore(String.valueOf(1));
            setAccountName(account);
        }
    }

    /**
     * Decodes in three stages: removeFromString with positions 4 and 6 strips the two digits that
     * setAccount inserted at index 4, then the Base64 and URL decoders run in the reverse of the
     * setter's order. Any stage that throws or produces an empty string marks the value as not
     * encoded.
     */
    public String getAccount() {
        synchronized (mAccountAccessLock) {
            String account = dbmgr.getAppData(act.getString(R.string.MGV_APPDATA_KEY_ACCOUNT));
            if (TextUtils.isEmpty(account)) {
                return null;
            }
            String decodeAccount = null;
            boolean success = true;
            try {
                decodeAccount = SecureUtils.removeFromString(account, 4, 6);
            } catch (StringIndexOutOfBoundsException e) {
                success = false;
            }

            if (success) {
                try {
                    decodeAccount = SecureUtils.decodeBase64(decodeAccount);
                } catch (java.lang.IllegalArgumentException e) {
                    success = false;
                }
            }

            if (success) {
                decodeAccount = SecureUtils.decodeURLDecoder(decodeAccount);
                if (TextUtils.isEmpty(decodeAccount)) {
                    success = false;
                }
            }

            // Fallback for a value saved before encoding: it is re-saved in encoded form and
            // returned unchanged, so the next read goes through the decoding path.
            if (!success) {
                // stored value is not encoded yet; store it encoded
                setAccount(account);
                decodeAccount = account;
            }
            return decodeAccount;

        }
    }

    /**
     * With no stored account the device id is returned, which is what checkNewState and
     * organizeAuthRequest treat as the device-only password. Otherwise the stored password is
     * decoded the same way getAccount decodes the account, with the same re-save fallback.
     */
    public String getPassword() {
        synchronized (mAccountAccessLock) {
            if (TextUtils.isEmpty(getAccount())) {
                return mDeviceId;
            }

            String password = dbmgr.getAppData(act.getString(R.string.MGV_APPDATA_KEY_PASS));
            if (TextUtils.isEmpty(password)) {
                return null;
            }

            String decodePassword = null;
            boolean success = true;
            try {
                decodePassword = SecureUtils.removeFromString(password, 4, 6);
            } catch (StringIndexOutOfBoundsException e) {
                success = false;
            }

            if (success) {
                try {
                    decodePassword = SecureUtils.decodeBase64(decodePassword);
                } catch (java.lang.IllegalArgumentException e) {
                    success = false;
                }
            }

            if (success) {
                decodePassword = SecureUtils.decodeURLDecoder(decodePassword);
                if (TextUtils.isEmpty(decodePassword)) {
                    success = false;
                }
            }

            if (!success) {
                // stored value is not encoded yet; store it encoded
                setPassword(password);
                decodePassword = password;
            }
            return decodePassword;
        }
    }

    public String getStore() {
        synchronized (mAccountAccessLock) {
            return dbmgr.getAppData(act.getString(R.string.MGV_APPDATA_KEY_STORE));
        }
    }

    /**
     * An empty stored type becomes "-1", which lets startAuthRequest parse it with Integer.valueOf
     * without failing when nothing was stored.
     */
    public String getAccountType() {
        synchronized (mAccountAccessLock) {
            String acc = dbmgr.getAppData(act.getString(R.string.MGV_APPDATA_KEY_ACCOUNT_TYPE));
            if (TextUtils.isEmpty(acc)) {
                acc = "-1";
            }
            return acc;
        }
    }

    public String getAccountName() {
        synchronized (mAccountAccessLock) {
            return dbmgr.getAppData(act.getString(R.string.MGV_APPDATA_KEY_ACCOUNT_NAME));
        }
    }

    /**
     * Empty values are stored as given. Other values are URL-encoded and Base64-encoded, then get
     * a random number from 10 to 99 inserted at index 4; nextInt(90) gives 0..89, so adding 10
     * always yields exactly two digits, which getPassword strips with positions 4 and 6.
     */
    public void setPassword(String password) {

        if (TextUtils.isEmpty(password)) {
            dbmgr.setAppDataSafe(act.getString(R.string.MGV_APPDATA_KEY_PASS), password);
        } else {
            password = SecureUtils.encodeBase64(SecureUtils.encodeURLEncoder(password));
            Random rd = new Random();
            int n = rd.nextInt(90) + 10;
            password = SecureUtils.insertIntoString(password, String.valueOf(n), 4);
            dbmgr.setAppDataSafe(act.getString(R.string.MGV_APPDATA_KEY_PASS), password);
        }
    }

    /**
     * Same encoding as setPassword: for example, an encoded string "abcdefgh" with n = 57 becomes
     * "abcd57efgh" before it is stored.
     */
    public void setAccount(String account) {

        if (TextUtils.isEmpty(account)) {
            dbmgr.setAppDataSafe(act.getString(R.string.MGV_APPDATA_KEY_ACCOUNT),
                    account);
        } else {
            account = SecureUtils.encodeBase64(SecureUtils.encodeURLEncoder(account));
            Random rd = new Random();
            int n = rd.nextInt(90) + 10;
            account = SecureUtils.insertIntoString(account, String.valueOf(n), 4);
            dbmgr.setAppDataSafe(act.getString(R.string.MGV_APPDATA_KEY_ACCOUNT),
                    account);
        }
    }

    public void setStore(String store) {

        dbmgr.setAppDataSafe(act.getString(R.string.MGV_APPDATA_KEY_STORE),
                store);
    }

    public void setAccountType(String account) {

        dbmgr.setAppDataSafe(act.getString(R.string.MGV_APPDATA_KEY_ACCOUNT_TYPE),
                account);
    }

    public void setAccountName(String account) {

        dbmgr.setAppDataSafe(act.getString(R.string.MGV_APPDATA_KEY_ACCOUNT_NAME),
                account);
    }

    /**
     * True only when the stored store value is the string "1".
     */
    public boolean isBP4T() {
        return getStore().equals(String.valueOf(1));
    }

    /**
     * True only when the stored store value is the string "17".
     */
    public boolean isBP4U() {
        return getStore().equals(String.valueOf(17));
    }

    /**
     * Compares the currently stored credentials with the ones just authenticated. The device-only
     * state (no account, password equals the device id) to a new account with a different password
     * yields sign-in; an account with a non-device password to no account with the device id
     * yields sign-out; anything else yields no change. It must run before the callback overwrites
     * the stored values.
     */
    private int checkNewState(String account, String password) {
        String sAccount = getAccount();
        String sPassword = getPassword();

        if (sAccount == null && TextUtils.equals(sPassword, mDeviceId)) {
            if (account != null && !password.equals(mDeviceId)) {
                return CHANGE_STATE_SIGNIN;
            }
        } else if (sAccount != null && !TextUtils.equals(sPassword, mDeviceId)) {
            if (account == null && password.equals(mDeviceId)) {
                return CHANGE_STATE_SIGNOUT;
            }
        }
        return CHANGE_STATE_NO_CHANGE;
    }

    /**
     * Re-authenticates with the stored credentials: null account and password make the queued
     * request read them from storage when it starts.
     */
    public void auth(AccountManagerAuthListener listener) {
        Log.d("KINH", "MGAccountManager:auth(final AccountManagerAuthListener listener)");
        auth(null, null, listener, null, -1);
    }

    /**
     * Appends the request and starts it right away only if the queue was empty. Otherwise the
     * running request's completion callback starts it later, so at most one auth or add-device
     * call is in flight.
     */
    public void auth(String account, String password, final AccountManagerAuthListener listener, final String storeType, final int accountType) {
        Log.d("KINH", "MGAccountManager:auth()." + "account=" + account + ".store=" + storeType + ".type=" + accountType);
        synchronized (mQueueLock) {
            // add to last of queue
            mRequestQueue.add(new AuthRequestQueue(account, password, listener, storeType, accountType));

            // if there is one entry, execute now
            if (mRequestQueue.size() == 1) {
                startAuthRequest();
            }
        }
    }

    /**
     * Places the account in one of three slots by type: 1 goes to index 0, 2 to index 1 and 3 to
     * index 2, so ("abc", 2) gives {null, "abc", null}. Any other type, such as -1, leaves all
     * three null.
     */
    public static String[] getAccountType(String account, int typeAccount) {
        String[] ret = new String[]{null, null, null};
        if (typeAccount == 1) {
            ret[0] = account;
        } else if (typeAccount == 2) {
            ret[1] = account;
        } else if (typeAccount == 3) {
            ret[2] = account;
        }
        return ret;
    }

    /**
     * Runs the head request if it has not been started yet. The mIsExecuted check matters when the
     * callback calls this again while an add-device step still owns the head: the second call
     * returns without sending anything.
     */
    private void startAuthRequest() {
        Log.d("KINH", "MGAccountManager>>startAuthRequest():1111");
        final AuthRequestQueue queue = mRequestQueue.peek();
        if (queue == null) {
            Log.d("KINH", "MGAccountManager>>startAuthRequest():SOS RETURN: queue==null ");
            return;
        }

        if (queue.mIsExecuted) {
            Log.d("KINH", "MGAccountManager>>startAuthRequest():.SOS.RETURN: queue.mIsExecuted == true");
            return;
        }
        queue.mIsExecuted = true;

        // Credentials are resolved when the request starts, not when it was queued, so a
        // stored-credential request sees whatever an earlier request just saved.
        String accountTmp = queue.useStoredAccount() ? getAccount() : queue.mAccount;
        final String password = queue.useStoredAccount() ? getPassword() : queue.mPassword;
        final String storeTmp = queue.useStoredAccount() ? getStore() : queue.mStore;
        int typeTmp = queue.useStoredAccount() ? Integer.valueOf(getAccountType()) : queue.mAccountType;
        // For type 3 the stored account name is split at a space into nickname and id. If the
        // account equals that id and a store is known, the request is sent as type 1 for store "1"
        // or type 2 for store "17", with the nickname as the account. For example, name "taro
        // 123", account "123" and store "17" send type 2 with account "taro".
        if (!TextUtils.isEmpty(accountTmp) && typeTmp == 3) {
            // stored account name has the form "<name> <id>"
            String nickName = getAccountName();
            String id = "";
            if (!TextUtils.isEmpty(nickName)) {
                String[] a = nickName.split(" ");
                nickName = a[0];
                if (a != null && a.length >= 2) {
                    id = a[1];
                }
            }
            if (!TextUtils.isEmpty(storeTmp) && !TextUtils.isEmpty(nickName)
                    && (id == null || accountTmp.compareToIgnoreCase(id) == 0)) {
                if (storeTmp.compareToIgnoreCase(String.valueOf(1)) == 0) {
                    typeTmp = 1;
                    accountTmp = nickName;
                } else if (storeTmp.compareToIgnoreCase(String.valueOf(17)) == 0) {
                    typeTmp = 2;
                    accountTmp = nickName;
                }
            }
        }
        final String account = accountTmp;
        final int type = typeTmp;

        // Only slot 0 is sent as the account argument; slots 1 and 2 go in the trailing arguments
        // along with the store.
        String[] accountType = getAccountType(account, type);

        final AccountManagerAuthListener listener = queue.mListener;

        Log.d("KINH", "MGAccountManager>>startAuthRequest():>>>tskmgr.doAuthConnectionTask() ");
        tskmgr.doAuthConnectionTask(
                accountType[0], password, "TSBA01A", "1.3.5",
                new MGTaskManager.AuthConnectionListener() {

                    // Runs when the auth call finishes. It reports the result to the head
                    // request's listener, updates stored credentials on success, notifies
                    // observers, completes matching queued requests and starts the next request,
                    // in that order.
                    @Override
                    public void OnAuthConnection(String responseCodeString) {
                        boolean doNotify = true;
                        int response = AccountAuthConnection.getAccountAuthResponseCode(responseCodeString,
                                MGConnectionManager.MGCM_URL_AUTH);
                        Log.d("KINH", "MGAccountManager>>OnAuthConnection():>>>responseCode = " + responseCodeString + ".response=" + response);
                        boolean result = false;
                        int authState = CHANGE_STATE_NO_CHANGE;

                        // OK or session already exists
                        if (MGConnectionManager.MGV_HTTP_RESPONSECODE_OK == response
                                || AccountAuthConnection.HTTP_RESPONSECODE_SESSIONEXIST == response) {

                            // OK and session-exists are both treated as success. The state change
                            // is computed here, before the stored values below are replaced.
                            Log.d("KINH", "MGAccountManager>>OnAuthConnection():>>>responseCode = " + responseCodeString + ". OK; SESSIONEXIST");
                            authState = checkNewState(account, password);

                            // Stores the authenticated credentials. An empty account means the
                            // device-only state: PreStore keeps the store that was in effect, and
                            // the account is cleared. A type-3 account is stored as given. For
                            // other types, an account name of the form "<nick> <id>" makes the id
                            // the stored account with type 3; otherwise the account and its own
                            // type are stored.
                            synchronized (mAccountAccessLock) {
                                if (TextUtils.isEmpty(account)) {
                                    PreStore = getStore();
                                    setAccount(account);
                                    setAccountType(String.valueOf(type));
                                } else {
                                    PreStore = storeTmp;
                                    if (type == 3) {
                                        setAccount(account);
                                        setAccountType(String.valueOf(type));
                                    } else {
                                        String total = getAccountName();
                                        boolean bsetAccount = true;
                                        if (!TextUtils.isEmpty(total)) {
                                            String[] a = total.split(" ");
                                            if (a != null && a.length >= 2) {
                                                bsetAccount = false;
                                                String nickName = a[0];
                                                String id = a[1];
                                                setAccount(id);
                                                setAccountType(String.valueOf(3));
                                            }
                                        }
                                        if (bsetAccount) {
                                            setAccount(account);
                                            setAccountType(String.valueOf(type));
                                        }
                                    }
                                }

                                setPassword(password);

                                setStore(storeTmp);

                                // Requests the static URLs for the new store after a real-account
                                // sign-in; the result is ignored in this callback.
                                if (!TextUtils.isEmpty(account)) {
                                    tskmgr.doGetStaticUrlListener(storeTmp,
                                            "TSBA01A", new MGTaskManager.GetStaticUrlListener() {

                                                @Override
                                                public void OnStaticUrl(String responseCode, String staticUrlXml) {
                                                }
                                            });
                                }

                                // Signing out clears the account name and resets
                                // AccountAuthActivity.storeID to -1. For type 3, an account name
                                // whose id part differs from the account is cleared, so a name
                                // from another account is not kept.
                                if (TextUtils.isEmpty(account)) {
                                    setAccountName("");
                                    AccountAuthActivity.storeID = -1;
                                } else {
                                    if (type == 3) {
                                        String nickid = getAccountName();
                                        if (!TextUtils.isEmpty(nickid)) {
                                            String[] a = nickid.split(" ");
                                            if (a != null && a.length >= 2) {
                                                String id = a[1];

                                                if (TextUtils.isEmpty(id) || id.compareToIgnoreCase(account) != 0) {
                                                    setAccountName("");
                                                }
                                            }
                                        }
                                    }
                                }

                                Log.d("KINH", "MGAccountManager:OnAuthConnection:OKOKOK" + ".ACCOUNT=" + account + ".TYPE=" + type + ".STORE=" + storeTmp);
                            }
                            result = true;
                            listener.OnAuth(result, response, responseCodeString);
                        } else {
                            // The device must be registered first. The head request stays in the
                            // queue and this listener is not told yet: the add-device callback
                            // either queues a device-only auth with the same listener or reports
                            // the add failure to it.
                            if (MGConnectionManager.MGV_HTTP_RESPONSECODE_ADDPIN == response) {
                                Log.d("KINH", "MGAccountManager>>OnAuthConnection():>>>responseCode = " + responseCodeString + ". ADDPIN");

                                doNotify = false;
                                Log.d("KINH", "MGAccountManager>>startAuthRequest():ADD DEVICE");
                                add(null, mDeviceId, new AccountManagerAuthListener() {

                                    @Override
                                    public boolean showErrorDialog(int responseCodeInt,
                                                                   String str) {
                                        return listener.showErrorDialog(responseCodeInt, str);
                                    }

                                    @Override
                                    public void OnAuth(boolean isOK, int code, String str) {
                                        Log.d("KINH", "MGAccountManager>>startAuthRequest():ADD DEVICE.result=" + isOK + ".ACCOUNT=" + account);
                                        if (isOK && account != null) {
                                            Log.d("KINH", "MGAccountManager>>startAuthRequest():ADD DEVICE.result=" + isOK + ".ACCOUNT=" + account + ".=>>AUTH");
                                            Log.d("KINH", "MGAccountManager>>startAuthRequest():AuthConnectionListener():auth(null, mDeviceId, listener, null, -1);");
                                            auth(null, mDeviceId, listener, null, -1);
                                        } else {
                                            Log.d("KINH", "MGAccountManager>>startAuthRequest():ADD DEVICE.result=" + isOK + ".ACCOUNT=" + account + ".=>>LISTENER");
                                            listener.OnAuth(isOK, code, str);
                                        }
                                    }

                                }, null, null);
                            } else if (MGConnectionManager.MGV_HTTP_RESPONSECODE_INPUTPIN == response) {
                                Log.d("KINH", "MGAccountManager>>OnAuthConnection():>>>responseCode = " + responseCodeString + ". INPUTPIN");

                                // A PIN must be entered, so the listener gets a failure result but
                                // observers are not notified.
                                doNotify = false;
                                listener.OnAuth(result, response, responseCodeString);
                            } else if (MGConnectionManager.MGV_HTTP_RESPONSECODE_HTTPFAILED == response) {
                                Log.d("KINH", "MGAccountManager>>OnAuthConnection():>>>responseCode = " + responseCodeString + ". HTTPFAILED");

                                listener.OnAuth(result, response, responseCodeString);
                            } else if (MGConnectionManager.MGV_HTTP_RESPONSECODE_TIMEREXPIRED == response) {
                                Log.d("KINH", "MGAccountManager>>OnAuthConnection():>>>responseCode = " + responseCodeString + ". TIMEREXPIRED");
                                listener.OnAuth(result, response, responseCodeString);
                            } else if (AccountAuthConnection.HTTP_RESPONSECODE_RESPONSE_105 == response) {
                                Log.d("KINH", "MGAccountManager>>OnAuthConnection():>>>responseCode = " + responseCodeString + ". RESPONSE_105 ");
                                listener.OnAuth(result, response, responseCodeString);
                            } else if (AccountAuthConnection.HTTP_RESPONSECODE_RESPONSE_107 == response) {
                                Log.d("KINH", "MGAccountManager>>OnAuthConnection():>>>responseCode = " + responseCodeString + ". RESPONSE_107");
                                listener.OnAuth(result, response, responseCodeString);
                            } else if (AccountAuthConnection.HTTP_RESPONSECODE_PASSWORD_MISMATCH == response) {
                                listener.OnAuth(result, response, responseCodeString);
                            } else if (AccountAuthConnection.HTTP_RESPONSECODE_ACCOUNT_NOT_ACTIVATED == response) {
                                Log.d("KINH", "MGAccountManager>>OnAuthConnection():>>>responseCode = " + responseCodeString + ". NOT_ACTIVATED");
                                listener.OnAuth(result, response, responseCodeString);
                            } else if (AccountAuthConnection.HTTP_RESPONSECODE_ACCOUNT_LOCK == response) {
                                Log.d("KINH", "MGAccountManager>>OnAuthConnection():>>>responseCode = " + responseCodeString + ". ACCOUNT_LOCK");
                                listener.OnAuth(result, response, responseCodeString);
                            } else {
                                Log.d("KINH", "MGAccountManager>>OnAuthConnection():>>>responseCode = " + responseCodeString + ". UNKNOW");
                                listener.OnAuth(result, response, responseCodeString);
                            }
                        }

                        // With a sample book present, no stored account and a failed auth,
                        // observers are not notified, so a device that never signed in is not
                        // shown failure results.
                        boolean isOk = false;
                        if (MGConnectionManager.MGV_HTTP_RESPONSECODE_OK == response
                                || AccountAuthConnection.HTTP_RESPONSECODE_SESSIONEXIST == response) {
                            isOk = true;
                        }
                        if (MainActivity.isExistSampleBook() && TextUtils.isEmpty(getAccount()) && !isOk) {
                            doNotify = false;
                        }
                        // ResultNotify is sent first and the Integer state change second.
                        // Observers tell the two apart by the argument's type.
                        if (doNotify) {
                            Log.d("KINH", "MGAccountManager>>OnAuthConnection():>>>responseCode = " + responseCodeString + ". doNotify");
                            setChanged();
                            notifyObservers(new ResultNotify(response, responseCodeString, listener));
                            clearChanged();
                        }
                        if (authState != CHANGE_STATE_NO_CHANGE) {
                            Log.d("KINH", "MGAccountManager>>OnAuthConnection():>>>responseCode = " + responseCodeString + ". authState!=CHANGE_STATE_NO_CHANGE");
                            setChanged();
                            notifyObservers(authState);
                            clearChanged();
                        }

                        // Except for ADDPIN, whose add-device callback polls the head itself, the
                        // finished request is removed before matching requests are collected, so
                        // its listener is not called twice.
                        synchronized (mQueueLock) {
                            // first request is complete, unless add-device completes it later
                            if (MGConnectionManager.MGV_HTTP_RESPONSECODE_ADDPIN != response) {
                                mRequestQueue.poll();
                            }

                            // Listeners of queued requests that organizeAuthRequest considers
                            // already satisfied get the same result without a network call of
                            // their own.
                            ArrayList<AccountManagerAuthListener> responseList = organizeAuthRequest(result);
                            for (AccountManagerAuthListener l : responseList) {
                                l.OnAuth(result, response, responseCodeString);
                            }

                            // start next request
                            Log.d("KINH", "MGAccountManager>>tskmgr.doAuthConnectionTask()");
                            // Starts the next queued request, if there is one; in the ADDPIN case
                            // the head is still marked executed, so this call returns without
                            // sending anything.
                            startAuthRequest();
                        }
                    }
                }, storeTmp, accountType[1], accountType[2]);
        Log.d("KINH", "MGAccountManager>>startAuthRequest():222222");
    }

    /**
     * Convenience form that fills in the stored account, store and type and adds the device with
     * the given password.
     */
    private void add(String password, AccountManagerAuthListener listener) {
        add(getAccount(), password, listener, getStore(), getAccountType());
    }

    /**
     * Registers the device through doAddUserConnectionTask. Its callback always ends the current
     * head request: it calls the listener, notifies observers with a ResultNotify, then polls the
     * head and starts the next request.
     */
    private void add(String account, final String password, final AccountManagerAuthListener listener, final String storeType, final String account_type) {
        tskmgr.doAddUserConnectionTask(
                account, password, "TSBA01A", "1.3.5",
                new MGTaskManager.AuthConnectionListener() {

                    @Override
                    public void OnAuthConnection(String responseCodeString) {
                        // Unlike the auth callback, this response is mapped with
                        // getResponseStateByCode. Only OK counts as success; every other code
                        // reaches the listener with result false.
                        int response = MGConnectionManager.getResponseStateByCode(responseCodeString);
                        boolean result = false;
                        if (MGConnectionManager.MGV_HTTP_RESPONSECODE_OK == response) {
                            result = true;
                            listener.OnAuth(result, response, responseCodeString);
                        } else if (MGConnectionManager.MGV_HTTP_RESPONSECODE_HTTPFAILED == response) {
                            listener.OnAuth(result, response, responseCodeString);
                        } else {
                            listener.OnAuth(result, response, responseCodeString);
                        }
                        setChanged();
                        notifyObservers(new ResultNotify(response, responseCodeString, listener));
                        clearChanged();

                        // The head polled here is the auth request that got ADDPIN, so any auth
                        // the listener queued above becomes the head and starts now.
                        synchronized (mQueueLock) {
                            // first request is complete
                            mRequestQueue.poll();

                            // start next request
                            startAuthRequest();
                        }
                    }

                }, storeType, account_type);
    }

    /**
     * On success, collects and removes every waiting request that the current stored credentials
     * satisfy. A request with no account matches when its password is null or equals the stored
     * password, for example a stored-credential request or a device-only request whose password is
     * the device id. A request with an account matches only if both account and password equal the
     * stored ones. On failure nothing is removed and the list is empty.
     */
    private ArrayList<AccountManagerAuthListener> organizeAuthRequest(final boolean result) {
        final ArrayList<AccountManagerAuthListener> tmpList = new ArrayList<>();

        // on success, finish every waiting request that matches the current credentials
        if (result) {
            // Uses the iterator's remove so entries can be deleted while walking the queue; the
            // caller holds mQueueLock during the walk.
            Iterator<AuthRequestQueue> ite = mRequestQueue.iterator();
            String curAccount = getAccount();
            String curPassword = getPassword();

            while (ite.hasNext()) {
                AuthRequestQueue queue = ite.next();
                boolean delete = false;
                if (queue.mAccount == null) {
                    if (queue.mPassword == null || queue.mPassword.equals(curPassword)) {
                        delete = true;
                    }
                } else if (queue.mAccount.equals(curAccount) && queue.mPassword.equals(curPassword)) {
                    delete = true;
                }

                if (delete) {
                    tmpList.add(queue.mListener);
                    ite.remove();
                }

            }
        }
        return tmpList;
    }

    /**
     * Callback for auth and add results; showErrorDialog is forwarded by the add-device wrapper to
     * the original requester.
     */
    public interface AccountManagerAuthListener {

        public boolean showErrorDialog(int responseCode, String response);

        public void OnAuth(boolean result, int response, String str);
    }

    /**
     * One queued auth call. mIsExecuted is set when it is sent, so startAuthRequest never sends
     * the same head twice.
     */
    private class AuthRequestQueue {
        final String mAccount;
        final String mPassword;
        final AccountManagerAuthListener mListener;
        final String mStore;
        final int mAccountType;
        public boolean mIsExecuted = false;

        public AuthRequestQueue(String account, String password, AccountManagerAuthListener listener, String store, int accountType) {
            mAccount = account;
            mPassword = password;
            mListener = listener;
            mStore = store;
            mAccountType = accountType;
        }

        /**
         * True only when both account and password are null, which makes startAuthRequest read
         * every field from storage.
         */
        boolean useStoredAccount() {
            return (mAccount == null && mPassword == null);
        }
    }

    public int getResultResponse() {
        return resultResponse;
    }

    public void setResultResponse(int resultResponse) {
        this.resultResponse = resultResponse;
    }

    /**
     * Payload given to observers for each reported response, including the requester's listener so
     * an observer can reach it.
     */
    public class ResultNotify {
        public int mResultResponse;
        public String mResultResponseCode;
        public AccountManagerAuthListener mListener;

        public ResultNotify(int response, String responseStr, AccountManagerAuthListener listener) {
            mResultResponseCode = responseStr;
            mResultResponse = response;
            mListener = listener;
        }
    }

    /**
     * Set during a successful auth: the store that was in effect before a sign-out to the
     * device-only state, or the newly authenticated store otherwise.
     */
    public static String PreStore=null;

}
