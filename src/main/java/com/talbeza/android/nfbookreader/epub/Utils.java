/*
 * Static helpers for chapter lookup and list handling: stripping a URI fragment, finding a chapter
 * index by relative URI, iterating a list in reverse, copying one element by index, and reading
 * the app's debuggable flag.
 */
package com.talbeza.android.nfbookreader.epub;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.selletor.ebook.reader.PBApplication;

import java.net.URI;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public final class Utils {
	
	/**
	 * arg から fragment を取り除いた URI を返す
	 */
	public static URI removeFragment(URI arg) {
		// A null argument gives null, and a URI without a fragment is returned unchanged.
		URI result = null;
		if (arg == null) {
			// result は null のまま
		} else if (arg.getRawFragment() == null) {
			// fragment がなければ arg をそのまま返す
			result = arg;
		} else {
			// The string form is cut at its first '#', so "ch1.xhtml#p3" becomes "ch1.xhtml".
			String str = arg.toString();
			int hashIndex = str.indexOf('#');
			result = arg;
			if (hashIndex >= 0) {
				// str を hash sign以降切り取った URI に変換して返す。
				result = URI.create(str.substring(0, hashIndex));
			}
		}
		return result;
	}
	
	/**
	 * <p>relativeURI で指定したパスが書籍のどの位置に当たるかを返す。</p>
	 * @param relativeURI Publicationルートからの相対パス(fragmentを含まない)
	 * @param chapterList 章のリスト
	 * @return 書籍の何番目の章に当たるか。0始まり。書籍外のパスの場合は-1。
	 */
	public static int indexOfChapter(URI relativeURI, List<Chapter> chapterList) {
		// Uses a linear scan with URI equality, so the first match wins on duplicates and a
		// fragment in relativeURI prevents any match.
		for (int result = 0; result < chapterList.size(); ++result) {
			Chapter chapter = chapterList.get(result);
			if (chapter.getRelativeURI().equals(relativeURI)) {
				return result;
			}
		}
		return -1;
	}
	
	/**
	 * Same scan as indexOfChapter, over paginated chapters.
	 */
	public static int indexOfPaginatedChapter(URI relativeURI, List<PaginatedChapter> chapterList) {
		for (int result = 0; result < chapterList.size(); ++result) {
			PaginatedChapter chapter = chapterList.get(result);
			if (chapter.getRelativeURI().equals(relativeURI)) {
				return result;
			}
		}
		return -1;
	}

	/**
	 * 逆順にイテレートする
	 */
	public static <E> Iterator<E> descendingIterator(final List<E> list) {
		return new Iterator<E>() {
			// The cursor starts past the last element, so the first next() returns the last
			// element; remove deletes the element last returned.
			private final ListIterator<E> i = list.listIterator(list.size());
			
			@Override public boolean hasNext() {
				return i.hasPrevious();
			}

			@Override public E next() {
				return i.previous();
			}
			
			@Override public void remove() {
				i.remove();
			}
        };
    }
	
	/**
	 * 指定されたインデクスが適切であれば取り出し元のリストの要素を追加先に追加し、そうでなければなにもしない。
	 * always success
	 * @param from 取り出し元のリスト
	 * @param index 取り出すインデクス
	 * @param to 追加先のリスト
	 */
	public static <E> void getAndAddIfValidIndex(List<E> from, int index, List<? super E> to) {
		// Out-of-range indexes, including negative ones, add nothing; index 3 on a 3-element list
		// is ignored.
		if (0 <= index && index < from.size()) {
			to.add(from.get(index));
		}
	}
	
	/**
	 * The private constructor prevents instantiation, since every member is static.
	 */
	private Utils() { }

	/**
	 * アプリが デバッグビルド or リリースビルド何でビルドされているのか取得する
	 * @return true:デバッグビルド, false:リリースビルド
	 */
	public static boolean isDebugging() {
		boolean isDebuging = false;

		// デバッグビルドか?
		try {
			// Reads FLAG_DEBUGGABLE from this app's own package info; a failed lookup is logged
			// and the method returns false.
			ApplicationInfo ai = PBApplication.instance
					.getPackageManager()
					.getPackageInfo(PBApplication.instance.getPackageName(), PackageManager.GET_ACTIVITIES).applicationInfo;
			isDebuging = (ApplicationInfo.FLAG_DEBUGGABLE == (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE));
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("PUBLIS", e.toString());
		}

		return isDebuging;
	}

}
