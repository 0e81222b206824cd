/*
 * Reads a license's permission string, which is JSON, to decide which kind of partial-access
 * permission applies and to pull out its page range or index string. decidePermissionType chooses
 * a type from the license's numeric content format and the keys present. The getters then extract
 * the value for a single type. The index getters decode through jsonDecodePermission, which
 * protects ":0" text inside the index values. The page getters decode the raw text directly, so
 * their numbers arrive either as BigDecimal or as String.
 */
package com.selletor.ebook.reader.util;

import android.util.Log;

import com.selletor.ebook.reader.common.MGContentsManager.MGLicense;
import com.selletor.ebook.reader.common.MGContentsManager.MGLicensePermissionType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

import net.arnx.jsonic.JSON;

/**
 * コンテンツ権限に関するユーティリティ
 */
public class ContentPermissionUtil {
	/** ログカテゴリ */
	private static final String LOGTAG = "ContentPermissionUtil:";

	/**
	 * コンテンツライセンスの権限タイプの判定を行う
	 *
	 * @param infoLicense コンテンツライセンス
	 * @return 権限タイプ
	 */
	public static MGLicensePermissionType decidePermissionType( MGLicense infoLicense ) {
		int contentFormat = infoLicense.content_format;
		String permission = infoLicense.permission;
		MGLicensePermissionType permissionType;

		// Only logs a warning when a page permission appears without epub_last_page for formats 6
		// or 9; it has no effect on the returned type.
		if ( permission != null ) {
			// ePub系のコンテンツの場合、ページ単位の表示指定はサポートしない
			if ( !permission.contains( MGLicensePermissionType.epub_last_page.toString() ) ) {

				if ( permission.contains( MGLicensePermissionType.page.toString() ) ) {

					if ( contentFormat == 6 || contentFormat == 9 ) {
						Log.w("PUBLIS",  LOGTAG + "decidePermissionType() epub_comic cannot perform page specification");
					}
				}
			}
		}

		// タイプ指定に応じて適切な権限を取得
		if ( permission == null ) {
			// A null permission string yields none and is never decoded.
			permissionType = MGLicensePermissionType.none;
		} else {
			Map<String, Object> mapPermission = ContentPermissionUtil.jsonDecodePermission( permission );

			// Format 0 looks only at index and format 1 only at page; 5, 6, 8 and 9 prefer
			// epub_last_page over epub_index; any other format is unknown even when keys are
			// present.
			switch (contentFormat) {
			case 0:
				// テキストの場合はコマ許可
				if (mapPermission.containsKey(MGLicensePermissionType.index.toString())) {
					permissionType = MGLicensePermissionType.index;
				}

				// 無指定
				else {
					permissionType = MGLicensePermissionType.unknown;
				}

				break;

			case 1:
				// MGの場合はページ許可
				if ( mapPermission.containsKey( MGLicensePermissionType.page.toString() ) ) {
					permissionType = MGLicensePermissionType.page;
				}

				// 無指定
				else {
					permissionType = MGLicensePermissionType.unknown;
				}

				break;

			case 5:
			case 6:
			case 8:
			case 9:
				// ePubの場合はページ許可
				if ( mapPermission.containsKey( MGLicensePermissionType.epub_last_page.toString() ) ) {
					permissionType = MGLicensePermissionType.epub_last_page;

					// ePubの場合、次にインデックス許可
				} else if ( mapPermission.containsKey( MGLicensePermissionType.epub_index.toString() ) ) {
					permissionType = MGLicensePermissionType.epub_index;
				}

				// 無指定
				else {
					permissionType = MGLicensePermissionType.unknown;
				}

				break;

			// 無指定
			default:
				permissionType = MGLicensePermissionType.unknown;
				break;
			}
		}

		return permissionType;
	}

	/**
	 * Permissions情報に対し、Json形式のデコードを行う
	 *
	 * @param permission コンテンツの許可情報
	 * @return json形式としてデコードされたコンテンツの許可情報
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> jsonDecodePermission( String permission ) {
		// Every ":0" in the raw text is replaced by a marker before decoding, and "0" is restored
		// afterwards only inside the index and epub_index values, e.g. {"index":"1:0,2"} decodes
		// back to "1:0,2"; text in other values keeps the marker. Both of those values are read as
		// String.
		Map<String, Object> mapPermisson;

		// 数値型（12,5,0など）に含まれての0を一時的に無理やり変換し導入
		String tmpStrPermission = permission.replace(":0", ":koronzerohadame");

		// JSON形式のデコードを行う
		mapPermisson = (Map<String, Object>) JSON.decode(tmpStrPermission);

		// Permissions情報からコマ送り許可情報を取得（epub）
		if (mapPermisson.containsKey(MGLicensePermissionType.epub_index.toString())) {
			String epubIndexPermission = (String) mapPermisson.get(MGLicensePermissionType.epub_index.toString());

			// 変換した0を０に
			epubIndexPermission = epubIndexPermission.replace("koronzerohadame", "0");

			// 変換後をセットなおし
			mapPermisson.put(MGLicensePermissionType.epub_index.toString(), epubIndexPermission);
		}

		// Permissions情報からコマ送り許可情報を取得（漫画)
		if (mapPermisson.containsKey(MGLicensePermissionType.index.toString())) {
			String epubIndexPermission = (String) mapPermisson.get(MGLicensePermissionType.index.toString());

			// 変換した0を０に
			epubIndexPermission = epubIndexPermission.replace("koronzerohadame", "0");

			// 変換後をセットなおし
			mapPermisson.put(MGLicensePermissionType.index.toString(), epubIndexPermission);
		}

		// 変換後
		return mapPermisson;
	}

	/**
	 * Permissions情報から許可された範囲のページ番号が取得可能であれば取得を行う
	 *
	 * @param infoLicense コンテンツライセンス
	 * @return ページ番号(取得できない場合はnull)
	 */
	public static int[] getPermissionEPUBLastPage( MGLicense infoLicense ) {
		String strPermission = infoLicense.permission;
		// Head is fixed at 1 and only the tail comes from epub_last_page, given as a JSON number
		// or a numeric string, so {"epub_last_page":20} gives [1, 20]; a value of any other type
		// leaves the tail at 1, and a missing key returns null.
		int headPage = 1;
		int tailPage = 1;
		int[] ret = null;

		// JSON形式のデコードを行う
		@SuppressWarnings("unchecked")
		Map<String, Object> mapPermisson = (Map<String, Object>) JSON.decode(strPermission);

		// Permissions情報から最終ページ許可情報を取得
		if (mapPermisson.containsKey(MGLicensePermissionType.epub_last_page.toString())) {
			Object pages = mapPermisson.get(MGLicensePermissionType.epub_last_page.toString());
			if (pages instanceof BigDecimal) {
				tailPage = ((BigDecimal) pages).intValue();

			} else if (pages instanceof String) {
				tailPage = Integer.valueOf(((String) pages).toString());
			}

			ret = new int[2];
			ret[0] = headPage;
			ret[1] = tailPage;
		}

		return ret;
	}

	/**
	 * Permissions情報から許可された範囲のページ番号が取得可能であれば取得を行う
	 *
	 * @param infoLicense コンテンツライセンス
	 * @return ページ番号(取得できない場合はnull)
	 */
	public static int[] getPermissionPage( MGLicense infoLicense ) {
		int[] ret = null;
		String strPermission = infoLicense.permission;
		int headPage = 1;
		int tailPage = 1;

		// This is a plain substring test, so text that matches only inside another key still
		// passes; with no page key present the method then returns the defaults [1, 1].
		if ( strPermission != null && strPermission.contains( MGLicensePermissionType.page.toString() ) ) {
			// JSON形式のデコードを行う
			@SuppressWarnings("unchecked")
			Map<String, Object> mapPermisson = (Map<String, Object>) JSON.decode(strPermission);

			// Permissions情報からページ許可情報を取得
			if (mapPermisson.containsKey(MGLicensePermissionType.page.toString())) {
				@SuppressWarnings("unchecked")
				ArrayList<Object> permissionPages = (ArrayList<Object>) mapPermisson.get(MGLicensePermissionType.page.toString());
				// The page value must be a two-element list [head, tail], and any other length
				// returns null; elements may be numbers or numeric strings, e.g. ["3","10"] gives
				// [3, 10], and an element of another type keeps the default 1.
				if (permissionPages.size() != 2) {
					return ret;
				}
				Object objheadPage = permissionPages.get(0);
				if (objheadPage instanceof BigDecimal) {
					headPage = ((BigDecimal) objheadPage).intValue();
				} else if (objheadPage instanceof String) {
					headPage = Integer.valueOf(((String) objheadPage).toString());
				}
				Object objtailPage = permissionPages.get(1);
				if (objtailPage instanceof BigDecimal) {
					tailPage = ((BigDecimal) objtailPage).intValue();
				} else if (objtailPage instanceof String) {
					tailPage = Integer.valueOf(((String) objtailPage).toString());
				}
			}

			ret = new int[2];
			ret[0] = headPage;
			ret[1] = tailPage;
		}

		return ret;
	}

	/**
	 * Permissions情報から許可された範囲のインデックス連結文字列が取得可能であれば取得を行う（EPUB)
	 *
	 * @param infoLicense コンテンツライセンス
	 * @return インデックス連結文字列(取得できない場合はnull)
	 */
	public static String getPermissionEPUBIndex( MGLicense infoLicense ) {
		return getPermissionIndexByMGLicensePermissionType( infoLicense, MGLicensePermissionType.epub_index );
	}

	/**
	 * Permissions情報から許可された範囲のインデックス連結文字列が取得可能であれば取得を行う
	 *
	 * @param infoLicense コンテンツライセンス
	 * @return インデックス連結文字列(取得できない場合はnull)
	 */
	public static String getPermissionIndex( MGLicense infoLicense ) {
		return getPermissionIndexByMGLicensePermissionType( infoLicense, MGLicensePermissionType.index );
	}

	/**
	 * Permissions情報から許可された範囲のインデックス連結文字列が取得可能であれば取得を行う
	 *
	 * @param infoLicense コンテンツライセンス
	 * @param type インデックス許可の権限タイプ
	 * @return インデックス連結文字列(取得できない場合はnull)
	 */
	private static String getPermissionIndexByMGLicensePermissionType( MGLicense infoLicense, MGLicensePermissionType type ) {
		String strPermission = infoLicense.permission;
		String index = null;

		// The substring test skips decoding when the type's text is absent; the value is read as a
		// String and stays null if the decoded map lacks the key.
		if (strPermission != null && strPermission.contains(type.toString())) {
			// JSON形式のデコードを行う
			Map<String, Object> mapPermisson = jsonDecodePermission(strPermission);

			if (mapPermisson.containsKey(type.toString())) {
				index = (String) mapPermisson.get(type.toString());
			}
		}

		return index;
	}
}
