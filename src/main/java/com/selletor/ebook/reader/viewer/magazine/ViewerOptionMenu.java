/*
 * Runs the viewer activity's options menu: it inflates the menu resource, refreshes the rotation
 * lock item before each display, and dispatches the item the user selects. The bookmark, thumbnail
 * and settings items all hide the viewer menu through vwmgr.requestHideMenu before acting. The
 * rotation item is handed to an ActivityOrientationController created once in the constructor, and
 * the bookmark item opens BookMarkDialog as an activity for a result.
 */
package com.selletor.ebook.reader.viewer.magazine;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.talbeza.android.ibunko.BookInfo;
import com.talbeza.android.ibunko.Config;
import com.talbeza.android.util.ScreenUtils;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.viewer.common.ActivityOrientationController;
import com.selletor.ebook.reader.viewer.common.BookMarkDialog;

/**
 * Viewer側のオプションメニューを実装するクラス.
 *
 */
public class ViewerOptionMenu {
    /** オプションメニュー. */
    Menu mMenu;
    /** viewerアクティビティ. */
    MGViewerActivity mActivity;
    /**  ビューアの向きを制御する. */
    ActivityOrientationController mActivityOrientationController;

    //---------------------------------------------------------------------------
    
    /**
     * コンストラクタ.
     * @param activity viewerアクティビティ
     * @param res  リソースID
     */
    public ViewerOptionMenu(MGViewerActivity activity, int res) {
    	mActivity = activity;
    	// A single controller is reused for every rotation toggle made from this menu.
    	mActivityOrientationController = new ActivityOrientationController(activity);
    }

    /**
     * オプションメニューを作る.
     * 
     * @param menu オプションメニュー
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        mActivity.getMenuInflater().inflate(R.menu.mgviewer_option_menu, menu);
        // The menu is kept in mMenu after the items are inflated into it.
        mMenu = menu;
        return true;
    }

    /**
     * オプションメニュー表示前に回転ロック項目を更新する.
     * 
     * @param menu オプションメニュー
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The rotation item is looked up on every preparation, and nothing is done if the menu
        // does not contain it.
        MenuItem item = menu.findItem(R.id.reader_rot_ctrl);
        if (item != null) {
            int state = mActivity.getRequestedOrientation();
            // The item is visible only while the system auto-rotate setting is enabled.
            item.setVisible(ScreenUtils.isAutoRotateEnable(mActivity));
            // 向きが固定されていなければロック可能、固定されていればロック解除可能
            if (state != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    && state != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    && state != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                    && state != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                // Any requested orientation other than the four fixed ones, such as a
                // sensor-driven or unspecified value, counts as unlocked, so the lock icon and
                // title are shown; a fixed orientation gets the unlock icon and title.
                item.setIcon(mActivity.getResources().getDrawable(R.drawable.option_menu_icon_lock_on));
                item.setTitle(mActivity.getResources().getString(R.string.reader_rot_lock));
            } else {
                item.setIcon(mActivity.getResources().getDrawable(R.drawable.option_menu_icon_lock_off));
                item.setTitle(mActivity.getResources().getString(R.string.reader_rot_unlock));
            }
        }
        return true;
    }

    /**
     * オプション・メニュー・アイテムが選択された.
     * 
     * @param item　選択されたアイテム
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // result starts as true, so the rotation toggle and unknown items are reported as handled;
        // only the bookmark item can return false.
        boolean result = true;
        switch (item.getItemId()) {
        case R.id.reader_bookmark:
            result = handleBookmark();
            break;
        case R.id.reader_pages:
            result = handleThumbnail();
            break;
        case R.id.reader_setting:
            result = handleSetting();
            break;
        case R.id.reader_rot_ctrl:
        	// The controller decides the new orientation itself, and onPrepareOptionsMenu reads
        	// the result the next time the menu opens.
        	mActivityOrientationController.switchOrientation();
            break;
        default:
            break;
        }
        return result;
    }

    /**
     * 設定の表示を要求する.
     */
    private boolean handleSetting() {
        // オプションメニューを隠す
    	mActivity.vwmgr.requestHideMenu();
        // 設定の表示を要求する
    	mActivity.mGLView.mHandler.requestStandardRequest(38, 0);
        return true;
    }

    /**
     * サムネイル画面を表示する.
     */
    private boolean handleThumbnail() {
        // オプションメニューを隠す
    	mActivity.vwmgr.requestHideMenu();

    	// サムネイル画面を表示する
    	mActivity.vwmgr.getViewMenu().showPageSwitcherDialog();

        // Always reports the selection as handled once the dialog has been asked to show.
        return true;
    }

    /**
     * Bookmarkの管理.
     */
    private boolean handleBookmark() {
        // Stays false unless the bookmark dialog is launched, so a missing BookInfo makes the
        // selection count as not handled.
        boolean result = false;
        // オプションメニューを隠す
    	mActivity.vwmgr.requestHideMenu();

        /*
         * Bookmark登録ダイアログを起動する.
         */
        BookInfo bookinfo = (BookInfo)Config.getInstance().iget("BookInfo", null);
        //  bookinfoがnullの場合には何もしない
        if ( bookinfo == null ) {
            Log.e("PUBLIS", "ViewerOptionMenu#handleBookmark bookInfo is null");
        } else {
            Intent intent;

            intent = new Intent();
            // The intent is explicit, naming BookMarkDialog in this app's own package.
            intent.setPackage(mActivity.getPackageName()); 
            intent.setClass(mActivity, BookMarkDialog.class);
            
            mActivity.mGLView.setUseGLPause(false);
            // Request code 5 is the value the activity receives in onActivityResult when the
            // dialog returns.
            mActivity.startActivityForResult(intent, 5);
            result = true;
        }
        return result;
    }
}
