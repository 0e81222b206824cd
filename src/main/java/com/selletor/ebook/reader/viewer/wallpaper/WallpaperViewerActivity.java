/*
 * Shows the pages of a downloaded, encrypted content item as wallpapers in a WallpaperView.
 * onCreate reads the content ID from the intent, then generateAndSetContentsInfo registers a
 * rebuilt ContentsInfo with the contents manager and counts pages by probing files from page 0.
 * That count sizes the view. The view then pulls each page through the interface, which loads the
 * page file and decrypts it with the content's license and the device ID. Key events reach the
 * view before the default handling.
 */
package com.selletor.ebook.reader.viewer.wallpaper;

import android.os.Bundle;
import android.view.KeyEvent;

import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.app.CustomActivity;
import com.selletor.ebook.reader.common.ContentsInfo;
import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGNativeManager;
import com.selletor.ebook.reader.wallpaper.WallpaperView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class WallpaperViewerActivity extends CustomActivity {

    private WallpaperView mWallpaperView;
    private String mContentId;
    private MGContentsManager mContentsManager;
    private String mDevId;
    private MGFileManager mFileManager;
    
    /**
     * Adapter the view calls with a position from 0 to the count set in onCreate minus one; it
     * decrypts pages on demand.
     */
    private final WallpaperView.WallpaperViewInterface mWallpaperViewInterface = new WallpaperView.WallpaperViewInterface() {
        @Override
        public InputStream getWallpaperInputStreamAt(int pos) {
            // Stays null if there is no license, the file read fails, or decryption returns null,
            // so the view can receive null.
            InputStream wallpaperIS = null;
            byte[] img_buf;
            // The file name is resolved through the contents manager with the same second
            // argument, 1, that the probe loop used. The names asked for here are therefore the
            // files that were counted.
            String target = mContentsManager.getContentFileNamefromPageNum(pos, 1);
            // The license is loaded again on every call; nothing is cached between positions.
            byte[] license = MGContentsManager.loadLicenseRawFile(mContentId);
            if(license != null) {
                byte[] encryped_data;
                try {
                    encryped_data = MGFileManager.loadStorage(target);
                }
                catch(IOException e) { 
                    e.printStackTrace();
                    return wallpaperIS;
                }
                // The device ID is turned into bytes with the platform default charset, so it must
                // be set in onCreate before the view asks for any page.
                img_buf = MGNativeManager.DecryptContentData(encryped_data, license, mDevId.getBytes());
                if(img_buf != null) {
                    wallpaperIS = new ByteArrayInputStream(img_buf);
                }
            }
            
            return wallpaperIS;
        }
        
        @Override
        public InputStream getThumbnailInputStreamAt(int pos) {
            // Thumbnails are the full decrypted page image; there is no separate thumbnail file.
            return getWallpaperInputStreamAt(pos);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallpaper_activity);
        
        mContentId = getIntent().getStringExtra("CONTENT_ID");
        final PBApplication app = (PBApplication)getApplication();
        mDevId = app.getDeviceId_2();
        mContentsManager = app.getContentsManager();
        mFileManager = app.getFileManager();
        
        // If registration fails, the activity finishes before the view is wired, so the interface
        // is never called without a contents info.
        if(!generateAndSetContentsInfo()) {
            finish();
            return;
        }
        
        // The page count comes from the probe loop in generateAndSetContentsInfo, which assigns
        // mPageNum after the info is registered.
        int count = mContentsManager.getContentInfo().mPageNum;
        
        mWallpaperView = (WallpaperView)findViewById(R.id.wallpaper_activity_view);
        mWallpaperView.setWallpaperViewInterface(mWallpaperViewInterface);
        mWallpaperView.setWallpaperCount(count);
    }
    
    /**
     * Registers the content by ID, then registers a copy of its download record, then counts its
     * pages; returns false if either registration fails.
     */
    private boolean generateAndSetContentsInfo() {
        if(!mContentsManager.setContentsInfo(mContentId)) {
            return false;
        }
        
        final PBApplication app = (PBApplication)getApplication();
        final MGDatabaseManager db = app.getDatabaseManager();
        final ContentsInfo srcCinfo = db.getDownloadListOne(mContentId);
        // The copy keeps the stored fields but starts with a page count of 0, uses the content ID
        // as the content file name with the suffix ".enc", and takes the current time as its last
        // field.
        final ContentsInfo destCinfo = new ContentsInfo(  srcCinfo.mVersion               // モデルバージョン
                                                        , srcCinfo.mLastUpdate            // 原本更新日
                                                        , srcCinfo.mContentID             // コンテンツID　
                                                        , srcCinfo.mContentVer            // コンテンツバージョン
                                                        , srcCinfo.mContentName           // コンテンツ名 
                                                        , srcCinfo.mDescription           // 短い説明文
                                                        , srcCinfo.mContentFormat         // コンテンツフォーマット
                                                        , srcCinfo.mUseMultiLanguage      // 多言語切り替えフラグ
                                                        , srcCinfo.mLanguage              // 言語種類
                                                        , srcCinfo.mUseIndexView          // Index表示フラグ
                                                        , srcCinfo.mIndex                 // Index表示No.始まり
                                                        , srcCinfo.mUseDailyContent       // 日替わり最新表示種類のコンテンツ
                                                        , srcCinfo.mDailyPage             // Daily表示Page
                                                        , srcCinfo.mDailyIndex            // Daily表示Index
                                                        , srcCinfo.mCoverFileName         // 表紙画像ファイル名
                                                        , srcCinfo.mCoverSuffix           // 表紙画像ファイル拡張子
                                                        , srcCinfo.mOrientation           // 画像向き（縦向き/横向き混在）
                                                        , 0                               // ページ枚数
                                                        , srcCinfo.mScrollMode            // スクロール方向
                                                        , srcCinfo.mContentID             // コンテンツファイル名
                                                        , ".enc"                          // コンテンツ拡張子
                                                        , srcCinfo.mTextFileName          // テキスト表示コンテンツファイル名
                                                        , srcCinfo.mTextSuffix            // テキスト表示コンテンツ拡張子
                                                        , srcCinfo.mJsonSuffix            // 書式ファイル拡張子
                                                        , srcCinfo.mCoverType             // 表紙種別（画像/動画）
                                                        , srcCinfo.mMidImageWidth         // 一覧用画像サイズ幅情報
                                                        , srcCinfo.mMidImageHeight        // 一覧用画像サイズ高さ情報
                                                        , srcCinfo.mLargeImageWidth       // 閲覧用画像サイズ幅情報
                                                        , srcCinfo.mLargeImageHeight      // 閲覧用画像サイズ高さ情報
                                                        , srcCinfo.mCopyright             // copyright
                                                        , srcCinfo.mIssuerName            // iss
                                                        , srcCinfo.mIssuerURL             // iss_ex
                                                        , new Date()
                                                        );
        
        // Page file names used by the probe loop and by the interface are looked up through the
        // manager after this second registration.
        if(!mContentsManager.setContentsInfo(destCinfo)) {
            return false;
        }
        // ページ数は存在するファイルを先頭から数えて決める
        int pageCount=0;
        // The loop counts consecutive page files from 0 and stops at the first one missing. With
        // pages 0, 1 and 2 present and 3 absent, pageCount ends at 3. If page 1 is missing, the
        // count is 1 even when page 2 exists.
        while(true) {
            if(!mFileManager.existFile(mContentsManager.getContentFileNamefromPageNum(pageCount, 1))) {
                break;
            }
            pageCount++;
        }
        destCinfo.mPageNum = pageCount;
        
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The view gets the first chance at each key; keys it does not consume fall through to the
        // default activity handling.
        if(mWallpaperView.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
