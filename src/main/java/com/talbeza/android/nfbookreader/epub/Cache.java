/*
 * Keeps two concurrent caches for displaying an EPUB book: rendering summaries keyed by
 * RenderingParameter, and arrays of LogicalPageSide keyed by PaginationParameter. Rendering
 * entries are add-once, so the first summary stored for a parameter is kept. Page-side arrays grow
 * on demand: getPageSideCacheWithCapacity hands back a stored array at least as long as requested,
 * copying it into a longer one when it is short. The index-based add writes one slot into that
 * array and re-reads the map until the write is known to sit in the array currently stored.
 */
package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.nfbookreader.rendering.LogicalPageSide;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * EPUB書籍ファイルの表示に関するキャッシュ.<br />
 */
final class Cache {

	/**
	 * Sized for 64 entries with load factor 0.75 and a concurrency level of 1, which is only a
	 * sizing hint for the map.
	 */
	private final ConcurrentMap<RenderingParameter, WebViewController.RenderingSummary> mRenderingCache = new ConcurrentHashMap<RenderingParameter, WebViewController.RenderingSummary>(64, 0.75f, 1);
	private final ConcurrentMap<PaginationParameter, LogicalPageSide[]> mPageSideCache = new ConcurrentHashMap<PaginationParameter, LogicalPageSide[]>(8, 0.75f, 1);

	/**
	 * すべてのレンダリングキャッシュエントリのIterableを返す.<br />
	 * 呼び出し側でforループを回してエントリを1つ1つ処理する使い方を想定している。
	 * 呼出側は本メソッドの返り値をローカル変数に格納し、それに対してforループを回すこと。つまりこういう使い方。
	 * Iterable<Map.Entry<RenderingParameter, RenderingSummary>> iterable = cache.renderingCache();
	 * for (Map.Entry<RenderingParameter, RenderingSummary> entry : iterable) {
	 * 	(略)
	 * }
	 */
	public Iterable<Map.Entry<RenderingParameter, WebViewController.RenderingSummary>> renderingCache() {
		// ConcurrentHashMapはIteratorがWeaklyConsistent（弱い一貫性がある）
		// Iterator作成後にmapの内容が変更されても、ConcurrentModificationExceptionを出さず変更を反映するような実装になっている
		return mRenderingCache.entrySet();
	}
	/**
	 * このキャッシュに所定のレンダリングパラメータに対応しているレンダリングサマリがあれば取得して返す.<br />
	 * 対応するレンダリングサマリがなければ（レンダリングキャッシュのエントリがなければ）nullを返す。
	 */
	public WebViewController.RenderingSummary getRenderingCacheEntry(RenderingParameter renderingParam) {
		// Lookup relies on RenderingParameter's equals and hashCode, so an equal but distinct
		// parameter object finds the same summary.
		return mRenderingCache.get(renderingParam);
	}
	/**
	 * 所定のレンダリングパラメータとレンダリングサマリを対応付けてレンダリングキャッシュのエントリとして追加する.<br />
	 * すでに所定のレンダリングパラメータに対するエントリがある場合、何もしない。
	 */
	public void addRenderingCacheEntry(RenderingParameter renderingParam, WebViewController.RenderingSummary renderingSummary) {
		// If a summary is already stored for an equal parameter, the new one is dropped without
		// notice.
		mRenderingCache.putIfAbsent(renderingParam, renderingSummary);
	}

	/**
	 * すべてのページ割りキャッシュエントリのIterableを返す.<br />
	 * 呼び出し側でforループを回してエントリを1つ1つ処理する使い方を想定している。
	 * 呼出側は本メソッドの返り値をローカル変数に格納し、それに対してforループを回すこと。つまりこういう使い方。
	 * Iterable<Map.Entry<PaginationParameter, LogicalPageSide[]>> iterable = cache.pageSideCache();
	 * for (Map.Entry<PaginationParameter, LogicalPageSide[]> entry : iterable) {
	 * 	(略)
	 * }
	 */
	public Iterable<Map.Entry<PaginationParameter, LogicalPageSide[]>> pageSideCache() {
		// ConcurrentHashMapはIteratorがWeaklyConsistent（弱い一貫性がある）
		// Iterator作成後にmapの内容が変更されても、ConcurrentModificationExceptionを出さず変更を反映するような実装になっている
		return mPageSideCache.entrySet();
	}
	/**
	 * このキャッシュに所定のページ割りパラメータに対応しているLogicalPageSide配列があれば取得し、要素のpageIndex番目を返す.<br />
	 * 対応するLogicalPageSide配列がないか、またはpageIndex番目の要素がnullの場合はnullを返す。
	 */
	public LogicalPageSide getPageSideCacheEntry(PaginationParameter paginationParam, int pageIndex) {
		LogicalPageSide[] sides = mPageSideCache.get(paginationParam);
		// An array of length 3 gives sides[2] for pageIndex 2 and null for pageIndex 3. A found
		// slot may itself be null if it was never filled. A negative pageIndex passes the length
		// check and throws.
		return (sides != null && sides.length > pageIndex) ? sides[pageIndex] : null;
	}
	/**
	 * 所定のページ割りパラメータとLogicalPageSide型の配列を対応付けてページ割りキャッシュのエントリとして追加する.<br />
	 * すでにページ割りパラメータに対するエントリがある場合、何もしない。
	 */
	public void addPageSideCacheEntry(PaginationParameter paginationParam, LogicalPageSide[] sides) {
		// The array is stored by reference, so later index writes through the other overload
		// change it in place.
		mPageSideCache.putIfAbsent(paginationParam, sides);
	}
	/**
	 * 所定のページ割りパラメータと関連付けたLogicalPageSide配列を保持するエントリをページ割りキャッシュに追加する.<br />
	 * エントリがすでに存在していれば、エントリが保持する配列のpageIndex番目のLogicalPageSideを所定のものに更新する.<br />
	 * ただし配列のサイズが足りない場合、エントリが持つ配列を拡張し、所定のページ割りパラメータに対するエントリがなければ新たに作成する。<br />
	 * pageIndexとして負の値を渡すと例外を投げる。
	 * @throws ArrayIndexOutOfBoundsException または NegativeArraySizeException pageIndexに負の値を渡した場合
	 */
	public synchronized void addPageSideCacheEntry(PaginationParameter paginationParam, int pageIndex, LogicalPageSide side) {
		LogicalPageSide[] sides, newSides;
		while (true) {
			// For pageIndex 4 this asks for capacity 5, so slot 4 exists in the returned array.
			sides = getPageSideCacheWithCapacity(paginationParam, pageIndex + 1);//pageIndexに負の値を渡したら例外が投げられる
			sides[pageIndex] = side;
			// Re-reading after the write shows whether another thread swapped in a longer copy
			// made before slot pageIndex was set.
			newSides = getPageSideCacheWithCapacity(paginationParam, pageIndex + 1);
			if (newSides == sides) {
				//ループを抜ける条件は、sidesとnewSidesの参照が一致しているということ。
				//一致していない場合はスレッド間の同期の都合で、本当にsidesが新鮮な配列でないということを表す。
				//例えばsides = getPageSideCacheWithCapacity()が返す配列の参照をA、newSides = getPageSideCacheWithCapacity()が返す配列の参照をBとする
				//このループを実行しているのとは別のスレッドが、AとBの間にpageIndex + 1より大きなサイズの配列を代入した場合、pageIndexの位置に入れたside要素はArrayにコピーされずに破棄される。
				break;
			}
		}
	}
	/**
	 * ページ割りキャッシュを拡張し、所定のPaginationParameterに対するLogicalPageSide配列の要素数が所定のcapacity以上になるようにする.<br />
	 */
	public void ensurePageSideCacheCapacity(PaginationParameter paginationParam, int capacity) {
		// The returned array is discarded. Only the growth of the stored array matters here.
		getPageSideCacheWithCapacity(paginationParam, capacity);
	}
	/**
	 * 所定のサイズのLogicalPageSide配列をページ割りキャッシュから取得する.<br />
	 * paginationParamに対するLogicalPageSide配列がページ割りキャッシュになければ新規作成し、キャッシュにも登録する。<br />
	 * paginationParamに対するLogicalPageSide配列がキャッシュにあっても、サイズが足りなければ、拡張して新たに作り直し、キャッシュに登録する。
	 */
	private synchronized LogicalPageSide[] getPageSideCacheWithCapacity(PaginationParameter paginationParam, int capacity) {
		LogicalPageSide[] sides;
		while (true) {
			sides = mPageSideCache.get(paginationParam);
			if (sides == null) {
				//ページ配置キャッシュにこのパラメータに対応するエントリがなければ作成
				sides = new LogicalPageSide[capacity];
				// putIfAbsent returns null only when this new array was the one inserted.
				if (mPageSideCache.putIfAbsent(paginationParam, sides) == null) {
					//エントリが正常に追加できた場合はループを抜ける
					break;
				}
				//putIfAbsent()に失敗した場合は、スレッド間の同期の都合で、本当は登録済みのはず
				//既に登録されているエントリを取得しなおすことにするのでwhile(true)ループをやり直す
			} else {
				//ページ配置キャッシュのエントリを取得した
				if (sides.length >= capacity) {
					//このエントリが持つ配列のサイズが十分なのでループを抜ける
					break;
				} else {
					//エントリが持つ配列のサイズが足りないので配列を拡張
					LogicalPageSide[] newSides = new LogicalPageSide[capacity];
					// For a stored length of 3 and a capacity of 5, slots 0 to 2 are copied and
					// slots 3 and 4 stay null.
					System.arraycopy(sides, 0, newSides, 0, sides.length);
					// For arrays, equals is reference identity, so the swap succeeds only if the
					// map still holds the exact array that was copied.
					if (mPageSideCache.replace(paginationParam, sides, newSides)) {
						//Mapの値を拡張後の配列に置き換えることに成功した場合はループを抜ける
						sides = newSides;
						break;
					}
					//置き換えに失敗した場合は、スレッド間の同期の都合で別スレッドがエントリを変更している
					//既に格納されているエントリを取得しなおすことにするのでwhile(true)ループをやり直す
				}
			}
		}
		// The array returned is the one stored in the map when the loop ended, so writes into it
		// show up in the cache.
		return sides;
	}
}
