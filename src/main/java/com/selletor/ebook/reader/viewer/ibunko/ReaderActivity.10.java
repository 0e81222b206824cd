package com.selletor.ebook.reader.viewer.ibunko;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ViewAnimator;

import com.talbeza.android.ibunko.BookEPUBIBunko;
import com.talbeza.android.ibunko.BookInfo;
import com.talbeza.android.ibunko.BookPdf;
import com.talbeza.android.ibunko.Config;
import com.talbeza.android.nfbookreader.Book;
import com.talbeza.android.nfbookreader.OutOfMemoryErrorHandler;
import com.talbeza.android.nfbookreader.PageNoManager;
import com.talbeza.android.nfbookreader.aozora.BookAozora;
import com.talbeza.android.nfbookreader.publis.PublisPageView;
import com.talbeza.android.util.TextToSpeechManager;
import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.app.CustomActivity;
import com.selletor.ebook.reader.common.MGConnectionManager;
import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGNativeManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.store.StoreConfig;
import com.selletor.ebook.reader.store.StoreUtils;
import com.selletor.ebook.reader.sync.SyncConfig;
import com.selletor.ebook.reader.sync.SyncManager;
import com.selletor.ebook.reader.viewer.common.BookMarkDialog;
import com.selletor.ebook.reader.viewer.common.BookMarkListItem;
import com.selletor.ebook.reader.viewer.common.EndFunctionUtils;
import com.selletor.ebook.reader.viewer.common.ViewerUtil;
import com.selletor.ebook.reader.viewer.ibunko.pdf.PageSwitcherDialog;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class ReaderActivity extends CustomActivity implements
        GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, android.view.View.OnClickListener,
        OutOfMemoryErrorHandler {

    private PublisPageView mPageView;
    private ViewAnimator mTopAnimator;

    private MGPurchaseContentsManager mCmgr;
    private MGDatabaseManager mDbmgr;

    private PBApplication mPbApp;

    private SyncManager mSyncManager;

    private TextManagerForReadAloud mTextManagerForReadAloud;
    private TextToSpeechManager mTextToSpeechManager;
    private boolean mAutoTextToSpeechMode = false;
    private boolean mAutoPageMoveEnabled = false;
    private String mCurrentUtteranceId;
    private boolean mSpeakCurrentPageOnMsgLoaded = false;
    private int mTextToSpeechReadingPage = -1;
    private Handler mTextToSpeechThreadHandler = null;
    private Runnable mTextToSpeechRunnable = null;
    private boolean mIsAutoMoveTextToSpeech = false;
    private PdfContentsDecryptHandler mPDFContentsDecryptThreadHandler = null;
    private String mContentsName = null;
    private String mEncFileName = null;
    private volatile boolean mIsReadyContents = true;
    private volatile EndFunctionUtils mEndFunctionUtils;
    private PageSwitcherDialog mPageSwitcherDialog = null;
    private PowerManager.WakeLock mWakeLock = null;
    private boolean isDisplayReadingControl = false;
    private boolean mIsRequeshShowEndFunctionDlg;
    private boolean mIsLastPage;
    Handler mRequestRegistryBookMark;

    /**
     * The callback is posted to mHandler, so the flags are read on its looper. The pending request
     * is cleared whether or not message 5 is sent, and it is sent only on the last page.
     */
    private void prepareNextContent() {
        mEndFunctionUtils.prepareNextContent(new EndFunctionUtils.OnPrepareFinishedListener() {
            @Override
            public void onPrepareFinished(EndFunctionUtils endFunctionUtils, boolean success, String next) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mIsRequeshShowEndFunctionDlg) {
                            mIsRequeshShowEndFunctionDlg = false;
                            if(mIsLastPage) {
                                final Message msg = new Message();
                                msg.what = 5;
                                mHandler.sendMessage(msg);
                            }
                        }
                    }
                });
            }
        });
    }
    /**
     * Entries needing repair that cannot be repaired are removed from the given list in place. The
     * same list instance is returned.
     */
    private ArrayList<BookMarkListItem> repairBrokenBookmarklists(ArrayList<BookMarkListItem> bookmarklists) {
        ArrayList<BookMarkListItem> brokenbookmarklists = new ArrayList<BookMarkListItem>();
        for (Iterator<BookMarkListItem> i = bookmarklists.iterator(); i.hasNext();) {
            BookMarkListItem b = i.next();
            if (isNeedRepairBookmarkPagePos(b))
                if (tryRepairBookmarkPagePos(b) == false) {
                    brokenbookmarklists.add(b);
                    i.remove();
                }
        }
        return bookmarklists;
    }

    /**
     * @param bookmarklist
     * @return false if broken pagePos found
     */
    private boolean checkNeedRepairPagePosBookmarkList(ArrayList<BookMarkListItem> bookmarklist) {
        boolean checkok = true;
        for (BookMarkListItem b : bookmarklist) {
            if (isNeedRepairBookmarkPagePos(b)) {
                checkok = false;
                Log.d("PUBLIS", "ReaderActivity:checkNeedRepairPagePosBookmarkList broken");
            }
        }
        return checkok;
    }

    /**
     * @return true if bookmark pagePos looks broken and need repair
     */
    private boolean isNeedRepairBookmarkPagePos(BookMarkListItem bookmark) {
        // A pagePos of -1 marks a position that was never resolved.
        return bookmark.getPagePos() == -1;
    }

    /**
     * @return true if successfully repaired bookmark pagePos
     */
    private boolean tryRepairBookmarkPagePos(BookMarkListItem bookmark) {
        boolean result;
        if (mPageView.getBook() == null) {
            result = false;
        } else {
            int page_no;
            final PageNoManager pageNoManager = mPageView.getPageNoManager();
            final Book book = mPageView.getBook();
            if (book instanceof BookAozora) {
                if (bookmark.getEx1() < 0 || bookmark.getEx2() < 0 || bookmark.getEx3() < 0)
                    return false;
                page_no = ((BookAozora) book).mRenderer.getPageForLine(bookmark.getEx1(), bookmark.getEx2(), bookmark.getEx3());
            } else if (book instanceof BookEPUBIBunko) {
                page_no = mPageView.resolvePageReference(bookmark.getPageReference());
            } else {
                Log.e("PUBLIS", "ReaderActivity:tryRepairBookmarkPagePos() does not support file mode");
                return false;
            }
            // The result is clamped to 0..100 before it is stored as pagePos.
            int percentage = convertPageNoToPercentage(page_no, pageNoManager);
            if (percentage < -1)
                result = false;
            else {
                bookmark.setPagePos(percentage);
                result = true;
            }
        }
        return result;
    }

    /**
     * For example, with min page 1, 11 pages and page 6: (6-1)*100/10 = 50. Division truncates, so
     * with min 0, 4 pages and page 2: 200/3 = 66. A single-page book gives 0.
     */
    private int convertPageNoToPercentage(int page_no, PageNoManager pageNoManager) {
        page_no -= pageNoManager.getMinPageNo();
        int pageCount = pageNoManager.getPageCount();
        int rate = 0;
        if (pageCount > 1) {
            rate = page_no * 100 / (pageCount - 1);
        }
        if (rate < 0) {
            rate = 0;
        }
        if (rate > 100) {
            rate = 100;
        }
        return rate;
    }

    public void showPageSwitcherDialog() {
        BookInfo bookInfo = (BookInfo) Config.getInstance().iget("BookInfo", null);
        mPageSwitcherDialog = new PageSwitcherDialog(ReaderActivity.this, mPageView, mCmgr, bookInfo, R.style.dialog_back_transparent);
        mPageSwitcherDialog.show();
        // The field is cleared on dismiss, so a non-null mPageSwitcherDialog means a dialog is
        // open.
        mPageSwitcherDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mPageSwitcherDialog = null;
            }
        });
    }

    private boolean isDisplayingMenu() {
        View view = mTopAnimator.getCurrentView();
        return (view != null) && (view.getId() == R.id.reader_mainmenu);
    }

    public boolean isDisplayingReadingControl() {
        return isDisplayReadingControl;
    }

    private void showNoSuchContentDialog() {
        mHandler.sendEmptyMessage(13);
    }

    private void speakCurrentPage(final boolean isContinue) {
        requestStartTextToSpeechCurrentPage(isContinue);

        // When continuing, the automatic-move mark is cleared only after the request is queued.
        if (isContinue) {
            mIsAutoMoveTextToSpeech = false;
        }
    }

    /**
     * At the last page, auto read-aloud ends and the screen wake lock is released. Otherwise the
     * page is turned, and the next speak request is treated as an automatic move.
     */
    private void textToSpeechPageMove() {
        if (mAutoPageMoveEnabled) {
            if (mIsLastPage) {
                mAutoTextToSpeechMode = false;
                stopWakeLock();
            } else {
                mPageView.goNextPage(isPageMoveAnimationEnabled());
                mIsAutoMoveTextToSpeech = true;
            }
        } else {
            mAutoPageMoveEnabled = true;
        }
    }

    private void stopTextToSpeech() {
        mCurrentUtteranceId = "";
        mIsAutoMoveTextToSpeech = false;
        if (mTextToSpeechManager != null) {
            mTextToSpeechManager.stop();
        }
    }

    private void createTextToSpeechThreadHandler() {
        if (mTextToSpeechThreadHandler == null) {
            // The priority argument is a Process thread priority, and 10 is
            // THREAD_PRIORITY_BACKGROUND.
            HandlerThread hth = new HandlerThread("TextToSpeechThread", 10);
            hth.start();
            mTextToSpeechThreadHandler = new Handler(hth.getLooper());
        }
    }

    private void deleteTextToSpeechThreadHandler() {
        if (mTextToSpeechThreadHandler != null) {
            // quit() discards queued messages, but a runnable that is already running still
            // finishes. Its UI step guards itself with isFinishing and mAutoTextToSpeechMode.
            mTextToSpeechThreadHandler.getLooper().quit();
            if (mTextToSpeechRunnable != null) {
                mTextToSpeechThreadHandler.removeCallbacks(mTextToSpeechRunnable);
            }
            mTextToSpeechRunnable = null;
            mTextToSpeechThreadHandler = null;
        }
    }

    /**
     * This does nothing until createTextToSpeechThreadHandler has run. A pending request is
     * dropped so that only the latest page gets spoken. A fresh start (not continuing) also stops
     * current speech and forgets the reading page.
     */
    private void requestStartTextToSpeechCurrentPage(final boolean isContinue) {
        if (mTextToSpeechThreadHandler == null) {
            return;
        }
        if (mTextToSpeechRunnable != null) {
            mTextToSpeechThreadHandler.removeCallbacks(mTextToSpeechRunnable);
        }
        if (!isContinue) {
            stopTextToSpeech();
            mTextToSpeechReadingPage = -1;
        }

        // The page numbers are captured now, on the calling thread. The worker reads text for
        // these pages, and the UI step compares them with the pages shown by then.
        final int[] pages = mPageView.getCurrentPageNos();
        mTextToSpeechRunnable = new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                if (!mAutoTextToSpeechMode) {
                    return;
                }
                // Text is fetched on the background thread, but speaking and all field updates
                // happen back on the UI thread. speakText must hold at least two entries.
                final String[] speakText = mTextManagerForReadAloud.getText(pages, isContinue);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        mHandler.removeMessages(18);
                        mHandler.sendEmptyMessageDelayed(18, 1000);
                        // Because this is cleared, the next textToSpeechPageMove call only re-arms
                        // auto move and does not turn the page.
                        mAutoPageMoveEnabled = false;
                        // When continuing while mSpeakCurrentPageOnMsgLoaded is set, nothing is
                        // spoken and the flag stays set. Message 18 is still rescheduled and auto
                        // page move is still cleared.
                        if (mSpeakCurrentPageOnMsgLoaded && isContinue) {
                            return;
                        }
                        mSpeakCurrentPageOnMsgLoaded = false;
                        // speak only if the page has not changed while the text was being prepared
                        if (mAutoTextToSpeechMode) {
                            if (Arrays.equals(pages, mPageView.getCurrentPageNos())) {
                                mTextToSpeechReadingPage = mPageView.getCurrentPageNo();
                                // The utterance id is the current time in milliseconds. Only the
                                // first chunk carries it, so only that chunk can be matched
                                // against mCurrentUtteranceId.
                                mCurrentUtteranceId = Long.toString(System.currentTimeMillis());
                                HashMap<String, String> speakParam = new HashMap<String, String>();
                                speakParam.put("utteranceId", mCurrentUtteranceId);

                                mTextToSpeechManager.speak(speakText[0], 1, speakParam);
                                mTextToSpeechManager.speak(speakText[1], 1, null);
                            }
                        }
                    }
                });
            }
        };

        mTextToSpeechThreadHandler.post(mTextToSpeechRunnable);
    }

    private boolean isLanguageAvailable() {
        boolean result = false;
        if (mTextToSpeechManager != null) {
            final Locale locale = mTextToSpeechManager.getLanguage();
            if (locale != null) {
                result = mTextToSpeechManager.isLanguageAvailable(locale);
            }
        }
        return result;
    }

    /**
     * This is idempotent and synchronized with stopWakeLock. The lock has no timeout, so every
     * start path must reach stopWakeLock or the screen stays bright.
     */
    private synchronized void startWakeLock() {
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm
                    .newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK), getPackageName());
            mWakeLock.acquire();
        }
    }

    private synchronized void stopWakeLock() {
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    private void createPDFContentsDecryptThreadHandler() {
        // Only PDF contents use this thread. A delete-all is queued first, so leftover decrypted
        // files are removed before any decrypt request on this looper.
        if (ViewerUtil.isPDFContents() && mPDFContentsDecryptThreadHandler == null) {
            HandlerThread hth = new HandlerThread("PdfContentsDecryptThread", 5);
            hth.start();
            mPDFContentsDecryptThreadHandler = new PdfContentsDecryptHandler(hth.getLooper());
            mPDFContentsDecryptThreadHandler.requestDeleteAllDecryptContents();
        }
    }

    private void deletePDFContentsDecryptThreadHandler() {
        if (mPDFContentsDecryptThreadHandler != null) {
            mPDFContentsDecryptThreadHandler.getLooper().quit();
            mPDFContentsDecryptThreadHandler = null;
        }
    }

    void setPDFHasCover(boolean isHasCover) {
        // Only PDF books are expected here; any other non-null Book throws ClassCastException.
        BookPdf book = (BookPdf) mPageView.getBook();
        if (book != null) {
            book.setHasCover(isHasCover);
        }
    }

    private void updateBookmarkList() {
        BookInfo bookInfo = (BookInfo) Config.getInstance().iget("BookInfo", null);
        // Without a BookInfo the reader cannot continue, so the activity finishes.
        if (bookInfo == null) {
            Log.e("PUBLIS", "ReaderActivity:updateBookmarkListIfNecessary() bookInfo is null");
            finish();
            return;
        }
        ArrayList<BookMarkListItem> bookmark_list = new ArrayList<BookMarkListItem>();
        mDbmgr.getBookMarkPageSafe(bookmark_list, bookInfo.getID());
        bookInfo.setBookMarkList(bookmark_list);
    }

    private void execSpecificPage(final int pageNum) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mPageView.goSpecificPage(pageNum);
            }
        });
    }

    /**
     * The static request field acts as a pending job. While a content sync runs, this retries
     * every 2000 ms. Once handled, the request is cleared even if no BookInfo was available to
     * save it.
     */
    private void registryBookmarkInfo() {
        if (BookMarkDialog.requestRegistryBookmarkInfo == null) {
            mRequestRegistryBookMark.removeMessages(0);
        } else {
            // retry later while a content sync is running
            if (mSyncManager.isSync(SyncConfig.SyncType.CONTENT)) {
                mRequestRegistryBookMark.sendEmptyMessageDelayed(0, 2000);
            } else {
                ArrayList<BookMarkListItem> bookmarkItemList = BookMarkDialog.requestRegistryBookmarkInfo;
                BookInfo bookInfo = BookMarkDialog.getBookInfo();
                if (bookmarkItemList != null && bookInfo != null) {
                    bookInfo.setBookMarkList(bookmarkItemList);
                    MGContentsManager.registryBookmarkInfo(mDbmgr, bookmarkItemList);
                    mDbmgr.setBookMarkNumberSafe(bookInfo.getID(), BookMarkDialog.getBookmarkNum());
                    mSyncManager.requestStartSyncDelayed(SyncConfig.SyncType.CONTENT, 1);
                }
                BookMarkDialog.requestRegistryBookmarkInfo = null;
            }
        }
    }

    private class PdfContentsDecryptHandler extends Handler {
        public static final int MSG_DECRYPT_CONTENT = 1;
        public static final int MSG_DELETE_CONTENT = 2;
        public static final int MSG_DELETE_ALL_CONTENT = 3;

        public PdfContentsDecryptHandler(Looper looper) {
            super(looper);
        }

        /**
         * Removing before sending keeps at most one pending message of each kind.
         */
        public void requestDecryptContents() {
            removeMessages(MSG_DECRYPT_CONTENT);
            sendEmptyMessage(MSG_DECRYPT_CONTENT);
        }

        public void requestDeleteDecryptContents() {
            removeMessages(MSG_DELETE_CONTENT);
            sendEmptyMessage(MSG_DELETE_CONTENT);
        }

        public void requestDeleteAllDecryptContents() {
            removeMessages(MSG_DELETE_ALL_CONTENT);
            sendEmptyMessage(MSG_DELETE_ALL_CONTENT);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DECRYPT_CONTENT: {
                    final BookInfo bookInfo = (BookInfo) Config.getInstance().iget("BookInfo", null);
                    if (bookInfo == null) {
                        Log.e("PUBLIS", "ReaderActivity:decryptContent bookInfo is null");
                        return;
                    }
                    decryptContent(bookInfo);
                    // A delete requested while decrypting wins. The fresh file is removed,
                    // mIsReadyContents becomes false, and the book is not set.
                    if (hasMessages(MSG_DELETE_CONTENT)) {
                        removeMessages(MSG_DELETE_CONTENT);
                        deleteDecryptContents();
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Ready is set even when paused or finishing; only the setBookContents
                            // call is skipped.
                            mIsReadyContents = true;
                            if ((isPaused() && isNeedForceResume()) || isFinishing()) {
                                return;
                            }
                            setBookContents(bookInfo);
                        }
                    });
                    break;
                }
                case MSG_DELETE_CONTENT: {
                    deleteDecryptContents();
                    break;
                }
                case MSG_DELETE_ALL_CONTENT: {
                    deleteAllPdfDecryptContents();
                    break;
                }
                default:
                    break;
            }
        }

        private void deleteAllPdfDecryptContents() {
            BookInfo bookInfo = (BookInfo) Config.getInstance().iget("BookInfo", null);
            if (bookInfo == null) {
                Log.e("PUBLIS", "ReaderActivity:deleteAllPdfDecryptContents bookInfo is null");
                return;
            }
            // Every matching file under tmp/ is removed, whichever book it came from. bookInfo is
            // only checked for null.
            MGFileManager.removeMatcheFiles(MGFileManager.createFileToPathDataDir("tmp/"), ".*.pdf");
        }

        private void deleteDecryptContents() {
            mIsReadyContents = false;
            MGFileManager.removeFile(mContentsName);
        }

        private void decryptContent(final BookInfo bookInfo) {
            // Decryption runs only when the plain file is missing, so an existing file is reused
            // as is.
            if (!MGFileManager.existFile(mContentsName)) {
                final byte[] license = MGContentsManager.loadLicenseRawFile(bookInfo.getID());
                // getBytes() uses the platform default charset.
                final byte[] source = mPbApp.getDeviceId_2().getBytes();
                MGNativeManager.DecryptContentData(license, source, mEncFileName, mContentsName);
            }
        }
    }

    private class NextContentTask extends AsyncTask<String, Void, Long> {
        public static final long RESULT_SUCCESS = 0;
        public static final long RESULT_SUCCESS_TOBECONTINUED = RESULT_SUCCESS + 1;
        public static final long RESULT_FAIL = -1;

        private String mContentId = null;
        protected String mNextId = null;
        protected final Context mContext;
        private final String mDevideId;

        public NextContentTask(Context c) {
            mContext = c;
            // The device id is read once, when the task is created.
            mDevideId = ((PBApplication) getApplication()).getDeviceId_2();
        }

        @Override
        protected Long doInBackground(String... params) {
            // params[0] is the current content id; without it the task fails.
            if (params.length == 0) {
                return RESULT_FAIL;
            }
            mContentId = params[0];

            MGConnectionManager.MGResponse ret = MGConnectionManager.connectGetNextContentId(mContext, mContentId, mDevideId);
            if (ret == null) {
                return RESULT_FAIL;
            }
            int retcode = MGConnectionManager.getResponseStateByCode(ret.code);
            if (retcode == 0) {
                final String nextId = new String(ret.body);

                final MGOnlineContentsListItem item = mCmgr.getContentsListItemByContentIDFromServerIfNecessary(nextId);
                // A next content that is unavailable in the store or locked is treated as failure,
                // and nothing is stored.
                if (item == null || !StoreUtils.isStoreListContentAvailable(item) || StoreConfig.isLockedContents(item)) {
                    return RESULT_FAIL;
                }

                Log.i("PUBLIS", "Next = " + nextId);

                mNextId = nextId;
                return RESULT_SUCCESS;
            }

            // A response state of -1 still counts as success, and "-1" is stored as the next id.
            if (retcode == -1) {
                mNextId = "-1";
                return RESULT_SUCCESS_TOBECONTINUED;
            } else {
                return RESULT_FAIL;
            }
        }

        @Override
        protected void onPostExecute(Long ret) {
            // ret is a Long compared with long constants, so it is unboxed and compared by value.
            if (ret == RESULT_SUCCESS || ret == RESULT_SUCCESS_TOBECONTINUED) {
                mDbmgr.setSubsequentIdForBothContentsTable(mContentId, mNextId);
            }
        }
    }
}
