/*
 * Builds and updates the reader's options menu for a given activity. onCreateOptionMenu inflates
 * the menu and shows one of the contents, index or page navigation items according to ViewerUtil's
 * reader menu type. onPrepareOptionsMenu sets the rotation-lock item each time the menu is about
 * to show, then hands the menu to an optional ReaderMenuListener. In look-inside mode both methods
 * return false and change nothing, so no menu appears.
 */
package com.selletor.ebook.reader.viewer.ibunko;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.view.Menu;
import android.view.MenuItem;

import com.talbeza.android.util.ScreenUtils;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.viewer.common.ViewerUtil;

import java.util.EventListener;

/**
 * リーダーのオプションメニューを作成します。
 */
public class ReaderMenuGenerator {
    /**
     * Fixed at construction; when true the options menu is never built or prepared.
     */
    private final boolean mIsLookInside;
    private final Activity mActivity;
    /**
     * Null until setReaderMenuListener is called; invoked at the end of each onPrepareOptionsMenu
     * outside look-inside mode.
     */
    private ReaderMenuListener mReaderMenuListener = null;

    /**
     * 呼び出し時の状態で、メニューを作成する為のコンストラクタです。
     * @param activity 呼び出し元の Activity を渡します。
     * @param isLookInside なか見のフラグを渡します。なか見の場合は、オプションメニューを表示しないようにします。
     */
    public ReaderMenuGenerator(Activity activity, boolean isLookInside) {
        this.mActivity = activity;
        this.mIsLookInside = isLookInside;
    }

    /**
     * リーダーのオプションメニューを設定します。
     * リーダーの形態に応じて、画面遷移のメニューの差替を行います。
     * @param menu Activity.onCreateOptionsMenu() 内の menu を渡します。
     * @return メニューを作成した場合は true、なか見の場合は false を返します。
     */
    public boolean onCreateOptionMenu(Menu menu)
    {
        boolean	ret = false;
    
        if (!mIsLookInside) {
            mActivity.getMenuInflater().inflate(R.menu.reader_option_menu, menu);

            if (ViewerUtil.getReaderMenuType() == ViewerUtil.ReaderMenuType.CONTENTS) {
                menu.findItem(R.id.reader_contents).setVisible(true);
                menu.findItem(R.id.reader_index).setVisible(false);
            }
            else {
                menu.findItem(R.id.reader_contents).setVisible(false);
                menu.findItem(R.id.reader_index).setVisible(true);
            }
            
            ViewerUtil.ReaderMenuType menutype = ViewerUtil.getReaderMenuType();
            
            // Exactly one of the three navigation items ends up visible: CONTENTS shows contents,
            // THUMBNAIL shows pages, and any other type shows index; this replaces the visibility
            // set just above.
            if (menutype == ViewerUtil.ReaderMenuType.CONTENTS) {
                menu.findItem(R.id.reader_contents).setVisible(true);
                menu.findItem(R.id.reader_index).setVisible(false);
                menu.findItem(R.id.reader_pages).setVisible(false);
            }
            else if (menutype == ViewerUtil.ReaderMenuType.THUMBNAIL) {
                menu.findItem(R.id.reader_contents).setVisible(false);
                menu.findItem(R.id.reader_index).setVisible(false);
                menu.findItem(R.id.reader_pages).setVisible(true);
            }
            else {
                menu.findItem(R.id.reader_contents).setVisible(false);
                menu.findItem(R.id.reader_index).setVisible(true);
                menu.findItem(R.id.reader_pages).setVisible(false);
            }

            // Returning true from onCreateOptionsMenu lets Android display the menu, while false
            // suppresses it.
            ret = true;
        }
        return	ret;
    }

    /**
     * リーダーのオプションメニュー表示前に、アイコン及び文字列の切替等を行います。
     * ロックボタンのアイコン及び文字列の切替を行います。
     * @param menu Activity.onPrepareOptionsMenu() に渡される menu を渡します。
     * @return なか見の場合は false、それ以外は true を返します。
     */
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean	ret = true;
        if (mIsLookInside) {
            ret = false;
        }
        else {
            Resources	rsrc = mActivity.getResources();
            MenuItem	item = menu.findItem(R.id.reader_rot_ctrl);
            
            // The item may be absent from the menu, so it is checked for null before use.
            if (null != item) {
                int		orientation = mActivity.getRequestedOrientation();

                // Shown only when ScreenUtils reports auto-rotate as enabled.
                item.setVisible(ScreenUtils.isAutoRotateEnable(mActivity));

                // Any of the four fixed orientations means rotation is locked, so the item offers
                // unlocking with the lock-off icon; any other requested value, such as unspecified
                // or sensor, offers locking.
                if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                    item.setIcon(rsrc.getDrawable(R.drawable.option_menu_icon_lock_off));
                    item.setTitle(rsrc.getString(R.string.reader_rot_unlock));
                }
                else {
                    item.setIcon(rsrc.getDrawable(R.drawable.option_menu_icon_lock_on));
                    item.setTitle(rsrc.getString(R.string.reader_rot_lock));
                }
            }

            // Called after the rotation item is set, so the listener sees the prepared menu and
            // can change it further.
            if(null != mReaderMenuListener){
                mReaderMenuListener.onPrepareReaderMenu(menu);
            }
        }
        
        return	ret;
    }

    /**
     * Callback for code that adjusts the menu during preparation; it is never called in
     * look-inside mode.
     */
    public interface ReaderMenuListener extends EventListener {
        public void onPrepareReaderMenu(Menu menu);
    }

    /**
     * Replaces any previous listener; passing null stops the callback.
     */
    public void setReaderMenuListener(ReaderMenuListener readerMenuListener) {
        mReaderMenuListener = readerMenuListener;
    }
}
