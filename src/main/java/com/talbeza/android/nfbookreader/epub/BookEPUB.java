/*
 * Presents an EPUB container as a Book and turns layout settings into paginated content. The
 * constructor registers the container with OCFContentProvider to obtain a URI converter. The same
 * converter later turns spine hrefs into chapters, converts between hrefs and absolute URIs,
 * encodes the cache, and unregisters the container in close(). The layout setters all write into
 * one PaginationParameter.Builder. paginate() snapshots it with build(), hands it to a
 * Paginator.Starter together with the chapter list from the spine and the shared cache and
 * renderer, then blocks until the result arrives. A new paginate() or a close() cancels any run
 * still in progress.
 */
package com.talbeza.android.nfbookreader.epub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.talbeza.android.nfbookreader.Book;
import com.talbeza.android.nfbookreader.TaskBroker;
import com.talbeza.android.nfbookreader.rendering.PaginatedContent;
import com.talbeza.util.epub.EPUBPublication;
import com.talbeza.util.epub.OCFContainer;
import com.talbeza.util.epub.PageProgressionDirection;
import com.talbeza.util.epub.SpreadLayoutSpec;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * BookEPUBクラスは、EPUBコンテンツ本体へのアクセスを集約するためのクラス。
 */
public class BookEPUB extends Book {
	public static final String XHTML_MEDIA_TYPE = "application/xhtml+xml";
	public static final String SVG_MEDIA_TYPE = "image/svg+xml";
	public static final String HTML_MEDIA_TYPE = "text/html";

	/** ページ配置やフォントの種類などの設定値を保持するPaginationParameterのビルダー。
	    この設定値がページネーション時に{@link Paginator}へ渡される。 */
	private final PaginationParameter.Builder mParameters = new PaginationParameter.Builder();

	public enum LayoutMode {
		PREPAGINATED_ADJOINED,
		PREPAGINATED_SEPARATE,
		REFLOWABLE,
	};

	/**
	 * 目次プレビューで使うroot fileのID。
	 * nullの場合はデフォルトのルートファイルが使われる。
	 */
	protected String mRootFileID;

	/** デフォルトのベース背景色 */
	private int mDefaultBaseBackgroundColor = 0xFFFFFFFF;
	/** デフォルトのベース背景色を使うか */
	private boolean mUseDefaultBaseBackgroundColor = false;

	protected final Context mContext;
	protected final OCFContainer mOCFContainer;
	/**
	 * Obtained when the container is registered, and passed back in close() to unregister it.
	 */
	protected final OCFContentProvider.URIConverter mURIConverter;

	/** 全コンテンツ共通のキャッシュ */
	private final Cache mCache;

	/** ページのレンダリングを制御する。 */
	private final RenderingController mRenderingController;

	/** 目次プレビューのページ数。paginate()時に最大ページ数として渡される。 */
	private int mContentPreviewPageCount = 0;

	private Drawable mLoadingImage = null;
	private int mLoadingImageBackgroundColor = Color.TRANSPARENT;

	/**
	 * Created once per book and handed to every paginator run.
	 */
	private final DropShadowSet mDropShadowSet;

	/** 実行中のページネーションを中断するためのTaskBroker。実行中でなければnull。 */
	private TaskBroker<?, ?> mPaginationCanceller;

	public BookEPUB(Context context, OCFContainer ocfContainer) {
		if (context == null) {
			throw new NullPointerException("context");
		}
		if (ocfContainer == null) {
			throw new NullPointerException("container");
		}
		mContext = context;
		mOCFContainer = ocfContainer;
		// Registration must come first, because every chapter and URI conversion goes through the
		// converter it returns.
		mURIConverter = OCFContentProvider.registerOCFContainer(ocfContainer);
		mDropShadowSet = new DropShadowSet(context);
		mCache = new Cache();
		mRenderingController = new RenderingController(context, mCache);
	}

	@Override
	public void close() throws IOException {
		// Order matters here: the running pagination is cancelled first, then the renderer is torn
		// down while the caller waits, and only then is the container unregistered. The container
		// is closed only if unregistering hands it back.
		abandonPreviousPagination();
		mRenderingController.destroyBlocking();
		OCFContainer container = OCFContentProvider.unregisterOCFContainer(mURIConverter);
		if (container != null) {
			container.close();
		}
	}

	/**
	 * 現在のレイアウトモードを返す。
	 * PortraitかLandscapeかの区別はここでは行わない。
	 * @return 現在のレイアウトモード
	 */
	public LayoutMode getLayoutMode() {
		return mParameters.layoutMode;
	}

	public void setLayoutMode(LayoutMode layoutMode) {
		if (layoutMode == null) {
			throw new NullPointerException();
		}
		mParameters.layoutMode = layoutMode;
	}

	public boolean isDisableLandscapeSyntheticSpread() {
		return mParameters.disableLandscapeSyntheticSpread;
	}

	public void setDisableLandscapeSyntheticSpread(boolean disableLandscapeSyntheticSpread) {
		mParameters.disableLandscapeSyntheticSpread = disableLandscapeSyntheticSpread;
	}

	public boolean isMarginDisplayed() {
		return mParameters.marginDisplayed;
	}

	public void setMarginDisplayed(boolean marginDisplayed) {
		mParameters.marginDisplayed = marginDisplayed;
	}

	public SpreadLayoutSpec.PageSide getDefaultPageSide() {
		return mParameters.defaultPageSide;
	}

	public void setDefaultPageSide(SpreadLayoutSpec.PageSide pageSide) {
		if (pageSide == null) {
			throw new NullPointerException();
		}
		mParameters.defaultPageSide = pageSide;
	}

	/**
	 * OMF向け仕様の各種カスタムオプションの値の組を取得する。
	 * @return OMF設定値の組
	 */
	public OMFPageViewType getOMFPageViewType() {
		return mParameters.omfPageViewType;
	}

	/**
	 * OMF向け仕様の各種カスタムオプションの値の組を設定する。
	 * @param pageViewType OMF設定値の組
	 */
	public void setOMFPageViewType(OMFPageViewType pageViewType) {
		mParameters.omfPageViewType = pageViewType;
	}

	/**
	 * {@link #getOMFPageViewType()}の値に、現在のサイズについての「縦か横か」情報を上書きして返す。
	 * @return OMF設定値の組（縦横の情報も含む）
	 */
	public OMFPageViewType computeOMFPageViewTypeInCurrentOrientation() {
		return mParameters.omfPageViewTypeInCurrentOrientation();
	}

	public boolean isProgressiveDownloading() {
		return mRenderingController.isProgressiveDownloading();
	}

	/**
	 * コンテンツをダウンロードしながら表示するかどうかを設定する。
	 * @param progressively ダウンロード中のコンテンツを考慮する場合にtrueを指定します。
	 */
	public void setProgressiveDownloading(boolean progressively) {
		mRenderingController.setProgressiveDownloading(progressively);
	}

	/**
	 * 外部ファイルのダウンロード完了を通知する。
	 * @param spineHrefString ダウンロードが完了したコンテンツのhref
	 */
	public void onDownloadFinished(String spineHrefString) {
		// An href that cannot be parsed or resolved is dropped silently.
		String uriString = hrefToURI(spineHrefString);
		if (uriString != null) {
			mRenderingController.addAvailableUri(uriString);
		}
	}

	/**
	 * <p>EPUBファイル独自のデフォルトベース背景色を取得します。</p>
	 */
	public int getDefaultBaseBackgroundColor() {
		return mDefaultBaseBackgroundColor;
	}

	/**
	 * <p>EPUBファイル独自のデフォルトベース背景色を設定します。</p>
	 * @param newDefaultBaseBackgroundColor EPUBファイル独自のデフォルトベース背景色
	 */
	public void setDefaultBaseBackgroundColor(int newDefaultBaseBackgroundColor) {
		mDefaultBaseBackgroundColor = newDefaultBaseBackgroundColor;
	}

	/**
	 * <p>EPUBファイル独自のデフォルトベース背景色を使うかどうかを取得する</p>
	 */
	public boolean isUseDefaultBaseBackgroundColor() {
		return mUseDefaultBaseBackgroundColor;
	}

	/**
	 * <p>EPUBファイル独自のデフォルトベース背景色を表示する場合に設定する</p>
	 * @param newUseDefaultBaseBackgroundColor EPUBファイル独自のデフォルトベース背景色表示状態を変更します。
	 */
	public void setUseDefaultBaseBackgroundColor(boolean newUseDefaultBaseBackgroundColor) {
		mUseDefaultBaseBackgroundColor = newUseDefaultBaseBackgroundColor;
	}

	static public String getTitle( EPUBPublication publication) {
		String title = publication.getDefaultTitle();
		return (title == null ? "" : title);
	}
	static public String getAuthor( EPUBPublication publication) {
		String creators[] = publication.getCreators();
		// Only the first creator is kept, and an empty array gives "".
		return (creators.length == 0 ? "" : creators[0]);
	}

	/**
	 * getDefaultDate()の結果の日付をYYYY-MM-DDの形式に変換する。
	 * @param date EPUBPublication.getDefaultDate()の返り値
	 * @return YYYY-MM-DD形式の日付文字列
	 * @throws NullPointerException dateがnullの場合
	 */
	public static String getFormattedDate(Date date) {
		// A fresh formatter is built on each call, because SimpleDateFormat keeps mutable state.
		// It uses the default time zone.
		final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		return formatter.format(date);
	}

	/**
	 * OCFContainerから都度目的のEPUBPublicationのオブジェクトを取得する。
	 */
	protected EPUBPublication getEPUBPublication() {
		EPUBPublication publication;
		// Looked up again on every call rather than cached, so changing mRootFileID takes effect
		// immediately.
		if (mRootFileID == null) {
			// デフォルトのルートファイル
			publication = mOCFContainer.getEPUBPublication();
		}
		else {
			// 目次プレビュー
			publication = mOCFContainer.getEPUBPublication(mRootFileID);
		}
		return publication;
	}

	/**
	 * フォントサイズをpx値で返す。
	 * @return フォントサイズ
	 */
	public float getFontSize() {
		return mParameters.textSize;
	}

	/**
	 * フォントサイズを設定する。正の有限値以外は無視する。
	 * @param fontSize フォントサイズのpx値
	 */
	public void setFontSize(float fontSize) {
		if (0.0F < fontSize && fontSize < Float.POSITIVE_INFINITY) {
			// NaN and non-positive values fail this check and are ignored. The fraction is
			// dropped, so 15.9F stores 15.
			mParameters.textSize = (int)fontSize;
		}
	}

	/**
	 * フォントフェイスを取得する。
	 * @return フォントフェイス
	 */
	public FontFace getFontFace() {
		return mParameters.fontFace;
	}

	/**
	 * フォントフェイスを設定する。
	 * @param fontFace フォントフェイス
	 */
	public void setFontFace(FontFace fontFace) {
		if (fontFace == null) {
			throw new NullPointerException();
		}
		mParameters.fontFace = fontFace;
	}

	/**
	 * <p>本の日付・タイトル・著者の情報を読み込む。</p>
	 * @return 読み込みが完了したらtrue、それ以外なら失敗である。 */
	@Override
	public boolean load() {
		EPUBPublication publication = getEPUBPublication();
		if (publication == null) {
			return false;
		}
		Date date = publication.getDefaultDate();
		mDate = (date != null ? getFormattedDate(date) : "");
		mTitle = getTitle(publication);
		mAuthor = getAuthor(publication);
		return true;
	}

	/**
	 * シートサイズを設定する。横長の場合は見開きとして、幅を半分にしたものをページサイズとする。
	 * @param width シートの幅
	 * @param height シートの高さ
	 * @return ページサイズが有効で設定できた場合はtrue
	 */
	@Override
	public boolean setSheetSize(int width, int height) {
		boolean isPortrait;
		// A square sheet counts as landscape. Example: 1200x800 gives a 600x800 page with
		// isPortrait false, and 800x800 gives 400x800.
		if (width < height) {
			// portrait
			isPortrait = true;
		}
		else {
			// landscape
			isPortrait = false;
			width /= 2;
		}
		// If the page size is rejected, the previous orientation and size stay as they were.
		if (isValidPageSize(width, height)) {
			mParameters.isPortrait = isPortrait;
			mParameters.width = width;
			mParameters.height = height;
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * ChapterLayout#isValidPageSize()のエイリアス
	 */
	public boolean isValidPageSize(int width, int height) {
		return ChapterLayout.isValidPageSize(width, height);
	}

	/**
	 * <p>目次プレビューで使うルートファイルIDを設定します。</p>
	 * @param href 目次プレビューのルートファイルID
	 */
	@Override
	public void setContentsPreviewID(String href) {
		mRootFileID = href;
	}


	/**
	 * <p>目次コンテンツのページ数を取得します。</p>
	 * @return 目次コンテンツのページ数
	 */
	public int getContentsPreviewPageCount() {
		return mContentPreviewPageCount;
	}

	/**
	 * <p>目次コンテンツのページ数を設定します。ページネーション時に最大ページ数として使われます。</p>
	 * @param pageCount 目次コンテンツのページ数
	 */
	public void setContentsPreviewPageCount(int pageCount) {
		mContentPreviewPageCount = pageCount;
	}

	/**
	 * <p>現在のレイアウト設定に従って、EPUBコンテンツのページネーションを行う。
	 * 前回のページネーションが実行中であれば中断する。</p>
	 * @param taskBroker 開始位置の参照をパラメータとして持つTaskBroker
	 * @return ページネーション結果。中断された場合や失敗した場合はnull */
	@Override
	public PaginatedContent paginate(TaskBroker<Serializable, ?> taskBroker) {
		// Cancelling comes before the checks, so even a call that returns null here still stops
		// the previous run.
		abandonPreviousPagination();
		if (!isValidPageSize(mParameters.width, mParameters.height)) {
			// ChapterLayoutのインスタンス生成時点のサイズチェック
			return null;
		}

		EPUBPublication publication = getEPUBPublication();
		if (publication == null) {
			return null;
		}

		List<Chapter> chapters = createChapterList(publication);
		PageProgressionDirection dir = publication.getPageProgressionDirection();

		PaginationParameter param = mParameters.build();
		// Only a String start reference is forwarded, and any other Serializable starts with null.
		final Serializable startReference = taskBroker.getParameter();

		// Paginator作成＆開始
		mPaginationCanceller = new TaskBroker<Object, PaginatedContent>(null);
		Paginator.Starter starter;
		PaginatedContent result;
		{
			starter = new Paginator.Starter();
			starter.canceller            = mPaginationCanceller;

			starter.renderingController  = mRenderingController;

			// EPUB privates
			starter.publication          = publication;
			starter.chapters             = chapters;
			starter.preferredDirection   = dir;
			starter.parameter            = param;
			// Taken from setContentsPreviewPageCount, which defaults to 0.
			starter.maxPageCount         = mContentPreviewPageCount;
			starter.startReference       = (startReference instanceof String ? (String)startReference : null);
			starter.cache                = mCache;

			// The page background is transparent unless the book-specific default color has been
			// enabled.
			starter.backgroundColor      =
					mUseDefaultBaseBackgroundColor ?
					mDefaultBaseBackgroundColor : Color.TRANSPARENT;
			starter.loadingImageBuilder  = createLoadingImageBuilder();

			starter.dropShadowSet        = mDropShadowSet;

			try {
				// Blocks the calling thread until the run finishes. A cancelled run yields null,
				// and an ExecutionException is treated as impossible.
				result = starter.start().getUninterruptibly();
			}
			catch (CancellationException e) {
				result = null;
			} catch (ExecutionException e) {
				throw new AssertionError();
			}
		}
		return result;
	}

	private void abandonPreviousPagination() {
		if (mPaginationCanceller != null) {
			mPaginationCanceller.cancel(false);
			mPaginationCanceller = null;
		}
	}

	private LoadingImage.Builder createLoadingImageBuilder() {
		LoadingImage.Builder loadingImageBuilder;
		// Color.TRANSPARENT is 0, so no builder is made only when there is no image and the color
		// is transparent. A color alone still produces a builder whose drawable is null.
		if (mLoadingImageBackgroundColor == 0 && mLoadingImage == null) {
			loadingImageBuilder = null;
		}
		else {
			loadingImageBuilder = new LoadingImage.Builder();
			loadingImageBuilder.backgroundColor = mLoadingImageBackgroundColor;
			loadingImageBuilder.drawable = mLoadingImage;
		}
		return loadingImageBuilder;
	}

	public Drawable getLoadingImage() {
		return mLoadingImage;
	}

	/**
	 * ページのレンダリング中に表示される画像を指定する。
	 * @param loadingImage レンダリング中の場合に表示する画像
	 */
	@Override
	public void setLoadingImage(Drawable loadingImage){
		mLoadingImage = loadingImage;
	}

	public int getLoadingImageBackgroundColor() {
		return mLoadingImageBackgroundColor;
	}

	/**
	 * レンダリング中に表示される画像の背景色を指定する。
	 * @param loadingImageBackgroundColor レンダリング中の場合に表示される画像の背景色
	 */
	@Override
	public void setLoadingImageBackgroundColor(int loadingImageBackgroundColor) {
		mLoadingImageBackgroundColor = loadingImageBackgroundColor;
	}

	private List<Chapter> createChapterList(EPUBPublication publication) {
		EPUBPublication.SpineItemRef[] spines = publication.getSpineList();
		// One chapter per spine entry, in spine order, and callers get a read-only list.
		List<Chapter> chapters = new ArrayList<Chapter>(spines.length);
		for (EPUBPublication.SpineItemRef spine : spines) {
			Chapter chapter = createChapter(spine);
			chapters.add(chapter);
		}
		return Collections.unmodifiableList(chapters);
	}

	private Chapter createChapter(EPUBPublication.SpineItemRef spine) {
		String href = spine.getHref();
		String mediaType = spine.getMediaType();
		SpreadLayoutSpec spreadLayoutSpec = spine.getSpreadLayoutSpec();

		// The chapter receives the converter so it can resolve its container-relative href.
		return new Chapter(href, mURIConverter, mediaType, spreadLayoutSpec);
	}

	/**
	 * 絶対URIをコンテナ内の相対hrefに変換する。変換できない場合はnull。
	 */
	public String URIToHref(String uriString) {
		// Returns null for null input, for a string that does not parse as a URI, or when the
		// converter cannot relativize the URI.
		String href = null;
		if (uriString != null) {
			URI uri;
			try {
				uri = new URI(uriString);
			}
			catch (URISyntaxException e) {
				return href;
			}
			uri = mURIConverter.relativize(uri);
			if (uri != null) {
				href = uri.toString();
			}
		}
		return href;
	}

	/**
	 * 常にnullを返す。
	 * @throws IOException
	 * @see com.talbeza.android.nfbookreader.Book#getIcon(int)
	 */
	@Override
	public Bitmap getIcon(int sheetIndex) throws IOException  {
	    return null;
	}

	/**
	 * キャッシュ情報を文字列にエンコードして取得する。
	 * @return キャッシュ情報の文字列表現
	 */
	public String getCacheData() {
		// The result is meant to be fed back through setCacheData, which decodes into the same
		// mCache instance.
		return new CacheEncoder(mURIConverter).encode(mCache);
	}

	/**
	 * 文字列からキャッシュのデータを復号して、メモリ内のキャッシュ情報に展開する。
	 * @param cacheData 別途getCacheDataで取得した文字列データ
	 */
	public void setCacheData(String cacheData) {
	    new CacheEncoder(mURIConverter).decode(cacheData, mCache);
	}

	/** JPEGデータのスクランブルキーを設定する。
	 * @param k JPEGデータのスクランブルキー */
	public void setJpegScrambleKey(int k) {
		// The key is stored in the rendering controller, not in this object.
		mRenderingController.setJpegScrambleKey(k);
	}

	/**
	 * JPEGデータのスクランブルキーを取得する。
	 * @return JPEGデータのスクランブルキー
	 */
	public int getJpegScrambleKey() {
		return mRenderingController.getJpegScrambleKey();
	}

	public String getNavigationDocumentURI() {
		EPUBPublication publication = getEPUBPublication();
		if (publication == null) {
			return null;
		}
		// A missing navigation path reaches hrefToURI as null and comes back as null.
		String navPath = publication.getNavigationDocumentPath();
		return hrefToURI(navPath);
	}

	protected String hrefToURI(String href) {
		if (href == null) {
			return null;
		}
		URI uri;
		try {
			uri = new URI(href);
		}
		catch (URISyntaxException e) {
			return null;
		}
		// The converter returns null for a URI it cannot place in the container, and that null is
		// passed on to the caller.
		uri = mURIConverter.absolutize(uri);
		if (uri == null) {
			return null;
		}
		else {
			return uri.toString();
		}
	}

    /**
     * 本文テキストを取得する。現状は常にnullを返す。
     * @param context アプリケーションのコンテキストです。
     * @param ocfContainer 対象OCFファイルです。
     * @return 本文テキスト、なければnull。
     */
    public static String[] getAllText(Context context, OCFContainer ocfContainer) {
    	return null;
    }

    /**
     * <p>本の表紙画像を取得する。現状は常にnullを返す。</p>
     *
     * @param context
     * @param ocfContainer
     * @param width
     * @param height
     * @return 本の表紙画像
     */
    public static Bitmap getBookThumbnail(Context context, OCFContainer ocfContainer, int width, int height) {
    	return null;
    }

	protected Bitmap getIcon(int w, int h) {
		if (w <= 0 || h <= 0) {
			throw new IllegalArgumentException();
		}
		// The icon is rendered from the first spine item only, built in the background while this
		// thread waits for it.
		EPUBPublication publication = getEPUBPublication();
		if (publication == null) {
			return null;
		}
		EPUBPublication.SpineItemRef[] spines = publication.getSpineList();
		// An empty spine is rejected, since there is no page to draw.
		if (spines.length == 0) {
			throw new IllegalArgumentException();
		}
		Chapter chapter = createChapter(spines[0]);
		EPUBIconBuilder builder = new EPUBIconBuilder(w, h, mRenderingController, chapter.getAbsoluteURI());
		TaskBroker<?, Bitmap> broker = builder.createInBackground();
		try {
			return broker.getUninterruptibly();
		}
		catch (ExecutionException e) {
			throw new AssertionError(e);
		}
	}

	public static enum FontFace {
		AUTHOR,
		SERIF,
		SANS_SERIF,
	};

	/**
	 * OMF向け仕様のページ表示形式（縦横と見開きの有無の組）を表す列挙型。
	 */
	public static enum OMFPageViewType {
		/** portrait-single（Portrait、単ページモード） */
		PORTRAIT_SINGLE(true, false),
		/** portrait-double（Portrait、見開きモード） */
		PORTRAIT_DOUBLE(true, true),
		/** landscape-single（Landscape、単ページモード） */
		LANDSCAPE_SINGLE(false, false),
		/** landscape-double（Landscape、見開きモード） */
		LANDSCAPE_DOUBLE(false, true);

		/**
		 * スクリーンの向きがPORTRAITであるかどうかを表す。
		 */
		public final boolean isPortrait;

		/**
		 * 現在の状態が見開きモードに該当するかを表す。
		 */
		public final boolean isSyntheticSpread;

		/**
		 * 「オーバーフロー」が発生することがあるかどうかを表す。
		 * PORTRAIT_DOUBLEとLANDSCAPE_SINGLEの場合にtrueとなる。
		 */
		public boolean allowsOverflow() {
			// The result is true when both flags are equal. Example: LANDSCAPE_SINGLE has (false,
			// false), so it gives true, while PORTRAIT_SINGLE has (true, false), so it gives
			// false.
			return this.isPortrait == this.isSyntheticSpread;
		}

		/**
		 * もう一方のスクリーンの向きに切り替えた値を取得する。向きが変わる場合は見開きの有無も反転する。
		 * 例）this == PORTRAIT_DOUBLEの場合、this.switchOrientation(false)はLANDSCAPE_SINGLEを返す。
		 */
		public OMFPageViewType switchOrientation(boolean nextIsPortrait) {
			// Example: LANDSCAPE_SINGLE.switchOrientation(true) calls valueOf(true, true) and
			// returns PORTRAIT_DOUBLE. Asking for the current orientation returns this unchanged.
			if (nextIsPortrait != this.isPortrait) {
				return valueOf(nextIsPortrait, !this.isSyntheticSpread);
			}
			else {
				return this;
			}
		}

		/**
		 * 縦横と見開きの有無の組から値を取得する。
		 */
		public static OMFPageViewType valueOf(boolean isPortrait, boolean isSyntheticSpread) {
			if (isPortrait) {
				return isSyntheticSpread ? PORTRAIT_DOUBLE : PORTRAIT_SINGLE;
			}
			else {
				return isSyntheticSpread ? LANDSCAPE_DOUBLE : LANDSCAPE_SINGLE;
			}
		}

		private OMFPageViewType(boolean isPortrait, boolean isSyntheticSpread) {
			this.isPortrait = isPortrait;
			this.isSyntheticSpread = isSyntheticSpread;
		}
	}
}
