/*
 * Base activity that gates user input, turns exceptions into an error dialog whose OK button
 * finishes the activity, and runs a one-time finalize step. Each dispatch method drops events
 * other than ACTION_UP while user keys are disabled. Otherwise it offers the event first to an
 * optional key listener or gesture detector, then to the superclass, optionally catching
 * exceptions. Key gating is turned off when another activity is started or a dialog is prepared,
 * and turned back on when window focus returns, but only while the manage flag is true.
 * onFinalizeApp runs from onStop when finishing, or from onDestroy, and mIsFinishingActivity
 * prevents it from running twice.
 */
package jp.co.welrirel.android.xmdf.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.selletor.ebook.reader.app.CustomActivity;

import java.util.ArrayList;

public abstract class AbstractXmdfBaseActivity extends CustomActivity implements XmdfUIBase.OnXmdfExceptionListener 
{
    /** エラー発生ダイアログのID */
    public static final int DIALOG_ID_ERROR = 0x7ffffffe;

    // 例外検出時にエラーダイアログを表示するか
    private boolean mEnableExceptionFinish = true;
    // dispatchXXXEvent での例外通知有効無効  true:有効 false:無効
    private boolean mEnableDispatchExceptionFinish = true;
    // ユーザキーの入力の受け付けを制御するフラグ  true:受け付ける false:受け付けない
    private boolean mIsEnableUserKey = true;
    // ユーザキーの入力の受け付けの保持許可フラグ  true:許可する false:許可しない
    private boolean mIsEnableUserKeyManage = true;
    // Activityがアクティブ状態か
    private boolean mIsActiveActivity = true;
    // 保存された状態から復元されたか
    private boolean mIsRestoreInstanceState = false;
    // 終了処理を実行済みか
    private boolean mIsFinishingActivity = false;

    /**
     * Set through setGestureDetector. While null, touch events go straight to the superclass
     * dispatch.
     */
    private GestureDetector mGestureDetector;
    /**
     * Set through setOnKeyListener. While null, key events go straight to the superclass dispatch.
     */
    private View.OnKeyListener mOnKeyListener;

    // 終了処理時に通知を行うリスナのコレクション
    private final ArrayList<AbstractXmdfBaseActivity.OnFinalizeAppListener> mFinalizeAppListeners 
        = new ArrayList<AbstractXmdfBaseActivity.OnFinalizeAppListener>();

    /**
     * コンストラクタ
     */
    public AbstractXmdfBaseActivity() 
    {
        super();
    }

    /**
     * プログラム開始時のコールバックの実装 <br>
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // A non-null bundle means the activity is being re-created. The flag is never reset, so it
        // stays true for the life of the instance.
        if (savedInstanceState != null) 
        {
            this.mIsRestoreInstanceState = true;
        }
    }

    /**
     * プログラム終了時のコールバックの実装 <br>
     */
    @Override
    protected void onStop() 
    {
        super.onStop();
        
        try
        {
            // アクティビティが終了する場合は、各マネージャーの終了処理を行う
            // mIsFinishingActivityが立っていたら何もしない
            if (this.isFinishing() && !this.mIsFinishingActivity) 
            {
               // If the activity is not finishing here, finalization waits for onDestroy.
               onFinalizeApp();
            }
        }
        catch (Exception exception) 
        {
            this.onXmdfException(exception);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
        try 
        {
            // Finalizes when onStop did not, such as a destroy with isFinishing false. The base
            // onFinalizeApp sets the flag, so a second call is skipped.
            if (!mIsFinishingActivity) 
            {
                onFinalizeApp();
            }
        }
        catch (Exception exception) 
        {
            onXmdfException(exception);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Dialog onCreateDialog(final int id) 
    {
        Dialog dialog = super.onCreateDialog(id);
        if (id == DIALOG_ID_ERROR) 
        {
            dialog = DialogUtil.createErrorDialog(this, this
                    .setExceptionDialogMessageId(), mOnClickListener, this
                    .setExceptionDialogButtonId());
        }
        return dialog;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) 
    {
        // true is returned for dropped events, which tells Android they were consumed. For
        // example, with user keys disabled, ACTION_DOWN is swallowed but ACTION_UP is still
        // delivered, so a press that began earlier can finish.
        boolean result = true;

        // 各アクションイベント時でユーザキー受け入れ可否を判定する
        if (this.mIsEnableUserKey || event.getAction() == KeyEvent.ACTION_UP) 
        {
            // 例外通知が無効な場合にはそのまま実行する。
            if (!this.mEnableDispatchExceptionFinish) 
            {
                result = this.execDispatchKeyEvent(event);
            } 
            else 
            {
                // Preset to false, so an event whose handling threw is reported as not consumed
                // after onXmdfException runs.
                result = false;
                try 
                {
                    result = this.execDispatchKeyEvent(event);

                } 
                catch (Exception exception) 
                {
                    this.onXmdfException(exception);
                }
            }
        } 
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) 
    {
        boolean result = true;

        // 各アクションイベント時でユーザキー受け入れ可否を判定する
        if (this.mIsEnableUserKey || event.getAction() == MotionEvent.ACTION_UP) 
        {
            // 例外通知が無効な場合にはそのまま実行する。
            if (!this.mEnableDispatchExceptionFinish) 
            {
                result = this.execDispatchTouchEvent(event);
            } 
            else 
            {
                result = false;
                try 
                {
                    result = this.execDispatchTouchEvent(event);

                } 
                catch (Exception exception) 
                {
                    this.onXmdfException(exception);
                }
            }
        } 
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean dispatchTrackballEvent(final MotionEvent event) 
    {
        boolean result = true;
        // 各アクションイベント時でユーザキー受け入れ可否を判定する
        if (this.mIsEnableUserKey || event.getAction() == MotionEvent.ACTION_UP) 
        {
            // 例外通知が無効な場合にはそのまま実行する。
            if (!this.mEnableDispatchExceptionFinish) 
            {
                // Trackball events have no listener hook and go straight to the superclass.
                result = super.dispatchTrackballEvent(event);
            } 
            else 
            {
                result = false;
                try 
                {
                    result = super.dispatchTrackballEvent(event);

                } 
                catch (Exception exception) 
                {
                    this.onXmdfException(exception);
                }
            }
        } 

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startActivityForResult(final Intent intent, final int requestCode) 
    {
        // ユーザキー受け入れを許可、不許可の管理を行う。
        if (this.mIsEnableUserKeyManage) 
        {
            // Disables user keys before the launch, even when the launch itself is then skipped
            // because an earlier one is still active.
            this.setIsEnableUserKey(false);
        }
        // Activitystartのコールは一回とする。
        if (this.mIsActiveActivity) 
        {
            // mIsActiveActivity allows a single launch until onActivityResult or regained focus
            // sets it back to true. A quick double tap therefore starts only one activity.
            super.startActivityForResult(intent, requestCode);
            this.mIsActiveActivity = false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(final int requestCode,
    		                        final int resultCode, 
    		                        final Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);

        this.mIsActiveActivity = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onWindowFocusChanged(final boolean hasFocus) 
    {
        super.onWindowFocusChanged(hasFocus);

        // Regaining focus re-enables user keys and permits the next startActivityForResult.
        if (hasFocus) 
        {
            try 
            {
                // ユーザキー受け入れを許可、不許可の管理を行う。
                if (this.mIsEnableUserKeyManage) 
                {
                    this.setIsEnableUserKey(true);
                }
                // Activitystartのコールは一回とする。
                this.mIsActiveActivity = true;
            } 
            catch (Exception exception) 
            {
                this.onXmdfException(exception);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) 
    {
        // ユーザキー受け入れを許可、不許可の管理を行う。
        if (this.mIsEnableUserKeyManage) {
            // While a dialog is being prepared, user keys are disabled. They come back when this
            // window regains focus.
            this.setIsEnableUserKey(false);
        }
        super.onPrepareDialog(id, dialog);
    }

    /**
     * 保存された状態から復元された場合には true <br>
     */
    protected boolean isRestoreInstanceState() 
    {
        return this.mIsRestoreInstanceState;
    }

    protected boolean isFinishingActivity() 
    {
        return this.mIsFinishingActivity;
    }

    protected void isEnableExceptionFinish(final boolean enableExceptionFinish) 
    {
        // When false, onXmdfException rethrows instead of showing the error dialog.
        this.mEnableExceptionFinish = enableExceptionFinish;
    }

    protected void isEnableDispatchException(final boolean enableDispatchException) 
    {
        // When false, the dispatch methods let exceptions propagate instead of passing them to
        // onXmdfException.
        this.mEnableDispatchExceptionFinish = enableDispatchException;
    }

    // ユーザキーの受け入れ許可制御のインターフェース定義　========================

    /**
     * ユーザキーの受け入れ許可制御のインターフェース <br>
     * true:受け入れる false:受け入れない <br>
     */
    protected boolean isEnableUserKey() 
    {
        return this.mIsEnableUserKey;
    }

    /**
     * ユーザキーの受け入れ許可制御のインターフェース <br>
     * true:受け入れる false:受け入れない <br>
     * mIsEnableUserKeyManage フラグをtrueにすると操作が許可される<br>
     */
    protected void setIsEnableUserKey(final boolean enableUserKey) 
    {
        // While the manage flag is false, calls are ignored and mIsEnableUserKey keeps its last
        // value, including false.
        if (this.mIsEnableUserKeyManage) 
        {
            this.mIsEnableUserKey = enableUserKey;
        }
    }

    protected boolean isActiveActivity() 
    {
        return this.mIsActiveActivity;
    }

    /**
     * ユーザキーの受け入れ許可制御する Activityでのフラグ保持を許可する。 <br>
     * ユーザキーの受け入れを許可、不許可して管理する場合のコントロール用フラグ。 true:ユーザキー受け入れを許可、不許可を有効とする。 <br>
     */
    protected void setIsEnableUserKeyManage(final boolean enableKeyMange) 
    {
        this.mIsEnableUserKeyManage = enableKeyMange;
    }

    /**
     * アクティビティ完全終了時の処理を行う
     */
    protected void onFinalizeApp() 
    {
        // Set first, so onStop and onDestroy skip any later call. mIsActiveActivity is also
        // cleared, which blocks further startActivityForResult launches.
        this.mIsFinishingActivity = true;

        // アクティブでないとする
        this.mIsActiveActivity = false;

        // 登録されたリスナへ終了を通知する
        final ArrayList<AbstractXmdfBaseActivity.OnFinalizeAppListener> listeners
            = new ArrayList<AbstractXmdfBaseActivity.OnFinalizeAppListener>(this.mFinalizeAppListeners);
        final int listenerLength = listeners.size();
        
        for (int listener = 0; listener < listenerLength; listener++) 
        {
            listeners.get(listener).onFinalizeApp();
        }
    }

    //--------------------------------------- リスナ ---------------------------//

    /** 「OK」ボタン押下時のリスナ */
    private final DialogInterface.OnClickListener mOnClickListener 
                     = new DialogInterface.OnClickListener()
    {
        // Any button that uses this listener finishes the activity, whatever button index is
        // passed.
        public void onClick(DialogInterface dialog, int which) 
        {
            // アクティビティを完全に終了する
            finish();
        }
    };

    /** アプリ終了処理の通知を受けるインターフェース。 */
    public interface OnFinalizeAppListener 
    {
        /** アプリ終了処理時に呼ばれる。 */
        void onFinalizeApp();
    }

    /**
     * アプリ終了処理の通知を受けるリスナの登録メソッド。
     * 
     * @param listener
     *            OnFinalizeAppListener リスナ。
     */
    public void addOnFinalizeAppListener(final OnFinalizeAppListener listener) 
    {
        synchronized (this.mFinalizeAppListeners) 
        {
            // Duplicates are ignored, judged by equals. Access is synchronized on the list itself.
            if (!this.mFinalizeAppListeners.contains(listener)) 
            {
                this.mFinalizeAppListeners.add(listener);
            }
        }
    }

    /**
     * アプリ終了処理の通知を受けるリスナの解除メソッド。
     * 
     * @param listener
     *            OnFinalizeAppListener リスナ。
     */
    public void removeOnFinalizeAppListener(final OnFinalizeAppListener listener) 
    {
        synchronized (this.mFinalizeAppListeners) 
        {
            // Removes one equal entry. An unknown listener is a no-op.
            this.mFinalizeAppListeners.remove(listener);
        }
    }

    /**
     * 画面のタッチ操作時のイベントリスナー。
     * @param listener タッチ操作時の処理内容を定義したGestureDetector。
     */
    public void setGestureDetector(final GestureDetector listener)
    {
        this.mGestureDetector = listener;
    }

    /**
     * 画面上におけるキー操作時のイベントリスナー。
     * @param listener キー操作時の処理内容を定義したOnKeyListener。
     */
    public void setOnKeyListener(final View.OnKeyListener listener)
    {
        this.mOnKeyListener = listener;
    }

    /**
     * XMDF関連で例外が発生された際のメソッドです。<br>
     * エラーダイアログを表示します。<br>
     * 
     */
    @Override
    public void onXmdfException(final Exception exception)
    {
        Log.d("xmdfException", exception.toString());
        // With exception finishing disabled, the exception is wrapped as the cause of a new
        // RuntimeException and thrown, and no dialog is shown.
        if(!this.mEnableExceptionFinish)
        {
            // 例外発生時にアクティビティを終了させない場合は、例外を落とす
            final RuntimeException rex = new RuntimeException();
            rex.initCause(exception);
            throw rex;
        }
        if(exception != null)
        {
            // 例外検出時のエラーのログ出力
            exception.printStackTrace();
        }
        // Leads to onCreateDialog with DIALOG_ID_ERROR, whose OK button finishes the activity.
        showDialog(DIALOG_ID_ERROR);
    }

    /**
     * 例外発生時のエラーダイアログに関連付けられた、リソースIDを取得する
     * @return エラーメッセージのための文字列リソースID
     */
    protected abstract int setExceptionDialogMessageId();

    /**
     * 例外発生時のエラーダイアログに関連付けられた、リソースIDを取得する
     * @return エラーダイアログの文字列リソースID
     */
    protected abstract int setExceptionDialogButtonId();

    private boolean execDispatchKeyEvent(final KeyEvent keyEvent)
    {
        if(this.mOnKeyListener != null)
        {
            // The listener receives the focused view, which may be null, and the key code.
            // Returning true consumes the event and skips the superclass dispatch.
            if(this.mOnKeyListener.onKey(this.getCurrentFocus(), keyEvent.getKeyCode(), keyEvent))
            {
                return true;
            }
        }
        return super.dispatchKeyEvent(keyEvent);
    }

    private boolean execDispatchTouchEvent(final MotionEvent motionEvent)
    {
        if(this.mGestureDetector != null)
        {
            // When the detector consumes the event, the superclass dispatch is skipped, so views
            // do not see the event.
            if(this.mGestureDetector.onTouchEvent(motionEvent))
            {
                return true;
            }
        }
        return super.dispatchTouchEvent(motionEvent);
    }
}
