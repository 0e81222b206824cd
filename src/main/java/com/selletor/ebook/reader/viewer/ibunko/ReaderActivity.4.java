package com.selletor.ebook.reader.viewer.ibunko;
import android.graphics.Color;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.widget.SeekBar;
import com.talbeza.android.ibunko.BookInfo;
import com.talbeza.android.ibunko.Config;
import com.talbeza.android.nfbookreader.OutOfMemoryErrorHandler;
import com.talbeza.android.nfbookreader.PageNoManager;
import com.talbeza.android.nfbookreader.publis.PublisPageView;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.app.CustomActivity;
import com.selletor.ebook.reader.bookshelf.CIDPreferenceManager;
import com.selletor.ebook.reader.common.ContentsInfo;
import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.preference.PublisPreferenceManager;
import com.selletor.ebook.reader.util.BookInfoUtils;
import com.selletor.ebook.reader.viewer.common.ViewerUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Publis Reader : PDF & EPUB Viewer Activity
 * 本の表示Activity
 */
public class ReaderActivity extends CustomActivity implements
		GestureDetector.OnGestureListener,
		GestureDetector.OnDoubleTapListener, View.OnClickListener, OutOfMemoryErrorHandler{

	/**
	 * PageViewクラス
	 */
	private PublisPageView mPageView;

	/** Contents Manager */
	private MGContentsManager mCntmgr = null;
	/** DB Manager */
	private MGDatabaseManager mDbmgr = null;
	
	private SeekBar mSeekBar;

	private PublisPreferenceManager mPrefManager;
	
	/** シークバーの進捗値をページ番号に変換する */
	private int progressToPageNo(int progress) {
		int pageNo;
		PageNoManager pageNoManager = mPageView.getPageNoManager();
		if (pageNoManager == null) {
			// Integer.MIN_VALUE marks that no page number can be computed yet, so callers can tell
			// it apart from any real page.
			pageNo = Integer.MIN_VALUE;
		} else {
			// When isMigitoji() is true the bar runs the other way, so progress is mirrored
			// against the maximum. For example, with max 99, progress 0 and minimum page 1, the
			// result is 99 + 1 = page 100.
			if (isMigitoji()) {
				progress = mSeekBar.getMax() - progress;
			}
			pageNo = progress + pageNoManager.getMinPageNo();
		}
		return pageNo;
	}
	
	/**
	 * ローディング表示を出す
	 * @param	time	ミリ秒
	 */
	public void showLoadingDialog(long time) {
		mHandler.sendEmptyMessageDelayed(2, time);
	}

    /**
     * PageViewのデフォルト背景色を更新する
     */
    private void updatePageViewDefaultColor(){
        BookInfo bookInfo = (BookInfo)Config.getInstance().iget("BookInfo", null);
        if (bookInfo == null) {
            Log.e("PUBLIS", "ReaderActivity:updatePageViewDefaultColor() bookInfo is null");
        } else if (bookInfo.isEPUBContents() || Config.getInstance().GBool("usedefaultcolor",true)){
            if (ViewerUtil.isEPUBFixedLayout() || ViewerUtil.isPDFContents()) {
                mPageView.setDefaultColor(Color.BLACK);
            } else {
                mPageView.setDefaultColor(Color.WHITE);
            }
        }else{
            // The stored colour is forced fully opaque by setting the alpha byte, so 0x00336699
            // becomes 0xFF336699.
            mPageView.setDefaultColor(((Integer)Config.getInstance().iget("colorback",Color.WHITE)).intValue()|0xFF000000);
        }
    }

    private void updateLandscapeSyntheticSpreadMode(){
        boolean synthetic_spread_value;
        int value = ((Integer)mPrefManager.getPreferenceValue(R.string.setting_key_doublespread)).intValue();
        Config cfg = Config.getInstance();
        // Any non-zero double-spread setting turns synthetic spread on.
        if (value == 0) {
            synthetic_spread_value = false;
        } else {
            synthetic_spread_value = true;
        }
        cfg.PBool("disp_synthetic_spread",synthetic_spread_value);
    }

	/** gets the raw file mode from the file name. */
	private BookInfo.FileMode getRawFileMode(String fileName) {
		return BookInfo.determineFileMode(fileName);
	}
	
	private BookInfo getRawBookInfo(String abstractpath) {

		BookInfo info = new BookInfo();
		
		File file = new File(abstractpath);
		String content_id = file.getName();
		
		String filename = getIntent().getStringExtra("RAW_FILE_FULLPATH");

		ArrayList<ContentsInfo> infos = MGContentsManager.loadContentsInfo(content_id);
		
		// Without stored contents info, the ID comes from the CONTENT_ID extra instead of the file
		// name of abstractpath.
		if(infos != null){
			ContentsInfo contentinfo = infos.get(0);
			info.setID(contentinfo .mContentID);
			info.setTitle(contentinfo.mContentName);
			info.setCustomSetting(false);
			
			info.setFileMode(getRawFileMode(filename));
			
			info.setFirstPageSpread(false);
			info.setFileName(filename);
			info.setPageDirection(BookInfo.PageDirection.TO_RIGHT);
		}else{
			info.setID(getIntent().getStringExtra("CONTENT_ID"));
			info.setTitle("AuthoringMode");
			info.setCustomSetting(false);
			
			info.setFileMode(getRawFileMode(filename));
			
			info.setFirstPageSpread(false);
			info.setFileName(filename);
			info.setPageDirection(BookInfo.PageDirection.TO_RIGHT);
		}
		
		return info;
	}

	/**
	 * 現在保持されているBookInfoを取得する
	 * CIDが一致しなければBookInfoを新規に生成したものを返す
	 * @param cid コンテンツID
	 * @return 利用可能なBookInfo
	 */
	private BookInfo getAvailableBookInfo(String cid){
		BookInfo confInfo = (BookInfo)Config.getInstance().iget("BookInfo", null);
		BookInfo newBookInfo = BookInfoUtils.generateBookInfo(cid, mDbmgr, mCntmgr);
		// The cached BookInfo is kept only for the same CID, and is swapped for the fresh one when
		// file mode or category differ. If generation fails for the same CID, the cached one is
		// still returned.
		if(confInfo!=null && confInfo.getID().equals(cid)){
			if(newBookInfo!=null){
				//BookInfoのファイルモードかカテゴリに変更があった場合は更新
				if(confInfo.getFileMode()!=newBookInfo.getFileMode() 
						|| confInfo.getCategory()!=newBookInfo.getCategory())
					confInfo = newBookInfo;
			}
		}else{
			// A different or absent cached book falls back to the generated info, which may be
			// null.
			confInfo = newBookInfo;
		}
		return confInfo;
	}

	/**
	 * ローディング表示を消す
	 */
	public void dismissLoadingDialog() {
		mHandler.sendEmptyMessage(3);
	}

	/**
	 * increase Offlinecount
	 * CID指定でオフラインカウントを増やす
	 * @param oldCount 現在のカウント
	 * @param cid c ID
	 */
	private void increaseOfflineCountToPreferences(int oldCount, String cid) {
		CIDPreferenceManager cidPrePref = new CIDPreferenceManager(this);
		
		Hashtable<String, String> cidCount = cidPrePref.getOfflineCountCidHash();
		
		// With no table stored yet, the count starts at "1" whatever oldCount is. Otherwise the
		// other CIDs are kept and only this one is overwritten.
		if (cidCount == null) {
			cidCount = new Hashtable<String, String>();
			cidCount.put(cid, "1");
		} else {
			int newCount = oldCount + 1;
			cidCount.put(cid, "" + newCount);
		}
		// The table must be set before commit, or the new count is not persisted.
		cidPrePref.setOfflineCountCidHashToPref(cidCount);
		cidPrePref.commitOfflineCount();
	}
	
	/**
	 * increase Onlinecount
	 * CID指定でオンラインカウントを増やす
	 * @param oldCount 現在のカウント
	 * @param cid c ID
	 */
	private void increaseOnlineCountToPreferences(int oldCount, String cid) {
		CIDPreferenceManager cidPrePref = new CIDPreferenceManager(this);
		
		Hashtable<String, String> cidCount = cidPrePref.getOnlineCountCidHash();
		
		if (cidCount == null) {
			cidCount = new Hashtable<String, String>();
			cidCount.put(cid, "1");
		} else {
			int newCount = oldCount + 1;
			cidCount.put(cid, "" + newCount);
		}
		cidPrePref.setOnlineCountCidHashToPref(cidCount);
		cidPrePref.commitOnlineCount();
	}
	
	/**
	 * offlinecount取得
	 * CID指定でオフラインカウントを取得
	 * @param cid c ID
	 */
	private int getOfflineCountPreferences(String cid) {
		
		CIDPreferenceManager cidPrefManager = new CIDPreferenceManager(this);
		Hashtable<String, String> cidCount = cidPrefManager.getOfflineCountCidHash();
		int count = 0;
		// A missing table or CID counts as 0. A stored value that is not an integer makes parseInt
		// throw NumberFormatException.
		if (cidCount == null || cidCount.get(cid) == null) {
			count = 0;
		} else {
			count = Integer.parseInt(cidCount.get(cid));
		}
		return count;
	}

	/**
	 * onlinecount取得
	 * CID指定でオンラインカウントを取得
	 * @param cid c ID
	 */
	private int getOnlineCountPreferences(String cid) {
		
		CIDPreferenceManager cidPrefManager = new CIDPreferenceManager(this);
		Hashtable<String, String> cidCount = cidPrefManager.getOnlineCountCidHash();
		int count = 0;
		if (cidCount == null || cidCount.get(cid) == null) {
			count = 0;
		} else {
			count = Integer.parseInt(cidCount.get(cid));
		}
		return count;
	}
	
}
