/*
 * Builds an ordered list of Sheets from pages added one at a time at either end, using the
 * SheetFactory to pair verso and recto pages into two-page sheets. An unpaired recto at the head
 * and an unpaired verso at the tail are held as pending. They become part of a sheet when their
 * partner arrives, when a spread page or another same-side page is added at that end, or when the
 * matching fix method runs; in every case but the first, one side of the sheet is null. add checks
 * the page number against the range that includes pending pages, then routes to prepend or append.
 * Those create the sheet, push it on the list and notify the optional listener. After fixHead or
 * fixTail, adding another sheet at that end throws IllegalStateException.
 */
package com.talbeza.android.nfbookreader.rendering;

import com.talbeza.android.nfbookreader.PageNoManager;

import java.util.EventListener;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * {@link Sheet} オブジェクトを保持／提供するクラス。
 *
 * ページの逐次的な追加をサポートするために、リスト両端では対になるページが揃うまで
 * ページを保留する。
 *
 * {@link #fixHead()} または {@link #fixTail()} を使い先頭または末尾を固定すること。
 *
 * @param <P> 保持するページの型。
 */
public final class SheetList<P extends Page> implements PageNoManager, Iterable<Sheet> {
    // ページ番号順に並んだシート
    private final LinkedList<Sheet> mSheets = new LinkedList<Sheet>();

    // 先頭側で、対になる verso を待っている recto ページ
    private P mHeadPendingRecto = null;

    // 末尾側で、対になる recto を待っている verso ページ
    private P mTailPendingVerso = null;

    /**
     * Set only by fixHead; after that any prepend of a sheet throws and the minimum page number is
     * reported as fixed.
     */
    private boolean mFinalizedHead = false;

    private boolean mFinalizedTail = false;

    private final SheetFactory<? super P> mFactory;

    /**
     * Optional; called after each sheet is added at either end, including sheets flushed from
     * pending pages.
     */
    private NewSheetListener<P> mNewSheetListener = null;

    public SheetList(SheetFactory<? super P> factory) {
        if (factory == null)
            throw new NullPointerException();
        mFactory = factory;
    }

    @Override
    public int getMinPageNo() {
        // Integer.MIN_VALUE serves as the empty marker throughout this class, and add relies on it
        // to detect the first page.
        if (mSheets.isEmpty())
            return Integer.MIN_VALUE;

        return mSheets.getFirst().getMinPageNo();
    }

    // Returns the minimum page number of all. This counts "pending" pages.
    public int getMinPageNoIncludingPending() {
        // A pending head recto sits before the first sheet, so it is the lowest page; when there
        // are no sheets, the pending tail verso may be the only page.
        if (mHeadPendingRecto != null) {
            return mHeadPendingRecto.getPageNo();
        }

        if (! mSheets.isEmpty())
            return mSheets.getFirst().getMinPageNo();

        if (mTailPendingVerso != null) {
            return mTailPendingVerso.getPageNo();
        }

        return Integer.MIN_VALUE;
    }

    @Override
    public int getMaxPageNo() {
        if (mSheets.isEmpty())
            return Integer.MIN_VALUE;

        return mSheets.getLast().getMaxPageNo();
    }

    @Override
    public int getPageCount() {
        if (mSheets.isEmpty())
            return 0;

        // Pending pages are excluded: sheets spanning pages 3 to 10 give 8 even if a recto is
        // pending at the head.
        return getMaxPageNo() - getMinPageNo() + 1;
    }

    @Override
    public boolean minPageNoIsFixed() {
        return mFinalizedHead;
    }

    @Override
    public boolean maxPageNoIsFixed() {
        return mFinalizedTail;
    }

    @Override
    public boolean pageCountIsFixed() {
        return minPageNoIsFixed() && maxPageNoIsFixed();
    }

    // Returns the maximum page number of all. This counts "pending" pages.
    public int getMaxPageNoIncludingPending() {
        // Mirror of the minimum lookup: the pending tail verso lies after the last sheet, and a
        // pending head recto is the only page when there are no sheets.
        if (mTailPendingVerso != null) {
            return mTailPendingVerso.getPageNo();
        }

        if (! mSheets.isEmpty())
            return mSheets.getLast().getMaxPageNo();

        if (mHeadPendingRecto != null) {
            return mHeadPendingRecto.getPageNo();
        }

        return Integer.MIN_VALUE;
    }

    // Returns the number of all pages. This counts "pending" pages.
    public int getPageCountIncludingPending() {
        int pageCount = getPageCount();
        // Each end can hold at most one pending page, so this adds 0 to 2 to the sheet page count.
        pageCount += (mHeadPendingRecto != null) ? 1 : 0;
        pageCount += (mTailPendingVerso != null) ? 1 : 0;
        return pageCount;
    }

    /**
     * Finds a Sheet which contains a page with given page number.
     *
     * @param pageNo page number of the page for which caller is looking for a Sheet.
     * @return Current implementation can return null if page with given page number exists but contained in "pending" region,
     * i.e., getMinPageNoIncludingPending() <= pageNo < getMinPageNo() or getMaxPageNo() < pageNo <= getMaxPageNoIncludingPending().
     * Returns null also if pageNo is before the beginning of the book or pageNo is after the end of the book, or pageNo is Integer.MIN_VALUE.
     *
     * Discrimination between the two cases may be implemented by comparing with values returned by getMin(Max)PageNo(IncludingPending).
     */
    public Sheet getSheetForPageNo(int pageNo) {
        if (pageNo == Integer.MIN_VALUE) {
            return null;
        }

        // 前半のページなら先頭から、後半のページなら末尾から探す
        int minPageNo = getMinPageNo();
        int maxPageNo = getMaxPageNo();
        // Example: sheets spanning pages 1 to 20 give a midpoint of 10, so page 10 is searched
        // from the head and page 11 from the tail.
        int middlePageNo = (minPageNo + maxPageNo) / 2;
        if (pageNo <= middlePageNo) {
            ListIterator<Sheet> it = mSheets.listIterator();
            while (it.hasNext()) {
                Sheet r = it.next();
                // Sheets are in ascending page order, so a page above this sheet may still be in a
                // later one.
                if (pageNo > r.getMaxPageNo()) {
                    continue;
                }
                // The page falls before this sheet but after all earlier ones, so no sheet holds
                // it.
                if (pageNo < r.getMinPageNo()) {
                    break;
                }
                return r;
            }
        }

        else {
            ListIterator<Sheet> it = mSheets.listIterator(mSheets.size());
            while (it.hasPrevious()) {
                Sheet r = it.previous();
                // Mirror of the forward scan: a page below this sheet may still be in an earlier
                // one.
                if (pageNo < r.getMinPageNo()) {
                    continue;
                }
                // The page falls after this sheet but before all later ones, so no sheet holds it.
                if (pageNo > r.getMaxPageNo()) {
                    break;
                }
                return r;
            }
        }

        return null;
    }

    /**
     * A new page must be at most one below the lowest or one above the highest page, counting
     * pending pages, or must complete a pending pair with the same number. Any other number throws
     * IllegalArgumentException.
     */
    public void add(P page, LogicalPageSide side)
    {
        if(page == null)
            throw new NullPointerException();
        if(side == null)
            throw new NullPointerException();

        int pageNo = page.getPageNo();

        int minPageNo = getMinPageNoIncludingPending();
        int maxPageNo = getMaxPageNoIncludingPending();

        {
            // First page ever: a recto waits at the head for a verso before it, a verso waits at
            // the tail for a recto after it, and a spread becomes a sheet at once.
            if(minPageNo == Integer.MIN_VALUE)
            {
                assert maxPageNo == Integer.MIN_VALUE;

                switch (side) {
                case RECTO:
                    mHeadPendingRecto = page;
                    return;
                case VERSO:
                    mTailPendingVerso = page;
                    return;
                case SPREAD:
                    prepend(mFactory.createOnePageSheet(page));
                    return;
                }
            }
        }
        
        {
            if(pageNo < minPageNo)
            {
                // Example: with the lowest page 5, page 4 is prepended and page 3 throws, so the
                // list never has holes.
                if(pageNo >= minPageNo - 1)
                {
                    prepend(page, side);
                }
                else
                {
                    throw new IllegalArgumentException("too small page number");
                }
                return;
            }
            else if(pageNo > maxPageNo)
            {
                // Example: with the highest page 9, page 10 is appended and page 11 throws.
                if(pageNo <= maxPageNo + 1)
                {
                    append(page, side);
                }
                else
                {
                    throw new IllegalArgumentException("too large page number");
                }
                return;
            }
        }

        // 既存の範囲内: 保留中のページと対になる場合のみ追加できる
        if(pageNo == minPageNo && mHeadPendingRecto != null)
        {
            assert pageNo == mHeadPendingRecto.getPageNo();

            // A verso with the same number as the pending head recto completes that pair; the
            // two-page sheet accepts equal page numbers.
            if(side == LogicalPageSide.VERSO)
            {
                prepend(page, side);
                return;
            }
        }
        if(pageNo == maxPageNo && mTailPendingVerso != null)
        {
            assert pageNo == mTailPendingVerso.getPageNo();

            // A recto with the same number as the pending tail verso completes that pair.
            if(side == LogicalPageSide.RECTO)
            {
                append(page, side);
                return;
            }
        }
        // Any other page inside the known range would duplicate an existing number.
        throw new IllegalArgumentException("a page already exists that has the same page number");
    }
    
    /**
     * RECTO flushes an older pending recto as a recto-only sheet before waiting itself. VERSO
     * closes the pair with the pending recto, which may be null and then yields a verso-only
     * sheet. SPREAD flushes and adds a one-page sheet.
     */
    private void prepend(P page, LogicalPageSide side) {
        switch (side) {
        case RECTO:
            forceNewSheetAtHead();
            mHeadPendingRecto = page;
            break;
            
        case VERSO:
            prepend(createTwoPageSheet(page, mHeadPendingRecto));
            mHeadPendingRecto = null;
            break;

        case SPREAD:
            forceNewSheetAtHead();
            prepend(mFactory.createOnePageSheet(page));
            break;
        }

        return;
    }

    private void forceNewSheetAtHead() {
        // A pending recto becomes a sheet with a null verso so that a new page can be placed
        // before it.
        if (mHeadPendingRecto != null) {
            prepend(createTwoPageSheet(null, mHeadPendingRecto));
            mHeadPendingRecto = null;
        }
    }

    private void prepend(Sheet newSheet) {
        // Checked before the list changes, so a failed prepend leaves both the sheets and the
        // listener untouched.
        if (mFinalizedHead)
            throw new IllegalStateException("finalizeHead has been called");

        mSheets.addFirst(newSheet);
        if (mNewSheetListener != null) {
            mNewSheetListener.newSheetAdded(this, newSheet);
        }
    }

    /**
     * Mirror of the head case: RECTO closes the pair with the pending verso (possibly null), VERSO
     * flushes an older pending verso and then waits, SPREAD flushes and adds a one-page sheet.
     */
    private void append(P page, LogicalPageSide side) {
        {
            switch (side) {
            case RECTO:
                append(createTwoPageSheet(mTailPendingVerso, page));
                mTailPendingVerso = null;
                break;
                
            case VERSO:
                forceNewSheetAtTail();
                mTailPendingVerso = page;
                break;

            case SPREAD:
                forceNewSheetAtTail();
                append(mFactory.createOnePageSheet(page));
                break;
            }
        }

        return;
    }

    private void forceNewSheetAtTail() {
        // A pending verso becomes a sheet with a null recto so that a new page can be placed after
        // it.
        if (mTailPendingVerso != null) {
            append(createTwoPageSheet(mTailPendingVerso, null));
            mTailPendingVerso = null;
        }
    }

    private void append(Sheet newSheet) {
        // Checked before the list changes, so a failed append leaves both the sheets and the
        // listener untouched.
        if (mFinalizedTail)
            throw new IllegalStateException("finalizeTail has been called");

        mSheets.addLast(newSheet);
        if (mNewSheetListener != null) {
            mNewSheetListener.newSheetAdded(this, newSheet);
        }
    }


    private Sheet createTwoPageSheet(P verso, P recto)
    {
        return mFactory.createTwoPageSheet(verso, recto);
    }

    public void fixHead() {
        // The flush must come before the flag is set, because prepending a sheet after finalizing
        // would throw.
        forceNewSheetAtHead();
        mFinalizedHead = true;
    }

    public void fixTail() {
        // The flush must come before the flag is set, because appending a sheet after finalizing
        // would throw.
        forceNewSheetAtTail();
        mFinalizedTail = true;
    }

    @Override
    public Iterator<Sheet> iterator() {
        // Yields sheets in ascending page order; pending pages are not part of any sheet and are
        // skipped.
        return mSheets.iterator();
    }

    public interface NewSheetListener<P extends Page> extends EventListener {
        void newSheetAdded(SheetList<P> source, Sheet newSheet);
    }

    public void setNewSheetListener(NewSheetListener<P> newSheetListener) {
        mNewSheetListener = newSheetListener;
    }
}
