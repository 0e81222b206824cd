/*
 * Connects a reader's page renderer to the native Andr-JFPDFEMB PDF engine. The constructor sizes
 * and starts the engine, loadPdfFile opens a document and reads its page count, and setSize must
 * supply a positive view size before the layout math yields usable rectangles. Every drawing,
 * link, search and size query first goes through loadPdfPage, which skips native work when the
 * same page is already loaded or parsed, and then works on the engine's single current page. A
 * memory error from the engine leads to a full close, re-initialise and reload before the step is
 * retried. Public entry points that touch the engine hold mInternalLock, because the engine state
 * and the cached page indexes are shared by all of them.
 */
package com.talbeza.android.ibunko;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.Foxit.AndJFPDFEMB.AndrJFPDFEMB;
import com.talbeza.android.nfbookreader.ImageScrollDirectionType;
import com.talbeza.android.nfbookreader.Index;
import com.talbeza.android.nfbookreader.LinkTarget;
import com.talbeza.android.nfbookreader.Log;
import com.talbeza.android.nfbookreader.PageBitmap;
import com.talbeza.android.nfbookreader.Renderer;
import com.talbeza.android.nfbookreader.Size2D;
import com.talbeza.android.nfbookreader.SizeF;
import com.talbeza.android.nfbookreader.TaskBroker;
import com.talbeza.android.nfbookreader.ibunko.PreanalyzingRenderer;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

public final class RendererPdf extends PreanalyzingRenderer
{
    /** PDFのメモリ消費量. 32MByte */
    private static final int	DEFAULT_LIB_MEM_SIZE = 32 * 1024 * 1024;
    /** PDFのメモリ消費量. 160MByte */
    private static final int	HIGH_PIXEL_LIB_MEM_SIZE = 160 * 1024 * 1024;
    /** 大きい画面と判別する解像度 2M pixel */
    private static final int	THRESHOLD_PIX_NUM_FOR_LIB_MEM_SIZE = 1920 * 1080;
    /** Nexus 5で大きい画面と判別する解像度 1.3M pixel */
    private static final int	THRESHOLD_PIX_NUM_FOR_LIB_MEM_SIZE_NEXUS5 = 1296 * 1000;
    /** デフォルトの描画ライン数 1line */
    private static final int	DEFAULT_RENDERING_LINES_COUNT = 1;
    /**
     * Passed to SetHalftoneLimit only when high quality is requested; every other render, and the
     * retry after a memory recovery, passes 0 instead.
     */
    private static final int HALFTONE_LIMIT_MAX = 1000000000;

    private final BookPdf                   mBook;
    /**
     * Number of pixel rows copied per pass through mRgbBuffer. updateRgbBuffer can halve it (never
     * below 1) when allocation fails, and the reduced value then stays for all later renders.
     */
    private       int                       mRenderingLinesCount;
    /**
     * Kept after loadPdfFile so that recreateDIB can reopen the same file after the engine has
     * been torn down.
     */
    private       String                    mPdfFilename;
    private       String                    mPdfTitle = "(unknown)"; // 書籍のタイトル
    private       String                    mPdfAuthor = "(unknown)"; // 書籍の著者
    /**
     * Row buffer of stride × mRenderingLinesCount ints handed to RenderPdfPageToBitmap; it is only
     * replaced by a larger array, so narrower renders reuse it.
     */
    private       int[]                     mRgbBuffer;
    /**
     * Fixed in the constructor and reused when recreateDIB re-initialises the engine, so a
     * recovery keeps the same memory budget.
     */
    private final int                       mLibMemSize;
    /**
     * Replaced with a fresh list on each search; holds one entry per match.
     */
    private       ArrayList<Renderer.SearchResult>  mSearchResults;
    /**
     * Read by the spread pairing in checkPreTwoPageSpreadImage and checkTwoPageSpreadImage to
     * decide whether page 0 stands alone as a spread.
     */
    private boolean                         mHasCover = true; // 表紙がある場合は真、ない場合は偽

    /** 直前にLoadPage()を行った際のページindexを保持。再描画時に用いる */
    private int mLastLoadedPageIndex = -1;
    /** 直前にStartParsePage()を行った際のページindexを保持。 */
    private int mLastParsedPageIndex = -1;
    /** 直前にLoadPage()を行った画面の向き（縦画面か）を保持する */
    private boolean mLastLoadedScreenPortrait = true;
    
    /**
     * コンストラクタ
     * @param	context	実行環境のContext
     * @param	book	自身を組み込むBookPdf
     */
    public RendererPdf(final Context context, final BookPdf book)
    {
        super();
        mBook = book;
        mWidth = 0; // 0は未定義を意味する
        mHeight = 0; // 0は未定義を意味する
        mRenderingLinesCount = DEFAULT_RENDERING_LINES_COUNT;
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        // For example, a 1080 × 1920 display gives 2,073,600 pixels.
        int pixelNum = metrics.heightPixels * metrics.widthPixels;
        int thresholdPixelNum = THRESHOLD_PIX_NUM_FOR_LIB_MEM_SIZE;
        // On this model the lower 1296 × 1000 threshold applies, so it moves to the larger budget
        // at a smaller screen size.
        if (Build.MODEL.equals("Nexus 5")) {
            thresholdPixelNum = THRESHOLD_PIX_NUM_FOR_LIB_MEM_SIZE_NEXUS5;
        }
        // The comparison is strict, so a screen exactly at the threshold gets the larger budget;
        // 1080 × 1920 equals 1920 × 1080 and therefore gets 160 MB.
        if (pixelNum < thresholdPixelNum) {
            // 小さい画面ではPDF用のメモリを減らす。
            mLibMemSize = DEFAULT_LIB_MEM_SIZE;
        } else {
            // 大きい画面ではPDF用のメモリを増やす
            mLibMemSize = HIGH_PIXEL_LIB_MEM_SIZE;
        }
        // Andr-JFPDFEMBライブラリの初期化
        AndrJFPDFEMB.InitJFPDFEMBLib(context.getApplicationInfo().dataDir, mLibMemSize);
    }

    public String getTitle()
    {
        return mPdfTitle;
    }
    public String getAuthor()
    {
        return mPdfAuthor;
    }
    /** PDFの文書コンテンツ内の表表紙の有無を設定する。
     * @param	isHasCover	表紙の有無
     */
    public void setHasCover(boolean isHasCover){
    	// Only affects spread pairing computed after this call; any existing spread cache is not
    	// rebuilt here.
    	mHasCover = isHasCover;
    }
    /** PDFの文書コンテンツ内の表表紙の有無を返す。
     * @return	表紙の有無
     */
    public boolean isHasCover(){
    	return mHasCover;
    }
    
    /** 引数で与えられたファイル名のPDFを開く
     * 戻り値：0=正常、2=エラー、3=PASSワードが必要、4=読み取り権限なし、9=ファイルが存在しない
     */
    int OpenDocument(String strFilename, String strPassword)
    {
        // The return codes are checked in order: a missing file (9) wins over an unreadable one
        // (4), and both skip the native open entirely.
        int ret = 0;
        {	/* ファイルが存在するかチェック */
    		File fileHandle = new File(strFilename);
    		if (!fileHandle.exists() ){
    			Log.e(String.format("can't open a PDF file[%s] !", strFilename));
    			ret = 9;
    		}else if ( ! fileHandle.canRead() ) {
    			/* ファイル読み取り権限がなければエラー */
    			Log.e(String.format("can't read a PDF file[%s] !", strFilename));
    			ret = 4;
    		}
    	}

    	if ( ret == 0 )	{
	        /* JFPDFEMBによるPDFファイルのオープン */
	        int errCode = AndrJFPDFEMB.StartLoadDocument(strFilename, null);
	        if (errCode != 0) {
        		/* PASSワード付きPDFの場合 */
        		if ( errCode == 3 ){
        			ret = 3;
        		}else{
        			Log.e(String.format("failed by error=0x%x !", errCode));
        			ret = 2;
        		}
	        }
    	}
        return ret;
    }

    /**
     * PDFファイルを読み込む
     * @param	pdfFilename	PDFファイルのフルパス
     * @return	成功した場合はtrue
     */
    public boolean loadPdfFile(final String pdfFilename) throws IOException
    {
        boolean ret = false;
        // Stored before the open attempt, so it holds the path even when opening fails.
        mPdfFilename = pdfFilename;
        if (OpenDocument(mPdfFilename, "") == 0){
            /* ファイル名からタイトルを生成 */
            mPdfTitle = this.splitFilename(mPdfFilename);
            /* 著者は空文字列とする */
            mPdfAuthor = "";
            /* PDFページ数取得 */
            mPageCount = AndrJFPDFEMB.GetPageCount();
            // A document that opens but reports zero or a negative page count is still treated as
            // a failure.
            if( mPageCount <= 0 ){
                Log.e("failed to get a page count(%d)",  mPageCount);
            } else {
                Log.d("DocInfo: title[%s], author[%s], page=%d",
                        mPdfTitle, mPdfAuthor, mPageCount
                        );
                ret = true;
            }
        }
        return ret;
    };

    /** PDFのページを読み込み、ページの内容を解析する */
    private int loadPdfPage(final int pageNo){
        // Always requests the second parse step; only getSimpleScrollPageSize asks for the load
        // alone.
        return loadPdfPage(pageNo, true);
    }
    
    /**
     * PDFのページを読み込む
     * @param	pageIndex	1始まりのPDFページ番号
     * @param   parsePage   ページサイズとしてWidth/Heightの取得のみの場合はfalseを渡す
     * @return	エラーコード. 0:正常、1:メモリ不足エラー、
     */
    private int loadPdfPage(int pageIndex, boolean parsePage){

    	int ret = 0;
        /* AndrJFPDFEMBを使ってPDFからページデータを取得する */
        pageIndex--;
        if( pageIndex < 0 ) {
            ret = 2;
        } else {
            /* 同じページに対してLoadPage()を二重に呼ぶのを防ぐ。*/
            if ( mLastLoadedPageIndex != pageIndex
                || mLastLoadedScreenPortrait != mPortrait ) {
                ret = AndrJFPDFEMB.LoadPage(pageIndex);
                if(ret != 0){
                    Log.e("[PDF-ERROR] LoadPage is failed: page = %d code = %d"
                        , pageIndex, ret
                        );
                    // Returns before the parse step, so the cached indexes keep naming the
                    // previously loaded page.
                    return ret;
                } else {
                    mLastLoadedPageIndex = pageIndex;
                    mLastLoadedScreenPortrait = mPortrait;
                }
            } else {
                Log.d("[PDF] page loading was skipped: page = %d"
                    , pageIndex
                    );
            }
            /* PDFページの読み込み完了（LoadPage）後、２次処理(StartParsePage)を行う */
            if ( parsePage && mLastParsedPageIndex != pageIndex ) {
                ret = AndrJFPDFEMB.StartParsePage();
                if(ret != 0){
                	Log.e("[PDF-ERROR] StartParsePage is failed: page = %d code = %d"
                        , pageIndex, ret
                        );
                } else {
                    mLastParsedPageIndex = pageIndex;
                }
            } else {
                Log.d("[PDF] page parsing was skipped: page = %d parsePage = %b"
                    , pageIndex, parsePage
                    );
            }
        }
    	return ret;
    }

    /**
     * 解析
     * @param	taskBroker	進捗通知用Broker
     * @return	成功可否
     */
    private boolean onAnalyze(final TaskBroker<Serializable, ?> taskBroker) throws IOException {
        // 見開き判定のキャッシュのみ作成する
        makeSpreadCheckCache(PageType.BACKWARD);

    	return true;
    }
    /**
     * PDFページのレンダリングを開始する。JFPDFEMBのライブラリを直接使う場合に利用する
     * @param   pdfFilename     PDFファイル名(リカバリー用）
     * @param   pageNum         描画PDFページ（1～）
     * @param   highQuality     高画質（ハーフトーン）で描画するか
     * @param   firstDrawRect   描画先の矩形
     * @param   renderingRect   PDFのどの矩形領域に対する描画か
     * @return  エラーコード. 0:正常、1:メモリ不足エラー、
     */
    private int startRenderPage(
                            String pdfFilename, int pageNum, boolean highQuality, 
                            Rect firstDrawRect, RectF renderingRect)
    {
        int ret = 0;
        
        // Halftone rendering is switched on only for high quality; the ordinary render paths in
        // this class all pass false.
        if (highQuality) {
            AndrJFPDFEMB.SetHalftoneLimit(HALFTONE_LIMIT_MAX);
        } else {
            AndrJFPDFEMB.SetHalftoneLimit(0);
        }
    	// Start（２次処理）
        ret = AndrJFPDFEMB.StartRenderPage();
        // Engine result 1 means out of memory. recreateDIB rebuilds the engine, page and pixel
        // area, then rendering is retried once with halftone off to lower the memory cost.
        if (ret == 1) {
            // メモリ不足の場合リカバリーを試みる
            Log.d("render PDF page (%d) faild bacause memory is too low" ,pageNum);

            ret = recreateDIB(pdfFilename, pageNum, firstDrawRect, renderingRect);
            // If recovery is itself short of memory, the second StartRenderPage is not attempted.
            if (ret == 1) {
                return ret;
            }
            AndrJFPDFEMB.SetHalftoneLimit(0);
            ret = AndrJFPDFEMB.StartRenderPage();
        }
        if (ret != 0) {
            Log.e("[PDF-ERROR] StartRenderPage is failed: page = %d code = %d"
                , pageNum, ret
                );
        }
        return ret;
    }
    
    /**
     * PDFエンジンのリソースエラーを検出時にリカバリー（エンジンの再初期化とDIBの再生成）を試みる 
     * @param   pdfFilename     PDFファイル名
     * @param   pageNum         描画PDFページ（1～）
     * @param   firstDrawRect   描画先の矩形
     * @param   renderingRect   PDFのどの矩形領域に対する描画か
     * @return  エラーコード. 0:正常、1:メモリ不足エラー、
     */
    private int recreateDIB(
        String pdfFilename, int pageNum, 
        Rect firstDrawRect, RectF renderingRect
    ){
        int ret = 0;
        // メモリ不足エラー発生時にはリカバリーを試みる
        closePdfEngine();
        // Clears both caches; without this, loadPdfPage would skip LoadPage and StartParsePage
        // against a freshly opened document that has no page loaded.
        mLastLoadedPageIndex = -1;
        mLastParsedPageIndex = -1;
        System.gc();
        // Andr-JFPDFEMBライブラリの初期化
        AndrJFPDFEMB.InitJFPDFEMBLib(null, mLibMemSize);
        // PDFファイルの読み込み
        OpenDocument(pdfFilename, "");
        if ((ret=loadPdfPage(pageNum)) != 0 ) {
            Log.e("[PDF-ERROR] LoadPDFPage is failded (InRecreateDIB) : page = %d code = %d"
                , pageNum, ret
            );
        } else {
            AndrJFPDFEMB.SetRenderArea(renderingRect);
            if ((ret = AndrJFPDFEMB.CreatDIB(
                                    firstDrawRect.width(),
                                    firstDrawRect.height())) != 0 ) {
                Log.e("[PDF-ERROR] CreateDIB is failed (InRecreateDIB) : page = %d code = %d"
                    , pageNum, ret
                );
            }        
        }
        return ret;
        
    }
    /**
     * PDFページ全体をページサイズに合わせたBitmapに描画する
     * @param	pageIndex	1始まりPDFページ番号
     * @return PDFページの読み込みに失敗した場合はnullが返る
     */
    public Bitmap renderPdfPage(final int pageIndex) {
        Bitmap ret = null;

        int errcode = 0;
        // Load, layout and rasterising all run under the lock, so another thread cannot switch the
        // engine's current page in between.
        synchronized (mInternalLock) {
            // ページの読み込みと解析
            if ( (errcode = loadPdfPage(pageIndex)) == 0 ) {
                SizeF pageSizePdf = this.getDocumentSize();
                // Uses the single-page (LEFT) target size with scrolling off, so the page is
                // fitted whole inside mWidth × mHeight while keeping its aspect ratio.
                SizeF targetPageSize = getTargetPageSize(PageSideType.LEFT, false);
                SizeF destPageSize = getPageDestinationSize(false, pageSizePdf, targetPageSize);
                Rect screenDestinationRect = 
                    new Rect(
                        0, 0, 
                        destPageSize.getCeilWidth(), 
                        destPageSize.getCeilHeight() 
                        );
                RectF pageDestinationRect = new RectF( screenDestinationRect );
                // Needs setSize to have been called with positive values; with mWidth or mHeight
                // still 0 the fitted size is 0 and Bitmap.createBitmap rejects it.
                ret = Bitmap.createBitmap(
                                        destPageSize.getCeilWidth(), 
                                        destPageSize.getCeilHeight(), 
                                        Bitmap.Config.RGB_565
                                        );
                // ページ全体を描画する
                this.renderPdfPage(
                    ret, pageIndex, false, screenDestinationRect, pageDestinationRect
                );
            }
        }
        return ret;

    }
    
    /**
     * PDFのページを描画する
     * @param	dstBitmap	レンダリング先のBitmap
     * @param	pageIndex	１始まりPDFページ番号
     * @param   highQuality 高画質（ハーフトーン）で描画するか
     * @param	pageSideType	レンダリング対象のページ種別
     * @param	scale	倍率
     * @param	viewportRect	ビューポートを表す矩形
     * @param	align	表裏ページのアライン
     */
    private void renderPdfPage(final Bitmap dstBitmap, final int pageIndex, 
            boolean highQuality, final PageSideType pageSideType,
            final float scale, final RectF viewportRect, final Align align)
    {
        // Not synchronized itself; its only caller, onRender, runs inside render's lock.
        int ret;
        // PDFファイルの読み込み
        if ( (ret = loadPdfPage(pageIndex)) == 0 ) {
            SizeF pdfPageSize = this.getDocumentSize();
            ImageScrollDirectionType scrollDirection 
                = this.getSimpleScrollDirection(pageIndex);
            // The scroll decision changes both the target width and the fitting ratio used by
            // getPDFPageRect.
            boolean isScrollablePage 
                = isScrollablePage(scrollDirection, pdfPageSize, pageIndex);
            // Page rectangle in view coordinates after fitting, alignment and scaling; both later
            // steps derive from it.
            RectF pdfPageRect = getPDFPageRect(
                pdfPageSize, pageSideType, align, isScrollablePage, scale
            );
            Size2D buffSize = new Size2D(dstBitmap.getWidth(), dstBitmap.getHeight());
            // 構成部分１：描画先のビットマップ内の矩形領域
            Rect screenDestinationRect 
                = getScreenDestinationRect(
                    buffSize, pdfPageRect, pageSideType, viewportRect, scale);
            if (screenDestinationRect == null) {
                Log.e("draw area is empty");
            } else {
                // 構成部分２：PDFのページ上の描画元を示す矩形
                PointF destPagePoint
                    = getPageSourcePoint(pdfPageRect, scale, viewportRect);
                // Keeps the full page width and height, so the engine renders at the full scaled
                // size while only the clipped area is filled.
                RectF pageDestinationRect 
                    = new RectF(
                        destPagePoint.x, destPagePoint.y, 
                        destPagePoint.x + pdfPageRect.width(),
                        destPagePoint.y + pdfPageRect.height()
                        );
                this.renderPdfPage(
                    dstBitmap, pageIndex, highQuality,
                    screenDestinationRect, pageDestinationRect);
            }
        }
    }
    /** JFPDFEMBライブラリを利用してPDFページを描画する
     * @param   dstBitmap       描画先Bitmap
     * @param   pageIndex       描画PDFページ（1～）
     * @param   highQuality     高画質（ハーフトーン）で描画するか
     * @param   firstDrawRect   描画先の矩形
     * @param   renderingRect   PDFのどの矩形領域に対する描画か
     * @return  エラーコード
     */
    private int renderPdfPage(
                            Bitmap dstBitmap, int pageIndex, boolean highQuality,
                            Rect firstDrawRect, RectF renderingRect){
        int ret = 0;

        /* 表示領域を設定 */
        AndrJFPDFEMB.SetRenderArea(renderingRect);
        
        /* 描画領域の大きさを設定 */
        Log.d("CreatDIB = (%d x %d)",firstDrawRect.width(),firstDrawRect.height());
        /* ピクセルデータ格納領域を作成 */
        ret = AndrJFPDFEMB.CreatDIB(firstDrawRect.width(), firstDrawRect.height());
        // Only result 1 (out of memory) triggers recovery; any other non-zero result is logged and
        // returned without rendering.
        if ( ret == 1 ) {
            // メモリ不足エラー発生時にはリカバリーを試みる
            ret = recreateDIB( mPdfFilename, pageIndex, firstDrawRect, renderingRect );
            if ( ret != 0 ) {
                return ret;
            }
        } else {
            if ( ret != 0 ){
                /* 失敗時エラーログ　*/
                Log.e("[PDF-ERROR] CreateDIB is failed: page = %d code = %d"
                    , pageIndex, ret
                    );
                return ret;
            }
        }

        /* PDFページの描画開始(2次処理) */
        ret = startRenderPage(
                    mPdfFilename, pageIndex, highQuality, firstDrawRect, renderingRect);
        // Pixels are copied only when StartRenderPage succeeded; on failure dstBitmap is left as
        // it was.
        if (ret == 0 ) {
            // 描画先バッファを更新
            updateRgbBuffer(firstDrawRect.width());
            // バッファにピクセルデータを格納
            AndrJFPDFEMB.RenderPdfPageToBitmap(
                            dstBitmap, mRgbBuffer, mRenderingLinesCount,
                            firstDrawRect);
        }
        return ret;
    }
    
    /**
     * Bufferの作成もしくは更新（再作成）
     * @param   stride  Bitmap横幅 
     */
    private void updateRgbBuffer(final int stride) {
        /* 作成すべきバッファサイズ＝描画幅ｘ描画ライン数 */
        int requireBuffSize = stride * this.mRenderingLinesCount;

        /* バッファを作成 */
        if(mRgbBuffer == null || mRgbBuffer.length < requireBuffSize){
            /* 既にバッファを作ってあれば、一旦リリースする */            
            if(mRgbBuffer != null){
                // The old array is dropped and a collection requested before the larger
                // allocation, so both never need to exist at once.
                mRgbBuffer = null;
                System.gc();
            }
            /* バッファ作成。メモリ不足の場合は描画ライン数を半分にして再試行する */
            for(;;){
                // Each out-of-memory failure halves the line count and retries with a smaller
                // request, until only a single line fails.
                try{
                    mRgbBuffer = new int[requireBuffSize];
                    break;
                } catch(OutOfMemoryError e) {
                    // Logs bytes, at 4 bytes per int pixel.
                    String err = String.format("update buffer is failed require buffer = %d byte"
                        , (requireBuffSize * 4)
                        );
                    /* 作成すべきラインが１ラインの際にはメモリ不足エラーを投げ直す */
                    if (mRenderingLinesCount == 1) {                    
                        Log.e(err);
                        throw e;
                    }                        
                    mRenderingLinesCount /= 2;
                    if (mRenderingLinesCount < 1) {
                        mRenderingLinesCount = 1;
                    }
                    requireBuffSize = stride * this.mRenderingLinesCount;
                }
            }
        }
    }
    /**
     * 読み込み済みのPDFページのサイズを取得する
     */
    public SizeF getDocumentSize()
    {
        // Reports the size of the page last loaded through LoadPage, so callers must load the
        // intended page first.
        double pdfWidth = AndrJFPDFEMB.GetDocumentSize(1);
        double pdfHeight = AndrJFPDFEMB.GetDocumentSize(0);
        return new SizeF((float)pdfWidth, (float)pdfHeight);
    }
    /**
     * @param	pageSideType	レンダリング対象のページ種別
     * @param	isScrollablePage	表裏１ページのScroll状態
     * @return	指定のページ種別に対応する描画対象のサイズ 
     */
    private SizeF getTargetPageSize(final PageSideType pageSideType, final boolean isScrollablePage)
    {
        int width;
        // A two-page spread, or a scrolling page in landscape, spans twice the single-page width;
        // for example, mWidth 960 gives a 1920-wide target.
        if ((isScrollablePage && !mPortrait) || pageSideType == PageSideType.BOTH) {
            width = mWidth * 2;
        } else {
            width = mWidth;
        }
        Log.d("target page size = (%d x %d)",width,mHeight);
        return new SizeF(width, mHeight);
    }
    
    /**
     * タップ位置のリンク先を取得する
     * @param  pageIndex    1始まりのPDFページ番号
     * @param  pointXonBitmap     描画先Bitmap上のx座標
     * @param  pointYonBitmap     描画先Bitmap上のy座標
     * @param  pageSideType   タップされた左右ページ位置
     * @param  activePageAlign	activeページのalign （左右どちらに寄せるか）
     * @return リンク先。リンクがない場合はnull
     */
    @Override
    public LinkTarget getLinkTarget(final int pageIndex,
                                             final float pointXonBitmap,
                                             final float pointYonBitmap,
                                             final PageSideType pageSideType,
                                             final Align activePageAlign) {

        // サンプリングpoints：まずはタップ位置、引き続き周囲8方向
        final PointF regionSamplingPoints[] = new PointF[] {
            new PointF(0f, 0f),
            new PointF(0f, -1f), new PointF(-0.707f, -0.707f),new PointF(-1f, 0f),
            new PointF(-0.707f, 0.707f), new PointF(0f, 1f),
            new PointF(0.707f, 0.707f), new PointF(1f, 0f),
            new PointF(0.707f, -0.707f), 
        };

        LinkTarget refLinkTarget = null;
        synchronized( mInternalLock ) {
            // Page numbers below 1 are rejected before any engine call; a page that fails to load
            // counts as having no link.
            if ( pageIndex < 1 || this.loadPdfPage(pageIndex) != 0 ) {
                return refLinkTarget;
            }
            int link_count = AndrJFPDFEMB.GetLinkCount();

Log.d("TEST","---- AndrJFPDFEMB.GetLinkCount() page=" + pageIndex + " link=" + link_count);
            
            if ( link_count < 1 ) {
                // ページ全体でリンクなし
                return refLinkTarget;
            }
            // リンクありの場合
            SizeF docSize = this.getDocumentSize();
            ImageScrollDirectionType scrollDirection
                = this.getSimpleScrollDirection(pageIndex);
            boolean isScrollablePage 
                = isScrollablePage(scrollDirection, docSize, pageIndex);
            // 1. Bitmap上のPDFページの描画矩形を求めて描画領域に設定
            RectF pdfPageRectOnBitmap = getPDFPageRect(
                docSize, pageSideType, activePageAlign, isScrollablePage, 1.0f
                );
            AndrJFPDFEMB.SetRenderArea(pdfPageRectOnBitmap);

            // 2. タップ位置から半径8ピクセルの各サンプル点でリンクアクションを取得する
            for (PointF samplingPoint : regionSamplingPoints) {
                float sampledPointXonBitmap = pointXonBitmap
                                            + 8.0f * samplingPoint.x;
                float sampledPointYonBitmap = pointYonBitmap
                                            + 8.0f * samplingPoint.y;
                refLinkTarget = onGetLinkActionOnXY(
                    (int)sampledPointXonBitmap, (int)sampledPointYonBitmap,
                    link_count, pdfPageRectOnBitmap, pageSideType, activePageAlign);
                if ( refLinkTarget != null) {
                    return refLinkTarget;
                }
            }
        }
        // タップ位置はリンク領域を含まない
        return null;
    }
    
    @Override
    public boolean render(PageBitmap dstPageBitmap, int pageNo, final PageSideType pageSideType,
                         final float scale, final RectF viewportRect, final Rect forceDrawnArea, Align align)
    {
        synchronized (mInternalLock) {
            // forceDrawnArea and the align argument are not passed on; onRender works out its own
            // alignment.
            return onRender(dstPageBitmap, pageNo, pageSideType, scale, viewportRect);
        }
    }
    /**
     * 描画実処理
     * @param	dstPageBitmap	レンダリング先のBitmap
     * @param	pageNo	1始まりのPDFページ番号
     * @param	pageSideType	レンダリング対象のページ種別
     * @param	scale	倍率
     * @param	viewportRect	ビューポートを表す矩形
     * @return	成功可否
     */
    private boolean onRender(final PageBitmap dstPageBitmap, int pageNo,
            final PageSideType pageSideType, final float scale, final RectF viewportRect)
    {
        boolean isSuccess = false;
        Bitmap dstBitmap;
        /* 描画先がnullである場合は描画せず（特に何もすることなし） */
        if (dstPageBitmap == null || (dstBitmap=dstPageBitmap.getBitmap()) == null ||
                dstBitmap.isRecycled() ){
                return isSuccess;
        }
        /* ページ指定が異常な場合は、描画せず　*/
        if( pageNo <= 0 || pageNo > mPageCount ){
            Log.e("[PDF-ERROR] requested page is out of range : page = %d"
                , pageNo
                );
            return isSuccess;
        }
        /* 描画サイズが未設定の場合は、描画せず　*/
        if( mWidth <= 0 || mHeight <= 0 ){
            Log.e("[PDF-ERROR] rendering size is invalid: page = %d"
                , pageNo
                );
            return isSuccess;
        }
        
        /* 見開き表示では、右側のページを左寄せ、左側のページを右寄せにする。
           先頭ページと見開き表示しない場合は中央寄せにする。
        */
        boolean settingSpread = Config.getInstance().GBool("disp_synthetic_spread", true);
        // With spreads on, a right-side page is pushed left and a left-side page pushed right so
        // the two meet at the middle. Page 1, or spreads turned off, centres the page.
        Align activePageAlign =
            ( settingSpread && pageNo != 1 ) ?
              ((pageSideType == PageSideType.RIGHT) ? Align.LEFT : Align.RIGHT) :
              Align.CENTER;

        this.renderPdfPage(dstBitmap, pageNo, false, pageSideType,
                                    scale, viewportRect, activePageAlign);
        // Returns true once the checks pass, whatever loading or rendering then reports.
        return true;
    }
    
    /**
     * @param	bitmapSize	描画先のBitmapのサイズ
     * @param	pageDestination	ページの描画先を表す矩形
     * @param	pageSideType	表裏ページ種別で右側か左側か利用
     * @param	viewport	ビューポートを表す矩形
     * @param	scale	倍率
     * @return	描画先のBitmapに描画する矩形。ビューポートと重ならない場合はnull
     */
    private Rect getScreenDestinationRect(final Size2D bitmapSize,
            final RectF pageDestination, final PageSideType pageSideType,
            final RectF viewport, final float scale)
    {
        final RectF screenDestinationFloatRect;
        // At scale 1 the page rectangle is used unchanged; only a zoomed page is clipped to the
        // viewport and moved into viewport coordinates.
        if (scale != 1.0f) {
            // For example, a page rectangle (0, 0, 2000, 3000) containing a viewport (500, 600,
            // 1580, 1520) gives that viewport, then moved to (0, 0, 1080, 920).
            if (pageDestination.contains(viewport)) {
                screenDestinationFloatRect = new RectF(viewport);
            } else if (RectF.intersects(pageDestination, viewport)) {
                screenDestinationFloatRect = new RectF(pageDestination);
                // ページ範囲をビューポート範囲でトリミングする
                screenDestinationFloatRect.intersect(viewport);
            } else {
                return null;
            }
            screenDestinationFloatRect.offset(-viewport.left, -viewport.top);
        } else {
        	screenDestinationFloatRect = pageDestination;
        }
        // Each edge is rounded up separately, so the width can differ by one pixel from the
        // rounded-up float width.
        final Rect screenDestinationRect = new Rect(
                (int)Math.ceil(screenDestinationFloatRect.left), (int)Math.ceil(screenDestinationFloatRect.top), 
                (int)Math.ceil(screenDestinationFloatRect.right), (int)Math.ceil(screenDestinationFloatRect.bottom));

        // Clips to the bitmap while keeping the top-left corner.
        int width = screenDestinationRect.width();
        if (bitmapSize.getWidth() < width) { // Bitmapのwidthがリミット
            width = bitmapSize.getWidth();
        }
        int height = screenDestinationRect.height();
        if (bitmapSize.getHeight() < screenDestinationRect.height()) { // Bitmapのheightがリミット
            height = bitmapSize.getHeight();
        }
        screenDestinationRect.set(
                screenDestinationRect.left, screenDestinationRect.top, 
                screenDestinationRect.left + width, screenDestinationRect.top + height);

        // The horizontal shift comes from the inherited calcHorizontalOffset for this page side
        // and viewport.
        int widthOffset = (int)calcHorizontalOffset(pageSideType, viewport);
        screenDestinationRect.offset(widthOffset, 0);
        return screenDestinationRect;
    }
    /**
     * PDFのページ描画の開始点をPDFの描画領域のズレ点から算出
     * @param	pageDestination		描画先の矩形
     * @param	scale				倍率
     * @param	viewport			viewport
     * @return	描画を開始するPDFの座標
     */
    private PointF getPageSourcePoint(final RectF pageDestination,
            final float scale, final RectF viewport)
    {
        float x = 0.0f;
        float y = 0.0f;
        // At scale 1 the start point is always the origin, since the whole page was fitted into
        // the view.
        if (scale != 1.0f) {
            if (pageDestination.left < viewport.left) {
                // Negative when the page starts left of the viewport. For example, page left 0 and
                // viewport left 500 give -500, which moves the page so its visible part starts at
                // pixel 0.
                x = pageDestination.left - viewport.left;
            }
            if (pageDestination.top < viewport.top) {
                y = pageDestination.top - viewport.top;
            }
        }
        return new PointF(x, y);
    }
    
    /**
     * @param	pdfPageSize	PDFページのサイズ
     * @param	pageSideType	レンダリング対象のページ種別
     * @param	align	表裏ページのアライン
     * @param	isScrollablePage	スクロール表示するページか
     * @param	scale	倍率
     * @return	指定されたPDFページサイズからレンダリング時使用する情報を算出
     */
    private RectF getPDFPageRect(final SizeF pdfPageSize,
            final PageSideType pageSideType, final Align align, final boolean isScrollablePage,
            final float scale)
    {
        // Three steps: pick the target area, fit the page into it keeping its aspect ratio, then
        // place it by alignment. The result is multiplied by the zoom scale.
        SizeF targetPageSize = this.getTargetPageSize(pageSideType, isScrollablePage);
        SizeF destinationPageSize = this.getPageDestinationSize(isScrollablePage,
                pdfPageSize, targetPageSize);
        PointF destinationPagePoint = this.getPageDestinationPoint(destinationPageSize,
                targetPageSize, pageSideType, align, isScrollablePage);
        float left = destinationPagePoint.x * scale;
        float top = destinationPagePoint.y * scale;
        float right = (destinationPagePoint.x + destinationPageSize.getWidth()) * scale;
        float bottom = (destinationPagePoint.y + destinationPageSize.getHeight()) * scale;
        return new RectF(left, top, right, bottom);
    }

    /**
     * レンダリングするソースサイズから出力先のサイズに変換する
     * @param	isScrollablePage		scrollable
     * @param	pageSize				描画ページサイズ
     * @param	targetPageSize			描画対象のページサイズ
     */
    private SizeF getPageDestinationSize(
                                    final boolean isScrollablePage,
                                    final SizeF pageSize, 
                                    final SizeF targetPageSize)
    {
        // 変換場の縦横への倍率値の算出（アスペクト比維持のため）
        float widthRatio = targetPageSize.getWidth() / pageSize.getWidth();
        // For example, a 612 × 792 page in a 1080 × 1920 target gives widthRatio ≈ 1.765 and
        // heightRatio ≈ 2.424.
        float heightRatio = targetPageSize.getHeight() / pageSize.getHeight();
        // ！アスペクト比維持！のための共通の倍率値の決定 
        float ratio;
        if (isScrollablePage) {
            // A scrolling page fills one axis and overflows the other: height in portrait, width
            // in landscape.
            ratio = mPortrait? heightRatio : widthRatio;
        } else {
            // A non-scrolling page takes the smaller ratio so it fits entirely. In the example
            // above, ≈ 1.765 gives about 1080 × 1397.6.
            ratio = (widthRatio < heightRatio) ? widthRatio : heightRatio;

        }
        return pageSize.scale(ratio);
    }
    /**
     * 描画先の座標をアラインに合わせて決める
     * @param	pageDestinationSize	描画先のサイズ
     * @param	targetPageSize	対象サイズ
     * @param	pageSideType	表裏ページの種別
     * @param	align			表裏ページのアライン
     * @param	isScrollablePage	Scrollable
     * @return	描画先のPDFレンダリング時の座標
     */
    private PointF getPageDestinationPoint(final SizeF pageDestinationSize,
            final SizeF targetPageSize, final PageSideType pageSideType, final Align align, 
            final boolean isScrollablePage)
    {
        float x;
        float y;
        // A scrolling page already fills its target on one axis, so it starts at the origin.
        if (isScrollablePage) {
            x = 0.0f; // 余白を設ける範囲が存在しないので、0固定
            y = 0.0f; // 余白を設ける範囲が存在しないので、0固定
        } else if (align == Align.LEFT){
            x = 0.0f;
            // Vertical centring applies to every non-scrolling alignment. For example, a
            // 1397.6-high page in a 1920 target starts at y ≈ 261.2.
            y= (targetPageSize.getHeight()- pageDestinationSize.getHeight()) / 2.0f;
        } else if (align == Align.RIGHT){
            // Right alignment puts all spare width on the left.
            x = targetPageSize.getWidth() - pageDestinationSize.getWidth();
            y= (targetPageSize.getHeight()- pageDestinationSize.getHeight()) / 2.0f;
        } else {
            x = ((targetPageSize.getWidth() - pageDestinationSize.getWidth()) / 2.0f);
            y= (targetPageSize.getHeight()- pageDestinationSize.getHeight()) / 2.0f;
        }
        return new PointF(x, y);
    }

    @Override
    public boolean setSize(final int width, final int height, final boolean portrait)
    {
        boolean ret;
        // A zero or negative size is rejected and leaves the previous size and orientation in
        // place.
        if (width > 0 && height > 0) {
            mWidth = width;
            mHeight = height;
            mPortrait = portrait;
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }
    
    /**
     * ページ、文書を閉じてPDFエンジンを終了する
     */
    public void closePdfEngine(){
    	// Closed in dependency order: page, then document, then the library itself.
    	AndrJFPDFEMB.ClosePage();
        AndrJFPDFEMB.CloseDocument();
        AndrJFPDFEMB.DestoryJFPDFEMBLib();
    }
    /** PDFのファイル名より、タイトルを生成 */
    private String splitFilename(String path)
    {
        String filename = null;
        // An empty path returns null.
        if( path.length() <= 0 ){
            Log.e("not a valid filename");
        }else{
            int peroid = path.lastIndexOf('.');
            // With no dot, the name runs to the end of the path; with no slash, it starts at index
            // 0.
            if( peroid == -1) peroid = path.length();
            int slash = path.lastIndexOf('/');
            if( slash == -1) slash = 0; else slash++;
            filename = path.substring(slash, peroid);            
        }
        return filename;
    }
    /** 2線分の交差の判定処理 */
    private final boolean intersect(double l0x,double l0y, double l1x,double l1y, 
                             double l2x,double l2y, double l3x,double l3y){
        // Checks that each segment's endpoints lie on strictly opposite sides of the other
        // segment's line, using cross-product signs. Touching or collinear cases count as not
        // crossing.
        return (((l0x-l1x) * (l2y-l0y) + (l0y-l1y) * (l0x-l2x))
            * ((l0x-l1x) * (l3y-l0y) + (l0y-l1y) * (l0x-l3x)) < 0.0 )
            &&(((l2x-l3x) * (l0y-l2y) + (l2y-l3y) * (l2x-l0x)) 
            *  ((l2x-l3x) * (l1y-l2y) + (l2y-l3y) * (l2x-l1x)) < 0.0 ); 
    };
    /** tap地点が4角形のリンクに内包されているかの判定処理 tap地点から(-10,-10)に引いた線分と４角形の辺との交点数が、
        偶数の場合は内包はしていない。 */
    private final boolean insideQuadrilateral(double l0x,double l0y, 
                                   double l1x,double l1y,double l2x,double l2y,
                                   double l3x,double l3y,double l4x,double l4y){
        int intersectNum = 0;
        // Casts a ray from the tap to the fixed point (-10, -10) and counts crossings with the
        // four edges. An odd count means inside, for example one crossing for a point inside a
        // convex link area.
        if(intersect(l0x,l0y, -10.0,-10.0, l1x,l1y, l2x,l2y)) {
            ++intersectNum;
        }
        if(intersect(l0x,l0y, -10.0,-10.0, l2x,l2y, l3x,l3y)) {
            ++intersectNum;
        }
        if(intersect(l0x,l0y, -10.0,-10.0, l3x,l3y, l4x,l4y)) {
            ++intersectNum;
        }
        if(intersect(l0x,l0y, -10.0,-10.0, l4x,l4y, l1x,l1y)) {
            ++intersectNum;
        }
    	return (intersectNum % 2 != 0 );
    }
    /** リンク領域のタップ判定・種類に合わせたオブジェクト構築
     * @param   length_x            x座標
     * @param   length_y            y座標
     * @param   link_count          1ページ内のリンク数
     * @param   renderingRect   レンダリング対象を示す矩形
     * @param   pageSideType   左右ページどちらの描画に対する要求か
     * @param   activePageAlign	activeページのalign （左右どちらに寄せるか）
     * @return  LinkTarget 対象のリンクタイプのオブジェクト。該当しない場合はnull
     */
    private LinkTarget onGetLinkActionOnXY(
            int length_x, int length_y, int link_count, RectF renderingRect,
            PageSideType pageSideType, Align activePageAlign
        )
    {
        LinkTarget refLinkTarget = null;
        double x = length_x;
        double y = length_y;
        // 描画矩形の範囲外の場合はリンクなし
        if( x < 0.0 || x > renderingRect.width()
            || y < 0.0 || y > renderingRect.height() ) {
            return refLinkTarget;
        }
        // 全linkに対するループ
        for(int i=0; i<link_count; i++) {
            // 1つのlinkに対し複数領域に対するループ
            int area_count = AndrJFPDFEMB.GetLinkAreaCount(i);
            for(int j=0; j<area_count; j++) {
                // The last two indices pick the corner, 0 to 3, and the axis, 0 for x and 1 for y.
                double l0x = AndrJFPDFEMB.GetLinkArea(i,j,0,0),
                       l0y = AndrJFPDFEMB.GetLinkArea(i,j,0,1),
                       l1x = AndrJFPDFEMB.GetLinkArea(i,j,1,0),
                       l1y = AndrJFPDFEMB.GetLinkArea(i,j,1,1),
                       l2x = AndrJFPDFEMB.GetLinkArea(i,j,2,0),
                       l2y = AndrJFPDFEMB.GetLinkArea(i,j,2,1),
                       l3x = AndrJFPDFEMB.GetLinkArea(i,j,3,0),
                       l3y = AndrJFPDFEMB.GetLinkArea(i,j,3,1);

                Log.d("---- link:%d area:%d (%f,%f)-(%f,%f)-(%f,%f)-(%f,%f)",
                        i, j, l0x, l0y, l1x, l1y, l2x, l2y, l3x, l3y);
                
                if( this.insideQuadrilateral(x,y, l0x, l0y, l1x, l1y, l2x, l2y, l3x, l3y) ) {
                    // 位置が４角形のリンクに包含されている場合
                    int atype = AndrJFPDFEMB.GetLinkAction(i);
                    /* PDF_ACTION_UNKNOWN:0, PDF_ACTION_GOTO:1, 
                     * PDF_ACTION_REMOTEGOTO:2, PDF_ACTION_URI:3, PDF_ACTION_LAUNCH:4 */
                    if ( atype == 1 ) {
                        //PDF_ACTION_GOTO ---1 
                        int pageNo = AndrJFPDFEMB.GetActionDestPage();
                        // 0始まりのページ番号を1始まりにする
                        return new LinkTarget(pageNo+1);
                    } else if ( atype == 3 ) {
                        //PDF_ACTION_URI ---3 
                        String actionDestUrL = AndrJFPDFEMB.GetActionDestURL();
                        return new LinkTarget(actionDestUrL);
                    } else {
                        // 未対応のリンクアクション
                        return null;
                    }
                }
            }
        }
        return refLinkTarget; // nullが帰る
    }

    @Override
    public int searchKeyword(String inputString)
    {
    	synchronized( mInternalLock ) {
    		return this.onSearchKeyword(inputString);
    	}
    }
    /**
     * 1ページ目から検索語を検索する。
     * @param	inputString	検索語
     * @return	検索結果数
     */
    private int onSearchKeyword(final String inputString)
    {
        // Searches the whole document page by page under the caller's lock and adds one result per
        // match found.
        mSearchResults = new ArrayList<Renderer.SearchResult>();
        SizeF documentSize = null;
        int totalSearchResultsCount = 0;
        // Stops at the first page that fails to load, find or report a match rectangle.
        for (int pageIndex = 0; pageIndex < mPageCount; pageIndex++) {
            int ret = loadPdfPage(pageIndex + 1);
            if (ret != 0) {
                return totalSearchResultsCount;
            }
            // The page size read here is kept but not used further in this method.
            if (documentSize == null) {
                documentSize = this.getDocumentSize();
            }
            // The search needs a render area; it is set from the page's default fitted size.
            setDefaultRenderRectangle(pageIndex);
            ret = AndrJFPDFEMB.FindFrom(inputString);
            // Result 9 is accepted as a non-error but adds nothing, because the inner loop runs
            // only while the result is 0.
            if ( ret == 0 || ret == 9 ) {
                // Each round records one match, then FindNext moves on; any non-zero result from
                // FindNext ends this page.
                while( ret == 0 ){
                    int searchResultCount = AndrJFPDFEMB.CountFoundRects();
                    for (int i=0; i<searchResultCount; ++i) {
                        ret = AndrJFPDFEMB.GetFoundRect(i);
                        if(ret != 0){
                            Log.e("[PDF-ERROR] GetFoundRect is failed: page = %d code = %d"
                            , pageIndex, ret
                            );
                            return totalSearchResultsCount;
                        }
                    }
                    // One result per match, with the 1-based page number and the keyword.
                    final int pageNo = pageIndex + 1;
                    mSearchResults.add(new Renderer.SearchResult() {
                        public Serializable getPageReference() { return null; }
                        public int getPageNo() { return pageNo; }
                        public String getText() { return inputString; }
                    });
                    // 次の一致を検索
                    ret = AndrJFPDFEMB.FindNext();                  
                }
            } else {
                Log.e("[PDF-ERROR] FindFrom is failed: page = %d code = %d"
                    , pageIndex, ret
                    );
                return totalSearchResultsCount;
            }
        }
		// The count is the number of matches collected over all pages.
		totalSearchResultsCount = mSearchResults.size();
		return totalSearchResultsCount;
	}

    private void setDefaultRenderRectangle(final int pageIndex) {
        SizeF pdfPageSize = this.getDocumentSize();
        ImageScrollDirectionType scrollDirection = this.getSimpleScrollDirection(pageIndex);
        boolean isScrollablePage = this.isScrollablePage(scrollDirection, pdfPageSize, pageIndex);
        PageType pageType = getPageType(pageIndex, false);
        // Spread pages use the double-width target, others the single-page width, matching the
        // on-screen fit.
        PageSideType pageSideType = (pageType != PageType.SPREAD) ? PageSideType.LEFT : PageSideType.BOTH;
        SizeF targetPageSize = this.getTargetPageSize(pageSideType , isScrollablePage);
        SizeF destinationPageSize = this.getPageDestinationSize(isScrollablePage, pdfPageSize, targetPageSize);
        // Uses the integer, rounded-up fitted size with its origin at 0, 0.
        AndrJFPDFEMB.SetRenderArea(0, 0, destinationPageSize.getCeilWidth(), destinationPageSize.getCeilHeight());
	}
    
    private void setIndexes() {
    	
        AndrJFPDFEMB.LoadBookmarks();
        ArrayList<AndrJFPDFEMB.Bookmark> bookmros = AndrJFPDFEMB.getBookmarks();
        // When the engine returns no bookmark list, mIndexes is left as it was, so a later
        // getIndexesCount call tries again.
        if( bookmros != null ){
            resetIndex();
            for (AndrJFPDFEMB.Bookmark bookmarkInfo : bookmros) {
            	mIndexes.add(new PdfIndex(bookmarkInfo.mPageNo, 0, bookmarkInfo.mTitle, false));
            }
        }
    }
    
    @Override
    public int getIndexesCount() {
        // Bookmarks are loaded lazily on the first count request.
        if ( mIndexes == null ) {
            setIndexes();
        }
        return super.getIndexesCount();
    }
    
    @Override
    protected PageType checkTwoPageSpreadImage(int pageNo, PageType prevPageType)
    {
        PageType pageType = checkPreTwoPageSpreadImage(pageNo, prevPageType);
        boolean syntheticSpread = Config.getInstance().GBool("disp_synthetic_spread", true);

        if( ! syntheticSpread) { 
        	// With synthetic spreads off, landscape shows every page as a spread and portrait
        	// keeps the paired type.
        	pageType = mPortrait ? pageType : PageType.SPREAD;
        }else{
        	// With spreads on, page 0 is a spread only when there is a cover; otherwise the paired
        	// type is kept.
        	if ( pageNo == 0 ) {
        		if ( mHasCover ) {
        			pageType = PageType.SPREAD;
        		}
        	}
        }
        return pageType;
    }

    protected PageType checkPreTwoPageSpreadImage(int pageNo, PageType prevPageType)
    {
        BookInfo bookInfo = (BookInfo)Config.getInstance().iget("BookInfo", null);
        if (bookInfo != null && bookInfo.getPageDirection() == BookInfo.PageDirection.TO_LEFT) {
        }

        PageType pageType;
        // With a cover, the pattern runs 0 SPREAD, 1 FORWARD, 2 BACKWARD, 3 FORWARD. Without one:
        // 0 BACKWARD, 1 FORWARD, 2 BACKWARD.
        if (pageNo == 0) {
        	if ( mHasCover ) {
        		pageType = PageType.SPREAD;
        	}else{
        		pageType = PageType.BACKWARD;
        	}
        } else if (pageNo == 1 && prevPageType == PageType.SPREAD) {
            pageType = PageType.FORWARD;
        } else if (prevPageType == PageType.FORWARD || prevPageType == PageType.SPREAD) {
            pageType = PageType.BACKWARD;
        } else {
            pageType = PageType.FORWARD;
        }
        return pageType;
    }
    
    @Override
    public boolean isScrollablePage(int pageIndex) {
        boolean isScroll = false;
        boolean syntheticSpread = Config.getInstance().GBool("disp_synthetic_spread", true);
        // Scrolling only exists with synthetic spreads off and in landscape; every other case
        // returns false without loading the page.
        if( ! syntheticSpread && !mPortrait ) {
            if(pageIndex < 0 || pageIndex > mPageCount){
                return isScroll;
            }
            // Loads the page without parsing to read its size, so this can switch the engine's
            // current page.
            Size2D scrollPageSize = this.getSimpleScrollPageSize(pageIndex);
            ImageScrollDirectionType scrollType 
                = this.getSimpleScrollDirection(pageIndex);
            if (scrollPageSize != null) {
                isScroll = isScrollablePageSize(scrollType, scrollPageSize);
            }
        }
        return isScroll;
    }
    /**
     * 画面表示サイズとページスクロールサイズとの比べ、Scroll表示をするかの判定
     * @param	scrollType		scroll方向
     * @param	scrollPageSize	スクロールサイズ
     */
    private boolean isScrollablePageSize(ImageScrollDirectionType scrollType,
            Size2D scrollPageSize)
    {
        boolean isScroll = false;
        if (scrollType == ImageScrollDirectionType.HORIZONTAL) {
            // In landscape the viewport spans two page widths, so a horizontal scroll starts only
            // when the scaled page is wider than 2 × mWidth.
            int viewportWidth = mPortrait ? mWidth : (mWidth * 2);
            isScroll = (viewportWidth < scrollPageSize.getWidth()) ? true : false;
        } else if (scrollType == ImageScrollDirectionType.VERTICAL) {
            isScroll = (mHeight < scrollPageSize.getHeight()) ? true : false; 
        }
        return isScroll;

    }
    /**
     * 画面表示サイズとページサイズとの比べ、Scroll判定。
     * @param	scrollType		scroll方向
     * @param	pageSize	ページサイズ
     * @param	pageNo			ページ番号
     */
    private boolean isScrollablePage(final ImageScrollDirectionType scrollType,
            final SizeF pageSize, final int pageNo)
    {
        boolean isScroll = false;
        boolean syntheticSpread = Config.getInstance().GBool("disp_synthetic_spread", true);
        // Same conditions as the public overload, but it uses a page size the caller already has
        // instead of loading the page.
        if( ! syntheticSpread && !mPortrait && pageNo >= 0 && pageNo <= mPageCount ){
            Size2D scrollPageSize 
                = this.getScrollPageSizeFromDocSize(scrollType, pageSize);
            if( scrollPageSize != null ){
                isScroll = this.isScrollablePageSize(scrollType, scrollPageSize);
            }
        }
        return isScroll;
    }
    
    @Override
    public ImageScrollDirectionType getScrollDirection(int pageNo) {
    	ImageScrollDirectionType scrollType = ImageScrollDirectionType.NOT_SCROLL;
    	
    	boolean isScroll = this.isScrollablePage(pageNo);
        // A page that does not scroll reports NOT_SCROLL, even though the simple direction would
        // be HORIZONTAL or VERTICAL.
        if(  isScroll ){
            scrollType = this.getSimpleScrollDirection(pageNo);
        }
        return scrollType;
    }
    
    /**
     * 縦画面では横スクロール、横画面では縦スクロールとする
     */
    private ImageScrollDirectionType getSimpleScrollDirection(final int pageIndex)
    {
        // The page index is ignored; only the current orientation decides the direction.
        ImageScrollDirectionType scrollDirectionType = 
            mPortrait ? ImageScrollDirectionType.HORIZONTAL : ImageScrollDirectionType.VERTICAL;
        return scrollDirectionType;
    }    
    
    /**
     * PDFページのスクロールサイズを取得する
     * @param	pageIndex	1始まりのPDFページ番号
     * @return	スクロールサイズ。ページサイズを取れない場合はnullが返る。
     */
    private Size2D getSimpleScrollPageSize(int pageIndex)
    {
        Size2D scrollPageSize = null;
        int errCode = 0;
        synchronized (mInternalLock) {
            // 2次処理を行わず、GetDocumentSize用のLoadPage()のみ
            if ( (errCode = loadPdfPage(pageIndex, false)) == 0 ) {
                ImageScrollDirectionType scrollType = 
                    this.getSimpleScrollDirection(pageIndex);
                scrollPageSize = this.getScrollPageSizeFromDocSize(scrollType, this.getDocumentSize());
            }
        }
        return scrollPageSize;
    }
    /**
     * ページサイズと画面表示サイズからスクロール方向に拡大したページサイズを求める
     */
    private Size2D getScrollPageSizeFromDocSize(
            final ImageScrollDirectionType scrollType, final SizeF pageSize)
    {
        Size2D scrollPageSize = null;
        if (scrollType == ImageScrollDirectionType.HORIZONTAL) {
            // Scales the page to view height. For example, 612 × 792 at mHeight 1920 gives
            // ceil(1483.6), which is 1484 wide.
            int width = (int)Math.ceil(pageSize.getWidth()/pageSize.getHeight()*(float)mHeight);
            scrollPageSize = new Size2D(width, mHeight);
        } else if (scrollType == ImageScrollDirectionType.VERTICAL) {
            // Scales the page to the double view width. For example, mWidth 960 gives 1920 wide,
            // and 612 × 792 then gives ceil(2484.7), which is 2485 high.
            int height = (int)Math.ceil(pageSize.getHeight()/pageSize.getWidth()*(float)(mWidth*2));
            scrollPageSize = new Size2D(mWidth*2, height); 
        }
        return scrollPageSize;
    }

    @Override
    public boolean analyze(final TaskBroker<Serializable, ?> taskBroker)
    {
        synchronized (mInternalLock) {
            boolean ret;
            try {
                ret = onAnalyze(taskBroker);
            } catch (IOException e) {
                // An IOException is logged and reported as failure instead of being thrown to the
                // caller.
                e.printStackTrace();
                ret = false;
            }
            return ret;
        }
    }

    @Override
    public Size2D getScrollablePageSize(int pageNo)
    {
        return getSimpleScrollPageSize(pageNo);
    }

    @Override
    public Object getScrollablePageID(int pageNo)
    {
        // PDF pages have no separate scrollable ID here; null is returned for every page.
        return null;
    }

    @Override
    public boolean wantsScrollIndicatorShown()
    {
        return true;
    }

    @Override
    public boolean isPortrait()
    {
        return mPortrait;
    }
    
    /**
     * 索引（Bookmark）の項目
     */
    public static class PdfIndex extends Index{
        /** 論理行番号 */
        public int mLineNo;
        public boolean mVolid;
        public PdfIndex(int pageNo, int lineNo, String title, boolean isVolid){
            // The line number fills the first slot of the position array passed to Index; the
            // other two are 0.
            super(pageNo, new int[]{lineNo, 0, 0}, title);
            mLineNo = lineNo;
            mVolid = isVolid;
        }
    };

    public boolean isEnablePage(int pageNo)
    {
        // Accepts page numbers from 0 to mPageCount inclusive, a wider range than onRender allows.
        return (pageNo >= 0 && pageNo <= mPageCount) ? true : false;
    }
    public Bitmap renderThumbnailPage(final int pageIndex, int mCellWidth, int mCellHeight) {
        Bitmap ret = null;
        synchronized (mInternalLock) {
            if (loadPdfPage(pageIndex) == 0) {
                // The render area and the bitmap are both the full cell, so the page is stretched
                // to the cell size with no aspect-ratio fitting.
                Rect screenDestinationRect = new Rect(0, 0, mCellWidth, mCellHeight);
                RectF pageDestinationRect = new RectF(screenDestinationRect);
                ret = Bitmap.createBitmap(mCellWidth, mCellHeight, Bitmap.Config.RGB_565);
                renderPdfPage(ret, pageIndex, false, screenDestinationRect, pageDestinationRect);
            }
        }
        return ret;
    }
}
