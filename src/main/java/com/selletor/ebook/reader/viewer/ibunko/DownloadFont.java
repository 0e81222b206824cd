/*
 * Downloads and installs the reader's font files for a book's file mode, and moves fonts left in
 * an older storage folder into the app data folder. A caller builds DownloadFont with an Activity
 * and a FileMode, may call exists() to see whether both the Mincho and Gothic files are present at
 * their expected sizes, and otherwise calls start(listener). That shows a confirmation dialog,
 * then checks free space, then runs a DownloadTask whose callbacks in mDonwloadTaskListener write
 * the zip to disk, show progress, check its length, extract the font entries and report one result
 * code to the listener. The static mIsShowing flag is shared by every instance and stops a second
 * dialog or download from starting while one is active. EPUB and XMDF modes use the .so font set
 * and zip; every other mode uses the .wgl set.
 */
package com.selletor.ebook.reader.viewer.ibunko;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

import com.talbeza.android.ibunko.BookInfo;
import com.talbeza.android.nfbookreader.StaticConfig;
import com.talbeza.android.util.DownloadTask;
import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.MGDialogManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.SLIM;
import com.selletor.ebook.reader.common.SLIM_CONFIG;
import com.selletor.ebook.reader.widget.CustomProgressDialog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.openintents.filemanager.util.FileUtils;

/**
 * Each instance holds the state of one confirmation dialog and at most one download; the dialogs,
 * task, output stream and listener in its fields are set during start() and the task callbacks.
 */
public class DownloadFont {

    /**
     * Size of the output stream buffer opened in onPrepared and of the read buffer used in
     * unZipFile.
     */
    public static final int BUFFER_SIZE = 1024;

    /**
     * Result codes passed to OnDownloadListener.onResult; CANCELLED comes from the cancel button,
     * a cancelled progress dialog or a cancelled task.
     */
    public static final int CANCELLED = 1;

    /**
     * onResult treats any task result other than 0 as a failure and deletes the downloaded file.
     */
    public static final int OK = 0;

    public static final int NG_GENERIC = -1;

    public static final int NG_URI = -2;

    public static final int NG_CLIENT = -3;

    /**
     * Reported when hasStorageRegion finds too little free space, before any download starts.
     */
    public static final int NG_FULL_STORAGE = -101;

    /**
     * Codes returned by copyFontToNewPathIfNecessary and copyFontToNewPath; COPY_OK also covers
     * the case where no old file existed and nothing was copied.
     */
    public static final int COPY_OK = 0;

    /**
     * Takes precedence over COPY_WRITE_FAILED when the two font copies return different codes.
     */
    public static final int COPY_NOT_EMPTY = -50;

    /**
     * Set by onResult when closing the stream, the length check or the extraction fails.
     */
    public static final int NG_IO = -4;

    public static final int COPY_WRITE_FAILED = -51;

    /**
     * <b>Note:<\b> 暫定対応です。
     */
    public static final String DOWNLOAD_FONT_HOST = "http://ebcp."
            + SLIM_CONFIG.STATIC_DOMAIN + "/native/appfont/";

    private static final String TAG = "DownloadFont:";

    public static final String DOWNLOAD_EPUB_FONT_HOST = "http://ebcp."
            + SLIM_CONFIG.STATIC_DOMAIN + "/native/appfont/";

    /**
     * Name of the EPUB/XMDF zip both on the server and in the app data folder, through
     * DALVOZO_EPUB_FONT_ZIP_PATH.
     */
    public static final String EPUB_FONTZIP_NAME = "epub_gothic_20130412.zip";

    private static final String PATH_ZIP_EPUB_URL = DOWNLOAD_EPUB_FONT_HOST
            + EPUB_FONTZIP_NAME;

    /**
     * Single-file URLs, used only by the MINCHO and GOTHIC branches of the constructor switch.
     */
    private static final String PATH_MINCHO_AOZORA_URL = DOWNLOAD_FONT_HOST + "rr_access_20110330.wgl";

    private static final String PATH_GOTHIC_AOZORA_URL = DOWNLOAD_FONT_HOST + "sgr_access_20110330.wgl";

    /**
     * Compared against zip entry names in unZipFile; only entries with the current mode's
     * extension are extracted.
     */
    public static final String FONT_EPUB_EXTENSION = "so";

    public static final String FONT_AOZORA_EXTENSION = "wgl";

    public static final String AOZORA_FONTZIP_NAME = "access_20110330.zip";

    private static final String PATH_ZIP_AOZORA_URL = DOWNLOAD_FONT_HOST + AOZORA_FONTZIP_NAME;

    /**
     * Exact byte sizes: the font lengths decide whether exists() accepts an installed file and,
     * summed in hasStorageRegion, how much space is needed; the zip lengths are checked against
     * the downloaded file in onResult.
     */
    public static final long LENGTH_MINCHO_AOZORA = 3643677;

    public static final long LENGTH_GOTHIC_AOZORA = 1603309;

    public static final long LENGTH_MINCHO_EPUB = 10512188;

    public static final long LENGTH_GOTHIC_EPUB = 6657492;

    public static final long LENGTH_ZIPFILE_AOZORA = 5248855;

    public static final long LENGTH_ZIPFILE_EPUB = 6659659;

    /**
     * IBのフォントダウンロード先フォルダ
     */
    private static final String OBSOLETE_DOWNLOAD_FONT_PATH = StaticConfig.EXTERNAL_STORAGE_PATH;

    /**
     * Older location of an EPUB Gothic font, deleted at the start of copyFontToNewPathIfNecessary.
     */
    private static final String OLD_EPUB_SANSFONT_PATH = SLIM.APPLICATION_DATA_DIR
            + "libMOTOGothic.so";

    /**
     * Where the downloaded zip is written; it is extracted into its parent folder and then
     * removed.
     */
    public static final String DALVOZO_AOZORA_FONT_ZIP_PATH = SLIM.APPLICATION_DATA_DIR
                    + AOZORA_FONTZIP_NAME;

    public static final String DALVOZO_EPUB_FONT_ZIP_PATH = SLIM.APPLICATION_DATA_DIR
                    + EPUB_FONTZIP_NAME;

    /**
     * Static, so shared by all instances: set when start() shows its dialog and cleared when that
     * dialog is cancelled, the download ends, fails or is cancelled; while it is set, start()
     * returns at once and cancel() acts.
     */
    private static boolean mIsShowing = false;

    private final Activity mActivity;

    private final MGFileManager mFileManager;

    /**
     * Selects between the EPUB/XMDF font set and the other set in every path, URL, length and name
     * getter.
     */
    private final BookInfo.FileMode mFileMode;

    /**
     * These three are fixed in the constructor from mDownloadFontType and the file mode.
     */
    private final String mDownloadUri;

    private final long mDownloadFontFileLength;

    private final String mDownloadFontFilePath;

    private final TYPE mDownloadFontType;

    /**
     * Opened in onPrepared, written by onWrite, and flushed and closed in onResult or onCancelled;
     * null when opening failed, in which case writes are skipped.
     */
    private BufferedOutputStream mBufferedOutputStream;

    /**
     * Listener given to start(); cleared after onResult or onCancelled has delivered a result.
     */
    private OnDownloadListener dnListener = null;

    /**
     * ダウンロード先のフォントタイプを表す。
     */
    public enum TYPE {
        /**
         * MINCHO and GOTHIC each name one font; ALL stands for both, and exists() skips it when
         * looping over values().
         */
        MINCHO,
        GOTHIC,
        ALL
    }

    /**
     * フォントダウンロード結果を通知する
     */
    public interface OnDownloadListener {

        /**
         * Receives a code such as OK, CANCELLED, NG_FULL_STORAGE or NG_IO.
         */
        public void onResult(int result);

    };

    /**
     * Created by the install button and cleared in onResult or onCancelled; the progress dialog's
     * cancel listener calls cancel(false) on it.
     */
    private DownloadTask mDownloadTask = null;

    private AlertDialog mAlertDialog = null;

    /**
     * Progress dialog built in onPrepared; set back to null once it is closed or the download
     * finishes.
     */
    private CustomProgressDialog mDownloadFontDialog = null;

    /**
     * Set by the close button or a cancelled progress dialog; makes onResult report CANCELLED in
     * place of the download result.
     */
    private boolean mRequestedCancelDownloadiong = false;

    /**
     * Created with the instance, so posted runnables run on the constructing thread's looper;
     * onSetContentLength uses it to switch the progress bar.
     */
    Handler handler = new Handler();

    /**
     * constructor
     * 
     * @param ctx
     * @param type Download type (TYPE.MINCHO/TYPE.GOTHIC)
     */
    public DownloadFont(Context ctx, TYPE type, BookInfo.FileMode mFileMode) {
        Log.d("PUBLIS", TAG + "[Enter] DownloadFont type=" + type);
        // The context is cast to Activity here; the Activity supplies dialogs, resources and the
        // application's file manager.
        mActivity = (Activity) ctx;
        PBApplication app = (PBApplication) mActivity.getApplication();
        mFileManager = app.getFileManager();
        this.mFileMode = mFileMode;
        // Every requested type is replaced by ALL, so mDownloadFontType is always ALL and the
        // switch below takes the ALL branch: the URL, expected length and path of the zip for the
        // current file mode.
        if (type != TYPE.ALL) {
            mDownloadFontType = TYPE.ALL;
            Log.w("PUBLIS", TAG + "DownloadFont() does not support type"
                    + "(" + type + "). It change to TYPE.ALL autimatically");
        } else {
            mDownloadFontType = type;
        }

        switch (mDownloadFontType) {
            case MINCHO:
                mDownloadUri = getMinchoFontUrl();
                mDownloadFontFileLength = getMinchoFontLength();
                mDownloadFontFilePath = getMinchoFontPath();
                break;

            case GOTHIC:
                mDownloadUri = getGothicFontUrl();
                mDownloadFontFileLength = getGothicFontLength();
                mDownloadFontFilePath = getGothicFontPath();
                break;

            default:
            case ALL: // All.
                mDownloadUri = getFontZipUrl();
                mDownloadFontFileLength = getFontZipLength();
                mDownloadFontFilePath = getFontZipPath();
                break;
        }

        // Only chooses which exit message is logged.
        if (!(ctx instanceof Activity)) {
            Log.d("PUBLIS", TAG
                    + "[Exit] DownloadFont, ctx is not Activity");
        } else {
            Log.d("PUBLIS", TAG + "[Exit] DownloadFont");
        }
    }

    /**
     * gets Mincho font Url
     * 
     * @return
     */
    private final String getMinchoFontUrl() {
        // EPUB and XMDF return the EPUB zip URL rather than a single font; other modes get the
        // standalone Mincho .wgl URL.
        return mFileMode == BookInfo.FileMode.FILEMODE_EPUB
                || mFileMode == BookInfo.FileMode.FILEMODE_XMDF ?
                PATH_ZIP_EPUB_URL : PATH_MINCHO_AOZORA_URL;
    }

    /**
     * gets Gothic font Url
     * 
     * @return
     */
    private final String getGothicFontUrl() {
        return mFileMode == BookInfo.FileMode.FILEMODE_EPUB
                || mFileMode == BookInfo.FileMode.FILEMODE_XMDF ?
                PATH_ZIP_EPUB_URL : PATH_GOTHIC_AOZORA_URL;
    }

    /**
     * Feeds mDownloadUri for the ALL type, which every instance uses.
     */
    private final String getFontZipUrl() {
        return mFileMode == BookInfo.FileMode.FILEMODE_EPUB
                || mFileMode == BookInfo.FileMode.FILEMODE_XMDF ?
                PATH_ZIP_EPUB_URL : PATH_ZIP_AOZORA_URL;
    }

    /**
     * gets Mincho font path
     * 
     * @return
     */
    private final String getMinchoFontPath() {
        // Installed location that exists() checks for the Mincho font.
        return mFileMode == BookInfo.FileMode.FILEMODE_EPUB
                || mFileMode == BookInfo.FileMode.FILEMODE_XMDF ?
                StaticConfig.EPUB_SERIFFONT_PATH : StaticConfig.DALVOZO_FONT_PATH_MINCHO;
    }

    /**
     * gets Gothic font path
     * 
     * @return
     */
    private final String getGothicFontPath() {
        return mFileMode == BookInfo.FileMode.FILEMODE_EPUB
                || mFileMode == BookInfo.FileMode.FILEMODE_XMDF ?
                StaticConfig.EPUB_SANSFONT_PATH : StaticConfig.DALVOZO_FONT_PATH_GOTHIC;
    }

    /**
     * The zip is stored in SLIM.APPLICATION_DATA_DIR under its server file name.
     */
    private final String getFontZipPath() {
        return mFileMode == BookInfo.FileMode.FILEMODE_EPUB
                || mFileMode == BookInfo.FileMode.FILEMODE_XMDF ?
                DALVOZO_EPUB_FONT_ZIP_PATH : DALVOZO_AOZORA_FONT_ZIP_PATH;
    }

    /**
     * Bare file names, looked up in OBSOLETE_DOWNLOAD_FONT_PATH and passed to
     * copyInputStreamToDataDir when old fonts are moved.
     */
    private final String getMinchoFontLibName() {
        return mFileMode == BookInfo.FileMode.FILEMODE_EPUB
                || mFileMode == BookInfo.FileMode.FILEMODE_XMDF ?
                "libMOTORyumin.so" : "rr_access_20110330.wgl";
    }

    private final String getGothicFontLibName() {
        return mFileMode == BookInfo.FileMode.FILEMODE_EPUB
                || mFileMode == BookInfo.FileMode.FILEMODE_XMDF ?
                "libMOTOGothic2.so" : "sgr_access_20110330.wgl";
    }

    /**
     * gets Mincho font file length(bytes)
     * 
     * @return
     */
    private final long getMinchoFontLength() {
        return mFileMode == BookInfo.FileMode.FILEMODE_EPUB
                || mFileMode == BookInfo.FileMode.FILEMODE_XMDF ?
                LENGTH_MINCHO_EPUB : LENGTH_MINCHO_AOZORA;
    }

    /**
     * gets Gothic font file length(bytes)
     * 
     * @return
     */
    private final long getGothicFontLength() {
        return mFileMode == BookInfo.FileMode.FILEMODE_EPUB
                || mFileMode == BookInfo.FileMode.FILEMODE_XMDF ?
                LENGTH_GOTHIC_EPUB : LENGTH_GOTHIC_AOZORA;
    }

    /**
     * gets All font file length(bytes)
     * 
     * @return
     */
    private final long getFontZipLength() {
        // Used both as the expected download length and as one term of the space estimate in
        // hasStorageRegion.
        return mFileMode == BookInfo.FileMode.FILEMODE_EPUB
                || mFileMode == BookInfo.FileMode.FILEMODE_XMDF ?
                LENGTH_ZIPFILE_EPUB : LENGTH_ZIPFILE_AOZORA;
    }

    /**
     * OBSOLETE_DOWNLOAD_FONT_PATHからSLIM.APPLICATION_DATA_DIRに、MINCHO_LIB/GOTHIC_LIBをコピーする。
     * コピーするかどうかは、OBSOLETE_DOWNLOAD_FONT_PATHのファイルの存在有無により判定する。
     * 
     * @return 0:正常コピー完了,-50:コピー済み,-51:コピー中にエラー発生
     */
    public int copyFontToNewPathIfNecessary() {
        int result = 0;
        int retMincho = 0;
        int retGothic = 0;

        // epub用FONT(libMOTOGothic.so)が/data/data/com.selletor.ebook.readerに存在すれば削除する。
        deleteOldEpubSansFont();

        // MINCHO LIB确认
        boolean bHasMinchoOldPath = hasFontOldPath(TYPE.MINCHO);
        // Each font is copied only when its file is still in the old folder; a missing one leaves
        // its code at 0, which equals COPY_OK.
        if (true == bHasMinchoOldPath) {
            retMincho = copyFontToNewPath(TYPE.MINCHO);
        }
        // GOTHIC LIB确认
        boolean bHasGothicOldPath = hasFontOldPath(TYPE.GOTHIC);
        if (true == bHasGothicOldPath) {
            retGothic = copyFontToNewPath(TYPE.GOTHIC);
        }
        // Both COPY_OK gives COPY_OK; otherwise any COPY_NOT_EMPTY wins, so Mincho
        // COPY_WRITE_FAILED with Gothic COPY_NOT_EMPTY returns COPY_NOT_EMPTY; every other mix
        // returns COPY_WRITE_FAILED.
        if (retMincho == COPY_OK && retGothic == COPY_OK) {
            result = COPY_OK;
        } else if (retMincho == COPY_NOT_EMPTY || retGothic == COPY_NOT_EMPTY) {
            result = COPY_NOT_EMPTY;
        } else {
            result = COPY_WRITE_FAILED;
        }

        return result;
    }

    /**
     * フォントが存在するかを確認する。
     * 
     * @return フォントが存在した場合はtrue
     */
    public boolean exists() {

        boolean ret = false;

        // With ALL, checks MINCHO and GOTHIC in turn and returns false at the first missing or
        // wrong-sized file; the else branch serves single types, which the constructor does not
        // store.
        if (mDownloadFontType == TYPE.ALL) {
            // 全てのフォントが有ればtrue
            for (TYPE type : TYPE.values()) {
                // ALL除外
                if (type == TYPE.ALL) {
                    continue;
                }
                ret = exists(type);
                if (!ret) {
                    // ないものがあればfalse
                    return false;
                }
            }
            return true;
        } else {
            ret = exists(mDownloadFontType);
        }

        return ret;
    }

    /**
     * フォントが存在するかを確認する。ファイルの存在とファイル長で判定する。
     * 
     * @param type
     * @return フォントが存在した場合はtrue
     */
    private boolean exists(TYPE type) {
        Log.d("PUBLIS", TAG + "exists [Enter] type=" + type);
        boolean ret = false;
        String path = null;
        long fileLength = 0;

        if (type == TYPE.MINCHO) {
            path = getMinchoFontPath();
            fileLength = getMinchoFontLength();
        } else if (type == TYPE.GOTHIC) {
            path = getGothicFontPath();
            fileLength = getGothicFontLength();
        } else {
            Log.e("PUBLIS", TAG + "[error] Unknown font file");
            return false;
        }
        File file = new File(path);
        // A file of the right name but another length counts as missing, e.g. an EPUB Mincho font
        // of 10512187 bytes against the expected 10512188.
        if (file.exists() && fileLength == file.length()) {
            ret = true;
        }
        Log.d("PUBLIS", TAG + "[Exit] exists ret=" + ret);
        return ret;
    }

    /**
     * フォントダウンロード開始
     * 
     * @param listener 結果を受け取るためのリスナ
     */
    public void start(OnDownloadListener listener) {

        Log.d("PUBLIS", "[Enter] start");

        // Returns without showing anything while another instance's dialog or download is active,
        // because mIsShowing is static; this call then does not reach the listener.
        if (mActivity == null || mIsShowing) {
            Log.d(
                    "PUBLIS",
                    TAG + "[Exit] start, mActivity=" + mActivity
                            + ", mIsShowing=" + mIsShowing);
            return;
        }

        // for mAlertDialog
        mIsShowing = true;

        // Stored before the dialog appears so the buttons and every download callback can reach
        // it.
        dnListener = listener;

        final String install_button = mActivity.getResources().getString(
                R.string.dnfontdialog_install);

        final String cancel_button = mActivity.getResources().getString(
                R.string.dnfontdialog_cancel);

        // ダイアログ表示
        mAlertDialog = new AlertDialog.Builder(mActivity).setMessage(
                R.string.dnfontdialog_text)
                .setPositiveButton(cancel_button,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d(
                                        "PUBLIS",
                                        TAG
                                                + "[Enter] mAlertDialog cancel_button onClick");

                                // The positive button carries the cancel label: it reports
                                // CANCELLED and clears mIsShowing so start() can run again.
                                dnListener.onResult(CANCELLED);
                                mAlertDialog = null;
                                mIsShowing = false;
                                Log.d(
                                        "PUBLIS",
                                        TAG
                                                + "[Exit] mAlertDialog cancel_button onClick");
                            }
                        })
                .setNegativeButton(install_button,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d(
                                        "PUBLIS",
                                        TAG
                                                + "[Enter] mAlertDialog install_button onClick");

                                // The install label sits on the negative button. Free space is
                                // checked first; on success the task fetches mDownloadUri and
                                // mIsShowing stays set until a task callback clears it.
                                boolean hasstorage = hasStorageRegion();
                                if (hasstorage == true) {
                                    mDownloadTask = new DownloadTask(
                                            mDonwloadTaskListener);
                                    mDownloadTask.execute(mDownloadUri);
                                } else {
                                    // Without enough space the listener gets NG_FULL_STORAGE and
                                    // an error alert is shown instead of downloading.
                                    dnListener.onResult(NG_FULL_STORAGE);
                                    mIsShowing = false;
                                    MGDialogManager.showSingleBtnAlertDlg(
                                            mActivity, mActivity
                                                    .getString(R.string.contents_downloading_error_when_internaldiskfull),
                                            mActivity.getString(R.string.reader_ok),
                                            null);
                                }
                                mAlertDialog = null;
                                Log.d(
                                        "PUBLIS",
                                        TAG
                                                + "[Exit] mAlertDialog install_button onClick");
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        Log.d("PUBLIS", TAG + "[Enter] mAlertDialog onCancel");

                        // Cancelling the dialog, including through cancel(), only clears
                        // mIsShowing; no result reaches the listener on this path.
                        mIsShowing = false;

                        Log.d("PUBLIS", TAG + "[Exit] mAlertDialog onCancel");
                    }
                }).create();

        MGDialogManager.setDialogDefaultSetting(mAlertDialog);
        MGDialogManager.registDialog(mAlertDialog, mActivity);

        mAlertDialog.show();
        MGDialogManager.setDialogDefaultSize(mAlertDialog.getContext(),
                mAlertDialog.getWindow());

        Log.d("PUBLIS", TAG + "[Exit] start");
    }

    /**
     * キャンセル処理
     */
    public void cancel() {
        Log.d("PUBLIS", TAG + "[Enter] cancel");

        // Does nothing unless a dialog or download is active.
        if (mActivity == null || !mIsShowing) {
            Log.d("PUBLIS",
                    TAG + "[Exit] cancel, mActivity=" + mActivity
                            + ", mIsShowing=" + mIsShowing);
            return;
        }
        if (mAlertDialog != null) {
            mAlertDialog.cancel();
            mAlertDialog = null;
        }
        if (mDownloadFontDialog != null) {
            // Cancelling the progress dialog runs its cancel listener from onPrepared, which marks
            // the cancel request, removes the partial file and cancels the task.
            mDownloadFontDialog.cancel();
            mDownloadFontDialog = null;
        }

        Log.d("PUBLIS", TAG + "[Exit] cancel");
    }

    /**
     * ダウンロードタスクの内部リスナー
     */
    private final DownloadTask.OnDownloadLisnter mDonwloadTaskListener = new DownloadTask.OnDownloadLisnter() {

        /**
         * Converts the length of the file given by the content-length header to
         * a value between 0 and MAX_VALUE. This is passed to the progress bar
         * and lets us use the sexy sliding progress indicator.
         */
        private static final int MAX_VALUE = 100;

        /**
         * The length of the file from the HTTP header.
         */
        private long contentLength = 0;

        /*
         * (非 Javadoc)
         * 
         * @see com.talbeza.android.util.DownloadTask.OnDownloadLisnter#
         * onPrepared()
         */
        @Override
        public void onPrepared() {

            Log.d("PUBLIS", TAG + "[Enter] onPrepared");

            // The progress dialog starts indeterminate and becomes a 0 to MAX_VALUE bar once
            // onSetContentLength reports a positive length.
            mDownloadFontDialog = new CustomProgressDialog(mActivity);
            mDownloadFontDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            final String text_title = mActivity.getResources().getString(
                    R.string.dnfontdialog_downloading);
            final String close_button = mActivity.getResources().getString(
                    R.string.dnfontdialog_close);

            mDownloadFontDialog.setMessage(text_title);
            mDownloadFontDialog.setCancelable(true);

            mDownloadFontDialog
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        public void onCancel(DialogInterface dialog) {
                            Log.d("PUBLIS",
                                    TAG
                                            + "[Enter] onPrepared onCancel");

                            // The flag is set first so the later onResult reports CANCELLED; the
                            // partial file is then removed and the task is cancelled with false.
                            mRequestedCancelDownloadiong = true;
                            MGFileManager
                                    .removeFile(mDownloadFontFilePath);
                            mDownloadTask.cancel(false);
                            mDownloadFontDialog = null;
                            mIsShowing = false;
                            Log.d(
                                    "PUBLIS",
                                    TAG
                                            + "[Exit] onPrepared onCancel");
                        }
                    });

            mDownloadFontDialog.setButton(DialogInterface.BUTTON_NEGATIVE, close_button,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            Log.d("PUBLIS",
                                    TAG
                                            + "[Enter] onPrepared onClick");

                            // Cancelling the dialog runs the cancel listener above, which removes
                            // the partial file and cancels the task.
                            mRequestedCancelDownloadiong = true;
                            if (mDownloadFontDialog != null) {
                                mDownloadFontDialog.cancel();
                                mDownloadFontDialog = null;
                            }
                            mIsShowing = false;
                            Log.d("PUBLIS",
                                    TAG + "[Exit] onPrepared onClick");

                        }
                    });

            // The zip's parent folder is created when absent so the output stream and the later
            // extraction have somewhere to write.
            File fontfolder = new File(mDownloadFontFilePath).getParentFile();
            if (!fontfolder.exists()) {

                /**
                 * フォントフォルダが存在しない場合は作成しておく
                 */
                fontfolder.mkdirs();
            }

            try {
                // With append set to false an earlier zip at this path is overwritten. If opening
                // fails the stream stays null, onWrite drops every chunk, and onResult's length
                // check then reports NG_IO because a missing file has length 0.
                mBufferedOutputStream = new BufferedOutputStream(
                        new FileOutputStream(mDownloadFontFilePath,
                                false),

                        BUFFER_SIZE);
            } catch (FileNotFoundException e) {
                mBufferedOutputStream = null;
                e.printStackTrace();
            }

            // ダイアログのスタイル設定
            mDownloadFontDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mDownloadFontDialog.setIndeterminate(true); // Only true at the
                                                        // beggining
            MGDialogManager.setDialogDefaultSetting(mDownloadFontDialog);

            // ダイアログの表示
            mDownloadFontDialog.show();
            MGDialogManager.setDialogDefaultSize(mDownloadFontDialog.getContext(),
                    mDownloadFontDialog.getWindow());
            Log.d("PUBLIS", TAG + "[Exit] onPrepared");
        }

        /*
         * (非 Javadoc)
         * 
         * @see com.talbeza.android.util.DownloadTask.OnDownloadLisnter#
         * onSetContentLength(long)
         */

        @Override
        public void onSetContentLength(long length) {
            Log.d("PUBLIS", TAG
                    + "[Enter] onSetContentLength length=" + length);
            // Kept for the percentage in onNotifyDownloadedLength; a length of 0 or less leaves
            // the bar indeterminate and progress updates are skipped.
            contentLength = length;
            // Hides the indefinete progress bar and display the classic one
            // instead
            if (length > 0) {
                // Posted through handler so the dialog change runs on the thread that built this
                // object.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // ダウンロード元からちゃんとファイルサイズが返ってきた場合
                        mDownloadFontDialog.setIndeterminate(false);
                        mDownloadFontDialog.setMax(MAX_VALUE);
                        mDownloadFontDialog.setProgress(0);
                    }

                });
            }
            Log.d("PUBLIS", TAG + "[Exit] onSetContentLength");
        }

        /*
         * (非 Javadoc)
         * 
         * @see com.talbeza.android.util.DownloadTask.OnDownloadLisnter#
         * onNotifyDownloadedLength(long)
         */

        @Override
        public void onNotifyDownloadedLength(long length) {
            Log.d("PUBLIS", TAG
                    + "[Enter] onNotifyDownloadedLength length=" + length);
            if (mDownloadFontDialog != null && contentLength > 0) {
                // ダウンロード元からちゃんとファイルサイズが返ってきた場合ののみ
                int value = (int) ((int) (MAX_VALUE * length) / contentLength);
                Log.d("PUBLIS", TAG + "value=" + value);
                mDownloadFontDialog.setProgress(value);
            }

            Log.d("PUBLIS", TAG + "[Exit] onNotifyDownloadedLength");
        }

        /*
         * (非 Javadoc)
         * 
         * @see com.talbeza.android.util.DownloadTask.OnDownloadLisnter#
         * onWrite(byte[], int)
         */

        @Override
        public void onWrite(byte[] b, int size) {
            Log.d("PUBLIS", TAG + "[Enter] onWrite size=" + size);

            try {
                if (mBufferedOutputStream != null) {
                    // Each chunk is appended as it arrives; size is the number of valid bytes at
                    // the start of b.
                    mBufferedOutputStream.write(b, 0, size);
                }
            } catch (IOException e) {
                // A write error removes the file and clears mIsShowing but reports nothing itself;
                // the result still comes from onResult.
                MGFileManager.removeFile(mDownloadFontFilePath);
                mIsShowing = false;
                Log.e("PUBLIS", TAG + "removed fontfile");
                e.printStackTrace();
            }

            Log.d("PUBLIS", TAG + "[Exit] onWrite");
        }

        /*
         * (非 Javadoc)
         * 
         * @see com.talbeza.android.util.DownloadTask.OnDownloadLisnter#
         * onResult(int)
         */

        @Override
        public void onResult(int result) {
            Log.d("PUBLIS", TAG + "[Enter] onResult result=" + result);

            try {
                // Flushing and closing must finish before the length check below, or buffered
                // bytes would be missing from file.length().
                if (mBufferedOutputStream != null) {
                    mBufferedOutputStream.flush();
                    mBufferedOutputStream.close();
                }
            } catch (IOException e) {
                MGFileManager.removeFile(mDownloadFontFilePath);
                Log.e("PUBLIS", TAG + "removed fontfile");
                result = NG_IO;
                e.printStackTrace();
            }

            // Any nonzero task result deletes the file; the length check below then also sets
            // NG_IO, since a missing file has length 0.
            if (result != 0) {
                MGFileManager.removeFile(mDownloadFontFilePath);
                Log.i("PUBLIS", TAG + "removed fontfile");
            }

            // ファイルサイズのチェック
            File file = new File(mDownloadFontFilePath);
            final long file_lenght = file.length();
            // Example: an EPUB zip that arrived with 6659000 bytes against LENGTH_ZIPFILE_EPUB
            // (6659659) becomes NG_IO and is deleted.
            if (file_lenght != mDownloadFontFileLength) {
                result = NG_IO;
                // ファイルの削除
                MGFileManager.removeFile(mDownloadFontFilePath);
                Log.i("PUBLIS", TAG + "removed fontfile");
            }

            // ZIPファイルの場合、解凍を行う。
            File zipfile = new File(mDownloadFontFilePath);
            // Extraction runs only if the zip is still present after the checks above; whether it
            // succeeds or not, the zip is removed afterwards.
            if (zipfile.exists()) {
                try {
                    unZipFile();
                } catch (IOException e) {
                    Log.e("PUBLIS", TAG + "unZipFile() error occured: " + e.getMessage());
                    result = NG_IO;
                    e.printStackTrace();

                }
                finally {
                    MGFileManager.removeFile(mDownloadFontFilePath);
                }
            }

            // A cancel request overrides the download result; otherwise the progress dialog is
            // dismissed and the listener gets OK or an error code.
            if (!mRequestedCancelDownloadiong) {
                mDownloadFontDialog.dismiss();
                dnListener.onResult(result);
            } else {
                MGFileManager.removeFile(mDownloadFontFilePath);
                Log.i("PUBLIS", TAG + "removed fontfile");
                dnListener.onResult(CANCELLED);
            }

            // Clearing these and mIsShowing lets start() be called again.
            mDownloadFontDialog = null;
            mDownloadTask = null;
            dnListener = null;

            mIsShowing = false;
            Log.d("PUBLIS", TAG + "[Exit] onResult");
        }

        /*
         * (非 Javadoc)
         * 
         * @see
         * com.talbeza.android.util.DownloadTask.OnDownloadLisnter#onCancelled
         * ()
         */

        @Override
        public void onCancelled() {
            Log.d("PUBLIS", TAG + "[Enter] onCancelled");

            try {
                // The stream is closed before the partial file is removed in the finally block.
                if (mBufferedOutputStream != null) {
                    mBufferedOutputStream.flush();
                    mBufferedOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                MGFileManager.removeFile(mDownloadFontFilePath);
                Log.d("PUBLIS", TAG + "removed fontfile");

                mDownloadTask = null;

                // CANCELLED is delivered on the UI thread, and dnListener is cleared there right
                // after the call.
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        dnListener.onResult(CANCELLED);
                        dnListener = null;
                    }
                });

                mIsShowing = false;
                Log.d("PUBLIS", TAG + "Exit finally onCancelled");
            }

            Log.d("PUBLIS", TAG + "[Exit] onCancelled");
        }

    };

    /**
     * Looks in OBSOLETE_DOWNLOAD_FONT_PATH for the font's bare file name; ALL or any other type
     * returns false.
     */
    private boolean hasFontOldPath(TYPE fonttype) {

        File file = null;
        boolean hasfont = false;
        switch (fonttype) {
            case MINCHO:
                file = new File(OBSOLETE_DOWNLOAD_FONT_PATH, getMinchoFontLibName());
                break;
            case GOTHIC:
                file = new File(OBSOLETE_DOWNLOAD_FONT_PATH, getGothicFontLibName());
                break;
            default:
                Log.e("PUBLIS", TAG + "hasFontOldPath() case of default");
                return false;

        }
        if (file != null && file.exists()) {
            hasfont = true;
        }
        return hasfont;
    }

    private int copyFontToNewPath(TYPE fonttype) {

        String savefilepath = null;
        long bodysize = 0;
        switch (fonttype) {
            case MINCHO:
                // The bare name serves both the copy and, in the finally block, the lookup of the
                // old file; the expected length goes to the copy.
                savefilepath = getMinchoFontLibName();
                bodysize = getMinchoFontLength();
                break;
            case GOTHIC:
                savefilepath = getGothicFontLibName();
                bodysize = getGothicFontLength();
                break;
            default:
                Log.e("PUBLIS", TAG + "copyFontToNewPath() case of default");
                return COPY_WRITE_FAILED;
        }

        int ret = COPY_OK;
        try {
            ret = mFileManager.copyInputStreamToDataDir(savefilepath, true, bodysize, null, null);
        } catch (IOException e) {
            Log.e("PUBLIS", TAG + "[error] copyFontToNewPath cannot copied." + e.getStackTrace());
            ret = COPY_WRITE_FAILED;
        } finally {
            File copied_file = new File(OBSOLETE_DOWNLOAD_FONT_PATH,
                    savefilepath);
            // The old-folder file is removed unless the copy failed, so after a failure it stays
            // where hasFontOldPath will find it on the next call.
            if (ret != COPY_WRITE_FAILED) {
                MGFileManager.removeFile(copied_file.getAbsolutePath());
            }
        }

        return ret;
    }

    private void deleteOldEpubSansFont() {
        MGFileManager.removeFile(OLD_EPUB_SANSFONT_PATH);
    }

    private boolean hasStorageRegion() {

        Log.d("PUBLIS", TAG + "[Enter] hasStorageRegion");

        long needSize = 0;
        // For ALL the estimate is both fonts plus the zip plus 1 MB, e.g. EPUB/XMDF: 6657492 +
        // 10512188 + 6659659 + 1048576 = 24877915 bytes; the other set needs 1603309 + 3643677 +
        // 5248855 + 1048576 = 11544417.
        if (mDownloadFontType == TYPE.ALL) {
            // FONT_ALLの場合はフルフォントの容量も加えて
            needSize += getGothicFontLength();
            needSize += getMinchoFontLength();
            needSize += getFontZipLength();
            needSize += 1024 * 1024; // 1MB
        } else {
            needSize = mDownloadFontFileLength;
        }
        boolean hasstorage = MGFileManager.checkDataFreeSize(needSize);

        Log.d("PUBLIS", TAG + "[Exit] hasStorageRegion hasstorage=" + hasstorage);
        return hasstorage;
    }

    /**
     * Extension of the font entries kept when unzipping: "so" for EPUB and XMDF, "wgl" otherwise.
     */
    private final String getFontExtension() {
        return mFileMode == BookInfo.FileMode.FILEMODE_EPUB
                || mFileMode == BookInfo.FileMode.FILEMODE_XMDF ?
                FONT_EPUB_EXTENSION : FONT_AOZORA_EXTENSION;
    }

    /**
     * Throws IOException for a missing zip or any read or write error; onResult turns that into
     * NG_IO and removes the zip either way.
     */
    private synchronized void unZipFile() throws IOException {
        Log.d("PUBLIS", TAG + "[Enter] unZipFile");
        byte[] buf = new byte[BUFFER_SIZE];
        int readedBytes;
        String path = (new File(mDownloadFontFilePath)).getParentFile()
                .toString();
        // basePath ends with a separator so the prefix test below does not accept a sibling folder
        // whose name merely starts with the same text.
        String basePath = new File(path).getCanonicalPath() + File.separator;
        try {

            FileInputStream fis = new FileInputStream(
                    mDownloadFontFilePath);
            if (fis != null) {
                ZipInputStream zis = new ZipInputStream(fis);
                try {
                    ZipEntry entry;
                    // 解凍するファイルを取り出す。フォントの拡張子以外は処理対象としない
                    while ((entry = zis.getNextEntry()) != null) {
                        String ext = FileUtils.extractFileExt(entry.getName());
                        // Entries without an extension or with a different one are skipped;
                        // compareTo makes the match case-sensitive.
                        if (ext == null || ext.compareTo(getFontExtension()) != 0) {
                            continue;
                        }
                        String fileName = entry.getName();
                        File file = new File(path, fileName);
                        // An entry whose resolved path leaves the zip's folder, such as one named
                        // ../x.so, is logged and skipped.
                        if (!file.getCanonicalPath().startsWith(basePath)) {
                            Log.e("PUBLIS", TAG + "unZipFile() skipped entry outside font folder: " + fileName);
                            continue;
                        }
                        // An existing font of the same name is deleted and replaced by the entry's
                        // bytes.
                        if (file.exists()) {
                            file.delete();
                        }

                        FileOutputStream fileoutputstream = new FileOutputStream(file);
                        try {
                            // zis.read returns -1 at the end of the current entry, so each pass of
                            // this loop copies exactly one entry.
                            while ((readedBytes = zis.read(buf)) != -1) {
                                fileoutputstream.write(buf, 0, readedBytes);
                            }
                        } finally {
                            fileoutputstream.close();
                        }
                    }
                } finally {
                    if (zis != null) {
                        zis.close();
                    }
                }
            }
        } catch (FileNotFoundException nfe) {
            Log.e("PUBLIS", TAG + "" + nfe.getStackTrace());
            throw nfe;
        } catch (IOException e) {
            Log.e("PUBLIS", TAG + "" + e.getStackTrace());
            throw e;
        }
        Log.d("PUBLIS", TAG + "[Exit] unZipFile");
    }

}
