/*
 * Runs on a background Handler and turns MSG_* messages into book loading, pagination, sheet
 * rendering and point or page lookups. handleMessage dispatches each code to a private method.
 * Results return either through the request's TaskBroker setResult or as ContentOperatorProxy
 * messages posted to the foreground handler. State that the UI side reads (current page, rendered
 * sheet slots, reusable bitmaps, zoom parameters) sits in SharedData, and this class touches it
 * only inside blocks synchronized on that instance. Sheets and lookups yield content only after a
 * book has been set and paginated. The content's change callbacks then keep a mirrored
 * PageNoManager up to date.
 */
package com.talbeza.android.nfbookreader.rendering;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.talbeza.android.nfbookreader.Book;
import com.talbeza.android.nfbookreader.CancellableThread;
import com.talbeza.android.nfbookreader.Index;
import com.talbeza.android.nfbookreader.LinkTarget;
import com.talbeza.android.nfbookreader.PageNoManager;
import com.talbeza.android.nfbookreader.PageProgressionDirection;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.Size2D;
import com.talbeza.android.nfbookreader.TaskBroker;
import com.talbeza.android.nfbookreader.TextAndIndex;

import java.io.Serializable;
import java.util.List;

/**
 * ユーザの操作に従って、表示に必要な機能を呼び出します。
 */
final class ContentOperator
implements Handler.Callback,
    PaginatedContent.ChangeListener
{
    
    /**
     * Codes understood by handleMessage; the payload in obj, arg1 or the Bundle must match the
     * cast used in that code's case.
     */
    public static final int MSG_CURRENT_PAGE_CHANGED         =  1;
    public static final int MSG_RENDER_MAIN_SHEETS           =  2;
    public static final int MSG_RENDER_SCALED_SHEET          =  3;
    public static final int MSG_SET_BOOK                     =  4;
    public static final int MSG_SET_VIEW_SIZE                =  5;
    public static final int MSG_SET_DRAW_GUTTER              =  6;
    public static final int MSG_SET_PREVIEW_ID               =  7;
    public static final int MSG_SET_LOADING_IMAGE            =  8;
    public static final int MSG_SET_LOADING_BG_COLOR         =  9;
    public static final int MSG_SET_ANALYSIS_LISTENER        = 10;
    public static final int MSG_SET_ANOTHER_BG_THREAD        = 11;
    public static final int MSG_PAGINATE                     = 12;
    public static final int MSG_ON_START                     = 13;
    public static final int MSG_ON_STOP                      = 14;
    public static final int MSG_ON_PAUSE                     = 15;
    public static final int MSG_ON_RESUME                    = 16;
    public static final int MSG_ON_DESTROY                   = 17;
    public static final int MSG_REQUEST_REFERENCE            = 18;
    public static final int MSG_RESOLVE_REFERENCE            = 19;
    public static final int MSG_REQUEST_LINK_PATH            = 20;
    public static final int MSG_REQUEST_LINK_TARGET          = 21;
    public static final int MSG_REQUEST_TEXT_AROUND_POINT    = 22;
    public static final int MSG_REQUEST_AOZORA_POSITION      = 23;
    public static final int MSG_REQUEST_INDEX_LIST           = 24;
    public static final int MSG_REQUEST_TEXT                 = 25;
    
    /**
     * Single instance used both as the lock and as the container for values shared across threads;
     * getSharedData hands out this same object.
     */
    private final SharedData            mSharedData     = new SharedData();
    private final Handler               mForegroundHandler;
    /**
     * Square side handed to every SheetImageBuilder, as produced for the display by
     * BitmapAllocator.
     */
    private final int                   mPreferredBitmaplength;
    
    // ユーザの操作を受けて変更される、コンテンツに関する状態
    private       Book                  mBook                        = null;
    /**
     * Compared with equals in setViewSize; a different size discards pagination.
     */
    private       Size2D                mViewSize                    = new Size2D(0, 0);
    private       boolean               mDrawGutter                  = true;
    private       String                mPreviewID                   = null;
    private       Drawable              mLoadingImage                = null;
    private       int                   mLoadingImageBackgroundColor = 0;
    private       PageView.AnalysisListener mAnalysisListener        = null;
    private       CancellableThread     mAnotherBackgroundThread     = null;
    private       PaginatedContent      mContent                     = null;
    /**
     * Handed to callers once and kept as the same object, so clearing content resets it and mirror
     * refreshes it instead of replacing it.
     */
    private final PageNoManager.MirroringPageNoManager mPageNoManager = new PageNoManager.MirroringPageNoManager();
    
    public ContentOperator(Handler forgroundHandler, int bitmapPreferredLength) {
        mForegroundHandler = forgroundHandler;
        mPreferredBitmaplength = bitmapPreferredLength;
    }
    
    /** スレッド間の共有データにアクセスする為の手段を提供します。 */
    public SharedData getSharedData() {
        return mSharedData;
    }
    
    /**
     * PaginatedContentのページ番号管理をミラーしている、
     * ページ番号を管理するオブジェクトへの参照を取得します。
     */
    public PageNoManager getPageNoManager() {
        return mPageNoManager;
    }
    
    @Override
    public boolean handleMessage(Message msg) {
        // Each case casts the payload without checking; a payload of the wrong type fails here
        // with ClassCastException.
        switch (msg.what) {
            case MSG_CURRENT_PAGE_CHANGED:
                currentPageChanged();
                break;
            case MSG_RENDER_MAIN_SHEETS:
                renderMainSheets();
                break;
            case MSG_RENDER_SCALED_SHEET: {
                    // The zoom factor travels in the message Bundle under the key "scale", and the
                    // visible rectangle travels in obj.
                    float scale = msg.getData().getFloat("scale");
                    RectF viewport = (RectF)msg.obj;
                    renderScaledSheet(scale, viewport);
                }
                break;
            case MSG_SET_BOOK:
                setBook((Book)msg.obj);
                break;
            case MSG_SET_VIEW_SIZE:
                setViewSize((Size2D)msg.obj);
                break;
            case MSG_SET_DRAW_GUTTER:
                setDrawGutter( ((Boolean)msg.obj).booleanValue() );
                break;
            case MSG_SET_PREVIEW_ID:
                setPreviewID((String)msg.obj);
                break;
            case MSG_SET_LOADING_IMAGE:
                setLoadingImage((Drawable)msg.obj);
                break;
            case MSG_SET_LOADING_BG_COLOR:
                setLoadingImageBackgroundColor(msg.arg1);
                break;
            case MSG_SET_ANALYSIS_LISTENER:
                setAnalysisListener((PageView.AnalysisListener)msg.obj);
                break;
            case MSG_SET_ANOTHER_BG_THREAD:
                setAnotherBackgroundThread((CancellableThread)msg.obj);
                break;
            case MSG_PAGINATE:
                paginateAndNotify((TaskBroker<Serializable, PageProgressionDirection>) msg.obj);
                break;
            case MSG_ON_START:
                onStart();
                break;
            case MSG_ON_STOP:
                onStop();
                break;
            case MSG_ON_PAUSE:
                onPause();
                break;
            case MSG_ON_RESUME:
                onResume();
                break;
            case MSG_ON_DESTROY:
                onDestroy();
                break;
            case MSG_REQUEST_REFERENCE:
                requestReference((TaskBroker<PointF, Index>) msg.obj);
                break;
            case MSG_RESOLVE_REFERENCE:
                resolveReference((TaskBroker<Serializable, Integer>) msg.obj);
                break;
            case MSG_REQUEST_LINK_PATH:
                requestLinkRects((TaskBroker<PointF, Path>) msg.obj);
                break;
            case MSG_REQUEST_LINK_TARGET:
                requestLinkTarget((TaskBroker<PointF, LinkTarget>) msg.obj);
                break;
            case MSG_REQUEST_TEXT_AROUND_POINT:
                requestTextAroundPoint((TaskBroker<PointF, TextAndIndex>) msg.obj);
                break;
            case MSG_REQUEST_AOZORA_POSITION:
                requestAozoraTextPositionInfo((TaskBroker<PointF, int[]>) msg.obj);
                break;
            case MSG_REQUEST_INDEX_LIST:
                requestIndexList((TaskBroker<?, List<Index>>)msg.obj);
                break;
            case MSG_REQUEST_TEXT:
                requestText((TaskBroker<Integer, String>)msg.obj);
                break;
            default:
                break;
        }
        // Returning false tells the Handler that the message was not consumed, so its own
        // handleMessage also runs.
        return false;
    }
    
    private void currentPageChanged() {
        if (mContent != null) {
            int pageNo;
            synchronized (mSharedData) {
                pageNo = mSharedData.currentPageNo;
            }
            // No effect before pagination, or when no sheet covers the shared current page.
            Sheet targetSheet = mContent.getSheetForPageNo(pageNo);
            if (targetSheet != null) {
                targetSheet.setCurrent();
            }
        }
    }
    
    /**
     * Treats renderedSheets slots 0-2 as a ring: the current sheet sits in currentSheetIndex and
     * its neighbours sit one slot before and after.
     */
    private void renderMainSheets() {
        // currentに当たるpageNo・sheetIndexを取得
        int pageNo, sheetIndex;
        synchronized (mSharedData) {
            pageNo = mSharedData.currentPageNo;
            sheetIndex = mSharedData.currentSheetIndex;
        }
        
        // current以外のpageNo・sheetIndexを決定してrenderSheetする
        RenderedSheet sheet = renderSheet(pageNo, sheetIndex);
        // Neighbour page numbers come from the current sheet's page range, so they are rendered
        // only when the current sheet exists.
        if (sheet != null) {
            // Example: with current slot 0 and a sheet spanning pages 4-5, page 3 goes to slot
            // normalizeIndex(-1) = 2 and page 6 goes to slot 1.
            renderSheet(sheet.minPageNo - 1, normalizeIndex(sheetIndex - 1));
            renderSheet(sheet.maxPageNo + 1, normalizeIndex(sheetIndex + 1));
        }
    }
    private void renderScaledSheet(float scale, RectF viewport) {
        int pageNo;
        synchronized (mSharedData) {
            pageNo = mSharedData.currentPageNo;
        }
        // Uses the extra slot after the ring, so a zoomed image does not overwrite a main sheet.
        renderSheet(pageNo, SharedData.SCALED_SHEET_INDEX, scale, viewport);
    }
    
    private RenderedSheet renderSheet(int pageNo, int sheetIndex) {
        return renderSheet(pageNo, sheetIndex, 1, null);
    }
    
    /**
     * renderedSheetsに参照がない場合のみ、新たにSheetImageを生成・描画し、参照をセットします
     * <br>sheetIndexがSCALED_SHEET_INDEX以外の場合引数のscale,viewportは無視されます
     * @param pageNo 描画するページの番号
     * @param sheetIndex SharedData上における格納位置
     * @param scale sheetIndexがSCALED_SHEET_INDEXの時のみ有効
     * @param viewport sheetIndexがSCALED_SHEET_INDEXの時のみ有効
     * @return 描画に成功或いはすでに描画が済んでいる場合、レンダリングされたRenderedSheetインスタンス、そうでなければnull
     */
    private RenderedSheet renderSheet(int pageNo, int sheetIndex, float scale, RectF viewport) {
        boolean scaledSheet = sheetIndex == SharedData.SCALED_SHEET_INDEX;
        // A scaled render needs a viewport; without one, or without content, nothing is drawn and
        // null is returned.
        if (mContent == null || (scaledSheet && viewport == null)) {
            return null;
        }
        
        // すでに描画されている場合は何もしない
        Bitmap recyclableBitmap = null;
        // Under the lock, an already filled slot is returned as is. Otherwise the slot's reusable
        // bitmap is taken out and cleared from the array before drawing starts outside the lock.
        synchronized (mSharedData) {
            RenderedSheet renderedSheet = mSharedData.renderedSheets[sheetIndex];
            if (renderedSheet != null) {
                return renderedSheet;
            }
            recyclableBitmap = mSharedData.reusableBitmap[sheetIndex];
            mSharedData.reusableBitmap[sheetIndex] = null;
        }
        
        // PaginatedContentからSheetを取り出し
        Sheet sheet = mContent.getSheetForPageNo(pageNo);
        if (sheet == null) {
            // Pages with no sheet, such as those beyond either end, are drawn from a DummySheet
            // sized to the view rather than left empty.
            sheet = new DummySheet(pageNo, 0, mViewSize); // Sheetが無い場合はDummyのSheetを用意
        }
        
        SheetImageBuilder builder = new SheetImageBuilder(sheet);
        builder.setScale(scale);
        builder.setViewport(viewport);
        builder.setPreferredBitmapLength(mPreferredBitmaplength);
        builder.setBitmap(recyclableBitmap);
        builder.setDrawGutter(mDrawGutter);
        RenderedSheet renderedSheet = renderSheet(builder);
        // When drawing fails, the slot stays empty and no new-sheet message is sent.
        if (renderedSheet == null) {
            return null;
        }
        // 描画したものをフィールドに格納
        synchronized (mSharedData) {
            // The image and its zoom parameters are written in one locked block, so anyone holding
            // the lock sees them together.
            mSharedData.renderedSheets[sheetIndex] = renderedSheet;
            if (scaledSheet) {
                mSharedData.scaledSheetScale = scale;
                mSharedData.scaledSheetViewport = viewport;
            }
        }
        // arg1 tells the foreground which slot has just been filled.
        mForegroundHandler.obtainMessage(ContentOperatorProxy.MSG_NEW_RENDERED_SHEET, sheetIndex, 0).sendToTarget();
        return renderedSheet;
    }
    
    /**
     * @param builder SheetImageBuilderインスタンス
     * @return SheetImageBuilderから生成したSheetImageを渡すRenderedSheetインスタンス
     */
    private RenderedSheet renderSheet(SheetImageBuilder builder) {
        SheetImage sheetImage;
        try {
            sheetImage = builder.createSheetImage();
        } catch (OutOfMemoryError error) {
            // An OutOfMemoryError is passed to the foreground as obj instead of propagating; the
            // null result makes the caller store nothing.
            mForegroundHandler.obtainMessage(ContentOperatorProxy.MSG_OUT_OF_MEMORY_ERROR, error).sendToTarget();
            return null;
        }
        float reductionRatio = builder.getBitmapSizeReductionRatio();
        // A reduction ratio below 1 is forwarded with the ratio as obj; a ratio of 1 or more posts
        // nothing.
        if (reductionRatio < 1) {
            mForegroundHandler.obtainMessage(ContentOperatorProxy.MSG_LOW_RESOLUTION_MODE, reductionRatio).sendToTarget();
        }
        RenderedSheet.Builder rsbuilder = new RenderedSheet.Builder();
        // Page range, bounds, orientation, scroll ID and scale setting are copied from the sheet
        // the image was built from, so the result does not depend on the live Sheet.
        Sheet owner = builder.getSheet();
        rsbuilder.sheetImage = sheetImage;
        rsbuilder.minPageNo = owner.getMinPageNo();
        rsbuilder.maxPageNo = owner.getMaxPageNo();
        rsbuilder.pageBounds = owner.getPageBounds();
        rsbuilder.preferredOrientation = owner.getPreferredOrientation();
        rsbuilder.scrollSheetID = owner.getScrollPageID();
        rsbuilder.scaleSetting = owner.getScaleSetting();
        return rsbuilder.build();
    }
    
    private void setBook(Book book) {
        // Clearing first calls finish on the previous book before the field is replaced.
        clearPaginatedContent();
        mBook = book;
    }
    private void setViewSize(Size2D viewSize) {
        // Pagination is laid out for one sheet size (see setSheetSize in paginate), so a different
        // size drops the content, while an equal size keeps it.
        if (!viewSize.equals(mViewSize)) {
            clearPaginatedContent();
            mViewSize = viewSize;
        }
    }
    /**
     * Only affects sheets rendered later; filled slots are returned unchanged by renderSheet.
     */
    private void setDrawGutter(boolean drawGutter) {
        mDrawGutter = drawGutter;
    }
    /**
     * The preview ID, loading image and its background colour are pushed into the book only inside
     * paginate, so changes here wait for the next MSG_PAGINATE.
     */
    private void setPreviewID(String previewID) {
        mPreviewID = previewID;
    }
    private void setLoadingImage(Drawable loadingImage) {
        mLoadingImage = loadingImage;
    }
    private void setLoadingImageBackgroundColor(int bgColor) {
        mLoadingImageBackgroundColor = bgColor;
    }
    private void setAnalysisListener(PageView.AnalysisListener analysisListener) {
        mAnalysisListener = analysisListener;
    }
    private void setAnotherBackgroundThread(CancellableThread anotherBackgroundThread) {
        // The stored thread is cancelled and joined at the start of the next pagination.
        mAnotherBackgroundThread = anotherBackgroundThread;
    }
    /**
     * Finishes the current book and detaches this operator as the old content's listener. It also
     * resets the mirrored page numbers, so the old content's state does not carry over to the next
     * pagination.
     */
    private void clearPaginatedContent() {
        if (mBook != null) {
            mBook.finish();
        }
        if (mContent != null) {
            mContent.setChangeListener(null);
            mContent = null;
        }
        mPageNoManager.reset();
    }
    
    private void paginateAndNotify(TaskBroker<Serializable, PageProgressionDirection> paginateTask) {
        // The other background thread is stopped first, so it cannot run alongside the new
        // pagination.
        cancelAnotherBackgroundThread();
        
        if (mAnalysisListener != null) {
            mAnalysisListener.onAnalysisStarting();
        }
        paginate(paginateTask);
        
        boolean success = mContent != null;
        PageProgressionDirection pageProgressionDirection = success ? mContent.getPageProgressionDirection() : null;
        // The direction is delivered even on failure (as null) or after cancellation, so the task
        // always receives a value.
        paginateTask.setResult(pageProgressionDirection);
        // After cancellation, no analysis callbacks follow for this run.
        if (paginateTask.isCancelled()) {
            return;
        }
        
        // pagination結果、解析を受け取った後にPageViewに通知を行う
        if (mAnalysisListener != null) {
            mAnalysisListener.onMinimalAnalysisFinished(success);
        }
        // If the count is not yet fixed at this point, onWholeAnalysisFinished is sent later by
        // mirrorPageNoManager when the content reports a fixed count.
        callAnalysisListenerIfPageCountIsFixed(success);
    }
    // 必ずBackgroundスレッドから呼び出す
    private void cancelAnotherBackgroundThread() throws AssertionError {
        if (mAnotherBackgroundThread != null) {
            mAnotherBackgroundThread.cancel();
            
            // キャンセルしたスレッドの終了を待つ
            try {
                // join blocks this handler until the cancelled thread ends; an interrupt while
                // waiting is turned into an AssertionError.
                mAnotherBackgroundThread.join();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            mAnotherBackgroundThread = null;
        }
    }
    private void paginate(TaskBroker<Serializable, PageProgressionDirection> paginateTask) {
        // 必ずBackgroundのハンドラから呼び出すこと
        clearPaginatedContent();
        
        // Without a book, mContent stays null, which paginateAndNotify reports as failure.
        if (mBook != null) {
            boolean setupOperationsSucceed = false;
            mBook.setContentsPreviewID(mPreviewID);
            mBook.setLoadingImage(mLoadingImage);
            mBook.setLoadingImageBackgroundColor(mLoadingImageBackgroundColor);
            // Loading, sizing and paginating run in order; the first failing step posts its own
            // error code and skips the rest.
            if (!mBook.load()) {
                mForegroundHandler.sendEmptyMessage(ContentOperatorProxy.MSG_BOOK_LOAD_ERROR);
            } else if (!mBook.setSheetSize(mViewSize.getWidth(), mViewSize.getHeight())) {
                mForegroundHandler.sendEmptyMessage(ContentOperatorProxy.MSG_BOOK_SIZE_ERROR);
            } else {
                mContent = mBook.paginate(paginateTask);
                if (mContent == null) {
                    mForegroundHandler.sendEmptyMessage(ContentOperatorProxy.MSG_BOOK_PAGINATION_ERROR);
                } else {
                    setupOperationsSucceed = true;
                }
            }
            
            // The listener and the page-number mirror are attached only to a non-null content.
            if (setupOperationsSucceed) {
                mContent.setChangeListener(this);
                mPageNoManager.mirror(mContent.getPageNoManager());
            }
        }
    }
    
    // 総ページ数が確定していれば、解析の完了を通知する
    private void callAnalysisListenerIfPageCountIsFixed(boolean success) {
        if (mPageNoManager.pageCountIsFixed()) {
            if (mAnalysisListener != null) {
                mAnalysisListener.onWholeAnalysisFinished(success);
            }
        }
    }
    
    // PaginatedContentのページ番号情報を反映し、総ページ数が新たに確定した場合は通知する
    private void mirrorPageNoManager() {
        // The fixed state is read before mirroring, so the whole-analysis callback fires only on
        // the change from unfixed to fixed and not on later updates.
        boolean fixed = mPageNoManager.pageCountIsFixed();
        mPageNoManager.mirror(mContent.getPageNoManager());
        
        if (!fixed) {
            callAnalysisListenerIfPageCountIsFixed(true);
        }
    }
    
    @Override
    public void newSheetAdded(PaginatedContent content, Sheet newSheet) {
        // Identity comparison ignores callbacks from content that has since been cleared or
        // replaced.
        if (content == mContent) {
            mirrorPageNoManager();
            
            int minPageNo = newSheet.getMinPageNo();
            int maxPageNo = newSheet.getMaxPageNo();
            // The new sheet's first and last page numbers travel as arg1 and arg2.
            mForegroundHandler.obtainMessage(ContentOperatorProxy.MSG_CONTENT_ADDED, minPageNo, maxPageNo).sendToTarget();
        }
    }
    
    @Override
    public void pageCountFixed(PaginatedContent content) {
        if (content == mContent) {
            mirrorPageNoManager();
        }
    }
    
    @Override
    public void sheetContentChanged(PaginatedContent content, Sheet changedSheet) {
        // Unlike newSheetAdded, this does not remirror page numbers; it only posts the changed
        // page range.
        if (content == mContent) {
            int minPageNo = changedSheet.getMinPageNo();
            int maxPageNo = changedSheet.getMaxPageNo();
            mForegroundHandler.obtainMessage(ContentOperatorProxy.MSG_CONTENT_CHANGED, minPageNo, maxPageNo).sendToTarget();
        }
    }
    
    /**
     * The lifecycle messages below are forwarded only when a book is set.
     */
    private void onStart() {
        if (mBook != null) {
            mBook.onStart();
        }
    }
    private void onStop() {
        if (mBook != null) {
            mBook.onStop();
        }
    }
    private void onPause() {
        if (mBook != null) {
            mBook.onPause();
        }
    }
    private void onResume() {
        if (mBook != null) {
            mBook.onResume();
        }
    }
    private void onDestroy() {
        // Only finishes the book; mBook and mContent stay assigned.
        if (mBook != null) {
            mBook.finish();
        }
    }
    
    private Sheet getSheetFromPageNo(int pageNo) {
        return mContent == null ? null : mContent.getSheetForPageNo(pageNo);
    }
    
    private Sheet getCurrentSheet() {
        int currentPageNo;
        synchronized (mSharedData) {
            currentPageNo = mSharedData.currentPageNo;
        }
        return getSheetFromPageNo(currentPageNo);
    }
    
    private void requestReference(TaskBroker<PointF, Index> positionToReference) {
        PointF p = positionToReference.getParameter();
        Index reference = getPermanentReference(p);
        positionToReference.setResult(reference);
    }
    private Index getPermanentReference(PointF position) {
        int currentPageNo;
        synchronized (mSharedData) {
            currentPageNo = mSharedData.currentPageNo;
        }
        Sheet currentSheet = getSheetFromPageNo(currentPageNo);
        // Without a sheet for the current page, the reference falls back to an Index carrying just
        // the page number.
        return currentSheet == null ? new Index(currentPageNo, null, null) : currentSheet.getPermanentReference(position);
    }
    
    private void resolveReference(TaskBroker<Serializable, Integer> referenceToPageNo) {
        Serializable referenceId = referenceToPageNo.getParameter();
        int minPageNo = resolveReference(referenceId);
        referenceToPageNo.setResult(minPageNo);
    }
    private int resolveReference(Serializable referenceId) {
        // Integer.MIN_VALUE is the result when there is no content or no sheet matches the
        // reference.
        int minPageNo = Integer.MIN_VALUE;
        if (mContent != null) {
            Sheet targetSheet = mContent.getSheetForReference(referenceId);
            if (targetSheet != null) {
                minPageNo = targetSheet.getMinPageNo();
            }
        }
        return minPageNo;
    }
    
    private void requestLinkRects(TaskBroker<PointF, Path> request) {
        PointF p = request.getParameter();
        Path linkHighlightPath = getLinkHighlightPath(p);
        request.setResult(linkHighlightPath);
    }
    private Path getLinkHighlightPath(PointF p) {
        Sheet currentSheet = getCurrentSheet();
        // This lookup and those below ask the sheet of the shared current page and give null when
        // there is none.
        return currentSheet == null ? null : currentSheet.getLinkHighlightPath(p);
    }
    private void requestLinkTarget(TaskBroker<PointF, LinkTarget> request) {
        PointF p = request.getParameter();
        LinkTarget linkTarget = getLinkTarget(p);
        request.setResult(linkTarget);
    }
    private LinkTarget getLinkTarget(PointF contentRelativePosition) {
        Sheet targetSheet = getCurrentSheet();
        return targetSheet == null ? null : targetSheet.getLinkTarget(contentRelativePosition);
    }
    
    private void requestTextAroundPoint(TaskBroker<PointF, TextAndIndex> request) {
        PointF p = request.getParameter();
        TextAndIndex textAndIndex = getTextAroundPoint(p);
        request.setResult(textAndIndex);
    }
    private TextAndIndex getTextAroundPoint(PointF position) {
        Sheet currentSheet = getCurrentSheet();
        return currentSheet == null ? null : currentSheet.getTextAroundPoint(position);
    }
    
    private void requestAozoraTextPositionInfo(TaskBroker<PointF, int[]> request) {
        PointF p = request.getParameter();
        int[] info = getAozoraTextPositionInfo(p);
        request.setResult(info);
    }
    private int[] getAozoraTextPositionInfo(PointF position) {
        Sheet currentSheet = getCurrentSheet();
        return currentSheet == null ? null : currentSheet.getAozoraTextPositionInfo(position);
    }
    
    private void requestIndexList(TaskBroker<?, List<Index>> request) {
        List<Index> indexList = getIndexList(request);
        request.setResult(indexList);
    }
    private List<Index> getIndexList(TaskBroker<?, ?> cancellableOperationDispatcher) {
        // The request itself is passed to getIndexList as its dispatcher argument.
        return mContent == null ? null : mContent.getIndexList(cancellableOperationDispatcher);
    }
    
    private void requestText(TaskBroker<Integer, String> request) {
        int pageNo = request.getParameter().intValue();
        String text = getText(pageNo);
        request.setResult(text);
    }
    private String getText(int pageNo) {
        Sheet targetSheet = getSheetFromPageNo(pageNo);
        // A page without a sheet yields an empty string rather than null.
        return targetSheet == null ? "" : targetSheet.getText(pageNo);
    }
    
    /**
     * BackgroundスレッドとUIスレッドが値を共有する為のクラスです。
     * 各フィールドへのアクセスはこのインスタンスで同期を取ります。
     */
    static final class SharedData {
        
        /**
         * Three ring slots hold the previous, current and next sheets. Index 3 is reserved for the
         * scaled sheet, so both arrays have four entries.
         */
        public static final int MAIN_RENDERED_SHEET_COUNT = 3;
        public static final int SCALED_SHEET_INDEX = MAIN_RENDERED_SHEET_COUNT;
        
        /**
         * Starts at Integer.MIN_VALUE; this class only reads it.
         */
        public int currentPageNo = Integer.MIN_VALUE;
        /**
         * Ring slot (0-2) holding the current page's sheet.
         */
        public int currentSheetIndex = 0;
        public final RenderedSheet[] renderedSheets = new RenderedSheet[MAIN_RENDERED_SHEET_COUNT + 1];
        /**
         * Per-slot bitmaps that renderSheet takes out, clears, and offers to SheetImageBuilder for
         * reuse.
         */
        public final Bitmap[] reusableBitmap = new Bitmap[MAIN_RENDERED_SHEET_COUNT + 1];
        /**
         * Meaningful only together with renderedSheets[SCALED_SHEET_INDEX], with which it is
         * written.
         */
        public float scaledSheetScale;
        public RectF scaledSheetViewport;
        
    }
    
    /**
     * sheetIndexを0からMAIN_RENDERED_SHEET_COUNT - 1の範囲に正規化します。
     * <br>負のindexも範囲内に折り返されます。
     * @param sheetIndex 正規化するindexです。
     * @return sheetIndexに合わせた配列に適合するindexを返します。
     */
    public static int normalizeIndex(int sheetIndex) {
        // For negative input, ~x equals -x-1, which gives floor-style wrapping: -1 becomes 2, -3
        // becomes 0 (~(-3) = 2, 2 % 3 = 2, 2 - 2 = 0), and -4 becomes 2. Using ~ instead of
        // negation also keeps Integer.MIN_VALUE from overflowing.
        return sheetIndex >= 0 ? sheetIndex % SharedData.MAIN_RENDERED_SHEET_COUNT
                               : (SharedData.MAIN_RENDERED_SHEET_COUNT - 1) - ((~sheetIndex) % SharedData.MAIN_RENDERED_SHEET_COUNT);
    }
    
}
