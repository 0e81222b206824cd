package com.talbeza.util.epub;

import java.net.URI;
import java.util.Date;

/**
 * EPUBコンテンツのパッケージ単位の抽象化。
 */
public interface EPUBPublication {

    /**
     * 目次に関するナビゲーションを意味する文字列
     */
    String NAVIGATION_TYPE_TOC = "toc";

    /**
     * ページリストのナビゲーションを意味する文字列
     */
    String NAVIGATION_TYPE_PAGE_LIST = "page-list";

    /**
     * ランドマークのナビゲーションを意味する文字列
     */
    String NAVIGATION_TYPE_LANDMARKS = "landmarks";

    /**
     * スパインに列挙されている{@link SpineItemRef}のリストを返す。
     * @return スパインに列挙されている{@link SpineItemRef}のリスト
     */
    SpineItemRef[] getSpineList();

    /**
     * スパインの起点となる{@link SpineItemRef}のインデックスを返す。
     * @return スパインの起点となる{@link SpineItemRef}のインデックス
     */
    int getStartSpineIndex();

    /**
     * ページの送り方向を返す。
     * @return ページの送り方向
     */
    PageProgressionDirection getPageProgressionDirection();

    /**
     * 書籍の題名を返す。
     * @return 書籍の題名
     */
    String getDefaultTitle();

    /**
     * 書籍の著者のリストを返す。
     * @return 書籍の著者のリスト
     */
    String[] getCreators();

    /**
     * 書籍の刊行日を返す。
     * @return 書籍の刊行日
     */
    Date getDefaultDate();

    /**
     * 目次情報のリストを返す。
     * @return 目次情報のリスト
     */
    NavPoint[] getNavPoints();
    
    /**
     * ナビゲーションドキュメントのzip内パスを返す。
     * @return ナビゲーションドキュメントのzip内パス。本書籍がナビゲーションドキュメントを持たない場合、null
     */
    String getNavigationDocumentPath();

    /**
     * 登録されている全てのナビゲーションを取得する。
     * @return 登録された全てのナビゲーション。ナビゲーションドキュメントを読み込めない場合、null
     */
    NavigationList[] getNavigationLists();
    
    /**
     * 登録されている一つのナビゲーションを取得する。
     * @param type 取得したいナビゲーションの種類
     * @return 取得したいものが存在する場合その種類のナビゲーションを、存在しない場合null
     */
    NavigationList getNavigationList(String type);

    /**
     * 指定されたサブパスを参照するスパインアイテムを探し、そのフォールバックを解決したサブパスを返す。
     *
     * @param subpath zip内ファイルパス
     * @return フォールバックを解決したサブパス、見つからない場合null。
     */
    @Deprecated
    String findFallbackHref(String subpath);

    /**
     * スパインに列挙されているアイテムを表す抽象化されたアイテム。
     */
    public static interface SpineItemRef {
        /**
         * A full path inside the container, usable with OCFContainer.openContent, not a path
         * relative to the package document. In EPUBPublicationImpl it is null when the resolved
         * path is absolute or carries a query or fragment.
         */
        String getHref();
        /**
         * Media type of the item chosen after fallback resolution. It can differ from the item the
         * spine entry names directly.
         */
        String getMediaType();
        /**
         * Taken from the spine itemref itself, not from the fallback item, so it stays tied to the
         * spine position.
         */
        SpreadLayoutSpec getSpreadLayoutSpec();
    }

    /**
     * ナビゲーションアイテムの抽象化
     */
    public interface NavigationItem {
        /**
         * 説明文等の文字列を返す
         * @return 説明文等の文字列
         */
        String getCaption();
        /**
         * zipファイル内のパスおよびフラグメントの生文字列を返す。
         * @return zipファイル内のパスおよびフラグメント。宛先がない場合null
         * @see #getURI()
         */
        String getPath();
        /**
         * ナビゲーションアイテムの入れ子関係の深さを返す。
         * @return ナビゲーションアイテムの入れ子関係の深さ
         */
        int getNestLevel();
        /**
         * そのナビゲーションアイテムの種類
         * @return そのナビゲーションアイテムの種類
         */
        String[] getTypes();
        /**
         * ナビゲーションアイテムの宛先のURIを返す。宛先がない場合null。
         * 
         * @return 宛先のURI
         */
        URI getURI();
        /**
         * ナビゲーションアイテムが非表示かどうかを返す。
         * @return 非表示の場合true
         */
        boolean isHidden();
    }

    /**
     * 目次情報
     */
    public static interface NavPoint extends NavigationItem{
        /**
         * 既定のラベルを返す。
         * @return 既定のラベル
         */
        String getDefaultLabel();
        /**
         * navPointの再生順序を返す。
         */
        int getPlayOrder();

        /**
         * zipファイル内のパス（とフラグメント）の生文字列を返す。
         * @see #getURI()
         */
        String getPath();
		
	}

    /**
     * ナビゲーションのリスト
     */
    public static interface NavigationList {
        /**
         * 見出しのテキストを取得する。
         * @return 見出しのテキスト
         */
        String getHeading();
        /**
         * ナビゲーションのアイテムリストを取得する。
         * @return ナビゲーションのアイテムリスト
         */
        EPUBPublication.NavigationItem[] getItems();
        /**
         * ナビゲーションの種類を表す文字列(epub:type)を取得する。
         * @return ナビゲーションの種類を表す文字列
         */
        String[] getTypes();
    }
	
}
