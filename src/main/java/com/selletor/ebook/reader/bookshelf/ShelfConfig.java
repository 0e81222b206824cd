/*
 * Holds shelf-wide settings as static fields, computes cover cell geometry from dimension
 * resources, and manages a sign-in prompt. requestShowSignDialogIfNecessary asks
 * checkShowSignDialog whether the prompt should appear and keeps the shown dialog only through a
 * weak reference. requestDismissSignDialogIfNecessary later reads that reference to close the
 * dialog. Because the reference is static, one prompt is tracked across all callers.
 */
package com.selletor.ebook.reader.bookshelf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.MGAccountManager;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGDialogManager;
import com.selletor.ebook.reader.preference.AccountAuthActivity;
import com.selletor.ebook.reader.util.EulaTools;

import java.lang.ref.WeakReference;

/**
 * 
 * 本棚関連の設定定数扱い保持クラスです.
 * 
 */
public class ShelfConfig {

    /**** 各種棚情報の設定 ****/
    public static final int BOOK_SHELF_DEFAULT_BOOK_SHELF_ID = 0;

    /**
     * These fields are not final, so the defaults can be reassigned at run time and every later
     * reader sees the change.
     */
    public static Bookshelf.SortType DEFAULT_SORT_TYPE = Bookshelf.SortType.LAST_OPEN_DATE;
    public static Magazineshelf.SortType DEFAULT_MAGAZINE_SORT_TYPE = Magazineshelf.SortType.LAST_OPEN_DATE;

    /**
     * 書籍棚の表示順序（論理タイプ順で設定して下さい）
     */
    public static final Bookshelf.ShelfType[] PRESET_BOOKSHELF_DISPLAY_ORDER = { Bookshelf.ShelfType.ALL_SHELF, Bookshelf.ShelfType.SERIES_SHELF };

    /**
     * 雑誌棚の表示順序
     */
    public static final Magazineshelf.ShelfType[] PRESET_MAGAZINESHELF_DISPLAY_ORDER = { Magazineshelf.ShelfType.ALL_SHELF, Magazineshelf.ShelfType.MAGAZINE_SHELF };

    public static final boolean BOOK_SHELF_SEARCH_BAR_DISPLAY_FULL = true;

    public static final boolean BOOK_SHELF_SEARCH_RESULT_MODE_SIMPLE = false;

    static final String SERIES_SHELF_DELIMITER = "\u4ea0";

    static final int SCROLL_INDICATOR_FADE_DELAY = 10000;

    /**
     * Unlike most settings here, this field is not final, so the flick threshold can be changed at
     * run time.
     */
    static int FLICK_THRESHOLD_X = 150;

    static int FLICK_THRESHOLD_Y = 100;

    static final boolean BATCH_DOWNLOAD_SHOW_SHORTAGE_DISK_SIZE_ALERT_DIALOG = false;
    
    static final public boolean ENABLE_BOOKSHELF_SUPPORT_MYBOOKSHELF = true;

    static final public boolean ENABLE_BOOKSHELF_SERIES_FUNCTION = false;

    static final public boolean ENABLE_BOOKSHELF_BACKGROUND_FUNCTION = true;

    static final public int COVER_OPAQUE_NOT_DOWNLOADED = 120;

    static final BookshelfCoverViewRenderer sBookCoverViewStateListener = new ImplBookshelfCoverViewRenderer();

    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes. The long suffixes keep the product in long arithmetic.
     */
    static final long BATCH_DOWNLOAD_MINIMUM_DISK_SPACE_THRESHOLD = 10L * 1024L * 1024L;

    /**
     * Computed in int arithmetic before widening to long. 50 × 1024 × 1024 = 52,428,800, which
     * fits in an int.
     */
    static final long BATCH_DOWNLOAD_COMIC_NEED_DISK_SPACE = 50 * 1024 * 1024;

    static final long BATCH_DOWNLOAD_OTHER_NEED_DISK_SPACE = 5 * 1024 * 1024;

    static int SHELF_SLIDE_THRESHOLD_X = 60;

    static final int SHELF_LIST_TITLE_LINES = 2;

    static final int SHELF_LIST_DESCRIPTION_LINES = 3;

    static final int[] sShelfBgImageListAllShelf = new int[] { R.drawable.opt_shelf_bg };
    static final int[] sShelfBgImageListMyShelf = new int[] { R.drawable.opt_shelf_bg };
    static final int[] sShelfBgImageListSeriesShelf = new int[] { R.drawable.opt_shelf_bg };
    static final int[] sShelfBgImageListEachSeriesShelf = new int[] { R.drawable.opt_shelf_bg };

    /**
     * Held weakly so this static field does not keep the dialog or its Activity alive. A cleared
     * reference counts as no dialog being shown.
     */
    private static WeakReference<AlertDialog> sAlertSignDlgWeakReference = null;
    
    static class CoverParams {
    	public int mBaseWidth;
    	public int mBaseHeight;
    	public int mMarginBottom;
    	public int mWoodHeightDiff;
    	public CoverParams(int width, int height, int marginBottom, int heightDiff) {
    		mBaseWidth = width;
    		mBaseHeight = height;
    		mMarginBottom = marginBottom;
    		mWoodHeightDiff = heightDiff;
    	}
    }

    public static CoverParams getCoverParams(final Context context) {
    	Resources res = context.getResources();
    	int baseHeight = res.getDimensionPixelSize(R.dimen.shelf_cover_grid_height);
    	// Covers use a 2:3 width-to-height ratio with integer division. A base height of 300 px
    	// gives 200 px, and 301 px also gives 200 px.
    	int baseWidth = (baseHeight * 2) / 3;
    	int woodHeightDiff = res.getDimensionPixelSize(R.dimen.shelf_cover_grid_height_diff);
    	int bottom_rato_of_wood_height = 15;
    	// The bottom margin is one fifteenth of the shelf wood height, truncated, so a wood height
    	// of 90 px gives 6 px.
    	int marginBottom = ShelfUtils.getWoodHeight(context, baseHeight, woodHeightDiff) / bottom_rato_of_wood_height;
    	return new CoverParams(baseWidth, baseHeight, marginBottom, woodHeightDiff);
    }

    public static void requestShowSignDialogIfNecessary(final Context context,
                                                        final MGDatabaseManager dbmgr,
                                                        final MGAccountManager accmgr,
                                                        final String firstContackDbKey) {
        if (ShelfConfig.checkShowSignDialog(context, dbmgr, accmgr, firstContackDbKey)) {
            final AlertDialog dlg = ShelfConfig.showSignDialog(context);
            // The reference is replaced only when a dialog was actually shown, so a prompt already
            // on screen stays tracked.
            sAlertSignDlgWeakReference = new WeakReference<AlertDialog>(dlg);
        }
    }

    public static void requestDismissSignDialogIfNecessary() {
        if (sAlertSignDlgWeakReference != null) {
            final AlertDialog dlg = sAlertSignDlgWeakReference.get();
            // The field is cleared before dismissing, so a later show request is not blocked by
            // the old reference even if its dialog was already collected.
            sAlertSignDlgWeakReference = null;
            if (dlg != null) {
                if (dlg.isShowing()) {
                    dlg.dismiss();
                }
            }
        }
    }

    /**
     * 未サインインの場合にサインインをうながすダイアログを表示すべきか判定する
     * 
     */
    private static boolean checkShowSignDialog(final Context context,
                                              final MGDatabaseManager dbmgr,
                                              final MGAccountManager accmgr,
                                              final String firstContackDbKey) {
        // The prompt is considered only once the EULA screen is no longer needed and no earlier
        // prompt is still referenced. On that path the first-contact key is stored as "1" if it
        // was absent, whether or not the user is signed in. The prompt is wanted only when there
        // is no account.
        if (!EulaTools.checkNeedShowEulaScreen(context, dbmgr)) {
            if (sAlertSignDlgWeakReference == null || sAlertSignDlgWeakReference.get() == null) {
                if (firstContackDbKey != null) {
                    final String ret = dbmgr.getAppData(firstContackDbKey);
                    if (ret == null) {
                        MGDatabaseManager.setAppDataSafe(firstContackDbKey, "1");
                    }
                }
                if (accmgr.getAccount() == null) {
                    return  true;
                }
            }
        }
        return  false;
    }
          
    /**
     * The OK button opens AccountAuthActivity with a start-scene extra, and cancel finishes the
     * host. The context must therefore be an Activity, or the cast in onCancel throws
     * ClassCastException.
     */
    private static AlertDialog showSignDialog(final Context context) {
        final Resources res = context.getResources();
        int btnResId = R.string.reader_ok;      // OK
        int msgId = R.string.shelf_msg_force_signin_dialog;
        int cancelResId = R.string.reader_cancel;  // ｷｬﾝｾﾙ
        MGDialogManager.TwinBtnAlertDlgListenerWithCancel listener = new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
            @Override
            public void OnClick(boolean isOk) {
                if(isOk){
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(context, AccountAuthActivity.class));
                    intent.putExtra("intentextra_start_scene", "com-access-signin");
                    context.startActivity(intent);
                }else{
                    onCancel();
                }
            }
            @Override
            public void onCancel() {
                ((Activity) context).finish();
            }
            
        };

        return MGDialogManager.showTwinBtnAlertDlg(context
                , res.getString(msgId)
                , res.getString(btnResId)
                , res.getString(cancelResId)
                , false
                , listener);
    }
    
}
