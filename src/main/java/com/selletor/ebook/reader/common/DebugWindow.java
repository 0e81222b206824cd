/*
 * Shows a translucent, non-touchable overlay in the bottom-right corner with live status rows:
 * server host, list fetch, user-dependent sync, content count, content sync, main-shelf sync,
 * sign-in, bookshelf edit mode, network and the last server response. init builds the single
 * instance, which inflates the layout and attaches it to the WindowManager at once, so the overlay
 * is visible as soon as it is created. Each row is first set from the current state and then
 * refreshed by an Observer registered on the contents manager, sync manager, account manager or
 * network connection; the bookshelf row instead polls every 200 ms. Rows are white in their normal
 * state and red while syncing, fetching, editing, offline or signed in.
 */
package com.selletor.ebook.reader.common;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.bookshelf.ShelfState;
import com.selletor.ebook.reader.sync.SyncConfig;
import com.selletor.ebook.reader.sync.SyncManager;
import com.selletor.ebook.reader.sync.SyncNotifyData;

import java.util.Observable;
import java.util.Observer;

public class DebugWindow {
    /**
     * Null until init runs; DebugUtils checks getInstance() for null before touching the window.
     */
    private static DebugWindow mInstance;
    private final WindowManager mWm;
    private ViewGroup mView;
    private TextView mLastServerResponseView;
    /**
     * The same params object is reused when switchShowHide attaches the view again, so the overlay
     * comes back with the same position and flags.
     */
    private final WindowManager.LayoutParams mWmp = new WindowManager.LayoutParams();
    /**
     * Records whether mView is attached to mWm, so switchShowHide knows whether to remove or add
     * it.
     */
    private boolean mShowing = false;

    private final MGPurchaseContentsManager mCmgr;
    private final NetworkConnection mNetwork;
    private final SyncManager mSyncManager;
    private final MGAccountManager mAccmgr;

    private DebugWindow(Context c, MGPurchaseContentsManager cmgr, NetworkConnection network, SyncManager syncManager, MGAccountManager accmgr) {
        mCmgr = cmgr;
        mNetwork = network;
        mSyncManager = syncManager;
        mAccmgr = accmgr;
        mWm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        initDebugWindow(c);
    }

    /**
     * Each call creates a new instance, which inflates and attaches a new overlay and registers a
     * new set of observers.
     */
    public static void init(Context c, MGPurchaseContentsManager cmgr, NetworkConnection network, SyncManager syncManager, MGAccountManager accmgr) {
        mInstance = new DebugWindow(c, cmgr, network, syncManager, accmgr);
    }

    public static DebugWindow getInstance() {
        return mInstance;
    }

    private void initDebugWindow(Context c) {
        mView = (ViewGroup) ((LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.debug_window, null);
        mView.setDrawingCacheEnabled(false);

        // With alpha 0.3 the whole overlay is mostly see-through, and the not-focusable,
        // not-touchable and not-touch-modal flags let keys and touches go to the app underneath.
        mWmp.alpha = 0.3f;
        mWmp.type = WindowManager.LayoutParams.TYPE_TOAST;
        mWmp.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        mWmp.gravity = Gravity.RIGHT|Gravity.BOTTOM;
        mWmp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mWmp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // The view is attached before its rows are filled in, so mShowing starts true and the
        // first volume-up press hides the overlay.
        mWm.addView(mView, mWmp);
        mShowing = true;

        initServerView(c, (TextView)mView.findViewById(R.id.debug_window_server));
        initListJsonView(c, (TextView)mView.findViewById(R.id.debug_window_list_json));
        initUserDependedView(c, (TextView)mView.findViewById(R.id.debug_window_user_depended_list));
        initContentCountView(c, (TextView)mView.findViewById(R.id.debug_window_content_count));
        initContentSyncView(c, (TextView)mView.findViewById(R.id.debug_window_content_sync));
        initMainshelfSyncView(c, (TextView)mView.findViewById(R.id.debug_window_mainshelf_sync));
        initSinginStateView(c, (TextView)mView.findViewById(R.id.debug_window_signin_state));
        initBookshelfEditView(c, (TextView)mView.findViewById(R.id.debug_window_bookshelf_edit));
        initNetworkState(c, (TextView)mView.findViewById(R.id.debug_window_network));
        initLastServerResponse(c, (TextView)mView.findViewById(R.id.debug_window_last_server_response));
    }

    private void initListJsonView(Context c, final TextView view) {
        // The row is refreshed only on CONTENTS_LIST_RECEIVED notifications, and the fetch state
        // is read again from the manager at that moment instead of being taken from the payload.
        updateSyncMsg(view, "list.json:", mCmgr.isContentsListUpdating());
        mCmgr.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                ObserverNotificationInfo info = (ObserverNotificationInfo)data;
                if (info.mObserverType == ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                    updateSyncMsg(view, "list.json:", mCmgr.isContentsListUpdating());
                }
            }
        });
    }

    private void initUserDependedView(Context c, final TextView view) {
        // The observer is registered for the CONTENTSLIST_USER_DEPEND type, and its SyncNotifyData
        // goes to the overload that reacts to sync start and end.
        updateSyncMsg(view, "ユーザ依存情報:", mSyncManager.isSync(SyncConfig.SyncType.CONTENTSLIST_USER_DEPEND));
        mSyncManager.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                SyncNotifyData nData = (SyncNotifyData) data;
                updateSyncMsg(view, "ユーザ依存情報:", nData);
            }
        }, SyncConfig.SyncType.CONTENTSLIST_USER_DEPEND);
    }

    private void initContentCountView(Context c, final TextView view) {
        // The count is read again from the manager on each list-received notification, so it shows
        // the size after the new list has arrived.
        view.setText("コンテンツ数:" + mCmgr.getOnlineContentsListSize());
        mCmgr.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                ObserverNotificationInfo info = (ObserverNotificationInfo)data;
                if (info.mObserverType == ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                    ObserverNotificationInfo.ContentsListReceivedInfo mContentsListReceivedInfo =  info.mContentsListReceivedInfo;
                    view.setText("コンテンツ数:" + mCmgr.getOnlineContentsListSize());
                }
            }
        });
    }

    private void initContentSyncView(Context c, final TextView view) {
        // Same pattern as the user-dependent row, registered for SyncType.CONTENT.
        updateSyncMsg(view, "コンテンツ同期:", mSyncManager.isSync(SyncConfig.SyncType.CONTENT));
        mSyncManager.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                SyncNotifyData nData = (SyncNotifyData) data;
                updateSyncMsg(view, "コンテンツ同期:", nData);
            }
        }, SyncConfig.SyncType.CONTENT);
    }

    private void initMainshelfSyncView(Context c, final TextView view) {
        // Same pattern, registered for SyncType.MAIN_SHELF.
        updateSyncMsg(view, "メイン本棚同期:", mSyncManager.isSync(SyncConfig.SyncType.MAIN_SHELF));
        mSyncManager.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                SyncNotifyData nData = (SyncNotifyData) data;
                updateSyncMsg(view, "メイン本棚同期:", nData);
            }
        }, SyncConfig.SyncType.MAIN_SHELF);
    }

    private void initBookshelfEditView(Context c, final TextView view) {
        view.setText("本棚編集:" + (ShelfState.isEditMode() ? "編集中" : "待機中"));
        setTextColor(view, !ShelfState.isEditMode());
        // ShelfState has no observer here, so the runnable reads it every 200 ms and posts itself
        // again each time it runs.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setText("本棚編集:" + (ShelfState.isEditMode() ? "編集中" : "待機中"));
                setTextColor(view, !ShelfState.isEditMode());
                updateView();
                view.postDelayed(this, 200);
            }
        },200);
    }

    private void initSinginStateView(Context c, final TextView view) {
        // Signed in means getAccount() returns non-null; the row is red when signed in and white
        // when signed out.
        boolean login = (mAccmgr.getAccount() != null);
        view.setText("ログイン状態:" + (login? "Yes" : "No"));
        setTextColor(view, !login);

        mAccmgr.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                // Only Integer payloads are handled: SIGNIN and SIGNOUT set the text and colour,
                // and any other state code leaves the row unchanged.
                if (data instanceof Integer) {
                    int state = (Integer) data;
                    switch (state) {
                        case MGAccountManager.CHANGE_STATE_SIGNIN: // ログイン
                            view.setText("ログイン状態:Yes");
                            setTextColor(view, false);
                            break;
                        case MGAccountManager.CHANGE_STATE_SIGNOUT: // ログアウト
                            view.setText("ログイン状態:No");
                            setTextColor(view, true);
                            break;
                        default:
                            break;
                    }
                    updateView();
                }
            }
        });
    }

    private void initNetworkState(Context c, final TextView view) {
        // Offline status is read from MGConnectionManager, both here and when a NETWORK_CONNECTION
        // notification arrives, rather than from the notification payload.
        view.setText("ネットワーク:" + (MGConnectionManager.getOfflineStatus() ? "オフライン" : "オンライン"));
        setTextColor(view, !MGConnectionManager.getOfflineStatus());

        mNetwork.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                ObserverNotificationInfo info = (ObserverNotificationInfo)data;
                if (info.mObserverType == ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER) {
                    view.setText("ネットワーク:" + (MGConnectionManager.getOfflineStatus() ? "オフライン" : "オンライン"));
                    setTextColor(view, !MGConnectionManager.getOfflineStatus());
                }
            }
        });
    }

    private void initServerView(Context c, final TextView view) {
        // Removes the hyphen form of the server domain first and then the dotted form, so a URL
        // containing "stg.ebook-server.example" shows as "stg"; any other part of the URL stays as
        // it is.
        view.setText("サーバ : " + SLIM_CONFIG.URL_SERVER.replace("-ebook-server.example", "").replace(".ebook-server.example", ""));
    }

    private void initLastServerResponse(Context c, final TextView view) {
        // Keeps the view so that later updateLastServerResponse calls can reach it, and starts the
        // row with an empty response.
        mLastServerResponseView = view;
        updateLastServerResponse("");
    }
    
    void updateLastServerResponse(String res) {
        // Reached through DebugUtils, which posts the call to the main looper; the view is set
        // while the constructor runs, so it is not null once init has returned.
        mLastServerResponseView.setText("サーバレスポンス:" + res);
    }

    private void updateSyncMsg(TextView view, String msg, boolean isSync) {
        // isSync true shows 同期中 in red, and false shows 待機中 in white.
        view.setText(msg + (isSync ? "同期中" : "待機中"));
        setTextColor(view, !isSync);
        updateView();
    }

    private void updateSyncMsg(TextView view, String msg, SyncNotifyData data) {
        // Only SYNC_START and SYNC_END change the row; any other state leaves the text and colour
        // as they were.
        switch (data.mState) {
        case SYNC_START:
            updateSyncMsg(view, msg, true);
            break;
        case SYNC_END:
            updateSyncMsg(view, msg, false);
            break;
        default :
            break;
        }
        updateView();
    }

    private void updateView() {
    }

    private void setTextColor(TextView view, boolean normalState) {
        // normalState true gives white and false gives red, so callers pass the negation of the
        // busy or alert condition.
        if (normalState) {
            view.setTextColor(Color.WHITE);
        } else {
            view.setTextColor(Color.RED);
        }
    }

    public void switchShowHide() {
        // Hiding detaches the same view and showing attaches it again with the saved params, so
        // row contents and registered observers survive a hide.
        if (mShowing) {
            mWm.removeView(mView);
            mShowing = false;
        } else {
            mWm.addView(mView, mWmp);
            mShowing = true;
        }
    }
}
