/*
 * Remembers image views by list position so their images can be released together; putImageView
 * records an entry and clearAllImageView strips each view's image and then empties both
 * collections.
 */
package com.selletor.ebook.reader.util;

import android.widget.ImageView;

import com.talbeza.android.util.ImageViewUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 弱参照でイメージビューを保持するクラス.
 * 
 */
public class WeakSaveImageView {
    private final WeakHashMap<Integer, ImageView> mImageViewWeakHashMap = new WeakHashMap<Integer, ImageView>();
    /**
     * Holds the same Integer objects used as map keys, keeping them strongly reachable so the
     * weak-keyed entries stay until cleared.
     */
    private final Set<Integer> mPositionKeySet = new HashSet<Integer>();

    /**
     * 画像を追加します.
     * 
     * @param position
     *            ListViewのポジション
     * @param imageView
     *            画像の ImageView
     */
    public void putImageView(int position, ImageView imageView) {
        Integer key = Integer.valueOf(position);
        mPositionKeySet.add(key);
        // Putting the same position again replaces the earlier view.
        mImageViewWeakHashMap.put(key, imageView);
    }

    /**
     * 保持している参照先を削除します.
     * 
     */
    public void clearAllImageView() {
        Set<Integer> keySet = mImageViewWeakHashMap.keySet();
        for (int position : keySet) {
            ImageView imageView = mImageViewWeakHashMap.get(position);
            if (imageView != null) {
                ImageViewUtil.removeImageViewImage(imageView);
            }
        }
        // Clearing comes after the loop so each view is stripped before its entry disappears.
        mImageViewWeakHashMap.clear();
        mPositionKeySet.clear();
    }
}
