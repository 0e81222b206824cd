package com.selletor.ebook.reader.store;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.OwnedContents;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The contents detail screen, built the way MainActivity builds it (without getInstance first). */
@RunWith(RobolectricTestRunner.class)
public class ContentsDetailViewTest {
    @Test
    public void detailOfAListedBook() {
        ReflectionHelpers.<ArrayList<?>>getStaticField(StoreViewBuilder.class, "mViewBuilderList").clear();
        PBApplication app = OwnedContents.own("SMPL_BOOK000000000002_01");
        StoreActivity activity = Robolectric.buildActivity(StoreActivity.class).get();
        StoreViewBuilder.BuildViewInfo info = new StoreViewBuilder.BuildViewInfo(activity,
                app.getDownloadManager(), app.getFileManager(), app.getDatabaseManager(),
                app.getContentsManager(), app.getDownloadServiceManager(), app.getTaskManager(),
                app.getNetworkConnection(), app.getSyncManager());
        info.setContentsId("SMPL_BOOK000000000002_01");
        StoreScreenBaseView view = StoreViewBuilder.buildStoreView(StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW, info);
        ShadowLooper.idleMainLooper();
        assertEquals("Sample Book 2", ((TextView) view.findViewById(R.id.contents_detail_title)).getText().toString());
        assertEquals("Sample Author", ((TextView) view.findViewById(R.id.detail_author)).getText().toString());
    }
}
