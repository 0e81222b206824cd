/*
 * Opens the right viewer activity for a piece of content. A list item is turned into a BookInfo,
 * content sync is cancelled, the last-open date is stored, and the intent built by generateIntent
 * is started at once or, for novels that are not PDFs, only once the font is present or has
 * downloaded. generateIntent maps the file mode to a viewer activity and copies launch parameters
 * from the item's viewer bundle into extras. A request from inside a viewer is instead routed
 * through ViewerStarterDummyActivity, which calls back into startViewer.
 */
package com.selletor.ebook.reader.viewer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.talbeza.android.ibunko.BookInfo;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.main.MainActivity;
import com.selletor.ebook.reader.preference.PublisPreferenceManager;
import com.selletor.ebook.reader.sync.SyncConfig;
import com.selletor.ebook.reader.sync.SyncManager;
import com.selletor.ebook.reader.util.BookInfoUtils;
import com.selletor.ebook.reader.viewer.common.ViewerUtil;
import com.selletor.ebook.reader.viewer.ibunko.DownloadFont;
import com.selletor.ebook.reader.viewer.ibunko.ReaderActivity;
import com.selletor.ebook.reader.viewer.magazine.MGViewerActivity;
import com.selletor.ebook.reader.viewer.wallpaper.WallpaperViewerActivity;
import com.selletor.ebook.reader.viewer.xmdf.XmdfViewerActivity;

import java.util.Date;

/**
 * ビューア起動を処理するクラス
 *
 */
public class ViewerStarter {
    /**
     * Keys shared by the launch intent, the viewer parameter bundle and
     * ViewerStarterDummyActivity, which copies the extras back into the bundle under the same
     * names.
     */
    public static final String INTENT_CONTENT_ID      = "CONTENT_ID";
    public static final String INTENT_IS_LOOKINSIDE   = "isLookInside";
    public static final String INTENT_IS_STREAMING    = "IsStreaming";
    public static final String INTENT_START_INDEX     = "START_INDEX";
    public static final String INTENT_START_POS       = "START_POS";

    /**
     * 指定のコンテンツのビューアを起動します
     *
     * @param act ビューアを起動するアクティビティ
     * @param info 起動するコンテンツの情報を表すMGOnlineContentsListItem
     * @param dbmgr MGDatabaseManager
     * @param ctmgr MGContentsManager
     * @param syncmgr SyncManager
     */
    public static void startViewer(Context act, MGOnlineContentsListItem info, MGDatabaseManager dbmgr, MGContentsManager ctmgr, SyncManager syncmgr) {
        if (info != null) {
            // The item's viewer parameters are taken and then cleared on the item, so each stored
            // bundle drives one launch only. A null info does nothing.
            Bundle viewerArg = info.getViewerStartParam();
            info.setViewerStartParam(null);
            BookInfo bookInfo = new BookInfo();
            BookInfoUtils.convertBookInfoToMGOnlineContentsListItem(bookInfo, info, dbmgr, ctmgr);
            startViewer(act, bookInfo, viewerArg, dbmgr, syncmgr);
        }
    }
    
    /**
     * ビューア起動のためのIntentを生成します。
     *
     * @param act IntentのContextとなるアクティビティ
     * @param contentId コンテンツID
     * @param fileMode コンテンツ形式
     * @param bundle ビューアパラメータ群
     * @return ビューア起動のためのIntent。取得に失敗するとnull。
     */
    private static Intent generateIntent(Context act, String contentId, BookInfo.FileMode fileMode, Bundle bundle) {
        Intent intent = new Intent();
        Class<?> activity = null;
        // Every EPUB variant, Aozora, Mojimono and PDF share ReaderActivity; music, video and any
        // mode not listed give null, so no viewer starts.
        switch (fileMode) {
        case FILEMODE_AOZORA:
        case FILEMODE_MOJIMONO:
        case FILEMODE_EPUB:
        case FILEMODE_EPUB_FIXEDLAYOUT:
        case FILEMODE_EPUB_EACH_ENC:
        case FILEMODE_EPUB_OMF:
        case FILEMODE_PDF:
            activity = ReaderActivity.class;
            break;
        case FILEMODE_MG:
            activity = MGViewerActivity.class;
            break;
        case FILEMODE_XMDF:
            activity = XmdfViewerActivity.class;
            break;
        case FILEMODE_MUSIC:
            // 音楽は起動対象外
            return null;
        case FILEMODE_WALLPAPER:
            activity = WallpaperViewerActivity.class;
            break;
        case FILEMODE_VIDEO:
            // ビデオは起動対象外
            return null;
        default:
            return null;
        }

        intent.setClass(act, activity);

        // 共通パラメータ
        intent.putExtra(INTENT_CONTENT_ID, contentId);
        // The bundle must be non-null since its values are read without a check; missing values
        // become false, false, null and -1.
        intent.putExtra(INTENT_IS_LOOKINSIDE, (boolean)bundle.getBoolean(INTENT_IS_LOOKINSIDE, false));
        intent.putExtra(INTENT_IS_STREAMING, bundle.getBoolean(INTENT_IS_STREAMING , false));
        intent.putExtra(INTENT_START_INDEX, bundle.getString(INTENT_START_INDEX));
        intent.putExtra(INTENT_START_POS, bundle.getInt(INTENT_START_POS, -1));

        return intent;
    }
    
    /**
     * ビューア起動のためのIntentを生成します。
     *
     * @param act IntentのContextとなるアクティビティ
     * @param info ビューア起動の対象となるコンテンツの情報
     * @param bundle ビューアパラメータ群
     * @return ビューア起動のためのIntent。 取得に失敗するとnull。
     */
    private static Intent generateIntent(Context act, BookInfo info, Bundle bundle) {
        // A null info or a null file mode also yields null.
        Intent intent = null;
        if (info != null && info.getFileMode() != null) {
            intent = generateIntent(act, info.getID(), info.getFileMode(), bundle);
            if (intent == null) {
                return null;
            }
        }
        return intent;
    }

    /**
     * 指定のコンテンツのビューアを起動します
     *
     * @param act ビューアを起動するアクティビティ
     * @param info 起動するコンテンツの情報を表すBookInfo
     * @param viewerArg ビューア引数パラメータ
     * @param dbmgr MGDatabaseManager
     * @param syncmgr SyncManager
     */
    private static void startViewer(Context act, BookInfo info, Bundle viewerArg, MGDatabaseManager dbmgr, SyncManager syncmgr) {
        SyncManager mSyncManager = syncmgr;
        // SYNCのキャンセル処理
        if (mSyncManager != null) {
            // Content sync is cancelled before any viewer starts, even when no intent can be
            // built.
            mSyncManager.cancel(SyncConfig.SyncType.CONTENT);
        }
        
        Date now = new Date();
        ViewerUtil.normalizeDateForSync(now);
        // The last-open date is stored before launching, so it is recorded even if no intent is
        // built or the launch waits on a font download.
        dbmgr.setLastOpenDateSafe(info.getID(), now);
        
        // PDFまたは小説以外の場合はフォントの確認をせずに起動する
        if (info.isPDFContents() ||
            info.getCategory() != BookInfo.Category.NOVEL) {
            // PDFs and every non-novel category skip the font check and launch directly.
            Intent intent = generateIntent(act, info, viewerArg);
            if (intent != null) {
                act.startActivity(intent);
            }
            return;
        }
        
        getCurrentFontType(act);
        final Context ctx = act;
        final BookInfo bookInfo = info;
        final DownloadFont dlfont = new DownloadFont(act, DownloadFont.TYPE.ALL, info.getFileMode());
        // This runs before exists so that its work counts when deciding whether a download is
        // needed.
        dlfont.copyFontToNewPathIfNecessary();
        if (dlfont.exists()) {
            Intent intent = generateIntent(act, info, viewerArg);
            if (intent != null) {
                act.startActivity(intent);
            }
        } else {
            // The download runs asynchronously; the listener keeps the context, book info and
            // bundle and launches only on success.
            dlfont.start(new DownloadFont.OnDownloadListener() {
                @Override
                public void onResult(int result) {
                    Intent resultIntent = new Intent();
                    // On success with no buildable intent the listener returns before the
                    // broadcast, so no FONT_OK is sent in that case.
                    if (result == 0) { // Download OK
                        resultIntent.setAction(MainActivity.FONT_OK);
                        Intent intent = generateIntent(ctx, bookInfo, viewerArg);
                        if (intent == null) return;
                        ctx.startActivity(intent);
                    } else if (result == 1 || result == -101) {
                        resultIntent.setAction(MainActivity.FONT_CANCEL);
                    } else { // Download Failed
                        Toast.makeText(ctx, R.string.dnfont_error, Toast.LENGTH_SHORT).show();
                        resultIntent.setAction(MainActivity.FONT_FAIL);
                    }
                    // MainActivity learns the outcome through this broadcast.
                    ctx.sendBroadcast(resultIntent);
                }
            });
        }
    }
    
    /**
     * Maps the font setting: 0 gives ALL, 1 MINCHO, any other number GOTHIC. parseInt throws
     * NumberFormatException for a non-numeric value, so only numeric settings reach the default.
     */
    private static DownloadFont.TYPE getCurrentFontType(Context context) {
        DownloadFont.TYPE fonttype = DownloadFont.TYPE.ALL;
        Object val = PublisPreferenceManager.getInstance().getPreferenceValue(R.string.setting_key_font);
        int type = Integer.parseInt(val.toString());

        switch (type) {
        case 0:
            fonttype = DownloadFont.TYPE.ALL;
            break;

        case 1:
            fonttype = DownloadFont.TYPE.MINCHO;
            break;

        default: // 2 or invalid
            fonttype = DownloadFont.TYPE.GOTHIC;
            break;
        }
        
        return fonttype;
    }

    /**
     * Viewerにて他のコンテンツを開く場合のエントリポイント
     *
     * @param act ビューアを起動するアクティビティ
     * @param info 起動するコンテンツの情報を表すMGOnlineContentsListItem
     * @param viewerArg ビューア引数パラメータ
     * @param dbmgr MGDatabaseManager
     * @param ctmgr MGContentsManager
     */
    public static void startViewerFromViewer(Context act, MGOnlineContentsListItem info, Bundle viewerArg, MGDatabaseManager dbmgr, MGContentsManager ctmgr) {
        BookInfo bookInfo = new BookInfo();
        BookInfoUtils.convertBookInfoToMGOnlineContentsListItem(bookInfo, info, dbmgr, ctmgr);
        startViewerFromViewer(act, bookInfo, viewerArg);
    }

    /**
     * Viewerにて他のコンテンツを開く場合のエントリポイント
     *
     * @param act ビューアを起動するアクティビティ
     * @param info 起動するコンテンツの情報を表すBookInfo
     * @param viewerArg ビューア引数パラメータ
     */
    public static void startViewerFromViewer(Context act, BookInfo info, Bundle viewerArg) {
        // ここではViewer起動を行わずに、ダミーのアクティビティから
        // ViewerStarterを通して起動する
        Intent intent = generateIntent(act, info.getID(), info.getFileMode(), viewerArg);
        // The intent is built with the real viewer class only to check the file mode and carry the
        // extras; its target is then swapped for the dummy activity, which relaunches through
        // startViewer. info and viewerArg must be non-null here.
        if (intent != null) {
            intent.setClass(act, ViewerStarterDummyActivity.class);
            act.startActivity(intent);
        }
    }
}
