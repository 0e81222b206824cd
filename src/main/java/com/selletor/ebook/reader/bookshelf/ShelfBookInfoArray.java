/*
 * Keeps the ordered content-ID list for one shelf, the IDs the user has checked, the IDs hidden
 * from view and, while a search is active, the subset that matches it. Book details are not stored
 * here: getBookInfo, getMatchedBookInfo and the comparators look each ID up in MagazineDB or
 * BookshelfDB, chosen by the magazine flag. Sorting and drag-and-drop reorder the ID list in
 * place. update, dropItem and a new search discard the match list, so after update or dropItem a
 * caller must run search again to get matches back. A null match list means no search is active.
 */
package com.selletor.ebook.reader.bookshelf;

import android.os.AsyncTask;
import android.support.annotation.IntRange;
import android.text.TextUtils;
import android.util.Log;

import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.util.SearchUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

class ShelfBookInfoArray {
    /**
     * Ordered shelf IDs. The constructors that take a list keep the caller's list object itself,
     * so changes here are visible to whoever passed it in, and update clears that old list before
     * swapping in the new one.
     */
    private ArrayList<String> mCIDList;
    private final ArrayList<String> mCheckedCIDList;
    private final boolean mIsMagazine;

    /**
     * Result of the last search. It is null when no search is active, and then
     * getMatchedItemsCount reports the full list size.
     */
    private ArrayList<String> mMatchedCIDList;

    /**
     * IDs that makeHidden removes from view. It stays null after the one-argument constructor.
     */
    private ArrayList<String> mHiddenCIDList;

    ShelfBookInfoArray(final ArrayList<String> list) {
        this.mCIDList = list;
        this.mCheckedCIDList = new ArrayList<String>();
        this.mIsMagazine = false;
    }

    ShelfBookInfoArray(final ArrayList<String> list, final boolean isMagazine) {
        this.mCIDList = list;
        this.mCheckedCIDList = new ArrayList<String>();
        this.mIsMagazine = isMagazine;
        this.mHiddenCIDList = new ArrayList<>();
    }

    /**
     * Copies each list so the two instances can be changed independently, but the magazine flag is
     * always reset to false, so every database lookup goes to BookshelfDB.
     */
    ShelfBookInfoArray(final ShelfBookInfoArray source) {
        this.mCIDList = (source.mCIDList != null) ? new ArrayList<String>(source.mCIDList) : null;
        this.mMatchedCIDList = (source.mMatchedCIDList != null) ? new ArrayList<String>(
                source.mMatchedCIDList) : null;
        this.mCheckedCIDList = (source.mCheckedCIDList != null) ? new ArrayList<String>(
                source.mCheckedCIDList) : null;
        this.mIsMagazine = false;

        this.mHiddenCIDList = (source.mHiddenCIDList != null) ? new ArrayList<String>(
                source.mHiddenCIDList) : null;
    }

    /**
     * コストラクタ2
     * 
     * @param source
     */
    ShelfBookInfoArray(final ShelfBookInfoArray source, final boolean isMagazine) {
        this.mCIDList = (source.mCIDList != null) ? new ArrayList<String>(source.mCIDList) : null;
        this.mMatchedCIDList = (source.mMatchedCIDList != null) ? new ArrayList<String>(
                source.mMatchedCIDList) : null;
        this.mCheckedCIDList = (source.mCheckedCIDList != null) ? new ArrayList<String>(
                source.mCheckedCIDList) : null;
        this.mIsMagazine = isMagazine;

        this.mHiddenCIDList = (source.mHiddenCIDList != null) ? new ArrayList<String>(
                source.mHiddenCIDList) : null;
    }

    /**
     * Swaps in a new ID list and discards any search result. When checked is true it restores the
     * previous selection by passing every formerly checked ID to setChecked, without testing
     * whether that ID is in the new list. With checked false the selection ends up empty.
     */
    public void update(final ArrayList<String> list, final boolean checked) {
        // チェック状態を復元する
        final ArrayList<String> bkupCheckedCIDList = (ArrayList<String>)this.mCheckedCIDList
                .clone();
        // Empties the outgoing list object before the field is repointed, which also empties it
        // for any other holder of that reference.
        this.mCIDList.clear();
        this.mCIDList = list;
        this.mCheckedCIDList.clear();

        // チェック済みアイテムを判定し、チェック状態にする
        if (checked) {
            for (final String checkedCID : bkupCheckedCIDList) {
                this.setChecked(checkedCID);
            }
        }

        if (this.mMatchedCIDList != null) {
            this.mMatchedCIDList.clear();
            this.mMatchedCIDList = null;
        }
    }

    /**
     * Works like the two-argument update, and also replaces the hidden list with the given list by
     * reference.
     */
    public void update(final ArrayList<String> list, final boolean checked,
                       final ArrayList<String> hiddenList) {
        // チェック状態を復元する
        final ArrayList<String> bkupCheckedCIDList = (ArrayList<String>)this.mCheckedCIDList
                .clone();
        this.mCIDList.clear();
        this.mCIDList = list;

        this.mHiddenCIDList = hiddenList;

        this.mCheckedCIDList.clear();

        // チェック済みアイテムを判定し、チェック状態にする
        if (checked) {
            for (final String checkedCID : bkupCheckedCIDList) {
                this.setChecked(checkedCID);
            }
        }

        if (this.mMatchedCIDList != null) {
            this.mMatchedCIDList.clear();
            this.mMatchedCIDList = null;
        }
    }

    /**
     * Looks up the ID at index in the magazine or book cache. A null or empty ID gives null, and
     * an index outside mCIDList throws IndexOutOfBoundsException.
     */
    public ShelfBookInfo getBookInfo(final int index) {
        final String cid = this.mCIDList.get(index);
        ShelfBookInfo info = null;
        if (!TextUtils.isEmpty(cid)) {
            info = (this.mIsMagazine) ? MagazineDB.getBookInfoCache(this.mCIDList.get(index))
                    : BookshelfDB.getBookInfoCache(this.mCIDList.get(index));
        }

        return info;
    }

    ShelfBookInfo getMatchedBookInfo(@IntRange(from = 1) final int index) {
        // Returns null instead of throwing when no search is active or when index is at or beyond
        // the match count.
        if ((this.mMatchedCIDList != null) && (this.mMatchedCIDList.size() > index)) {
            return this.mIsMagazine ? MagazineDB
                    .getBookInfoCache(this.mMatchedCIDList.get(index)) : BookshelfDB
                    .getBookInfoCache(this.mMatchedCIDList.get(index));
        } else {
            return null;
        }
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller alter this shelf's order.
     */
    ArrayList<String> getCIDList() {
        return this.mCIDList;
    }

    ArrayList<String> getCheckedCIDList() {
        return this.mCheckedCIDList;
    }

    ArrayList<String> getHiddenCIDList() {
        return this.mHiddenCIDList;
    }

    int getItemsCount() {
        return this.mCIDList.size();
    }

    int getCheckedItemsCount() {
        return this.mCheckedCIDList.size();
    }

    int getMatchedItemsCount() {
        // With no search active every item counts as matched, so the full list size is returned.
        return (this.mMatchedCIDList == null) ? this.mCIDList.size()
                : this.mMatchedCIDList.size();
    }

    public boolean isChecked(final String cid) {
        return this.mCheckedCIDList.contains(cid);
    }

    /**
     * Adding only when absent keeps the selection free of duplicates. toggleCheckedStatus relies
     * on this, because its single remove must clear the ID completely.
     */
    public void setChecked(final String cid) {
        if (!this.mCheckedCIDList.contains(cid)) {
            this.mCheckedCIDList.add(cid);
        }
    }

    void setHiddenCIDList(final ArrayList<String> list) {
        this.mHiddenCIDList = list;
    }

    public void toggleCheckedStatus(final String cid) {
        if (this.mCheckedCIDList.contains(cid)) {
            this.mCheckedCIDList.remove(cid);
        } else {
            this.mCheckedCIDList.add(cid);
        }
    }

    /**
     * 選択されたアイテムを棚の一覧から削除し、選択状態を解除します。
     */
    boolean removeChekcedItems() {
        // ArrayList.remove(Object) drops only the first occurrence, so an ID present twice on the
        // shelf keeps one copy. The method always returns true.
        for (final String mCID : this.mCheckedCIDList) {
            this.mCIDList.remove(mCID);
        }
        this.mCheckedCIDList.clear();

        return true;
    }

    /**
     * 選択されたアイテムで非表示一覧を作り直し、選択状態を解除します。<br/>
     * 棚の一覧からの削除は行いません。
     */
    boolean addHiddenRemoveChekcedItems() {
        // Builds a fresh list, so IDs hidden earlier but not checked now are no longer hidden.
        // mCIDList itself is left untouched.
        mHiddenCIDList = new ArrayList<>();
        for (final String mCID : this.mCheckedCIDList) {
            mHiddenCIDList.add(mCID);
        }
        this.mCheckedCIDList.clear();

        return true;
    }

    /**
     * ソートタイプに基づきソートを行います。<br/>
     * 本メソッドでは、ソート対象の配列を変更するのみです。DBの内容は更新しません。
     * 
     * @param type
     *            ソートタイプ
     * @see Bookshelf.SortType
     */
    public void sort(final Bookshelf.SortType type) {
        
        switch (type) {
            // Splits the IDs by whether BookshelfDB has a last-open date for them. Dated IDs are
            // sorted newest first with title as the tie-breaker, undated IDs are sorted by title,
            // and the list is rebuilt with the dated group first. For example, B opened today, A
            // opened yesterday and C never opened gives B, A, C.
            case LAST_OPEN_DATE:{
            	//最終開封日時降順＋表題STはNull無しデータだけでソート＋Null有りで末尾に
            	final ArrayList<String> mHasDateList = new ArrayList<String>();
            	final ArrayList<String> mNullList = new ArrayList<String>();
            	Date date;
            	for (String mCID : mCIDList) {
            		date = BookshelfDB.getLastOpenDate(mCID);
            		if(date == null){
            			mNullList.add(mCID);
            		}else{
            			mHasDateList.add(mCID);
					}
            	}
            	//ソート(降順＋表題)
            	Collections.sort(mHasDateList, lastOpenDateAndTitle);
            	//ソート(表題)
                Collections.sort(mNullList, titleFurigana);
            	//reset
                mCIDList.clear();
                mCIDList.addAll(mHasDateList);
                mCIDList.addAll(mNullList);
                break;
            }
            // Same split and merge as LAST_OPEN_DATE, using purchase dates from BookshelfDB.
            case PURCHASED_DATE:{
            	final ArrayList<String> mHasDateList = new ArrayList<String>();
            	final ArrayList<String> mNullList = new ArrayList<String>();
            	Date date;
            	for (String mCID : mCIDList) {
            		date = BookshelfDB.getPurchaseDate(mCID);
            		if(date == null){
            			mNullList.add(mCID);
            		}else{
            			mHasDateList.add(mCID);
            		}
            	}
            	//ソート(降順＋表題)
            	Collections.sort(mHasDateList, purchasedDateAndTitle);
            	//ソート(表題)
            	Collections.sort(mNullList, titleFurigana);
            	//reset
            	mCIDList.clear();
            	mCIDList.addAll(mHasDateList);
            	mCIDList.addAll(mNullList);
                break;
            }
            case SERIES: {
                Collections.sort(this.mCIDList, this.series);
                break;
            }
            // Sort types without a case leave the order unchanged.
            default:
                break;
        }
    }

    /**
     * ソートタイプに基づきソートを行います。<br/>
     * 本メソッドでは、ソート対象の配列を変更するのみです。DBの内容は更新しません。
     *
     * @param type
     *            ソートタイプ
     * @see Magazineshelf.SortType
     */
    void sortMagazine(final Magazineshelf.SortType type) {

        switch (type) {
            case LAST_OPEN_DATE: {
                // Replaces the contents wholesale with the order MagazineDB supplies, so which IDs
                // the list holds also follows that list rather than the previous contents.
                final List<String> cidList = MagazineDB.getInstance().getSortedCidList();
                mCIDList.clear();
                mCIDList.addAll(cidList);
                break;
            }
            case SERIES: {
                Collections.sort(this.mCIDList, this.series);
                break;
            }
            default:
                break;
        }
    }

    @SuppressWarnings("unchecked")
    public void search(final String search_str, final Object task) {
        // The previous result is dropped first, so a null or empty query leaves no search active.
        if (this.mMatchedCIDList != null) {
            this.mMatchedCIDList.clear();
            this.mMatchedCIDList = null;
        }

        if ((search_str == null) || (search_str.length() == 0)) {
            return;
        }

        this.mMatchedCIDList = new ArrayList<String>();

        // 検索文字の正規化
        final String normalizedSearchStr = SearchUtils.normalizeSearchString(search_str);

        // マッチングリストの作成
        for (final String cid : this.mCIDList) {
            // Stops at the first check where the task is null or cancelled and keeps the matches
            // found so far. A null task therefore yields an empty but non-null match list.
            if ((task == null) || ((AsyncTask<String, Void, Void>)task).isCancelled())
                break;

            final boolean isMatched = SearchUtils.containsStringByHiraganaAndKatakana(
                    10, normalizedSearchStr,
                    this.mIsMagazine ? MagazineDB.getOnlineContentsListItem(cid)
                            : BookshelfDB.getOnlineContentsListItem(cid));
            if (isMatched) {
                this.mMatchedCIDList.add(cid);
            }
        }
    }

    /**
     * Moves the ID at from_idx_pos to to_idx_pos by shifting the entries in between by one step,
     * like a remove followed by an insert. For example, [A,B,C,D] with from 3 and to 1 becomes
     * [A,D,B,C], and with from 0 and to 2 becomes [B,C,A,D]. Equal positions change nothing but
     * still drop the match list, whose positions no longer apply.
     */
    void dropItem(final int from_idx_pos, final int to_idx_pos) {
        try {
            // 前に移動
            if (from_idx_pos > to_idx_pos) {
                final String from_item = this.mCIDList.get(from_idx_pos);
                for (int i = from_idx_pos; to_idx_pos < i; i--) {
                    this.mCIDList.set(i, this.mCIDList.get(i - 1));
                }
                this.mCIDList.set(to_idx_pos, from_item);

                // 後ろに移動
            } else if (from_idx_pos < to_idx_pos) {
                final String from_item = this.mCIDList.get(from_idx_pos);
                for (int i = from_idx_pos; i < to_idx_pos; i++) {
                    this.mCIDList.set(i, this.mCIDList.get(i + 1));
                }
                this.mCIDList.set(to_idx_pos, from_item);
            }
            if (this.mMatchedCIDList != null) {
                this.mMatchedCIDList.clear();
                this.mMatchedCIDList = null;
            }
        } catch (final IndexOutOfBoundsException e) {
            // An out-of-range index is only logged, so the caller gets no indication that the move
            // did not complete.
            Log.e("PUBLIS", e.getMessage());
        }
    }

    void uncheckAll() {
        this.mCheckedCIDList.clear();
    }

    /**
     * Removes each hidden ID from the full list, or from the match list in search mode. Search
     * mode therefore requires that an earlier search has left mMatchedCIDList non-null.
     */
    void makeHidden(final boolean isSearchMode) {
        if (this.mHiddenCIDList != null) {
            final ArrayList<String> hiddenList = this.mHiddenCIDList;
            if (!isSearchMode) {
                for (int i = 0; i < hiddenList.size(); i++) {
                    this.mCIDList.remove(hiddenList.get(i));
                }
            } else {
                for (int i = 0; i < hiddenList.size(); i++) {
                    this.mMatchedCIDList.remove(hiddenList.get(i));
                }
            }
        }
    }

    /**
     * Orders first by series name, treating a missing series as the empty string so those items
     * sort first. Within one series it orders by sort code descending: rel is code(o2) minus
     * code(o1), so codes 1 and 3 give 2 and the item with code 3 comes first.
     */
    private final Comparator series = new Comparator() {
        public int compare(final Object o1, final Object o2) {
            final String series_a = (ShelfBookInfoArray.this.mIsMagazine) ?
                    MagazineDB.getSeries((String)o1) : BookshelfDB.getSeries((String)o1);
            final String series_b = (ShelfBookInfoArray.this.mIsMagazine) ?
                    MagazineDB.getSeries((String)o2) : BookshelfDB.getSeries((String)o2);
            int rel = ((series_a == null) ? "" : series_a).compareTo((series_b == null) ? ""
                    : series_b);
            if (rel == 0) {
                final int seriesSortCode_a = (ShelfBookInfoArray.this.mIsMagazine) ?
                        MagazineDB.getSeriesSortCode((String)o1) :
                        BookshelfDB.getSeriesSortCode((String)o1);

                rel = ((ShelfBookInfoArray.this.mIsMagazine) ? MagazineDB.getSeriesSortCode((String)o2)
                        : BookshelfDB.getSeriesSortCode((String)o2))
                        - seriesSortCode_a;
            }
            return rel;
        }
    };

    /**
     * Newest last-open date first. Items whose dates compare equal fall back to title order.
     */
    private final Comparator<String> lastOpenDateAndTitle = new Comparator<String>() {
    	@Override
    	public int compare(String o1, String o2) {
    		int rel = ShelfBookInfoArray.this.lastOpenDateDesc.compare(o1, o2);
            if (rel == 0) {
                rel =  ShelfBookInfoArray.this.titleFurigana.compare(o1, o2);
            }
            return rel;
    	}
    };
    
    private final Comparator<String> lastOpenDateDesc = new Comparator<String>() {
        @Override
        public int compare(String o1, String o2) {
        	Date d1 = (ShelfBookInfoArray.this.mIsMagazine) ? 
        			MagazineDB.getLastOpenDate(o1) : BookshelfDB.getLastOpenDate(o1);
        	Date d2 = (ShelfBookInfoArray.this.mIsMagazine) ? 
        			MagazineDB.getLastOpenDate(o2) : BookshelfDB.getLastOpenDate(o2);
            // Missing dates sort after present ones, and two missing dates tie. Otherwise the
            // natural order is negated, so a later date compares as smaller and comes first.
            return ((d1==null && d2==null) ? 0 : ( (d1==null) ? 1 : (d2==null) ? -1 : d1.compareTo(d2)*-1 ));
        }
    };
    
    private final Comparator<String> purchasedDateAndTitle = new Comparator<String>() {
    	@Override
    	public int compare(String o1, String o2) {
    		int rel = ShelfBookInfoArray.this.purchasedDateDesc.compare(o1, o2);
    		if (rel == 0) {
    			rel =  ShelfBookInfoArray.this.titleFurigana.compare(o1, o2);
    		}
    		return rel;
    	}
    };
    
    private final Comparator<String> purchasedDateDesc = new Comparator<String>() {
    	@Override
    	public int compare(String o1, String o2) {
    		Date d1 = (ShelfBookInfoArray.this.mIsMagazine) ? 
    				MagazineDB.getPurchaseDate(o1) : BookshelfDB.getPurchaseDate(o1);
    				Date d2 = (ShelfBookInfoArray.this.mIsMagazine) ? 
    						MagazineDB.getPurchaseDate(o2) : BookshelfDB.getPurchaseDate(o2);
        			// Same null handling and ordering as lastOpenDateDesc, applied to purchase
        			// dates.
        			return ((d1==null && d2==null) ? 0 : ( (d1==null) ? 1 : (d2==null) ? -1 : d1.compareTo(d2)*-1 ));
    	}
    };
    
    /**
     * Fetches each item's online contents entry and defers to the shared title comparator, so the
     * title ordering rules live in MGOnlineContentsListItem.
     */
    private final Comparator<String> titleFurigana = new Comparator<String>() {
    	@Override
        public int compare(final String o1, final String o2) {
    	    MGOnlineContentsListItem mgoc1 = (ShelfBookInfoArray.this.mIsMagazine) ?
                    MagazineDB.getOnlineContentsListItem(o1) : BookshelfDB.getOnlineContentsListItem(o1);
    	    MGOnlineContentsListItem mgoc2 = (ShelfBookInfoArray.this.mIsMagazine) ?
                    MagazineDB.getOnlineContentsListItem(o2) : BookshelfDB.getOnlineContentsListItem(o2);
            return MGOnlineContentsListItem.mTitleComparator.compare(mgoc1, mgoc2);
    	}
    };
}
