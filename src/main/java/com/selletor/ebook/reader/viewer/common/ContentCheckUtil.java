/*
 * Checks a content file with the static MGFileManager.verifyFile call, holding a per-instance
 * lock. In the nested viewer subclass, a failed check becomes a modal error dialog whose only
 * button deletes the whole content. On failure, checkSumWithError posts a message to a Handler
 * created in the constructor, and that handler builds the dialog. The dialog's button starts a
 * background task that removes the content through MGContentsManager and then calls the registered
 * listener. The check itself can run on any thread; the dialog work runs on the thread whose
 * Looper the handler was bound to.
 */
package com.selletor.ebook.reader.viewer.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.MGDialogManager;
import com.selletor.ebook.reader.common.MGFileManager;

import java.io.IOException;

/**
 * コンテンツ整合性チェック用のユーティリティクラスです。
 *
 */
public class ContentCheckUtil {
    /**
     * Lock that guards checkSum. It belongs to each instance, so two ContentCheckUtil objects can
     * verify files at the same time.
     */
    private Object  mVerifyedListLock       = new Object();
    private final MGFileManager   mFileManager;

    public static class ContentCheckUtilForViewer extends ContentCheckUtil{

        public interface ContentCheckUtilListener {
            public void finishDeleted();
        }

        private final String mContentId;
        private final MGFileManager mFileManager;
        private final MGContentsManager mContentsManager;

        private Context mContext;
        private ChkHandler mHandler;
        /**
         * Kept so showErrorDlg can skip building a second dialog while this one is still showing.
         */
        private Dialog mErrDialog;
        /**
         * Called only after a deletion finishes. It may stay null, and then the deletion just ends
         * with no callback.
         */
        private ContentCheckUtilListener mContentCheckUtilListener;

        /** エラーダイアログ用のリスナー */
        private DialogInterface.OnClickListener mErrDlgOnClick = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // A new task is made on each click because an AsyncTask instance can run only
                // once. The dialog is not cancelable, so this button is the only way to close it.
                DeleteContent deleteContent = new DeleteContent(mContext,mContentId);
                deleteContent.execute();

            }
        };

        /**
         * ChkHandler の定義です。
         */
        private class ChkHandler extends Handler {
            /**
             * Each code maps to one string resource shown in the error dialog.
             */
            public static final int REQUEST_SHOW_ERROR_DIALOG_DISHONEST_CONTENT = 0x00;
            public static final int REQUEST_SHOW_ERROR_DIALOG_NO_SUCH_FILE = 0x01;

            @Override
            public void handleMessage(Message msg) {
                // msg.what に応じて処理分岐します。
                switch (msg.what) {
                case REQUEST_SHOW_ERROR_DIALOG_DISHONEST_CONTENT:
                    showErrorDlg(R.string.find_dishonest_content);
                    break;
                case REQUEST_SHOW_ERROR_DIALOG_NO_SUCH_FILE:
                    showErrorDlg(R.string.reader_no_such_file_error);
                    break;
                default:
                    break;
                }
            }
            /**
             * 指定イベントが存在すれば削除します。
             *
             * @param req
             */
            public void kill(int req) {
                if (hasMessages(req)) {
                    removeMessages(req);
                }
            }
            /**
             * イベントを実行要求します。
             *
             * @param req
             */
            public void request(int req) {
                // Removing any pending copy before sending keeps at most one queued message per
                // code, so a burst of failed checks produces a single dialog request.
                kill(req);
                Message msg = new Message();
                msg.what = req;
                sendMessage(msg);
            }
        }

        /**
         * コンストラクタです。
         *
         * @param c
         * @param flmgr
         */
        public ContentCheckUtilForViewer(Context c, MGFileManager flmgr, MGContentsManager ctmgr, String contentId) {
            // The base constructor also receives the file manager. This subclass keeps its own
            // reference because the base field is private.
            super(flmgr);
            mContext = c;
            mContentId =contentId;
            mFileManager = flmgr;
            mContentsManager =ctmgr;
            // The no-argument Handler constructor binds to the Looper of the thread that builds
            // this object, so building it on a thread without a Looper throws.
            mHandler = new ChkHandler();
        }

        /**
         * この API は、ファイルの整合性を確認します。<br/>
         * 不正コンテンツ検出時には、エラーダイアログを表示します。
         *
         * @param fname ファイル名
         * @return 整合性が取れている場合は true が、取れていない場合は false が返ります。
         * @throws IOException
         */
        public boolean checkSumWithError(String fname) throws IOException {
            boolean ret = false;
            // Only a false result requests the dialog. An IOException from checkSum goes to the
            // caller, and no dialog is requested.
            if (checkSum(fname)) {
                ret = true;
            } else {
                mHandler.request(ChkHandler.REQUEST_SHOW_ERROR_DIALOG_DISHONEST_CONTENT);
            }
            return ret;
        }

        /**
         * エラーダイアログを表示します。
         *
         * @param resid
         */
        public void showErrorDlg(int resid) {
            // A request that arrives while an error dialog is on screen is dropped instead of
            // stacking a second dialog; for example, two failed checks in a row show one dialog.
            if( null == mErrDialog || !mErrDialog.isShowing() ) {
                mErrDialog = new AlertDialog.Builder(mContext)
                                            .setMessage(resid)
                                            .setCancelable(false)
                                            .setNegativeButton("Yes", mErrDlgOnClick)
                                            .create();

                MGDialogManager.setDialogDefaultSetting(mErrDialog);

                MGDialogManager.registDialog(mErrDialog , mContext);
                mErrDialog.show();
            }
        }

        /**
         * リスナーを設定します。
         *
         * @param l
         */
        public void setContentCheckUtilListener(ContentCheckUtilListener l) {
            mContentCheckUtilListener = l;
        }

        private class DeleteContent extends AsyncTask < Void, Void,  Void > {

            private final Context mContext;
            private final String mContentId;
            private ProgressDialog mProgressDlg;

            public DeleteContent(Context c, String ContentId){
                mContext    =c;
                mContentId  =ContentId;

            }

            @Override
            protected void onPreExecute() {

                // The progress dialog is not cancelable, so the user waits until removeContent
                // returns.
                mProgressDlg = MGDialogManager.createProgressDialog(mContext);
                mProgressDlg.setMessage(mContext.getString(R.string.deleting_content));
                mProgressDlg.setCancelable(false);
                mProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDlg.show();

            }

            @Override
            protected Void doInBackground(Void... params) {

                // Runs on the AsyncTask worker thread. It uses the outer mContentsManager together
                // with the content id copied into this task at construction.
                mContentsManager.removeContent(mContentId);
                return null;

            }

            @Override
            protected void onPostExecute(Void ret) {

                 // The progress dialog is dismissed on the UI thread before the listener runs, so
                 // the callback never sees it.
                 mProgressDlg.dismiss();

                 if( null != mContentCheckUtilListener ){
                     mContentCheckUtilListener.finishDeleted();
                 }
            }
        }

    }

    /**
     * コンストラクタです。
     *
     * @param flmgr
     */
    public ContentCheckUtil(MGFileManager flmgr) {
        mFileManager = flmgr;
    }
    /**
     * この API は、ファイルの整合性を確認します。
     *
     * @param fname ファイル名
     * @return 整合性が取れている場合は true が、取れていない場合は false が返ります。
     * @throws IOException
     */
    public boolean checkSum(String fname) throws IOException {
        boolean ret = false;
        synchronized (mVerifyedListLock) {
            // An IOException from verifyFile leaves the synchronized block, which releases the
            // lock, and reaches the caller.
            if (MGFileManager.verifyFile(fname, false)) {
                ret = true;
            }
        }
        return ret;
    }


}
