/*
 * MGPageManager reads a magazine's cover type and scroll mode and picks one of eight BindingInfo
 * strategies. It then answers page-layout questions by delegating to that strategy, each time
 * passing the page count from the activity's content manager. setBindingInfo must have succeeded
 * before any query, because the queries dereference mBindingInfo without a null check. For Look
 * Inside, replaceLookInsideTotalPageAndCoverType reads the permitted total and the head and tail
 * pages from the content manager. It asks the main strategy for a dummy cover type, builds a
 * second strategy keyed on that type, and stores a replaced total page count. Queries log and
 * return -1 or false when the content manager has no content info.
 */
package com.selletor.ebook.reader.viewer.magazine;

import android.content.Context;
import android.util.Log;

import com.selletor.ebook.reader.common.ContentsInfo;

/**
 * 
 * <PRE>
 * 雑誌ページマネージャクラス
 * 雑誌のページ遷移方向や、表表紙・裏表紙の左右ページ構成、表示ページの判定を行います。
 * </PRE> 
 *
 */
class MGPageManager
{
	// Look Insideで仮配置する場合の設定を行います。 
	public static final int			LOOKINSIDE_ADD_ONE_DUMMY_PAGE	= 1;	
	public static final int			LOOKINSIDE_ADD_TWO_DUMMY_PAGE	= 2;	
	
	// 雑誌の表紙ページをどちら側に表示するかを定義します。 
	public static final int			BINDING_LEFT_FRONT_COVER	= 2;
	public static final int			BINDING_RIGHT_BACK_COVER	= 2;	

	/**
	 * Owning activity, used only for its ctmgr, which supplies the content info, page count and
	 * Look Inside head, tail and total pages on every call.
	 */
	private final MGViewerActivity	act;

	// Look Insideで仮配置するページ設定をこの変数に保持します。 	
	private volatile int			mLookInsideDummyCoverType = 0;
	/**
	 * Written by setLookInsideReplaceTotalPageNum. It stays 0 until a Look Inside setup computes
	 * it.
	 */
	private volatile int			mLookInsideReplaceTotalPage = 0;
	/**
	 * Head and tail pages come from the content manager. Before any Look Inside setup both are 0,
	 * which passes the negative-value guards below.
	 */
	private volatile int 			mLookInsideHeadPage = 0; 
	private volatile int 			mLookInsideTailPage = 0;
	
	// ページ遷移／レイアウト情報を保持するインスタンス 
	private volatile BindingInfo 	mBindingInfo = null;
	/**
	 * Second strategy built by treating the dummy cover type as a cover type. Only
	 * isLookInsideLogicalTailPage uses it.
	 */
	private volatile BindingInfo 	mLookInsideBindingInfo = null;
	/**
	 * Kept only to supply the scroll mode during Look Inside setup. The query methods fetch
	 * content info fresh from the content manager instead.
	 */
	private volatile ContentsInfo 	mContentsInfo = null;
	
	/*
	 * ページ遷移方向、レイアウト構成をまとめた情報を提供するインタフェイス 
	 */
	public interface BindingInfo {
		/**
		 * 論理表示上の総ページ数を返します。 
		 *    
		 * @param all_page				全ページ数を指定 
		 * @return						論理上の総ページ数
		 */
		public int getLogicalTotalPageNum(int all_page);
		
		/**
		 * LookInside対応バージョン 
		 * LookInsideを考慮した論理表示上のページ総数を返します。 
		 */ 
		public int getLookInsideTotalPageNum(int all_page, int dummyCoverType);

		/**
		 * 論理上の裏表紙ページの値を取得します。
		 * 
		 * @param page_total			全ページ数を指定 
		 * @return						最終ページ値
		 */
		public int getLogicalTailPage(int page_total);
		
		/**
		 * 論理上の表紙ページの値を取得します。
		 * 
		 * @param page					全ページ数	
		 * @return						表紙ページ値
		 */
		public int getLogicalHeadPage(int page);

		/**
		 * 論理ページを表示するページ位置へ補正する。 
		 * 
		 * @param all_page				全ページ数	
		 * @param cur_page				カレントとなるページ位置を指定
		 * @param display_mode			表示モード
		 * @return						補正値
		 */
		public int getConvertDisplayPage(int all_page, int cur_page, int display_mode);

		/**
		 * Look Inside の場合を考慮し、 
		 * 論理的なページを、Web単位でのpage位置へ補正する。 
		 * 
		 * @param all_page				全ページ数
		 * @param cur_page				カレントとなる論理ページを指定
		 * @param display_mode			表示モード
		 * @param dummyCoverType		ダミーCoverの種別
		 * @return						補正値
		 */
		public int getLookInsideConvertDisplayPage(int all_page, int cur_page, int display_mode, int dummyCoverType);

		/**
		 * 表紙・裏表紙を含めて、論理ページを表示するページ値へ補正する。
		 * 
		 * @param page_total			全ページ数
		 * @param cur_page				カレントページを指定
		 * @param display_mode			表示モード
		 * @return						補正値
		 */
		public int getConvertDisplayIncludeHeadAndTailPage(int page_total, int cur_page, int display_mode);
		
		/**
		 * LookInside表示のカレントページ値から、実際に読み込むWebページ値へ変換します。
		 * 
		 * @param page_total			全ページ数
		 * @param cur_page				カレントとなるページ値
		 * @param current_top_page		LookInsideの末尾ページ
		 * @param current_end_page		LookInsideの先頭ページ
		 * @param dummyCoverType		設定するダミーCover
		 * @return						実際に再描画を行うWebページ値
		 */
		public int getLookInsideLoadPage(int page_total, int cur_page, int current_top_page, int current_end_page, int dummyCoverType);

		
		/**
		 *  LookInside用に圧縮して表示する場合に新しく配置するDummyCoverWebの種別の計算を行います。
		 *  
		 * 	表紙・裏表紙を１つずつのみ追加して配置し直す場合 => ダミー１設定
		 * 	表紙・裏表紙を２ページ追加して配置し直す場合 => ダミー２設定 
		 *	
		 * @param pageNum				全ページ数
		 * @param totalPermisNum		LookInsideの総ページ数
		 * @param current_top_page		LookInsideの末尾ページ
		 * @param current_end_page		LookInsideの先頭ページ
		 * @return						ダミーCoverの種別
		 */
		public int getLookInsideDummyCoverType(int pageNum, int totalPermisNum, int current_top_page, int current_end_page);

		/**
		 * LookInise対応バージョン
		 * LookInside表示で置き換える総ページ数を取得します。
		 * 
		 * @param page_total			全ページ数
		 * @param totalPermisNum		LookInsideの総ページ数
		 * @param current_top_page		LookInsideの末尾ページ
		 * @param current_end_page		LookInsideの先頭ページ
		 * @return						置き換え後の総ページ数
		 */
		public int getLookInsideReplaceTotalPageNum(int page_total, int totalPermisNum, int current_top_page, int current_end_page);

		/**
		 * 指定したページが裏表紙として判定されるかを返す
		 * 
		 * @param page_total			全ページ数
		 * @param cur_page				カレントページ
		 * @param dispay_mode			表示モード
		 * @return true:裏表紙,false:記事内ページ 
		 */
		public boolean isLogicalTailPage(int page_total, int cur_page, int dispay_mode);
		
		/**
		 * 指定したページが表紙として判定されるかを返す
		 * 
		 * @param page_total			全ページ数			
		 * @param cur_page				カレントページ
		 * @param dispay_mode			表示モード
		 * @return true:表紙として判定,false:記事内ページ
		 */
		public boolean isLogicalHeadPage(int page_total, int cur_page, int dispay_mode);
		
		/**
		 * 使用不可のページかを判定する。
		 * 
		 * @param all_page				全ページ数
		 * @param cur_page				カレントとなるページ値
		 * @return 必要ないページならtrue/使用可能ならfalse
		 */
		public boolean isDisablePage(int all_page, int cur_page);
		
		/**
		 * LookInside表示で使用不可のページかを判定します。
		 * 
		 * @param all_page				原作の全ページ数
		 * @param cur_page				LookInsideで指定するカレントページ値
		 * @param coverType				ダミーCoverの種別
		 * @return						使用不可のページならtrue
		 */
		public boolean isLookInsideDisablePage(int all_page, int cur_page, int coverType);
	}
	
	/**
	 * MGページマネージャクラスコンストラクタ
	 * 
	 * @param context	MGViewerActivityのコンテキストを渡します。
	 */
	public MGPageManager(Context context)
	{
		// Throws ClassCastException if the context is not an MGViewerActivity.
		this.act = (MGViewerActivity)context;
	}

	/**
 	 * 配置する雑誌１冊単位のContentsInfoを受けて、表紙・裏表紙の構成とページ方向の設定を行う。
 	 * 
 	 * @param content_info コンテンツ情報  
 	 * @return true:指定成功/false:指定失敗
 	 */
	public final boolean setBindingInfo(ContentsInfo content_info)
	{
		boolean isSuccess = false;
		
		// A null argument returns false and leaves both stored fields as they were.
		if(null == content_info) 
		{
			Log.e("PUBLIS", "MGPageManager#setBindingInfo ContentsInfo is null ");
		}
		else 
		{
			// 指定した表紙・ページ方向から、雑誌ページ構成をセット 
			mBindingInfo = generateBindingInfo(content_info.mCoverType, content_info.mScrollMode);
			// Both fields are overwritten even when no strategy matches, so a failed call leaves
			// mBindingInfo null rather than keeping a previous strategy.
			mContentsInfo = content_info;
			if(null == mBindingInfo) 
			{
				Log.e("PUBLIS", "MGPageManager#setBindingInfo BindingInfo is null ");
			}
			else 
			{
				isSuccess = true;
			}
		}
		return isSuccess;
	}
	
	/**
	 * 指定した表紙・ページ方向から、雑誌ページ構成／遷移情報をセット。
	 * 
	 * @param  cover_type	表紙タイプ
	 * @param  scroll_mode	ページ方向定義
	 * @return 指定した値から生成されたBindingInfo（該当なしの場合null）  
	 */
	private final BindingInfo generateBindingInfo(int cover_type, int scroll_mode)
	{
		BindingInfo	bInfo = null;
		// The checks run in this fixed order and the first isMatched that returns true decides the
		// strategy.
		if(MGBindingTypeRightBoth.isMatched(cover_type, scroll_mode)) 
		{
			// 両方の表紙と裏表紙があり、ページ方向が右開きの場合 
			bInfo = new MGBindingTypeRightBoth();
		}
		else if(MGBindingTypeLeftBoth.isMatched(cover_type, scroll_mode)) 
		{
			// 両方の表紙と裏表紙があり、ページ方向が左開きの場合 
			bInfo = new MGBindingTypeLeftBoth();
		}
		else if(MGBindingTypeRightFront.isMatched(cover_type, scroll_mode)) 
		{
			// 右開きで表表紙しかない場合 
			bInfo = new MGBindingTypeRightFront();
		}
		else if(MGBindingTypeLeftFront.isMatched(cover_type, scroll_mode)) 
		{
			// 左開きで表表紙しかない場合 
			bInfo = new MGBindingTypeLeftFront();
		}
		else if(MGBindingTypeRightNone.isMatched(cover_type, scroll_mode)) 
		{
			// 両方の表紙がなく、ページ方向が右開きの場合 
			bInfo = new MGBindingTypeRightNone();
		}
		else if (MGBindingTypeLeftNone.isMatched(cover_type, scroll_mode)) 
		{
			// 両方の表紙がなく、ページ方向が左開きの場合 
			bInfo = new MGBindingTypeLeftNone();
		}
		else if(MGBindingTypeRightBack.isMatched(cover_type, scroll_mode)) 
		{
			// 右開きで裏表紙しかない場合 
			bInfo = new MGBindingTypeRightBack();
		}
		else if(MGBindingTypeLeftBack.isMatched(cover_type, scroll_mode)) 
		{
			// 左開きで裏表紙しかない場合 
			bInfo = new MGBindingTypeLeftBack();
		}
		else 
		{
			Log.e("PUBLIS", "MGPageManager#setBindingInfo Unknown cover type ");
		}
		// Returns null when no strategy matches, so callers must check for null.
		return bInfo;
	}
	
	/**
	 * LookInsideの総ページ数から、ダミー表紙の種別と置き換え後の総ページ数をセット。
	 * Look Inside 指定時のみ利用。
	 * @return 指定が成功すればtrue、失敗した場合はfalseを返します。
	 */	
	final boolean replaceLookInsideTotalPageAndCoverType()
	{
		boolean isSuccess = false;
		// A total of zero or less returns false and changes none of the stored Look Inside values.
		int totalPermisNum = this.act.ctmgr.getLookInsideTotalPage();
		if(0>=totalPermisNum)
		{
			Log.e("PUBLIS", "MGPageManager#replaceLookInsideTotalPageAndCoverType totalPermisNum smaller than 0");
		}
		else 
		{
			setLookInsideDummyCoverType(totalPermisNum);
			
			// ダミー表紙の設定に成功した場合のみ総ページ数を置き換える 
			if(setLookInsideDummyCoverType(totalPermisNum))
			{
				// Runs only after setLookInsideDummyCoverType has refreshed the head and tail
				// pages, because the replaced total is computed from them.
				setLookInsideReplaceTotalPageNum(totalPermisNum);
				isSuccess = true;
			}
		}
		return isSuccess;
	}

	/**
	 * Returns the last computed replaced total, or 0 if none has been computed.
	 */
	final int getLookInsideReplaceTotalPageNum()
	{
		return mLookInsideReplaceTotalPage;
	}

	/**
	 * Returns the last computed dummy cover type, or 0 before any Look Inside setup.
	 */
	final int getLookInsideDummyCoverType()
	{
		return mLookInsideDummyCoverType;
	}
	
	/**
	 * LookInsideの仮想表紙算出を行う場合に呼び出します。
	 * LookInsideの先頭・末尾ページを取得し、表紙前後に挟み込むダミーの種別を設定します。 
 	 */ 
	private boolean setLookInsideDummyCoverType(final int totalPermisNum)
	{
		boolean isSuccess = false;
		// Without content info, returns false and leaves all Look Inside fields unchanged.
		final ContentsInfo ctinfo = act.ctmgr.getContentInfo();
		if(null == ctinfo)
		{
			Log.e("PUBLIS", "MGPageManager#setLookInsideDummyCoverType ContentsInfo is null");
		}
		else 
		{
			// The head and tail pages are stored even when one is negative. The guards in
			// convertLookInsideLoadPage and setLookInsideReplaceTotalPageNum then see the negative
			// value and refuse to compute.
			mLookInsideTailPage = this.act.ctmgr.getLookInsideTailPage();
			Log.d("PUBLIS", "mLookInsideTailPage = "+mLookInsideTailPage+" totalPermisNum = "+totalPermisNum);
			mLookInsideHeadPage = this.act.ctmgr.getLookInsideHeadPage();
			if(0 > mLookInsideTailPage || 0 > mLookInsideHeadPage)
			{
				Log.e("PUBLIS", "MGPageManager#setLookInsideDummyCoverType cannot specified page");
			}
			else 
			{
				// LookInsideで必要なダミーの表紙種別の算出 
				mLookInsideDummyCoverType = mBindingInfo.getLookInsideDummyCoverType(ctinfo.mPageNum, totalPermisNum, mLookInsideTailPage, mLookInsideHeadPage);
				// The dummy type is paired with the original scroll mode, and mContentsInfo must
				// be non-null, which setBindingInfo ensures. If no strategy matches, this returns
				// false while mLookInsideDummyCoverType keeps the new value.
				mLookInsideBindingInfo = generateBindingInfo(mLookInsideDummyCoverType, mContentsInfo.mScrollMode);
				if(null != mLookInsideBindingInfo)
				{
					isSuccess = true;
				}
				
			}
		}
		return isSuccess;
	}
	
	/**
	 * LookInside表示のカレントページから、実際に読み込むWebのページ値を取得します。 
 	 */ 
	final int convertLookInsideLoadPage(final int currentpage)
	{
		// Returns -1 when content info is missing or either stored head or tail page is negative.
		int convertedPage = -1;
		final ContentsInfo ctinfo = act.ctmgr.getContentInfo();
		if(null == ctinfo)
		{
			Log.e("PUBLIS", "MGPageManager#convertLookInsideLoadPage ContentsInfo is null");
		}
		else 
		{
			// Look Inside コンテキストに従って表示するページの取得 
			if(0 > mLookInsideTailPage || 0 > mLookInsideHeadPage)
			{
				Log.e("PUBLIS", "MGPageManager#convertLookInsideLoadPage cannot specified page");
			}
			else 
			{
				// Converts through the main strategy, not the Look Inside one, using the stored
				// head, tail and dummy type. The result therefore depends on
				// replaceLookInsideTotalPageAndCoverType having run first.
				convertedPage = mBindingInfo.getLookInsideLoadPage(ctinfo.mPageNum, currentpage, mLookInsideTailPage, mLookInsideHeadPage, getLookInsideDummyCoverType());
			}
		}
		return convertedPage;
	}

	/**
	 * 論理表示用のLookInside総ページ数を算出して設定します。
	 */ 
	private void setLookInsideReplaceTotalPageNum(final int totalPermisNum)
	{
		final ContentsInfo ctinfo = act.ctmgr.getContentInfo();
		if(null == ctinfo)
		{
			Log.e("PUBLIS", "MGPageManager#setLookInsideReplaceTotalPageNum ContentsInfo is null");
		}
		else 
		{
			if(0 > mLookInsideTailPage || 0 > mLookInsideHeadPage)
			{
				Log.e("PUBLIS", "MGPageManager#setLookInsideReplaceTotalPageNum cannot specified page");
			}
			else 
			{
				// If either guard fails, the previously stored total is kept.
				mLookInsideReplaceTotalPage = mBindingInfo.getLookInsideReplaceTotalPageNum(ctinfo.mPageNum, totalPermisNum, mLookInsideTailPage, mLookInsideHeadPage);
			}
		}
	}
	
	/**
	 * 論理的な総ページ数を取得する。 
	 * 
 	 * @return 成功の場合は0以上の総ページ数、失敗した場合に0未満の値を返す 
 	 */
	final int getLogicalTotalPageNum()
	{
		int total_page = 0;
		final ContentsInfo ctinfo = act.ctmgr.getContentInfo();
	
		if(null == ctinfo) 
		{
			Log.e("PUBLIS", "MGPageManager#getLogicalTotalPageNum ContentsInfo is null");
			// -1 tells the caller that no content info was available.
			total_page = -1;
		}
		else 
		{
			// The strategy maps the physical page count to a logical total, for example by
			// allowing for covers.
			total_page = mBindingInfo.getLogicalTotalPageNum(ctinfo.mPageNum);
		}
		return total_page;
	}
	
	/**
	 * LookInside対応バージョン 
	 * LookInside表示での総ページ数を取得する。 
	 * 
 	 * @return 成功の場合は0以上の総ページ数、失敗した場合に0未満の値を返す 
 	 */
	final int getLookInsideTotalPageNum()
	{
		int total_page = 0;
		final ContentsInfo ctinfo = act.ctmgr.getContentInfo();
	
		if(null == ctinfo) 
		{
			Log.e("PUBLIS", "MGPageManager#getLookInsideTotalPageNum ContentsInfo is null");
			total_page = -1;
		}
		else 
		{
			// The same calculation as getLogicalTotalPageNum, but the strategy also receives the
			// current dummy cover type.
			total_page = mBindingInfo.getLookInsideTotalPageNum(ctinfo.mPageNum, getLookInsideDummyCoverType());
		}
		return total_page;
	}
	
	/**
	 * 論理的な現在のページが裏表紙かを判定する。 
	 * 
 	 * @param cur_page 現在のTwoPageViewerのカレントページ値
 	 * @param display_mode 現在のTwoPageViewer上の表示タイプ＝DISPLAY_MODE_TWO/DISPLAY_MODE_RIGHT/DISPLAY_MODE_LEFT
 	 * @return TwoPageViewer上で裏表紙となるならtrue,記事内ページならfalse
 	 */
	final boolean isLogicalTailPage(final int cur_page, final int display_mode)
	{
		boolean tail_page = false;
		final ContentsInfo ctinfo = act.ctmgr.getContentInfo();
		if(null == ctinfo) 
		{
			Log.e("PUBLIS", "MGPageManager#isLogicalTailPage ContentsInfo is null");
		}
		else 
		{
			// Returns false when content info is missing, which the caller cannot tell apart from
			// an ordinary inner page.
			tail_page = mBindingInfo.isLogicalTailPage(ctinfo.mPageNum, cur_page, display_mode);
		}
		return tail_page;
	}
	
	/**
	 * LookInside対応バージョン 
	 * LookInside用の論理上の裏表紙ページかを判定します。
	 * 
 	 * @param cur_page 現在のTwoPageViewerのカレントページ値
 	 * @param totalPage LookInsideの総ページ数
 	 * @param display_mode 現在のTwoPageViewer上の表示タイプ＝DISPLAY_MODE_TWO/DISPLAY_MODE_RIGHT/DISPLAY_MODE_LEFT
 	 * @return LookInside表示時に裏表紙の配置となればtrue
 	 */	
	final boolean isLookInsideLogicalTailPage(final int cur_page, final int totalPage, final int display_mode)
	{
		boolean tail_page = false;
		final ContentsInfo ctinfo = act.ctmgr.getContentInfo();
		if(null == ctinfo) 
		{
			Log.e("PUBLIS", "MGPageManager#isLogicalTailPage ContentsInfo is null");
		}
		else 
		{
			// Uses the Look Inside strategy with the stored replaced total instead of the
			// content's page count. mLookInsideBindingInfo is non-null only after a successful
			// setLookInsideDummyCoverType.
			tail_page = mLookInsideBindingInfo.isLogicalTailPage(getLookInsideReplaceTotalPageNum(), cur_page, display_mode);
		}
		return tail_page;
	}
	
	/**
	 * 論理上の裏表紙ページ値を取得する。 
	 * 
 	 * @param display_mode 現在のTwoPageViewer上の表示タイプ＝DISPLAY_MODE_TWO/DISPLAY_MODE_RIGHT/DISPLAY_MODE_LEFT
 	 * @return 裏表紙のページ値、失敗した場合は-1
 	 */	
	final int getLogicalTailPage(final int display_mode)
	{
		int tail_page = 0;
		final ContentsInfo ctinfo = act.ctmgr.getContentInfo();
		if(null == ctinfo) 
		{
			Log.e("PUBLIS", "MGPageManager#getLogicalTailPage ContentsInfo is null");
			// -1 tells the caller that no content info was available.
			tail_page = -1;
		}
		else 
		{
			// The strategy decides the tail page from the page count alone.
			tail_page = mBindingInfo.getLogicalTailPage(ctinfo.mPageNum);
		}
		return tail_page;
	}
	
	/**
	 * 論理的な現在のページが表紙かを判定。 
	 * 
 	 * @param cur_page 現在のTwoPageViewerのカレントページ値
 	 * @param display_mode 現在のTwoPageViewer上の表示タイプ＝DISPLAY_MODE_TWO/DISPLAY_MODE_RIGHT/DISPLAY_MODE_LEFT
 	 * @return TwoPageViewer上で表表紙となるならtrue,記事内ページならfalse
 	 */	
	final boolean isLogicalHeadPage(final int cur_page, final int display_mode)
	{
		boolean head_page = false;
		final ContentsInfo ctinfo = act.ctmgr.getContentInfo();
		if(null == ctinfo) 
		{
			Log.e("PUBLIS", "MGPageManager#isLogicalHeadPage ContentsInfo is null");
		}
		else 
		{
			// Returns false when content info is missing, as isLogicalTailPage does.
			head_page = mBindingInfo.isLogicalHeadPage(ctinfo.mPageNum, cur_page, display_mode);
		}
		return head_page;
	}
	
	/**
	 * 論理表示ページ値を表示するページ値に変換します。 
	 * 
 	 * @param lpage 配置済み現在位置
 	 * @param display_mode 現在のTwoPageViewer上の表示タイプ＝DISPLAY_MODE_TWO/DISPLAY_MODE_RIGHT/DISPLAY_MODE_LEFT
 	 * @return 変換後のページ値、失敗した場合は-1
 	 */	
	final int getConvertDisplayPage(final int lpage, final int display_mode)
	{
		int displayPageValue = -1;
		final ContentsInfo ctinfo = act.ctmgr.getContentInfo();
		if(null == ctinfo) 
		{
			Log.e("PUBLIS", "MGPageManager#getConvertRealPage ContentsInfo is null");
		}
		else 
		{
			// Left at -1 when content info is missing. Otherwise the strategy maps the logical
			// page to a display page for the given display mode.
			displayPageValue = mBindingInfo.getConvertDisplayPage(ctinfo.mPageNum, lpage, display_mode);
		}
		return displayPageValue;
	}
	
	/**
	 * Converts the current page to a display page, treating the front and back covers as pages.
	 * Returns -1 when content info is missing.
	 */
	final int getConvertDisplayIncludeHeadAndTailPage(final int cur_page, final int display_mode)
	{
		int rpage = -1;
		final ContentsInfo ctinfo = act.ctmgr.getContentInfo();
		if(null == ctinfo) 
		{
			Log.e("PUBLIS", "MGPageManager#getConvertDisplayIncludeHeadAndTailPage ContentsInfo is null");
		}
		else 
		{
			rpage = mBindingInfo.getConvertDisplayIncludeHeadAndTailPage(ctinfo.mPageNum, cur_page, display_mode);
		}
		return rpage;
	}
	
	/**
	 * LookInside表示のレイアウト構成に従った表示位置から、実際のWebページ値を取得します。
	 * 
 	 * @param cur_page 配置済み現在位置
 	 * @param display_mode 現在のTwoPageViewer上の表示タイプ＝DISPLAY_MODE_TWO/DISPLAY_MODE_RIGHT/DISPLAY_MODE_LEFT
 	 * @return 実際にロード動作を行うWebのpagePosition値 
 	 */	
	final int getLookInsideConvertDisplayPage(final int cur_page, final int display_mode)
	{
		int rpage = -1;

		final ContentsInfo ctinfo = act.ctmgr.getContentInfo();
		if(null == ctinfo) 
		{
			Log.e("PUBLIS", "MGPageManager#getLookInsideConvertRealPage ContentsInfo is null");
		}
		else 
		{
			// The main strategy does the conversion with the current dummy cover type, so the
			// result depends on the Look Inside setup.
			rpage = mBindingInfo.getLookInsideConvertDisplayPage(ctinfo.mPageNum, cur_page, display_mode, getLookInsideDummyCoverType());
		}
		return rpage;
	}	
	
	/**
	 * 論理的な表紙ページ値を取得する。 
	 * 
 	 * @param display_mode 現在のTwoPageViewer上の表示タイプ＝DISPLAY_MODE_TWO/DISPLAY_MODE_RIGHT/DISPLAY_MODE_LEFT
 	 * @return 表紙のページ値、失敗した場合は-1
 	 */	
	final int getLogicalHeadPage(final int display_mode)
	{
		int head_page = 0;
		final ContentsInfo ctinfo = act.ctmgr.getContentInfo();
		if(null == ctinfo) 
		{
			Log.e("PUBLIS", "MGPageManager#getLookInsideConvertRealPage ContentsInfo is null");
			// -1 tells the caller that no content info was available.
			head_page = -1;
		}
		else 
		{
			head_page = mBindingInfo.getLogicalHeadPage(ctinfo.mPageNum);
		}
		return head_page;
	}	

	/**
 	 *  使用しないページの判定 
 	 */
	final boolean isDisablePage(final int cur_page)
	{
		// Stays false when content info is missing, so the page is then treated as usable.
		boolean disablePage = false;
		final ContentsInfo ctinfo = act.ctmgr.getContentInfo();
		if(null == ctinfo) 
		{
			Log.e("PUBLIS", "MGPageManager#isDisablePage ContentsInfo is null");
		}
		else 
		{
			disablePage = mBindingInfo.isDisablePage(ctinfo.mPageNum, cur_page);
		}
		return disablePage;
	}	

	/**
 	 *  LookInside表示で使用しないページの判定 
 	 */
	final boolean isLookInsideDisablePage(final int cur_page)
	{
		boolean disablePage = false;
		final ContentsInfo ctinfo = act.ctmgr.getContentInfo();
		if(null == ctinfo) 
		{
			Log.e("PUBLIS", "MGPageManager#isLookInsideDisablePage ContentsInfo is null");
		}
		else 
		{
			// The check runs through the main strategy with the physical page count and the
			// current dummy cover type.
			disablePage = mBindingInfo.isLookInsideDisablePage(ctinfo.mPageNum, cur_page, getLookInsideDummyCoverType());
		}
		return disablePage;
	}
}
