/*
 * Lets a thread other than the content's own read a PaginatedEPUBContent. Each sheet lookup is
 * wrapped in a TaskBroker and posted to ContentHandler on ownerLooper, and the calling thread then
 * waits on that broker for the result. In the other direction, the content reports changes to
 * ListenerHandler. It refreshes the mirrored page numbering first and then reposts each event, so
 * the proxy's own listener runs on localLooper with the proxy as the source. The index list is
 * built directly from the publication's navigation data, and the content is not asked for it.
 */
package com.talbeza.android.nfbookreader.epub;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talbeza.android.nfbookreader.Index;
import com.talbeza.android.nfbookreader.PageNoManager;
import com.talbeza.android.nfbookreader.PageProgressionDirection;
import com.talbeza.android.nfbookreader.TaskBroker;
import com.talbeza.android.nfbookreader.rendering.PaginatedContent;
import com.talbeza.android.nfbookreader.rendering.Sheet;
import com.talbeza.util.epub.EPUBPublication;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Proxy for PaginatedEPUBContent in other thread. Requests are forwarded to the content through
 * a Handler bound to the content's Looper, and change notifications are delivered through a
 * Handler bound to the Looper specified at its construction.
 */
final class PaginatedEPUBContentProxy extends PaginatedContent {

    /**
     * Bound to ownerLooper. Every sheet request to mContent goes through it, so the content is
     * only queried on that looper's thread.
     */
    private final ContentHandler mContentHandler;
    private final PaginatedEPUBContent mContent;
    /**
     * A local copy of the content's page numbering, so getPageNoManager never has to cross
     * threads. It is refreshed before a new-sheet or count-fixed message is posted, so by the time
     * a listener gets that message the copy is already current.
     */
    private final PageNoManager.MirroringPageNoManager mPageNoManager;
    private final EPUBPublication mPublication;

    public PaginatedEPUBContentProxy(PaginatedEPUBContent content, EPUBPublication publication,
                                     Looper localLooper, Looper ownerLooper) {
        mContentHandler = new ContentHandler(ownerLooper);
        mContent = content;
        mPageNoManager = new PageNoManager.MirroringPageNoManager();
        mPublication = publication;

        // just synchronize. no listeners are notified.
        mPageNoManager.mirror(content.getPageNoManager());

        // The listener is registered only after the first mirror. From then on, every new sheet or
        // fixed count the content reports refreshes the mirror before it is forwarded.
        content.setChangeListener(new ListenerHandler(localLooper));
    }

    @Override
    public Sheet getSheetForPageNo(int pageNo) {
        TaskBroker<Integer, Sheet> request = new TaskBroker<Integer, Sheet>(pageNo);
        // The caller waits in awaitResult until ContentHandler, on ownerLooper, has called
        // getSheetForPageNo and set the result.
        mContentHandler.sendMessage(ContentHandler.MSG_SHEET_FOR_NO, request);
        return awaitResult(request);
    }

    @Override
    public Sheet getSheetForReference(Serializable reference) {
        // toURI accepts a URI, or a String that parses as one. Any other reference returns null
        // without posting a message.
        URI uri = PaginatedEPUBContent.toURI(reference);
        if (uri == null) {
            return null;
        } else {
            TaskBroker<URI, Sheet> request = new TaskBroker<URI, Sheet>(uri);
            // The content keeps this request pending until the chapter is paginated or the page
            // count is fixed, so this wait can last as long as pagination does.
            mContentHandler.sendMessage(ContentHandler.MSG_SHEET_FOR_REFERENCE, request);
            return awaitResult(request);

        }
    }

    @Override
    public PageNoManager getPageNoManager() {
        return mPageNoManager;
    }

    @Override
    public PageProgressionDirection getPageProgressionDirection() {
        // Read directly without posting a message, because the content sets this field once in its
        // constructor.
        return mContent.getPageProgressionDirection();
    }

    @Override
    public List<Index> getIndexList(TaskBroker<?, ?> cancelFlag) {
        // With no publication the list is empty. cancelFlag is not consulted anywhere in this
        // method.
        if (mPublication == null) {
            return Collections.emptyList();
        }
        EPUBPublication.NavigationItem[] navigationItems = getNavigationItems(mPublication);

        List<Index> indexes = new ArrayList<Index>(navigationItems.length);
        for (EPUBPublication.NavigationItem item : navigationItems) {
            // Hidden items are skipped, so the result can be shorter than navigationItems.
            if (!item.isHidden()) {
                // The page number is left unresolved. The item URI is kept as the reference, and
                // getSheetForReference can resolve it later.
                int pageNo = Integer.MIN_VALUE;
                Serializable pageReference = item.getURI();
                String title = item.getCaption();
                int nestLevel = item.getNestLevel();
                indexes.add(new Index(pageNo, pageReference, title, nestLevel));
            }
        }

        return indexes;
    }

    private static EPUBPublication.NavigationItem[] getNavigationItems(EPUBPublication publication) {
        EPUBPublication.NavigationList navigationList = publication.getNavigationList("toc");
        // Prefers the navigation list named "toc" and falls back to the nav points when that list
        // is absent.
        return navigationList != null ? navigationList.getItems() : publication.getNavPoints();
    }

    private static <R> R awaitResult(TaskBroker<?, R> request) {
        try {
            return request.getUninterruptibly();
        } catch (ExecutionException e) {
            // A failure recorded in the broker is rethrown as an AssertionError on the waiting
            // thread.
            throw new AssertionError(e);
        }
    }

    /**
     * Its ChangeListener methods run on whatever thread the content calls them from, while
     * handleMessage runs on localLooper.
     */
    private final class ListenerHandler extends Handler implements PaginatedContent.ChangeListener {

        private static final int MSG_NEW_SHEET_ADDED = 1;
        private static final int MSG_PAGE_COUNT_FIXED = 2;
        private static final int MSG_SHEET_CONTENT_CHANGED = 3;

        public ListenerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void newSheetAdded(PaginatedContent source, Sheet newSheet) {
            mPageNoManager.mirror(mContent.getPageNoManager());
            // notify the listener on the handler's thread
            obtainMessage(MSG_NEW_SHEET_ADDED, newSheet).sendToTarget();
        }

        @Override
        public void pageCountFixed(PaginatedContent source) {
            mPageNoManager.mirror(mContent.getPageNoManager());
            sendEmptyMessage(MSG_PAGE_COUNT_FIXED);
        }

        @Override
        public void sheetContentChanged(PaginatedContent source, Sheet changedSheet) {
            // The page numbering is not re-mirrored here; only the changed sheet is forwarded.
            obtainMessage(MSG_SHEET_CONTENT_CHANGED, changedSheet).sendToTarget();
        }

        @Override
        public void handleMessage(Message msg) {
            // The listener is looked up when the message is handled, not when it is sent. If no
            // listener is set at that point, the event is dropped.
            PaginatedContent.ChangeListener listener = PaginatedEPUBContentProxy.this.getChangeListener();
            if (listener != null) {
                // The proxy, not the content, is passed as the source, so listeners see the object
                // they registered with.
                PaginatedContent source = PaginatedEPUBContentProxy.this;
                switch (msg.what) {
                    case MSG_NEW_SHEET_ADDED:
                        listener.newSheetAdded(source, (Sheet) msg.obj);
                        break;

                    case MSG_PAGE_COUNT_FIXED:
                        listener.pageCountFixed(source);
                        break;

                    case MSG_SHEET_CONTENT_CHANGED:
                        listener.sheetContentChanged(source, (Sheet) msg.obj);
                        break;
                }
            }
        }

    }

    private final class ContentHandler extends Handler {

        private static final int MSG_SHEET_FOR_NO = 1;
        private static final int MSG_SHEET_FOR_REFERENCE = 2;

        public ContentHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHEET_FOR_NO:
                    TaskBroker<Integer, Sheet> sheetForNO = (TaskBroker<Integer, Sheet>) msg.obj;
                    int pageNo = sheetForNO.getParameter();
                    Sheet sheet = mContent.getSheetForPageNo(pageNo);
                    // Page lookups finish at once, so the waiting caller is released during this
                    // same message.
                    sheetForNO.setResult(sheet);
                    break;

                case MSG_SHEET_FOR_REFERENCE:
                    TaskBroker<URI, Sheet> sheetForReference = (TaskBroker<URI, Sheet>) msg.obj;
                    // Unlike MSG_SHEET_FOR_NO, this may not set a result yet. The content keeps
                    // unresolved requests and answers them as chapters are added or when the page
                    // count is fixed.
                    mContent.requestSheetForReference(sheetForReference);
                    break;
            }
        }

        public void sendMessage(int what, Object obj) {
            obtainMessage(what, obj).sendToTarget();
        }

    }

}
