/*
 * Splits one chapter into a fixed list of EPUBPage objects and answers the pages' requests by
 * relaying them to a shared RenderingController. Pages call back through PageCallback, an Android
 * Handler. Each blocking method there posts a message carrying a TaskBroker. The handler thread
 * then issues the asynchronous controller request, and the controller's result completes the
 * broker that the calling thread is waiting on. The volatile rendering summary is set at most once
 * and is read from both sides; until it arrives the pagination type is NONE. FragmentResolver maps
 * a URI fragment to a page: it tries anchor ids first, then falls back to decoding a bookmark
 * fragment into a node index and offset.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;

import com.talbeza.android.nfbookreader.Index;
import com.talbeza.android.nfbookreader.LinkTarget;
import com.talbeza.android.nfbookreader.PageProgressionDirection;
import com.talbeza.android.nfbookreader.ResultCallback;
import com.talbeza.android.nfbookreader.TaskBroker;
import com.talbeza.android.nflifebrowser.webkit.WebView;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * a chapter split into pages
 * </p>
 */
final class PaginatedChapter implements RenderingController.HintedRenderingParameter, RenderingController.RenderabilityListener {

    /**
     * <p>
     * represents a callback event interface dispatched by {@link PaginatedChapter}
     * </p>
     */
    public interface Callback {
        /**
         * <p>
         * called when current chapter is to be changed by {@link EPUBPage}.
         * </p>
         * @param chapter an instance of {@link PaginatedChapter}
         */
        void setCurrentChapter(PaginatedChapter chapter);

        /**
         * <p>
         * called when the content of the chapter has become ready to render
         * </p>
         * @param chapter an instance of {@link PaginatedChapter}
         */
        void chapterContentChanged(PaginatedChapter chapter);

        /**
         * <p>
         * returns the fixed minimum page number, or {@link Integer#MIN_VALUE} if there is none.
         * </p>
         */
        int getFixedMinPageNo();
    }

    /**
     * Prefix written into permanent references by computeReference and recognised again by
     * BOOKMARK_PATTERN, so the writer and the parser must agree on it.
     */
    private static final String BOOKMARK_FRAGMENT = "-acs-position-";
    /**
     * Matches the whole fragment and captures the node index and offset as decimal digit runs; for
     * example "-acs-position-12-34" yields groups "12" and "34".
     */
    private static final Pattern BOOKMARK_PATTERN =
            Pattern.compile("^" + BOOKMARK_FRAGMENT + "(\\d+)-(\\d+)$");

    private final Callback mCallback;
    private final RenderingController mRenderingController;
    private final ChapterLayout mLayout;
    /**
     * Unmodifiable, and its size is fixed at construction from pageSourceBounds.length; later
     * bound updates replace the rects of existing pages and never add or remove pages.
     */
    private final List<EPUBPage> mPages;
    /**
     * When fully opaque, this colour takes precedence over the summary's colour in
     * getBackgroundColorBlocking.
     */
    private final int mBackgroundColor;
    /**
     * Volatile because it is written on the handler thread through requestSummary and read by
     * blocking callers on other threads; it is null until a summary is known.
     */
    private volatile WebViewController.RenderingSummary mRenderingSummary;

    public static final class Builder {
        public Callback callback;
        public int backgroundColor;
        public RenderingController renderingController;
        public WebViewController.RenderingSummary renderingSummary;
        public ChapterLayout layout;
        public Rect[] pageSourceBounds;
        public PageProgressionDirection pageProgressionDirection;
        public LoadingImage.Builder loadingImageBuilder;
        public DropShadowSet dropShadowSet;
        public int firstPageNo;
        public PhysicalPageSide[] pageSides;

        /**
         * Only the callback, controller and layout are checked for null; pageSourceBounds and
         * pageSides must also be non-null because their lengths are compared, and they must be the
         * same length since pages pair them by index.
         */
        public PaginatedChapter build() {
            if (callback == null) throw new NullPointerException();
            if (renderingController == null) throw new NullPointerException();
            if (layout == null) throw new NullPointerException();
            if (pageSourceBounds.length != pageSides.length)
                throw new IllegalArgumentException();

            return new PaginatedChapter(this);
        }
    }

    /**
     * Registers as a renderability listener only after every field is assigned, because
     * onReadyToRender reads mLayout and mCallback.
     */
    private PaginatedChapter(Builder param) {
        mCallback = param.callback;
        mRenderingController = param.renderingController;
        mLayout = param.layout;
        mBackgroundColor = param.backgroundColor;

        mRenderingSummary = param.renderingSummary;
        PageCallback pageCallback = new PageCallback();
        mPages = createPages(param, pageCallback);
        mRenderingController.addRenderabilityListener(this);
    }

    /**
     * One page builder is reused, and only pageNo and physicalPageSide change per iteration, so
     * page i is numbered firstPageNo + i; for example firstPageNo 5 with three bounds gives pages
     * 5, 6 and 7.
     */
    private static List<EPUBPage> createPages(Builder chapterBuilder,
            EPUBPage.Callback callback) {
        int pageCount = chapterBuilder.pageSourceBounds.length;
        List<EPUBPage> pages = new ArrayList<EPUBPage>(pageCount);

        EPUBPage.Builder pageBuilder = new EPUBPage.Builder();
        pageBuilder.callback = callback;
        pageBuilder.pageProgressionDirection = chapterBuilder.pageProgressionDirection;
        pageBuilder.layout = chapterBuilder.layout;
        pageBuilder.loadingImageBuilder = chapterBuilder.loadingImageBuilder;
        pageBuilder.dropShadowSet = chapterBuilder.dropShadowSet;

        for (int i = 0; i < pageCount; i++) {
            pageBuilder.pageNo = chapterBuilder.firstPageNo + i;
            pageBuilder.physicalPageSide = chapterBuilder.pageSides[i];
            EPUBPage page = pageBuilder.build();
            page.setSourceBounds(chapterBuilder.pageSourceBounds[i]);
            pages.add(page);
        }

        return Collections.unmodifiableList(pages);
    }

    @Override
    public RenderingParameter getRenderingParameter() {
        return mLayout.getRenderingParameter();
    }

    /**
     * Only the first summary is kept; later calls are ignored, so page source bounds are
     * recomputed from a summary at most once.
     */
    public void setRenderingSummary(WebViewController.RenderingSummary summary) {
        if (mRenderingSummary == null) {
            mRenderingSummary = summary;
            setSourceBoundsOfPages(summary);
        }
    }

    /**
     * Assigns the i-th rect from the layout to the i-th page; the assert states that the layout
     * must yield exactly one rect per existing page.
     */
    private void setSourceBoundsOfPages(WebViewController.RenderingSummary summary) {
        Rect[] srcBounds = mLayout.computePageSourceBounds(summary);
        assert srcBounds.length == mPages.size();
        for (int i = 0; i < srcBounds.length; i++) {
            EPUBPage page = mPages.get(i);
            page.setSourceBounds(srcBounds[i]);
        }
    }

    @Override
    public PaginationType getPaginationType() {
        // Reads the volatile field once into a local so the null check and the field access see
        // the same summary.
        WebViewController.RenderingSummary summary = mRenderingSummary;
        return summary == null ? PaginationType.NONE : summary.paginationType;
    }

    public URI getRelativeURI() {
        return mLayout.getChapter().getRelativeURI();
    }

    /**
     * <p>
     * obtains the first page of this chapter.
     * </p>
     *
     * @return the first page or null if the chapter is empty
     */
    public EPUBPage getFirstPage() {
        return mPages.isEmpty() ? null : mPages.get(0);
    }

    /**
     * <p>
     * obtains the last page of this chapter.
     * </p>
     *
     * @return the last page or null if the chapter is empty
     */
    public EPUBPage getLastPage() {
        return mPages.isEmpty() ? null : mPages.get(mPages.size() - 1);
    }

    public Iterator<EPUBPage> iterator() {
        return mPages.iterator();
    }

    public Iterator<EPUBPage> descendingIterator() {
        return Utils.descendingIterator(mPages);
    }

    /**
     * Scans from the last page backwards, so where source bounds overlap the later page wins;
     * returns null when no page contains the point.
     */
    private EPUBPage findPageContainingPoint(int x, int y) {
        for (int i = mPages.size(); --i >= 0;) {
            EPUBPage page = mPages.get(i);
            if (page.containsPointInSourceBounds(x, y))
                return page;
        }
        return null;
    }

    /**
     * With zero or one page the fragment cannot change the answer, so the first page, or null for
     * an empty chapter, is returned at once. Otherwise a non-empty fragment in either form is
     * resolved asynchronously, and an empty one also means the first page.
     */
    public void requestPageForFragment(String encodedFragment, String decodedFragment,
            ResultCallback<EPUBPage> callback) {
        if (mPages.size() <= 1) {
            callback.receiveResult(getFirstPage());
        } else if (((encodedFragment != null) && (encodedFragment.length() != 0)) ||
                ((decodedFragment != null) && (decodedFragment.length() != 0))) {
            // The resolver issues its first anchor request from its own constructor, so
            // constructing it starts the lookup.
            new FragmentResolver(encodedFragment, decodedFragment, callback);
        } else {
            callback.receiveResult(getFirstPage());
        }
    }

    @Override
    public void onReadyToRender(String url) {
        // Notifications for other URLs are ignored; only the URL of this chapter's rendering
        // parameter triggers chapterContentChanged.
        if (url.contentEquals(getRenderingParameter().url)) {
            mCallback.chapterContentChanged(this);
        }
    }

    /**
     * Tries up to two distinct fragment strings as anchor ids, in order, and falls back to
     * bookmark decoding when neither anchor is found.
     */
    private final class FragmentResolver implements ResultCallback<Rect> {
        private final String mFragment1;
        private final String mFragment2;
        private final ResultCallback<EPUBPage> mCallback;

        private boolean mDoneFirst = false;

        public FragmentResolver(String fragment1, String fragment2,
                ResultCallback<EPUBPage> callback) {

            // A null first fragment is replaced by the second, and an identical second is dropped,
            // so the same anchor is never requested twice; for example ("a", "a") becomes ("a",
            // null) and (null, "b") becomes ("b", null).
            if (fragment1 == null) {
                fragment1 = fragment2;
                fragment2 = null;
            } else if ((fragment2 != null) && fragment2.contentEquals(fragment1))
                fragment2 = null;

            mFragment1 = fragment1;
            mFragment2 = fragment2;
            mCallback = callback;
            requestNext();
        }

        private void requestNext() {
            // mDoneFirst flips after the first miss, switching the request to the second fragment.
            String id = (mDoneFirst ? mFragment2 : mFragment1);
            mRenderingController.requestAnchorPosition(getRenderingParameter(),
                    getPaginationType(), id, this);
        }

        @Override
        public void receiveResult(Rect bounds) {
            // Null bounds means the anchor was not found. Once both fragments have missed, or
            // there was only one, bookmark decoding is attempted on mFragment1.
            if (bounds == null) {
                if (((mDoneFirst) || (mFragment2 == null)))
                    resolveBookmark(mFragment1);
                else {
                    mDoneFirst = true;
                    requestNext();
                }
            } else {
                // The anchor's top-left corner decides which page it belongs to.
                returnPageContainingPoint(bounds.left, bounds.top);
            }
        }

        private void returnPageContainingPoint(int x, int y) {
            EPUBPage page = findPageContainingPoint(x, y);
            // A point outside every page's source bounds resolves to the first page.
            if (page == null)
                page = getFirstPage();
            mCallback.receiveResult(page);
        }

        private void resolveBookmark(String fragment) {
            Matcher matcher = BOOKMARK_PATTERN.matcher(fragment);
            // Any fragment not in the bookmark form resolves to the first page.
            if (!matcher.matches()) {
                mCallback.receiveResult(getFirstPage());
                return;
            }

            int nodeIndex, offset;
            // The digit groups can still overflow an int, for example "99999999999", which
            // parseInt rejects; that case also resolves to the first page.
            try {
                nodeIndex = Integer.parseInt(matcher.group(1));
                offset = Integer.parseInt(matcher.group(2));
            } catch (NumberFormatException e) {
                mCallback.receiveResult(getFirstPage());
                return;
            }

            mRenderingController.requestBookmarkPoint(getRenderingParameter(),
                    getPaginationType(), nodeIndex, offset,
                    new ResultCallback<Point>() {
                        @Override
                        public void receiveResult(Point pt) {
                            // No point for the bookmark means the first page.
                            if (pt == null)
                                mCallback.receiveResult(getFirstPage());
                            else
                                returnPageContainingPoint(pt.x, pt.y);
                        }
                    });
        }
    }

    /**
     * As a Handler created with the no-argument constructor, it is bound to the looper of the
     * thread that constructs the chapter. The blocking methods below post work to that thread and
     * wait, which is why they must be called from another thread.
     */
    private final class PageCallback extends Handler implements EPUBPage.Callback {
        private static final int MSG_REQUEST_SUMMARY = 1;
        private static final int MSG_DRAW_CHAPTER = 2;
        private static final int MSG_DRAW_HEADER = 3;
        private static final int MSG_GET_REFERENCE = 4;
        private static final int MSG_GET_LINK_TARGET = 5;
        private static final int MSG_GET_LINK_PATH = 6;
        private static final int MSG_SET_CURRENT = 7;
        private static final int MSG_GET_TEXT = 8;

        public PageCallback() {
        }

        @Override
        public void handleMessage(Message msg) {
            // Each message code is sent only by the matching method below with a broker of the
            // matching type, which is what makes these unchecked casts line up.
            switch (msg.what) {
            case MSG_REQUEST_SUMMARY:
                requestSummary((TaskBroker<Void, Boolean>) msg.obj);
                break;
            case MSG_DRAW_CHAPTER:
                drawChapter((TaskBroker<Canvas, Boolean>) msg.obj);
                break;
            case MSG_DRAW_HEADER:
                drawHeader((HeaderDrawer) msg.obj);
                break;
            case MSG_GET_REFERENCE:
                getPermanentReference((TaskBroker<Rect, Index>) msg.obj);
                break;
            case MSG_GET_LINK_TARGET:
                getLinkTarget((TaskBroker<PointF, LinkTarget>) msg.obj);
                break;
            case MSG_GET_LINK_PATH:
                getLinkEnclosingPath((TaskBroker<PointF, Path>) msg.obj);
                break;
            case MSG_SET_CURRENT:
                onSetCurrentPage();
                break;
            case MSG_GET_TEXT:
                getText((TaskBroker<Rect, String>) msg.obj);
                break;
            default:
                break;
            }
        }

        /**
         * <p>
         * requests {@link WebViewController.RenderingSummary} synchronously.
         * This method must not be called on this handler's thread.
         * </p>
         * @return true if request was successfully done else false
         */
        private boolean requestSummaryBlocking() {
            // The summary request needs no input, so the broker's parameter is null.
            TaskBroker<Void, Boolean> broker = new TaskBroker<Void, Boolean>(null);
            obtainMessage(MSG_REQUEST_SUMMARY, broker).sendToTarget();

            try {
                // The wait ends when requestSummary's callback completes the broker on the handler
                // thread; an ExecutionException is treated as impossible.
                return broker.getUninterruptibly();
            } catch (ExecutionException e) {
                throw new AssertionError(e);
            }
        }

        /**
         * <p>
         * runs on this handler's thread.<br>
         * requests {@link WebViewController.RenderingSummary} asynchronously.<br>
         * when the request is done, {@link #setRenderingSummary(WebViewController.RenderingSummary)}
         * will be executed automatically.
         * </p>
         * @param broker a {@link TaskBroker} that will be notified when the request is done.
         * The parameter is always {@code null},
         * the result is {@link Boolean#TRUE} if the summary is set
         */
        private void requestSummary(final TaskBroker<Void, Boolean> broker) {
            RenderingParameter param = getRenderingParameter();
            PaginationType paginationType = getPaginationType();
            // The current pagination type is sent along; it is still NONE when no summary has been
            // set yet.
            mRenderingController.requestRenderingSummary(param, paginationType,
                    new ResultCallback<WebViewController.RenderingSummary>() {
                        @Override
                        public void receiveResult(WebViewController.RenderingSummary result) {
                            if (result == null) {
                                broker.setResult(false);
                            } else {
                                // The summary is stored before the broker completes, so a caller
                                // woken by a true result sees mRenderingSummary already non-null.
                                setRenderingSummary(result);
                                broker.setResult(true);
                            }
                        }
                    });
        }

        @Override
        public boolean requestSourceBoundsBlocking() {
            return requestSummaryBlocking();
        }

        /**
         * <p>
         * makes this chapter the current one of the callback, on this handler's thread
         * </p>
         */
        @Override
        public void setCurrentPage(EPUBPage currentPage) {
            // Posting makes setCurrentChapter run on the handler thread whichever thread the page
            // calls from.
            sendEmptyMessage(MSG_SET_CURRENT);
        }

        private void onSetCurrentPage() {
            mCallback.setCurrentChapter(PaginatedChapter.this);
        }

        @Override
        public boolean drawChapterBlocking(Canvas canvas) {
            TaskBroker<Canvas, Boolean> broker = new TaskBroker<Canvas, Boolean>(canvas);
            obtainMessage(MSG_DRAW_CHAPTER, broker).sendToTarget();

            try {
                return broker.getUninterruptibly();
            } catch (ExecutionException e) {
                throw new AssertionError(e);
            }
        }

        private void drawChapter(final TaskBroker<Canvas, Boolean> broker) {
            RenderingParameter param = getRenderingParameter();
            PaginationType paginationType = getPaginationType();
            WebViewController.SearchState searchState = null;
            Canvas canvas = broker.getParameter();

            mRenderingController.requestDraw(param, paginationType, searchState, canvas,
                    new ResultCallback<Boolean>() {
                        @Override
                        public void receiveResult(Boolean result) {
                            broker.setResult(result);
                        }
                    });
        }

        /**
         * <p>
         * draws the header of the page for paginated contents if the layout has one.
         * blocks until the header drawer has finished, so it must not be called on
         * this handler's thread.
         * </p>
         */
        @Override
        public void drawHeaderBlocking(Canvas canvas, int pageNo, PhysicalPageSide physicalPageSide) {
            // Without a header nothing is posted and the call returns immediately.
            if (mLayout.hasHeader()) {
                HeaderDrawer headerDrawer = new HeaderDrawer();
                headerDrawer.canvas = canvas;
                headerDrawer.pageNo = pageNo;
                headerDrawer.side = physicalPageSide;
                // The colour is resolved on the calling thread before posting, because
                // getBackgroundColorBlocking may itself wait on this handler.
                headerDrawer.bgColor = getBackgroundColorBlocking();

                obtainMessage(MSG_DRAW_HEADER, headerDrawer).sendToTarget();
                try {
                    // Waits until the drawer has finished; the drawer is started on the handler
                    // thread by drawHeader.
                    headerDrawer.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }

        private void drawHeader(HeaderDrawer headerDrawer) {
            // Renumbers pages relative to the fixed minimum, for example absolute page 12 with a
            // fixed minimum of 10 becomes 3; with no fixed minimum the page number is set to
            // Integer.MIN_VALUE.
            int fixedMinPageNo = mCallback.getFixedMinPageNo();
            if (fixedMinPageNo == Integer.MIN_VALUE) {
                headerDrawer.pageNo = Integer.MIN_VALUE;
            } else {
                headerDrawer.pageNo = headerDrawer.pageNo - fixedMinPageNo + 1;
            }

            // indicate how to obtain resources to the drawer
            headerDrawer.renderingController = mRenderingController;
            headerDrawer.layout = mLayout;
            headerDrawer.paginationType = getPaginationType();
            headerDrawer.start();
        }

        /**
         * <p>
         * obtains the background color of this page.
         * if the rendering summary is not available yet, it is requested.
         * this method is blocking and should not be called on this handler's thread.
         * </p>
         * @return the color or {@link Color#TRANSPARENT} if is not available.
         */
        @Override
        public int getBackgroundColorBlocking() {
            // An opaque configured colour wins; for example 0xFFFFFFFF is returned directly, while
            // 0x80FFFFFF falls through to the summary.
            if (Color.alpha(mBackgroundColor) == 0xFF)
                return mBackgroundColor;

            WebViewController.RenderingSummary summary = mRenderingSummary;
            if (summary != null)
                return summary.backgroundColor;

            // A true result means requestSummary stored the summary before completing the broker,
            // so the field is non-null here.
            boolean valid = requestSummaryBlocking();
            return valid ? mRenderingSummary.backgroundColor : Color.TRANSPARENT;
        }

        /**
         * <p>
         * obtains the permanent reference for the rect.
         * </p>
         * <p>
         * this method is blocking and must not be called on this handler's thread.
         * </p>
         * @param rect the rect of the position; if null or its center lies on the first page,
         * the chapter itself is referenced
         * @return an index of the position; its URI is null if no bookmark data is available
         */
        @Override
        public Index getPermanentReferenceBlocking(Rect rect) {
            TaskBroker<Rect, Index> broker = new TaskBroker<Rect, Index>(rect);
            obtainMessage(MSG_GET_REFERENCE, broker).sendToTarget();

            try {
                return broker.getUninterruptibly();
            } catch (ExecutionException e) {
                throw new AssertionError(e);
            }
        }

        private void getPermanentReference(final TaskBroker<Rect, Index> broker) {
            // Computed once, before branching, so both result callbacks build their index from the
            // same chapter URI.
            final String relativeUri = getRelativeURI().toASCIIString();

            Rect rect = broker.getParameter();
            RenderingParameter param = getRenderingParameter();
            PaginationType pt = getPaginationType();

            // A position on the first page, or no rect at all, references the chapter itself, with
            // its title as the caption.
            if ((rect == null) || isFirstPage(rect)) {
                mRenderingController.requestTitle(param, pt, new ResultCallback<String>() {
                    @Override
                    public void receiveResult(String result) {
                        broker.setResult(new Index(0, relativeUri, result));
                    }
                });
            } else {
                mRenderingController.requestBookmarkData(
                        param, pt, rect, new ResultCallback<WebView.BookmarkData>() {
                            @Override
                            public void receiveResult(WebView.BookmarkData result) {
                                broker.setResult(computeReference(result));
                            }

                            private Index computeReference(WebView.BookmarkData bookmark) {
                                if (bookmark == null)
                                    return new Index(0, null, null);

                                // For example relativeUri "text/ch1.xhtml" with node index 12 and
                                // offset 34 gives "text/ch1.xhtml#-acs-position-12-34", the form
                                // that resolveBookmark parses back.
                                final String id = (relativeUri + "#" +
                                        BOOKMARK_FRAGMENT +
                                        bookmark.nodeIndex +
                                        "-" +
                                        bookmark.offset);

                                return new Index(0, id, bookmark.caption);
                            }
                        });
            }
        }

        private boolean isFirstPage(Rect rect) {
            EPUBPage page = getFirstPage();
            // A chapter without pages treats every rect as being on the first page.
            return (page == null) ? true :
                page.containsPointInSourceBounds(rect.centerX(), rect.centerY());
        }

        @Override
        public LinkTarget getLinkTargetBlocking(PointF point) {
            TaskBroker<PointF, LinkTarget> broker = new TaskBroker<PointF, LinkTarget>(point);
            obtainMessage(MSG_GET_LINK_TARGET, broker).sendToTarget();

            try {
                return broker.getUninterruptibly();
            } catch (ExecutionException e) {
                throw new AssertionError(e);
            }
        }

        private void getLinkTarget(final TaskBroker<PointF, LinkTarget> broker) {
            PointF point = broker.getParameter();
            RenderingParameter param = getRenderingParameter();
            PaginationType pt = getPaginationType();
            mRenderingController.requestLinkTarget(param, pt, point,
                    new ResultCallback<String>() {
                        @Override
                        public void receiveResult(String result) {
                            broker.setResult(parseLinkTargetURI(result));
                        }
                    });
        }

        /**
         * Null stays null, and a string that does not parse as a URI is wrapped as it is.
         * Otherwise the chapter's converter tries to relativize it, and the raw string is kept
         * when relativize returns null.
         */
        private LinkTarget parseLinkTargetURI(String value) {
            if (value == null)
                return null;

            URI absoluteURI;
            try {
                absoluteURI = new URI(value);
            } catch (URISyntaxException e) {
                return new LinkTarget(value);
            }

            OCFContentProvider.URIConverter converter = mLayout.getChapter().getURIConverter();
            URI relativeURI = converter.relativize(absoluteURI);
            return (relativeURI == null) ? new LinkTarget(value) :
                new LinkTarget((Serializable) relativeURI.toASCIIString());
        }

        /**
         * <p>
         * obtains a path containing the point of a link.
         * </p>
         * <p>
         * this method is blocking and must not be called on this handler's thread.
         * it waits at most 150 milliseconds.
         * </p>
         *
         * @param point the point in the chapter
         * @return a path that encloses the point if there is the corresponding link,
         * otherwise null (also on timeout)
         */
        @Override
        public Path getLinkEnclosingPath(PointF point) {
            // Stays null when the answer misses the deadline.
            Path path = null;

            TaskBroker<PointF, Path> broker = new TaskBroker<PointF, Path>(point);
            obtainMessage(MSG_GET_LINK_PATH, broker).sendToTarget();
            try {
                // Unlike the other blocking calls, this wait is bounded, so the caller is held for
                // at most 150 milliseconds and a later answer is ignored.
                path = broker.get(150, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                // no path when the answer comes too late
            } catch (ExecutionException e) {
                throw new AssertionError(e);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return path;
        }

        private void getLinkEnclosingPath(final TaskBroker<PointF, Path> broker) {
            PointF point = broker.getParameter();
            RenderingParameter param = getRenderingParameter();
            PaginationType pt = getPaginationType();

            mRenderingController.requestLinkEnclosingPath(param, pt, point,
                    new ResultCallback<Path>() {
                        @Override
                        public void receiveResult(Path result) {
                            broker.setResult(result);
                        }
                    });
        }

        @Override
        public String getTextBlocking(Rect rect) {
            TaskBroker<Rect, String> broker = new TaskBroker<Rect, String>(rect);
            obtainMessage(MSG_GET_TEXT, broker).sendToTarget();

            try {
                return broker.getUninterruptibly();
            } catch (ExecutionException e) {
                throw new AssertionError(e);
            }
        }

        private void getText(final TaskBroker<Rect, String> broker) {
            Rect rect = broker.getParameter();
            RenderingParameter param = getRenderingParameter();
            PaginationType pt = getPaginationType();
            // The text for the rect is passed back unchanged, including a null result.
            mRenderingController.requestText(param, pt, rect, new ResultCallback<String>() {
                @Override
                public void receiveResult(String result) {
                    broker.setResult(result);
                }
            });
        }
    }
}
