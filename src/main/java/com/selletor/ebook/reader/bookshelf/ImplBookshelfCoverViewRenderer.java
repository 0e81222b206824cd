/*
 * Draws one bookshelf cell, grid or list. updateView looks up the contents item by content ID,
 * then sets the cover image and its opacity, the download progress bar, and the check, tag and
 * new-mark icons, in that order. Each step also reads the global shelf type, so on the series
 * shelf the progress bar, read-aloud icon and status tags stay hidden. The cover step keeps the
 * static cidList of content IDs for resuming downloads in step with preferences through
 * CIDPreferenceManager, committing after each change. The new-mark step reads a separate list of
 * tapped IDs from preferences.
 */
package com.selletor.ebook.reader.bookshelf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.talbeza.android.util.TextToSpeechUtils;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;

import java.util.ArrayList;

/**
 * 本棚(グリッド表示,リスト表示)共通の,表紙/プログレスバーを描画するクラスです。
 */
public class ImplBookshelfCoverViewRenderer implements BookshelfCoverViewRenderer {
    // ログ出力用TAG
    private static final String LOGTAG = "ImplBookCoverViewStateListener:";
    /**
     * Static, so this ID list is shared by every renderer instance and outlives any single cell;
     * it is created lazily in updateCoverView and written to preferences whenever it changes.
     */
    public static ArrayList<String> cidList = null;
    /**
     * Created lazily on the first updateCoverView call that has an item, from the view's
     * application context.
     */
    private CIDPreferenceManager mResumeContentPrefManager = null;


    @Override
    public void updateView(View v, Bitmap cover, String cid, ViewType type,
                           int bookStatus, MGPurchaseContentsManager contentsManager, boolean isArtwork) {
        // The looked-up item may be null; each update step checks this, though updateCoverView
        // still sets the cover image before its null check.
        MGOnlineContentsListItem contentsItem = MGPurchaseContentsManager.getContentsListItemByContentID(cid);
        //表紙描画
        updateCoverView(v, cover, contentsItem, bookStatus, type, isArtwork);
        //プログレス描画
        updateProgressBar(v, contentsItem, bookStatus, type, isArtwork);

        // Only this step reads the bookStatus flags; the cover and progress steps receive them but
        // do not use them.
        updateIcon(v, contentsItem, bookStatus, type);
    }

    /**
     * Tests bit 0x0001; e.g. status 3 sets both this bit and the finished bit 0x0002, and
     * updateIcon then shows the finished tag, which takes precedence.
     */
    boolean hasBookmark(int bookStatus) {
        return (bookStatus & 0x0001) == 0x0001;
    }

    boolean isFinishReading(int bookStatus) {
        return (bookStatus & 0x0002) == 0x0002;
    }

    /**
     * Bit 0x0004 is independent of the tag bits, so status 5 is both checked and bookmarked.
     */
    boolean isChecked(int bookStatus) {
        return (bookStatus & 0x0004) == 0x0004;
    }

    boolean checkContentsDownloading(MGOnlineContentsListItem item) {
        return !item.isProgressiveDownloading()
                && item.checkDownloadStatusMultipleOR(31);
    }

    /**
     * Drives the progress bar: while this holds on a non-series shelf with artwork, the bar shows
     * the item's real progress.
     */
    boolean checkContentsDownloadingFullContent(MGOnlineContentsListItem item) {
        return item.checkDownloadStatusMultipleOR(1)
                || item.checkDownloadStatusMultipleOR(2);
    }

    /**
     * Used only for the resume-list decision in updateCoverView; the dimming decision uses mask
     * 128 below, which is one of the bits of 192.
     */
    boolean checkContentsDownloaded(MGOnlineContentsListItem item) {
        return item.checkDownloadStatusMultipleOR(192);
    }

    boolean checkContentsDownloadedFullContent(MGOnlineContentsListItem item) {
        return item.checkDownloadStatusMultipleOR(128);
    }

    void updateProgressBar(View v, MGOnlineContentsListItem item, int bookStatus, ViewType type, boolean isArtwork) {
        // Returning here leaves the bar in whatever visibility it already had, since it is never
        // touched.
        if(item == null) {
            Log.e("PUBLIS", LOGTAG + "updateProgressBar() item == null");
            return;
        }
        ProgressBar progressBar = (ProgressBar)v.findViewById(R.id.shelf_cover_progress_bar);
        // Layouts without a progress bar are skipped silently.
        if(progressBar == null) return;
        if(checkContentsDownloadingFullContent(item) && ShelfState.getShelfType() != Bookshelf.ShelfType.SERIES_SHELF && isArtwork) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(item.getRealProgress());
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    void updateCoverView(View v, Bitmap cover, MGOnlineContentsListItem item, int bookStatus, ViewType type, boolean isArtwork) {
        // The white background is set only for a real bitmap; with a null cover the loading
        // drawable is shown and the background is left as it was.
        ImageView coverView = (ImageView) v.findViewById(R.id.cover);
        if (coverView == null) {
            Log.e("PUBLIS", LOGTAG + "updateCoverView() coverView == null");
        } else {
            coverView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (cover == null) {
                coverView.setImageResource(R.drawable.loading);
            } else {
                coverView.setBackgroundColor(Color.WHITE);
                coverView.setImageBitmap(cover);
            }
            if (item == null) {
                Log.e("PUBLIS", LOGTAG + "updateCoverView() item == null");
            } else {
                ImageView textToSpeechIcon = (ImageView) v.findViewById(R.id.shelf_cover_texttospeech);
                if (TextToSpeechUtils.isTextToSpeechAvailable(item) && ShelfState.getShelfType() != Bookshelf.ShelfType.SERIES_SHELF) {
                    textToSpeechIcon.setVisibility(View.VISIBLE);
                    textToSpeechIcon.setImageResource(
                            type == ViewType.GRID
                                    ? R.drawable.grid_cover_texttospeech
                                    : R.drawable.cover_texttospeech);
                } else {
                    textToSpeechIcon.setVisibility(View.GONE);
                }

                //拡張再ダウンロード処理

                if (mResumeContentPrefManager == null)
                    mResumeContentPrefManager = new CIDPreferenceManager(v.getContext().getApplicationContext());
                // Starts empty rather than being read back from preferences.
                if (cidList == null) cidList = new ArrayList<String>();

                // Outside the series shelf, an item not yet downloaded is added when it is
                // waiting, downloading or waiting for notification. Otherwise it is added while
                // progressively downloading and removed once it is not. The contains checks keep
                // each ID at most once and skip the preference commit when nothing changed.
                if ((!checkContentsDownloaded(item) && ShelfState.getShelfType() != Bookshelf.ShelfType.SERIES_SHELF)) {
                    if (((item.isContentsDownloadNotifyWaiting() ||
                            item.isContentsDownloading() ||
                            item.isContentsWaitingDownload()) &&
                            !cidList.contains(item.getContentsId()))) {
                        cidList.add(item.getContentsId());
                        mResumeContentPrefManager.setCidListToPref(cidList);
                        mResumeContentPrefManager.commit();
                    }
                } else {
                    if (item.isProgressiveDownloading()) {
                        if (!cidList.contains(item.getContentsId())) {
                            cidList.add(item.getContentsId());
                            mResumeContentPrefManager.setCidListToPref(cidList);
                            mResumeContentPrefManager.commit();
                        }
                    } else {
                        if (cidList != null && cidList.contains(item.getContentsId())) {
                            cidList.remove(item.getContentsId());
                            mResumeContentPrefManager.setCidListToPref(cidList);
                            mResumeContentPrefManager.commit();
                        }
                    }
                }


                //拡張再ダウンロード処理ここまで
                if ((!checkContentsDownloadedFullContent(item) && ShelfState.getShelfType() != Bookshelf.ShelfType.SERIES_SHELF) || !isArtwork) {
                    // Alpha 120 of 255 dims the cell when the full content is not downloaded
                    // outside the series shelf, or whenever isArtwork is false; e.g. on the series
                    // shelf with artwork, the cover stays at 255 even if not downloaded.
                    textToSpeechIcon.setAlpha(120);
                    coverView.setAlpha(120);
                } else {
                    textToSpeechIcon.setAlpha(255);
                    coverView.setAlpha(255);
                }
            }
        }
    }

    void updateIcon(View v, MGOnlineContentsListItem item, int bookStatus, ViewType type) {
        if(item == null) {
            Log.e("PUBLIS", LOGTAG + "updateIcon() item == null");
        } else {
            ImageView checkIcon = null;
            // Only the grid layout is searched for a check icon, so list cells never show one.
            if (type == ViewType.GRID) {
                checkIcon = (ImageView) v.findViewById(R.id.check_icon);
            }
            // Finished wins over bookmark. With neither, the tag becomes INVISIBLE rather than
            // GONE, so it keeps its space in the layout.
            ImageView tagIcon = (ImageView) v.findViewById(R.id.tag_icon);

            /**
             * チェックアイコン表示更新
             */
            int visibility = (isChecked(bookStatus) ? View.VISIBLE : View.GONE);
            if (checkIcon != null) {
                checkIcon.setVisibility(visibility);
                checkIcon.setImageResource(R.drawable.option_shelf_chk_filled);
            }

            /** 読了/ブックマークを表示している場合の処理 */
            if (tagIcon != null && isFinishReading(bookStatus)) {
                if (tagIcon.getVisibility() != View.VISIBLE) {
                    tagIcon.setVisibility(View.VISIBLE);
                }
                tagIcon.setImageResource(R.drawable.common_tag_finish);
            } else if (tagIcon != null && hasBookmark(bookStatus)) {
                if (tagIcon.getVisibility() != View.VISIBLE) {
                    tagIcon.setVisibility(View.VISIBLE);
                }
                tagIcon.setImageResource(R.drawable.common_tag_bookmark);
            } else {
                if (tagIcon != null && tagIcon.getVisibility() != View.INVISIBLE) {
                    tagIcon.setVisibility(View.INVISIBLE);
                }
            }

            /** (本ではなく)雑誌における最新マークの表示の場合の処理 */
            if (MagazineShelfActivity.isMagazineActive) {
                // Reached only while the static magazine flag is set. The icon is brought to the
                // front in both branches and is visible only for IDs not found in the tapped list.
                ImageView newIcon = (ImageView) v.findViewById(R.id.new_icon);

                if (newIcon != null) {
                    if (notInTap(item.getContentsId(), v)) {
                        newIcon.setVisibility(View.VISIBLE);
                        newIcon.bringToFront();
                        newIcon.setImageResource(R.drawable.new_icon);
                    } else {
                        newIcon.setVisibility(View.INVISIBLE);
                        newIcon.bringToFront();
                        newIcon.setImageResource(R.drawable.new_icon);
                    }
                }
            }
            //シリーズ本棚にいる場合読了/ブックマークタグとチェックアイコン非表示
            if (ShelfState.getShelfType() == Bookshelf.ShelfType.SERIES_SHELF) {
                // Runs last, so on the series shelf it overrides the check and tag states set
                // above, whatever bookStatus says.
                if (checkIcon != null) {
                    checkIcon.setVisibility(View.GONE);
                }
                if (tagIcon != null) {
                    tagIcon.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /** コンテンツがタップ済みリストに含まれていないか */
    private boolean notInTap(String cID, View view) {

        CIDPreferenceManager tapContentPrefManager;
        ArrayList<String> cidListTap;
        // A new manager is built and the tapped list is read again on every call, that is, on each
        // magazine cell update.
        tapContentPrefManager = new CIDPreferenceManager(view.getContext().getApplicationContext());
        cidListTap = tapContentPrefManager.getTapCidList(); // Preferenceからタップされたリストを取得

        if (cidListTap != null) {
            return !cidListTap.contains(cID);
        }
        // With no stored list, every item counts as untapped and shows the new mark.
        return true;
    }
}
