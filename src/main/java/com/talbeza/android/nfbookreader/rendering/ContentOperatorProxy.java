/*
 * Drives a background ContentOperator from the main thread: settings and requests go to it as
 * messages through a SuspendableHandler, and its replies come back through mForegroundHandler.
 * Both sides share ContentOperator.SharedData, which holds the rendered sheets, the reusable
 * bitmaps and the current page and sheet index, and every access to it synchronizes on that
 * object. Seeking is a state machine in which each step posts one TaskBroker and waits for that
 * task's done message. Only the task still held in mCurrentSeekTask advances the state; results
 * from cancelled tasks are dropped. Main-sheet and scaled-sheet rendering is only requested while
 * the state is IDLE, so page numbers are settled before anything is drawn.
 */
package com.talbeza.android.nfbookreader.rendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.talbeza.android.nfbookreader.Book;
import com.talbeza.android.nfbookreader.CancellableThread;
import com.talbeza.android.nfbookreader.Index;
import com.talbeza.android.nfbookreader.LinkTarget;
import com.talbeza.android.nfbookreader.LogicalDirection;
import com.talbeza.android.nfbookreader.PageNoManager;
import com.talbeza.android.nfbookreader.PageProgressionDirection;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.Size2D;
import com.talbeza.android.nfbookreader.SuspendableHandler;
import com.talbeza.android.nfbookreader.TaskBroker;
import com.talbeza.android.nfbookreader.TextAndIndex;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.ExecutionException;

public final class ContentOperatorProxy {
    /**
     * Codes handled by mForegroundHandler for seek steps; they only arrive as done messages of
     * TaskBrokers created in this class.
     */
    private static final int MSG_REFERENCE_OBTAINED = 10;
    private static final int MSG_REFERENCE_RESOLVED = 11;

    /**
     * Builds the inclusive run start..end, e.g. start 7 and end 9 give {7, 8, 9}; end equal to
     * start - 1 gives an empty array.
     */
    private static int[] createRangeArray(int start, int end) {
        int[] retval = new int[end - start + 1];
        for (int i = 0; i < retval.length; i++) {
            retval[i] = start + i;
        }
        return retval;
    }

    private final Callback mCallback;
    /**
     * Computed once from the Context and used both by the background operator and by obtainBitmap,
     * so the two size bitmaps the same way.
     */
    private final int mPreferredBitmapLength;
    private final SuspendableHandler mBackgroundHandler;
    /**
     * The operator's own SharedData object, shared by reference with the background thread; lock
     * on it before reading or writing its fields.
     */
    private final ContentOperator.SharedData mSharedData;
    /**
     * Also the operator's object, so its page range reflects the latest pagination done in the
     * background.
     */
    private final PageNoManager mPageNoManager;

    private SeekState mSeekState = SeekState.IDLE;
    /**
     * The one seek task whose completion is acted on; it is replaced or nulled on every state
     * change.
     */
    private TaskBroker<?, ?> mCurrentSeekTask = null;
    /**
     * Reference to land on once pagination finishes; kept across a repagination so the reader
     * stays at the same place in the content.
     */
    private Serializable mTargetReference = null;
    private Book mBook = null;
    /**
     * Starts as 0 x 0, so the first real size passed to setViewSize always differs and triggers
     * pagination.
     */
    private Size2D mViewSize = new Size2D(0, 0);
    private boolean mDrawGutter = true;
    private String mPreviewID = null;
    private Drawable mLoadingImage = null;
    private int mLoadingImageBackgroundColor = 0;
    private PageView.AnalysisListener mAnalysisListener = null;
    private CancellableThread mAnotherBackgroundThread = null;
    private PageProgressionDirection mPageProgressionDirection = PageProgressionDirection.LEFT_TO_RIGHT; // SEEKしない前にページ方向を問い合わせられた場合のデフォルト値
    /**
     * Scale and viewport last requested for the scaled sheet; compared against what SharedData
     * records for the scaled sheet to detect a stale image.
     */
    private float mScale = 1.0f;
    private RectF mViewport = null;

    // ContentOperator からこのクラスへのメッセージ通信用
    static final int MSG_LOW_RESOLUTION_MODE = 1;
    static final int MSG_OUT_OF_MEMORY_ERROR = 2;
    static final int MSG_NEW_RENDERED_SHEET = 3;
    static final int MSG_BOOK_LOAD_ERROR = 4;
    static final int MSG_BOOK_SIZE_ERROR = 5;
    static final int MSG_BOOK_PAGINATION_ERROR = 6;
    /**
     * Private because only this class creates it, as the done message of a pagination task.
     */
    private static final int MSG_BOOK_PAGINATED = 7;
    static final int MSG_CONTENT_ADDED = 8;
    static final int MSG_CONTENT_CHANGED = 9;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this proxy, so
     * replies from the background run on that thread.
     */
    private final Handler mForegroundHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_LOW_RESOLUTION_MODE:
                mCallback.onLowResolutionMode((Float)msg.obj);
                break;
            case MSG_OUT_OF_MEMORY_ERROR:
                mCallback.onOutOfMemoryError((OutOfMemoryError)msg.obj);
                break;
            // arg1 carries the index of the slot in renderedSheets that was just filled.
            case MSG_NEW_RENDERED_SHEET: {
                int sheetIndex = msg.arg1;
                onNewRenderedSheet(sheetIndex);
                break;
            }
            case MSG_BOOK_LOAD_ERROR:
                mCallback.onBookLoadError();
                break;
            case MSG_BOOK_SIZE_ERROR:
                mCallback.onViewSizeError();
                break;
            case MSG_BOOK_PAGINATION_ERROR:
                mCallback.onPaginationError();
                break;
            // msg.obj is the TaskBroker itself, attached with addDoneMessage, so it can be
            // compared with mCurrentSeekTask.
            case MSG_BOOK_PAGINATED: {
                @SuppressWarnings("unchecked")
                TaskBroker<Serializable, PageProgressionDirection> task = (TaskBroker<Serializable, PageProgressionDirection>)msg.obj;
                onContentPaginated(task);
                break;
            }
            // arg1 and arg2 are the affected page range; overlapping main sheets are dropped and
            // rendering is requested again.
            case MSG_CONTENT_ADDED:
            case MSG_CONTENT_CHANGED: {
                int minPageNo = msg.arg1;
                int maxPageNo = msg.arg2;
                invalidateSheetWithPageNo(minPageNo, maxPageNo, true);
                break;
            }
            case MSG_REFERENCE_OBTAINED: {
                @SuppressWarnings("unchecked")
                TaskBroker<Integer, Index> task = (TaskBroker<Integer, Index>)msg.obj;
                onReferenceObtained(task);
                break;
            }
            case MSG_REFERENCE_RESOLVED: {
                @SuppressWarnings("unchecked")
                TaskBroker<Serializable, Integer> task = (TaskBroker<Serializable, Integer>)msg.obj;
                onReferenceResolved(task);
                break;
            }
            }
        }

        private void onNewRenderedSheet(int sheetIndex) {
            // After stop() the handler is inactive, so a late result only frees the sheets and
            // bitmaps instead of being shown.
            if (!mBackgroundHandler.isActive()) {
                clearAllSheetsAndBitmaps();
                return;
            }
            RenderedSheet sheet;
            synchronized (mSharedData) {
                // Validation may drop sheets that no longer fit the current page, so the slot is
                // read only afterwards and can then be null.
                validateAllSheets();
                sheet = mSharedData.renderedSheets[sheetIndex];
                if (sheet == null) {
                    return;
                }

                // A new current sheet makes the zoomed image outdated, and a scaled sheet rendered
                // for an old scale or viewport is discarded; in that second case the discarded
                // sheet must not reach the callback.
                if (shouldInvalidateScaledSheet(sheetIndex)) {
                    invalidateSheetWithIndex(ContentOperator.SharedData.SCALED_SHEET_INDEX);
                    requestRenderScaledSheet();
                    if (sheetIndex == ContentOperator.SharedData.SCALED_SHEET_INDEX) {
                        return;
                    }
                }
            }
            // インデックス 3 は拡大表示用シート
            if (sheetIndex < ContentOperator.SharedData.SCALED_SHEET_INDEX) {
                mCallback.onNewRenderedSheet(sheet);
            } else {
                mCallback.onNewScaledSheet(sheet);
            }
        }

        // True for the current sheet, which the scaled image is drawn from. For the scaled slot it
        // is true when its recorded scale differs, e.g. 1.5 recorded against mScale 2.0, or when a
        // recorded viewport differs from mViewport; with no recorded viewport and equal scale it
        // stays false. Any other main sheet gives false.
        private boolean shouldInvalidateScaledSheet(int sheetIndex) {
            if (sheetIndex == mSharedData.currentSheetIndex) {
                return true;
            }
            if (sheetIndex != ContentOperator.SharedData.SCALED_SHEET_INDEX) {
                return false;
            }
            if (mSharedData.scaledSheetScale != mScale) {
                return true;
            }
            if (mSharedData.scaledSheetViewport == null) {
                return false;
            }
            return !mSharedData.scaledSheetViewport.equals(mViewport);
        }

        // Tasks that were replaced are ignored. A null direction means pagination failed; the
        // callback is told, but the state is left as it is and no seek is made.
        private void onContentPaginated(TaskBroker<Serializable, PageProgressionDirection> task) {
            if (task == mCurrentSeekTask) {
                PageProgressionDirection resultDirection;
                try {
                    resultDirection = task.getUninterruptibly();
                } catch (ExecutionException e) {
                    // An exception from the task is not expected here and is turned into an
                    // AssertionError.
                    throw new AssertionError();
                }
                boolean wasSuccessful = (resultDirection != null);
                if (wasSuccessful) {
                    mPageProgressionDirection = resultDirection;
                }
                mCallback.onPaginationFinished(wasSuccessful);
                if (wasSuccessful) {
                    // With a target reference the next step resolves it to a page; without one the
                    // view goes idle and seeks to the first page.
                    if (mTargetReference != null) {
                        changeStateToResolvingReference(mTargetReference);
                    } else {
                        changeStateToIdle();
                        mCallback.requestSeek(mPageNoManager.getMinPageNo());
                    }
                }
            }
        }

        // Finishes REQUESTING_REFERENCE: the index describing the current position becomes the
        // first-sheet reference for the new pagination, and a null index paginates with no target,
        // which ends on the first page.
        private void onReferenceObtained(TaskBroker<Integer, Index> task) {
            if (task == mCurrentSeekTask) {
                Index index;
                try {
                    index = task.getUninterruptibly();
                } catch (ExecutionException e) {
                    throw new AssertionError(e);
                }
                changeStateToPaginating(index == null ? null : index.mPageReference);
            }
        }

        // Finishes RESOLVING_REFERENCE with the page number found for the target reference.
        private void onReferenceResolved(TaskBroker<Serializable, Integer> task) {
            if (task == mCurrentSeekTask) {
                int pageNo;
                try {
                    pageNo = task.getUninterruptibly();
                } catch (ExecutionException e) {
                    throw new AssertionError(e);
                }
                // Clamps into the paginated range, e.g. with pages 1 to 120 a result of 150
                // becomes 120 and -3 becomes 1.
                pageNo = Math.max(pageNo, mPageNoManager.getMinPageNo());
                pageNo = Math.min(pageNo, mPageNoManager.getMaxPageNo());

                // The state goes to IDLE before the seek request, since render requests are only
                // sent while IDLE.
                changeStateToIdle();
                mCallback.requestSeek(pageNo);
            }
        }
    };

    /**
     * Both arguments are required and a null one throws NullPointerException. The operator gets
     * mForegroundHandler so it can post replies, and start() must run before its handler starts.
     */
    public ContentOperatorProxy(final Context context, final Callback callback) {
        if (context == null) {
            throw new NullPointerException();
        }
        if (callback == null) {
            throw new NullPointerException();
        }

        mCallback = callback;
        mPreferredBitmapLength = BitmapAllocator.computePreferredLength(context);
        final ContentOperator backgroundOperator = new ContentOperator(mForegroundHandler, mPreferredBitmapLength);
        mBackgroundHandler = new SuspendableHandler(backgroundOperator, "ContentOperator");
        mSharedData = backgroundOperator.getSharedData();
        mPageNoManager = backgroundOperator.getPageNoManager();
    }

    public void start() {
        // The handler starts first so the render request has somewhere to go; the request is only
        // sent while IDLE.
        mBackgroundHandler.start();
        requestRenderMainSheets();
    }

    public void stop() {
        // The seek task is cancelled and all bitmaps are freed before the background handler
        // stops, so nothing further is queued for it.
        stopCurrentSeekTask();
        clearAllSheetsAndBitmaps();
        mBackgroundHandler.stop();
    }

    /**
     * Invalidating the sheets moves their bitmaps into reusableBitmap, so the loop that follows
     * recycles those too and leaves every slot empty.
     */
    private void clearAllSheetsAndBitmaps() {
        synchronized (mSharedData) {
            invalidateAllSheets(false);
            for (int i = 0; i < mSharedData.reusableBitmap.length; i++) {
                Bitmap bitmap = mSharedData.reusableBitmap[i];
                if (bitmap != null) {
                    bitmap.recycle();
                }
                mSharedData.reusableBitmap[i] = null;
            }
        }
    }

    public boolean gutterIsDrawn() {
        return mDrawGutter;
    }

    public void setGutterIsDrawn(boolean drawGutter) {
        mDrawGutter = drawGutter;

        // Any queued message of the same kind is removed first, so only the latest value reaches
        // the background; the same pattern holds for the setters below.
        mBackgroundHandler.removeMessages(ContentOperator.MSG_SET_DRAW_GUTTER);
        mBackgroundHandler.sendMessage(ContentOperator.MSG_SET_DRAW_GUTTER, drawGutter);
    }

    public String getPreviewID() {
        return mPreviewID;
    }

    public void setPreviewID(String previewID) {
        mPreviewID = previewID;

        mBackgroundHandler.removeMessages(ContentOperator.MSG_SET_PREVIEW_ID);
        mBackgroundHandler.sendMessage(ContentOperator.MSG_SET_PREVIEW_ID, previewID);
    }

    public Drawable getLoadingImage() {
        return mLoadingImage;
    }

    public void setLoadingImage(Drawable image) {
        mLoadingImage = image;

        mBackgroundHandler.removeMessages(ContentOperator.MSG_SET_LOADING_IMAGE);
        mBackgroundHandler.sendMessage(ContentOperator.MSG_SET_LOADING_IMAGE, image);
    }

    public int getLoadingImageBackgroundColor() {
        return mLoadingImageBackgroundColor;
    }
    public void setLoadingImageBackgroundColor(int color) {
        mLoadingImageBackgroundColor = color;
        mBackgroundHandler.removeMessages(ContentOperator.MSG_SET_LOADING_BG_COLOR);
        // The colour travels in arg1 rather than in obj.
        mBackgroundHandler.sendMessage(ContentOperator.MSG_SET_LOADING_BG_COLOR, color, 0);
    }

    public PageView.AnalysisListener getAnalysisListener() {
        return mAnalysisListener;
    }

    public void setAnalysisListener(PageView.AnalysisListener listener) {
        mAnalysisListener = listener;
        mBackgroundHandler.removeMessages(ContentOperator.MSG_SET_ANALYSIS_LISTENER);
        mBackgroundHandler.sendMessage(ContentOperator.MSG_SET_ANALYSIS_LISTENER, listener);
    }

    public CancellableThread getAnotherBackgroundThread() {
        return mAnotherBackgroundThread;
    }

    public void setAnotherBackgroundThread(CancellableThread thread) {
        mAnotherBackgroundThread = thread;
        mBackgroundHandler.removeMessages(ContentOperator.MSG_SET_ANOTHER_BG_THREAD);
        mBackgroundHandler.sendMessage(ContentOperator.MSG_SET_ANOTHER_BG_THREAD, thread);
    }

    public PageNoManager getPageNoManager() {
        return mPageNoManager;
    }

    /**
     * Integer.MIN_VALUE is rejected outright; otherwise the range is inclusive, e.g. with pages 1
     * to 10 both 1 and 10 are valid and 0 is not.
     */
    public boolean isValidPageNo(int pageNo) {
        if (pageNo == Integer.MIN_VALUE) {
            return false;
        }
        int minPageNo = mPageNoManager.getMinPageNo();
        int maxPageNo = mPageNoManager.getMaxPageNo();
        return minPageNo <= pageNo && pageNo <= maxPageNo;
    }

    public PageProgressionDirection getPageProgressionDirection() {
        // Left-to-right until a pagination succeeds and reports the real direction.
        return mPageProgressionDirection;
    }

    public Size2D getViewSize() {
        return mViewSize;
    }

    // メインスレッドから呼び出す
    public void setViewSize(Size2D viewSize) {
        // viewSize must not be null; an equal size does nothing, so repeated layouts do not
        // repaginate.
        if (!viewSize.equals(mViewSize)) {
            mViewSize = viewSize;
            repaginate();
        }
    }

    public Book getBook() {
        return mBook;
    }

    public void openContent(Book book, Serializable referenceOfFirstSheet) {
        // The book is sent before pagination starts, so the pagination message queued behind it
        // works on this book; a null reference ends on the first page.
        mBook = book;

        mBackgroundHandler.removeMessages(ContentOperator.MSG_SET_BOOK);
        mBackgroundHandler.sendMessage(ContentOperator.MSG_SET_BOOK, book);

        invalidateAllSheets(false);
        changeStateToPaginating(referenceOfFirstSheet);
    }

    // メインスレッドから呼び出す
    public void repaginate() {
        // Sheets are dropped without a render request, since rendering waits for IDLE anyway.
        invalidateAllSheets(false);
        switch (mSeekState) {
        // Already capturing the position, and that step leads into pagination by itself.
        case REQUESTING_REFERENCE:
            // no-op
            break;
        // Pagination restarts with the same target, so the pending seek is kept.
        case PAGINATING:
        case RESOLVING_REFERENCE:
            changeStateToPaginating(mTargetReference);
            break;
        // The current position is captured first so the reader stays at the same content after the
        // page numbers change.
        case IDLE:
            changeStateToRequestingReference();
            break;
        default:
            break;
        }
    }

    /**
     * The new values are stored before comparing, so a render request carries them; a null
     * viewport is allowed and only clears the scaled sheet, since requestRenderScaledSheet sends
     * nothing without a viewport.
     */
    public void setScaleAndViewport(float scale, RectF viewport) {
        float oldScale = mScale;
        RectF oldViewport = mViewport;

        mScale = scale;
        mViewport = viewport;

        if (scale != oldScale || !equals(viewport, oldViewport)) {
            synchronized (mSharedData) {
                invalidateSheetWithIndex(ContentOperator.SharedData.SCALED_SHEET_INDEX);
            }
            requestRenderScaledSheet();
        }
    }

    /**
     * Null-safe comparison: two nulls are equal and null never equals a rectangle.
     */
    private boolean equals(RectF a, RectF b) {
        return a == null ? b == null : a.equals(b);
    }

    public int getCurrentPageNo() {
        synchronized (mSharedData) {
            return mSharedData.currentPageNo;
        }
    }

    /**
     * An invalid page returns false and changes nothing. Otherwise the background is told the page
     * changed and every main sheet is dropped and re-requested.
     */
    private boolean setCurrentPageNo(int currentPageNo) {
        if (!isValidPageNo(currentPageNo)) {
            return false;
        }
        synchronized (mSharedData) {
            mSharedData.currentPageNo = currentPageNo;

            mBackgroundHandler.sendEmptyMessage(ContentOperator.MSG_CURRENT_PAGE_CHANGED);
            invalidateAllSheets(true);
        }
        return true;
    }

    /**
     * Pages shown on the current sheet, e.g. a sheet spanning 7 to 8 gives {7, 8}; before that
     * sheet is rendered only the current page is returned.
     */
    public int[] getCurrentPageNos() {
        synchronized (mSharedData) {
            RenderedSheet sheet = mSharedData.renderedSheets[mSharedData.currentSheetIndex];
            if (sheet == null) {
                return new int[] {mSharedData.currentPageNo};
            }
            return createRangeArray(sheet.minPageNo, sheet.maxPageNo);
        }
    }

    /**
     * While capturing the position the captured reference is superseded, so pagination starts
     * straight away with the new one. During pagination only the target changes, and
     * onContentPaginated resolves it later. Otherwise it is resolved now.
     */
    public void seekByReference(Serializable reference) {
        switch (mSeekState) {
        case REQUESTING_REFERENCE:
            changeStateToPaginating(reference);
            break;
        case PAGINATING:
            mTargetReference = reference;
            break;
        case RESOLVING_REFERENCE:
        case IDLE:
            changeStateToResolvingReference(reference);
            break;
        default:
            break;
        }
    }

    /**
     * Refused with false while page numbers are not settled. In the other states any pending seek
     * is dropped even when the page then turns out invalid.
     */
    public boolean seekByPageNo(int pageNo) {
        switch (mSeekState) {
        case REQUESTING_REFERENCE:
            // no-op
            return false;
        case PAGINATING:
            // no-op
            return false;
        case RESOLVING_REFERENCE:
        case IDLE:
            changeStateToIdle();
            return setCurrentPageNo(pageNo);
        default:
            throw new AssertionError();
        }
    }

    /**
     * Returns null while the current sheet is not rendered, so callers can tell "unknown" from "no
     * neighbour".
     */
    public Boolean hasNeighborSheet(LogicalDirection dir) {
        return checkOrSwitchToNeighborSheet(dir, false /* doSwitch */);
    }

    public boolean switchToNeighborSheet(LogicalDirection dir) {
        Boolean success = checkOrSwitchToNeighborSheet(dir, true /* doSwitch */);
        return success != null && success;
    }

    /**
     * FORWARD targets the page after the current sheet and the next slot, BACKWARD the page before
     * it and the previous slot. For example a sheet spanning pages 5 to 6 in slot 1 gives page 7
     * and slot 2 going forward, after ContentOperator.normalizeIndex. A page outside the valid
     * range gives false.
     */
    private Boolean checkOrSwitchToNeighborSheet(LogicalDirection dir, boolean doSwitch) {
        RenderedSheet currentSheet;

        synchronized (mSharedData) {
            int currentSheetIndex = mSharedData.currentSheetIndex;
            currentSheet = mSharedData.renderedSheets[currentSheetIndex];
            if (currentSheet == null) {
                return null;
            }

            int currentPageNo;
            int neighborSheetIndex;

            switch (dir) {
            case FORWARD:
                currentPageNo = currentSheet.maxPageNo + 1;
                neighborSheetIndex = currentSheetIndex + 1;
                break;
            case BACKWARD:
                currentPageNo = currentSheet.minPageNo - 1;
                neighborSheetIndex = currentSheetIndex - 1;
                break;
            default:
                throw new AssertionError();
            }

            if (!isValidPageNo(currentPageNo)) {
                return false;
            }

            neighborSheetIndex = ContentOperator.normalizeIndex(neighborSheetIndex);

            if (!doSwitch) {
                return true;
            }

            // The current page and slot are updated together under the lock, so readers never see
            // one without the other.
            mSharedData.currentPageNo = currentPageNo;
            mSharedData.currentSheetIndex = neighborSheetIndex;

            mBackgroundHandler.sendEmptyMessage(ContentOperator.MSG_CURRENT_PAGE_CHANGED);

            // Sheets that no longer sit next to the new current sheet are dropped and rendering is
            // requested again.
            validateAllSheets();

            return true;
        }
    }

    /**
     * The sheet is read under the lock but used outside it; null while the current sheet is not
     * rendered.
     */
    public Rect computeNeighborPageBounds(LogicalDirection direction, int x, int y) {
        RenderedSheet sheet;
        synchronized (mSharedData) {
            sheet = mSharedData.renderedSheets[mSharedData.currentSheetIndex];
        }
        return sheet == null ? null : sheet.computeNeighborPageBounds(direction, x, y, mPageProgressionDirection);
    }

    /**
     * cancel(false) does not interrupt running work; a late done message is ignored because its
     * task no longer equals mCurrentSeekTask.
     */
    private void stopCurrentSeekTask() {
        if (mCurrentSeekTask != null) {
            mCurrentSeekTask.cancel(false);
            mCurrentSeekTask = null;
        }
    }

    /**
     * The task takes no input and asks the background for a reference to the current position; its
     * result arrives as MSG_REFERENCE_OBTAINED.
     */
    private void changeStateToRequestingReference() {
        stopCurrentSeekTask();

        mSeekState = SeekState.REQUESTING_REFERENCE;
        mTargetReference = null;

        mCurrentSeekTask = new TaskBroker<>(null);
        mCurrentSeekTask.addDoneMessage(mForegroundHandler.obtainMessage(MSG_REFERENCE_OBTAINED, mCurrentSeekTask));
        mBackgroundHandler.sendMessage(ContentOperator.MSG_REQUEST_REFERENCE, mCurrentSeekTask);
    }

    /**
     * The callback is told before any message is sent. The current view size is queued ahead of
     * the pagination message, so pagination uses it, and any older size or pagination message
     * still queued is removed.
     */
    private void changeStateToPaginating(Serializable referenceOfFirstSheet) {
        stopCurrentSeekTask();

        mSeekState = SeekState.PAGINATING;
        mTargetReference = referenceOfFirstSheet;

        mCallback.onPaginationStarting();

        mBackgroundHandler.removeMessages(ContentOperator.MSG_SET_VIEW_SIZE);
        mBackgroundHandler.sendMessage(ContentOperator.MSG_SET_VIEW_SIZE, mViewSize);

        mCurrentSeekTask = new TaskBroker<>(referenceOfFirstSheet);
        mCurrentSeekTask.addDoneMessage(mForegroundHandler.obtainMessage(MSG_BOOK_PAGINATED, mCurrentSeekTask));

        mBackgroundHandler.removeMessages(ContentOperator.MSG_PAGINATE);
        mBackgroundHandler.sendMessage(ContentOperator.MSG_PAGINATE, mCurrentSeekTask);
    }

    /**
     * The reference is the task input, and the page found for it arrives as
     * MSG_REFERENCE_RESOLVED.
     */
    private void changeStateToResolvingReference(Serializable reference) {
        stopCurrentSeekTask();

        mSeekState = SeekState.RESOLVING_REFERENCE;
        mTargetReference = reference;

        mCurrentSeekTask = new TaskBroker<>(reference);
        mCurrentSeekTask.addDoneMessage(mForegroundHandler.obtainMessage(MSG_REFERENCE_RESOLVED, mCurrentSeekTask));
        mBackgroundHandler.sendMessage(ContentOperator.MSG_RESOLVE_REFERENCE, mCurrentSeekTask);
    }

    /**
     * Clears the target, so a later repagination starts by capturing the position again.
     */
    private void changeStateToIdle() {
        stopCurrentSeekTask();

        mSeekState = SeekState.IDLE;
        mTargetReference = null;
        mCurrentSeekTask = null;
    }

    // メインスレッドから呼び出す
    private boolean validateAllSheets() {
        // Callers hold the mSharedData lock. The current sheet must contain the current page; if
        // not, the neighbours are not checked, because their expected pages come from that sheet.
        int currentPageNo = mSharedData.currentPageNo;
        int currentSheetIndex = mSharedData.currentSheetIndex;

        boolean valid = validateMainSheet(currentSheetIndex, currentPageNo);
        if (!valid) {
            requestRenderMainSheets();
            return false;
        }

        RenderedSheet currentSheet = mSharedData.renderedSheets[currentSheetIndex];
        // The neighbours must hold the adjacent pages, e.g. for a current sheet spanning 5 to 6
        // the next slot must contain 7 and the previous slot 4. The &= keeps both calls, so both
        // neighbours are checked and dropped when stale.
        valid &= validateMainSheet(currentSheetIndex + 1, currentSheet.maxPageNo + 1);
        valid &= validateMainSheet(currentSheetIndex - 1, currentSheet.minPageNo - 1);
        if (!valid) {
            requestRenderMainSheets();
        }
        return valid;
    }

    // メインスレッドから呼び出す
    private boolean validateMainSheet(int sheetIndex, int pageNo) {
        // A missing sheet or one not containing the page counts as invalid; dropping it frees its
        // slot for a new render.
        sheetIndex = ContentOperator.normalizeIndex(sheetIndex);
        RenderedSheet sheet = mSharedData.renderedSheets[sheetIndex];
        if (sheet == null || !sheet.containsPageNo(pageNo)) {
            invalidateSheetWithIndex(sheetIndex);
            return false;
        }
        return true;
    }

    // メインスレッドから呼び出す
    public void invalidateAllSheets(boolean requestRendering) {
        // The full int range overlaps every sheet, so every main sheet is dropped.
        invalidateSheetWithPageNo(Integer.MIN_VALUE, Integer.MAX_VALUE, requestRendering);
    }
    /**
     * A sheet overlaps when its range meets [minPageNo, maxPageNo], e.g. a sheet spanning 5 to 6
     * and a change covering 6 to 9. Empty slots also count, so rendering is requested whenever any
     * slot is empty.
     */
    private void invalidateSheetWithPageNo(int minPageNo, int maxPageNo, boolean requestRendering) {
        boolean invalidated = false;
        synchronized (mSharedData) {
            // メインシート (インデックス 0〜2) のみ対象
            for (int i = 0; i < ContentOperator.SharedData.MAIN_RENDERED_SHEET_COUNT; i++) {
                RenderedSheet sheet = mSharedData.renderedSheets[i];
                if (sheet == null || sheet.minPageNo <= maxPageNo && sheet.maxPageNo >= minPageNo) {
                    invalidateSheetWithIndex(i);
                    invalidated = true;
                }
            }
        }

        if (requestRendering && invalidated) {
            requestRenderMainSheets();
        }
    }

    // メインスレッドから呼び出す
    private void invalidateSheetWithIndex(int sheetIndex) {
        // Callers hold the mSharedData lock. The sheet's bitmap is kept in the same slot of
        // reusableBitmap for the next render.
        RenderedSheet sheet = mSharedData.renderedSheets[sheetIndex];
        if (sheet != null) {
            mSharedData.reusableBitmap[sheetIndex] = sheet.sheetImage.recycle();
            mSharedData.renderedSheets[sheetIndex] = null;
            // The scaled image is drawn from the current sheet, so it goes too, and the callback
            // learns that the visible sheet is gone.
            if (sheetIndex == mSharedData.currentSheetIndex) {
                invalidateSheetWithIndex(ContentOperator.SharedData.SCALED_SHEET_INDEX);
                mCallback.onCurrentSheetInvalidated();
            } else if (sheetIndex == ContentOperator.SharedData.SCALED_SHEET_INDEX) {
                // Clears the recorded scale and viewport along with the scaled sheet.
                mSharedData.scaledSheetScale = 0;
                mSharedData.scaledSheetViewport = null;
            }
        }
    }

    // メインスレッドから呼び出す
    private void requestRenderMainSheets() {
        // Any queued request is removed, so at most one waits; outside IDLE none is sent and
        // rendering waits until a seek finishes.
        mBackgroundHandler.removeMessages(ContentOperator.MSG_RENDER_MAIN_SHEETS);
        if (mSeekState == SeekState.IDLE) {
            mBackgroundHandler.sendEmptyMessage(ContentOperator.MSG_RENDER_MAIN_SHEETS);
        }
    }

    // メインスレッドから呼び出す
    private void requestRenderScaledSheet() {
        // The viewport travels in obj and the scale in the data bundle under "scale".
        mBackgroundHandler.removeMessages(ContentOperator.MSG_RENDER_SCALED_SHEET);
        if (mSeekState != SeekState.IDLE || mViewport == null) {
            return;
        }

        Message msg = Message.obtain();
        msg.what = ContentOperator.MSG_RENDER_SCALED_SHEET;
        msg.obj = mViewport;
        msg.getData().putFloat("scale", mScale);
        mBackgroundHandler.sendMessage(msg);
    }

    /**
     * True while any main slot is still empty.
     */
    public boolean isRendering() {
        synchronized (mSharedData) {
            for (int i = 0; i < ContentOperator.SharedData.MAIN_RENDERED_SHEET_COUNT; i++) {
                if (mSharedData.renderedSheets[i] == null) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * True only during pagination, not while capturing or resolving a reference.
     */
    public boolean isPaginating() {
        return mSeekState == SeekState.PAGINATING;
    }

    /**
     * The slots before and after the current one go through ContentOperator.normalizeIndex; any of
     * these getters may return null for an unrendered slot.
     */
    public RenderedSheet getPreviousSheet() {
        synchronized (mSharedData) {
            int index = mSharedData.currentSheetIndex - 1;
            index = ContentOperator.normalizeIndex(index);
            return mSharedData.renderedSheets[index];
        }
    }

    public RenderedSheet getCurrentSheet() {
        synchronized (mSharedData) {
            int index = mSharedData.currentSheetIndex;
            return mSharedData.renderedSheets[index];
        }
    }

    public RenderedSheet getNextSheet() {
        synchronized (mSharedData) {
            int index = mSharedData.currentSheetIndex + 1;
            index = ContentOperator.normalizeIndex(index);
            return mSharedData.renderedSheets[index];
        }
    }

    public RenderedSheet getScaledSheet() {
        synchronized (mSharedData) {
            return mSharedData.renderedSheets[ContentOperator.SharedData.SCALED_SHEET_INDEX];
        }
    }

    /**
     * Drops the scaled sheet so its bitmap lands in the scaled slot, takes that bitmap out, and
     * lets BitmapAllocator size it for the view. On OutOfMemoryError the old bitmap is returned if
     * it is still usable, otherwise null.
     */
    public Bitmap obtainBitmap() {
        Bitmap bitmap;
        synchronized (mSharedData) {
            invalidateSheetWithIndex(ContentOperator.SharedData.SCALED_SHEET_INDEX);
            bitmap = mSharedData.reusableBitmap[ContentOperator.SharedData.SCALED_SHEET_INDEX];
            mSharedData.reusableBitmap[ContentOperator.SharedData.SCALED_SHEET_INDEX] = null;
        }

        try {
            bitmap = BitmapAllocator.allocate(mViewSize, mPreferredBitmapLength, bitmap);
        } catch (OutOfMemoryError e) {
            if (bitmap == null || bitmap.isRecycled()) {
                bitmap = null;
            }
        }
        return bitmap;
    }

    /**
     * Null or recycled bitmaps are ignored; a bitmap already in the scaled slot is recycled, since
     * the slot holds only one.
     */
    public void reclaimBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        synchronized (mSharedData) {
            Bitmap oldBitmap = mSharedData.reusableBitmap[ContentOperator.SharedData.SCALED_SHEET_INDEX];
            if (oldBitmap != null) {
                oldBitmap.recycle();
            }
            mSharedData.reusableBitmap[ContentOperator.SharedData.SCALED_SHEET_INDEX] = bitmap;
        }
    }

    // 問い合わせ系。メインスレッドから使用する
    public void requestCaptionedPermanentReference(TaskBroker<PointF, Index> broker) {
        // These queries only forward the broker; the answer is delivered through the broker and
        // the seek state is not touched. This one uses the same message as the seek step but with
        // a point as input.
        mBackgroundHandler.sendMessage(ContentOperator.MSG_REQUEST_REFERENCE, broker);
    }

    public void requestPageNo(TaskBroker<Serializable, Integer> broker) {
        mBackgroundHandler.sendMessage(ContentOperator.MSG_RESOLVE_REFERENCE, broker);
    }

    public void requestLinkHighlightPath(TaskBroker<PointF, Path> broker) {
        mBackgroundHandler.sendMessage(ContentOperator.MSG_REQUEST_LINK_PATH, broker);
    }

    public void requestLinkTarget(TaskBroker<PointF, LinkTarget> broker) {
        mBackgroundHandler.sendMessage(ContentOperator.MSG_REQUEST_LINK_TARGET, broker);
    }

    public void requestText(TaskBroker<Integer, String> broker) {
        mBackgroundHandler.sendMessage(ContentOperator.MSG_REQUEST_TEXT, broker);
    }

    public void requestTextAroundPoint(TaskBroker<PointF, TextAndIndex> broker) {
        mBackgroundHandler.sendMessage(ContentOperator.MSG_REQUEST_TEXT_AROUND_POINT, broker);
    }

    public void requestAozoraTextPositionInfo(TaskBroker<PointF, int[]> broker) {
        mBackgroundHandler.sendMessage(ContentOperator.MSG_REQUEST_AOZORA_POSITION, broker);
    }

    public void requestIndexList(TaskBroker<?, List<Index>> broker) {
        mBackgroundHandler.sendMessage(ContentOperator.MSG_REQUEST_INDEX_LIST, broker);
    }

    /**
     * Lifecycle events are only forwarded to the background operator.
     */
    public void onStart() {
        mBackgroundHandler.sendEmptyMessage(ContentOperator.MSG_ON_START);
    }

    public void onStop() {
        mBackgroundHandler.sendEmptyMessage(ContentOperator.MSG_ON_STOP);
    }

    public void onPause() {
        mBackgroundHandler.sendEmptyMessage(ContentOperator.MSG_ON_PAUSE);
    }

    public void onResume() {
        mBackgroundHandler.sendEmptyMessage(ContentOperator.MSG_ON_RESUME);
    }

    public void onDestory() {
        mBackgroundHandler.sendEmptyMessage(ContentOperator.MSG_ON_DESTROY);
    }

    /**
     * REQUESTING_REFERENCE captures the position, PAGINATING waits for new page numbers,
     * RESOLVING_REFERENCE turns the target into a page, and IDLE allows rendering.
     */
    private enum SeekState {
        REQUESTING_REFERENCE,
        PAGINATING,
        RESOLVING_REFERENCE,
        IDLE
    }

    /**
     * Most methods run from mForegroundHandler; onPaginationStarting and onCurrentSheetInvalidated
     * can also run directly inside calls made on this proxy.
     */
    public interface Callback {
        void onLowResolutionMode(float scale);
        void onOutOfMemoryError(OutOfMemoryError e);
        void onBookLoadError();
        void onViewSizeError();
        void onPaginationStarting();
        void onPaginationFinished(boolean wasSuccessful);
        void onPaginationError();
        void onCurrentSheetInvalidated();
        void onNewRenderedSheet(RenderedSheet sheet);
        void onNewScaledSheet(RenderedSheet sheet);
        void requestSeek(int pageNo);
    }
}
