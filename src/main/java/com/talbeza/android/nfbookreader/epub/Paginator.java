/*
 * Starter collects the inputs and picks OMFAdvancedPaginator when the parameter has an OMF view
 * type, or StandardPaginator otherwise. The paginator is built on the calling thread, and its
 * start is posted to the web view thread's looper. The caller gets the paginator's result broker
 * back at once and waits there for the PaginatedContent. isCancelled lets subclasses poll the
 * optional canceller.
 */
package com.talbeza.android.nfbookreader.epub;

import android.os.Handler;
import android.os.Looper;

import com.talbeza.android.nfbookreader.TaskBroker;
import com.talbeza.android.nfbookreader.rendering.PaginatedContent;
import com.talbeza.util.epub.EPUBPublication;
import com.talbeza.util.epub.PageProgressionDirection;

import java.util.List;

/**
 * Base of paginators. A paginator is created and started on the web view thread by Starter.
 */
abstract class Paginator {

    /**
     * Fill the public fields before calling start. The constructor below lists the ones that must
     * be non-null.
     */
    public static final class Starter {

        public RenderingController renderingController;
        public TaskBroker<?, ?> canceller; // may be null
        public EPUBPublication publication;
        public List<Chapter> chapters;
        public PageProgressionDirection preferredDirection;
        public String startReference;
        public int maxPageCount;
        public PaginationParameter parameter;
        public Cache cache;
        public int backgroundColor;
        public LoadingImage.Builder loadingImageBuilder;
        public DropShadowSet dropShadowSet;

        /**
         * The paginator is constructed on the caller's thread, so a missing required field throws
         * here before anything is posted. The broker is returned before start has run.
         */
        public TaskBroker<?, PaginatedContent> start() {
            final Paginator paginator = createPaginator();
            Looper looper = RenderingController.getWebViewThreadLooper();
            Handler handler = new Handler(looper);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    paginator.start();
                }
            });
            return paginator.mResultReturner;
        }

        private Paginator createPaginator() {
            // A non-null view type marks OMF mode, because PaginationParameter keeps it only in
            // that mode.
            return (parameter.omfPageViewType != null ?
                    new OMFAdvancedPaginator(this) : new StandardPaginator(this));
        }

    }

    private final TaskBroker<?, ?> mCanceller;
    /**
     * Captured when the paginator is constructed, which is on the thread that called
     * Starter.start. It is null if that thread has no looper.
     */
    protected final Looper mForegroundLooper = Looper.myLooper();
    protected final RenderingController mRenderingController;
    /**
     * Created with a null parameter. It is the broker that Starter.start hands to the caller.
     */
    protected final TaskBroker<?, PaginatedContent> mResultReturner = new TaskBroker<Object, PaginatedContent>(null);
    protected final EPUBPublication mPublication;
    protected final List<Chapter> mChapters;
    protected final PageProgressionDirection mPreferredDirection;
    protected final PaginationParameter mParameter;
    protected final int mMaxPageCount;
    protected final Cache mCache;
    protected final int mBackgroundColor;
    protected final LoadingImage.Builder mLoadingImageBuilder;
    protected final DropShadowSet mDropShadowSet;

    /**
     * Six fields are required. canceller, preferredDirection and loadingImageBuilder are stored
     * without any check.
     */
    protected Paginator(Starter starter) {
        if (starter.renderingController == null) {
            throw new NullPointerException("rendering controller");
        }
        if (starter.publication == null) {
            throw new NullPointerException("publication");
        }
        if (starter.chapters == null) {
            throw new NullPointerException("chapters");
        }
        if (starter.parameter == null) {
            throw new NullPointerException("parameter");
        }
        if (starter.cache == null) {
            throw new NullPointerException("cache");
        }
        if (starter.dropShadowSet == null) {
            throw new NullPointerException("dropShadowSet");
        }
        mCanceller = starter.canceller;
        mRenderingController = starter.renderingController;
        mPublication = starter.publication;
        mChapters = starter.chapters;
        mPreferredDirection = starter.preferredDirection;
        mParameter = starter.parameter;
        mMaxPageCount = starter.maxPageCount;
        mCache = starter.cache;
        mBackgroundColor = starter.backgroundColor;
        mLoadingImageBuilder = starter.loadingImageBuilder;
        mDropShadowSet = starter.dropShadowSet;
    }

    /**
     * Invoked once, on the web view thread, by the Runnable that Starter.start posts.
     */
    protected abstract void start();

    public boolean isCancelled() {
        // Returns false when no canceller was given.
        return mCanceller != null && mCanceller.isCancelled();
    }

}
