package com.selletor.ebook.reader.viewer.common;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talbeza.android.ibunko.BookInfo;
import com.selletor.ebook.reader.R;

/**
 * ビューアメニュー機能のうち、縦・横書きモード両方で共通となるクラスです。
 *
 */
public class ViewMenuUtils {

    /**
     * Page number meaning no page. If both the current and last page equal it, the thumb is
     * hidden.
     */
    public static final int NULL_PAGE_NO = -1;

    /**
     * 各種ページ番号の表記形式
     */
    public enum PageNumberForm {
        /**
         * 割合
         */
        FRACTION,
        /**
         * 百分率
         */
        PERCENT,
        ;
    }

    /**
     * 現在ページ番号から、SeekBarサム表示を更新します。<br/>
     *
     * @param c  本機能実行 Context
     * @param pageNum 現在ページ数
     * @param lastPageNum 最終ページ数
     * @param seekBar 更新対象 SeekBar
     * @param cacheThumb thumb ドローイングキャッシュ、null 可
     * @return SeekBar にセットした View
     */
    static public View updateSeekBarThumb(Context c, final int pageNum, final int lastPageNum, final SeekBar seekBar, final View cacheThumb) {
        // Uses the FRACTION form, for example "12/300".
        return updateSeekBarThumb(c, pageNum, lastPageNum, seekBar, cacheThumb, PageNumberForm.FRACTION);
    }

    /**
     * 現在ページ番号から、SeekBarサム表示を更新します。<br/>
     *
     * @param c  本機能実行 Context
     * @param pageNum 現在ページ数
     * @param lastPageNum 最終ページ数
     * @param seekBar 更新対象 SeekBar
     * @param cacheThumb thumb ドローイングキャッシュ、null 可
     * @param form ページ番号形式（百分率・割合 等）
     * @return SeekBar にセットした View
     */
    static public View updateSeekBarThumb(Context c, final int pageNum, final int lastPageNum, final SeekBar seekBar, final View cacheThumb, PageNumberForm form) {
        // Passing the returned view back in as cacheThumb avoids inflating the layout again.
        View thumb = cacheThumb;
        // スライダーのサムテキストを更新
        if (thumb == null) {
            LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            thumb = inflater.inflate(R.layout.slider_thumb, null);
            thumb.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            thumb.setDrawingCacheEnabled(true);
        }
        TextView thumbText = (TextView) thumb.findViewById(R.id.slider_thumb_text);
        final String s = createThumbText(pageNum, lastPageNum, form);
        thumbText.setText(s);
        // thumb 表示を更新
        // ドロワブルを設定しなおして、drawable の bounds も更新
        thumb.measure(thumb.getMeasuredWidth(), thumb.getMeasuredHeight());
        thumb.layout(0, 0, thumb.getMeasuredWidth(), thumb.getMeasuredHeight());
        thumb.invalidate();
        DisplayMetrics outMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(outMetrics);
        // 現ディスプレイの densityにあった bitmapを作成
        BitmapDrawable drawable = new BitmapDrawable(thumb.getDrawingCache());
        // The target density comes from the current display, so the cached bitmap is not scaled a
        // second time.
        drawable.setTargetDensity(outMetrics);

        // Alpha 0 keeps the thumb set on the SeekBar but makes it invisible.
        if (pageNum == NULL_PAGE_NO && lastPageNum == NULL_PAGE_NO) {
            // nullページのとき、つまみを消す
            drawable.setAlpha(0);
        } else {
            // nullページでなければ、つまみを表示
            drawable.setAlpha(255);
        }
        seekBar.setThumb(drawable);
        // サムの配置オフセットを変更
        // ドロワブルを変更後、オフセットを反映させるために何故か2回ずれることで再描画させる
        seekBar.setThumbOffset(c.getResources().getDimensionPixelSize(R.dimen.viewer_seekbar_thumb_offset));
        // Shifting left by one pixel and then back forces two layout passes, so the new offset
        // takes effect. The final bounds are unchanged.
        seekBar.layout(seekBar.getLeft() - 1, seekBar.getTop(), seekBar.getRight(), seekBar.getBottom());
        seekBar.layout(seekBar.getLeft() + 1, seekBar.getTop(), seekBar.getRight(), seekBar.getBottom());
        return thumb;
    }

    /**
     * SeekBarのサムに表示される文字列を作成します。<br/>
     *
     * @param pageNum 現在ページ数
     * @param lastPageNum 最終ページ数
     * @param form ページ番号表記形式
     * @return サム表示用文字列
     */
    static private String createThumbText(final int pageNum, final int lastPageNum, PageNumberForm form) {
        String sb;
        switch (form) {
        case PERCENT:
            // pageNum is printed as is, for example 42 becomes "42%", and lastPageNum is ignored.
            // The caller must already pass a percentage.
            sb = new String(Integer.toString(pageNum) + "%");
            break;
        case FRACTION:
        default:
            // Also used for any form without its own case.
            sb = new String(Integer.toString(pageNum) + "/" + Integer.toString(lastPageNum));
            break;
        }
        return sb;
    }

    /**
     * 指定ページ方向に基づいて SeekBar（右綴じ or 左綴じ） の progress Drawable を更新します。
     *
     * @param c Application Context
     * @param seekBar 更新対象 SeekBar
     * @param pageDirection ページ方向
     *
     */
    static public void updateSeekBarProgressDrawableByPageDirection(Context c, SeekBar seekBar, BookInfo.PageDirection pageDirection) {
        // Any direction other than TO_LEFT, including null, gets the to-right drawable.
        if (pageDirection == BookInfo.PageDirection.TO_LEFT) {
            seekBar.setProgressDrawable(c.getResources().getDrawable(R.drawable.reader_seekbar_bg_rect_toleft));
        } else {
            seekBar.setProgressDrawable(c.getResources().getDrawable(R.drawable.reader_seekbar_bg_rect_toright));
        }
    }

}
