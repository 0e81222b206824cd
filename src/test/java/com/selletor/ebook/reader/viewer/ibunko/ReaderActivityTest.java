package com.selletor.ebook.reader.viewer.ibunko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talbeza.android.ibunko.Config;
import com.talbeza.android.nfbookreader.PageView;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.widget.ListView;
import android.widget.SeekBar;

import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.viewer.common.BookMarkListItem;
import com.selletor.ebook.reader.viewer.common.IndexDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {
    @Test
    public void localTextOpensAtItsFirstPage() throws Exception {
        ReaderActivity a = ReaderBooks.open(ReaderBooks.text("aozora")).get();
        PageView pv = ReaderBooks.pageView(a);
        assertFalse(a.isFinishing());
        assertEquals(1, pv.getCurrentPageNo());
        assertTrue(pv.getPageNoManager() != null);
    }

    @Test
    public void localImageZipOpensAtItsFirstPage() throws Exception {
        ReaderActivity a = ReaderBooks.open(ReaderBooks.images()).get();
        PageView pv = ReaderBooks.pageView(a);
        assertFalse(a.isFinishing());
        assertEquals(1, pv.getCurrentPageNo());
    }

    @Test
    public void localPdfOpensAtItsFirstPage() throws Exception {
        ReaderActivity a = ReaderBooks.open(ReaderBooks.pdf()).get();
        PageView pv = ReaderBooks.pageView(a);
        assertFalse(a.isFinishing());
        assertEquals(1, pv.getCurrentPageNo());
    }

    @Test
    public void pagesTurnByTapFlingAndSeekBarWithEachAnimation() throws Exception {
        for (PageView.AnimationType type : new PageView.AnimationType[] {
                PageView.AnimationType.NONE, PageView.AnimationType.SLIDE, PageView.AnimationType.CURL}) {
            Config.getInstance().PInt("pageanim", type.ordinal());
            // a book of its own each time, as the reader reopens a book where it was left
            ActivityController<ReaderActivity> c = ReaderBooks.open(ReaderBooks.text(type.name()));
            PageView pv = ReaderBooks.pageView(c.get());
            assertEquals(type, pv.getAnimationType());
            int w = pv.getWidth();
            // vertical Japanese text: pages go right to left, so the left side turns forward
            ReaderBooks.tap(pv, w * 0.05f);
            ReaderBooks.await(() -> pv.getCurrentPageNo() == 2);
            assertEquals(type + " tap", 2, pv.getCurrentPageNo());
            ReaderBooks.swipe(pv, w * 0.95f, w * 0.2f);
            ReaderBooks.await(() -> pv.getCurrentPageNo() == 1);
            assertEquals(type + " fling", 1, pv.getCurrentPageNo());
            SeekBar seek = ReaderBooks.controlSeekBar();
            // the book binds on the right, so the bar runs from the right: its left end is the last page
            seek.setProgress(0);
            shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
            ReaderBooks.await(pv::isLastPage);
            assertTrue(type + " seek bar", pv.isLastPage());
            c.pause().stop().destroy();
        }
    }

    @Test
    public void contentsListHeadingsAndJumps() throws Exception {
        ReaderActivity a = ReaderBooks.open(ReaderBooks.text("toc")).get();
        PageView pv = ReaderBooks.pageView(a);
        shadowOf(a).clickMenuItem(R.id.reader_index);
        ReaderBooks.await(() -> ShadowDialog.getLatestDialog() instanceof IndexDialog
                && ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.index_list)).getCount() == 2);
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.index_list);
        assertEquals(2, list.getCount());
        int second = ((BookMarkListItem) list.getItemAtPosition(1)).getPagePos();
        assertTrue(second > 1);
        shadowOf(list).performItemClick(1);
        ReaderBooks.await(() -> pv.getCurrentPageNo() == second);
        assertEquals(second, pv.getCurrentPageNo());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void rotationLockMenuLocksAndUnlocks() throws Exception {
        ReaderActivity a = ReaderBooks.open(ReaderBooks.text("rotation")).get();
        shadowOf(a).clickMenuItem(R.id.reader_rot_ctrl);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        shadowOf(a).clickMenuItem(R.id.reader_rot_ctrl);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());
    }
}
