/*
 * Hosts a native magazine renderer inside a GLSurfaceView and feeds it page images on demand. Each
 * frame the renderer thread runs the native loop, reports page and view-mode changes to the view
 * manager, asks native which pane it wants next, and hands that file to MgvLoader on a
 * single-thread executor or, when streaming and the file is missing, parks the request in a
 * StreamingDataSetObserver. GLHandler, on the main looper, turns input and UI requests into native
 * calls and schedules the next frame. The renderer, handler and loaders all take the shared read
 * lock and return early once mUseTimer is false. Native init and teardown take the write lock.
 */
package com.selletor.ebook.reader.viewer.magazine;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.talbeza.android.ibunko.BookInfo;
import com.talbeza.android.ibunko.Config;
import com.talbeza.android.util.WindowUtil;
import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.ContentsInfo;
import com.selletor.ebook.reader.common.MGAccountManager;
import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGDialogManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGNativeManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.ObserverNotificationInfo;
import com.selletor.ebook.reader.common.SLIM;
import com.selletor.ebook.reader.common.SLIM_CONFIG;
import com.selletor.ebook.reader.main.ToMainActivityAndOtherTranslatorActivity;
import com.selletor.ebook.reader.viewer.ViewerStarter;
import com.selletor.ebook.reader.viewer.common.BookMarkListItem;
import com.selletor.ebook.reader.viewer.common.ContentBuyDlg;
import com.selletor.ebook.reader.viewer.common.EndFunction;
import com.selletor.ebook.reader.viewer.common.SettingViewerActivity;
import com.selletor.ebook.reader.viewer.common.ViewerUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Lock order everywhere is the static read or write lock first, then mGLThreadReentrantLock, so
 * the GL thread, the main-thread handler and the loader thread never call into native at the same
 * time or while native is being finalized.
 */
public class MgvGLSurfaceView extends GLSurfaceView {
    /**
     * Loads one pane image for native; the type picks the setter (0 to 5 load now, 6 to 10 are
     * streaming variants). It runs on the loader executor, or on the calling thread when
     * loadSimplePane is called with is_wait true.
     */
    private final class MgvLoader implements Runnable {
        private final int page;
        private final int type;
        private String target;

        MgvLoader(int page_num, int load_type, String fname) {
            page = page_num;
            type = load_type;
            // fname must be non-null. Callers pass an empty string when no file was found, and the
            // wide and common cases turn that into the bundled dummy or loading image.
            target = new String(fname);
        }

        public void run() {
            // Held for the whole run so that finishMGV, which needs the write lock, waits until
            // this load has stopped touching native panes.
            MgvGLSurfaceView.mUseReadLock.lock();
            try {
                // Native is already finalized. Only the flag is cleared, so no loading-view close
                // or frame request is posted for a dead renderer.
                if (!mUseTimer.get()) {
                    isLoading.set(false);
                    return;
                }
                
                // A switch to another content is under way; this load is dropped and the flag is
                // released so the switch's waitLoading can finish.
                if (mDoPrepareOpenNextContent.get()) {
                    isLoading.set(false);
                    return;
                }

                int suffixNumOfFile;
                boolean isDisable;

                switch (type) {
                case 0 : // simple
                    // A failed checksum leaves the pane unset, but loaderFinalize still clears
                    // isLoading so the next request is not blocked.
                    if (!act.checkSumWithError(target)) {
                        loaderFinalize();
                        return;
                    }
                    act.ntvmgr.setSimplePaneEncrypted(
                        act.flmgr.loadStorage(target), page);
                    loaderFinalize();
                    break;

                case 1 : // wide
                    // Permission-type look-inside uses its own disabled-page table and, below, its
                    // own page-to-file mapping. Other content uses the normal table.
                    if (act.mIsLookInside
                    		&& act.ctmgr.getLookInsideType() == MGContentsManager.LookInsideType.PERMISSION_TYPE) {
                    	isDisable = act.pagemgr.isLookInsideDisablePage(page);
                    }
                    else {
                        isDisable = act.pagemgr.isDisablePage(page);
                    }
                    if (!isDisable) {
                        // An empty target means loadWidePane found neither the page file nor the
                        // large dummy file, so the locally generated dummy_large JPEG is read
                        // unencrypted with setWidePane.
                        if (target.length() == 0) {
                            final String dummy_fname = act.ctmgr
                                    .getContentsFileFullPath(FILE_NAME_DUMMY_LARGE, false);
                            FileInputStream is = null;
                            BufferedInputStream bis = null;
                            try {
                                is = new FileInputStream(dummy_fname);
                                bis = new BufferedInputStream(is);
                                act.ntvmgr.setWidePane(act.flmgr
                                        .loadInputStream(bis), page);
                            }
                            finally {
                                if (bis != null) {
                                    try {
                                        bis.close();
                                    } catch (IOException ioe) {
                                        ioe.printStackTrace();
                                    }
                                }
                                if (is != null) {
                                    try {
                                        is.close();
                                    } catch (IOException ioe) {
                                        ioe.printStackTrace();
                                    }
                                }
                            }
                        } else {
                            if (!act.checkSumWithError(target)) {
                                loaderFinalize();
                                return;
                            }
                            act.ntvmgr.setWidePaneEncrypted(act.flmgr
                                    .loadStorage(target), page);
                        }
                    }
                    // When the display mode is 1, the wide pane also needs the following page. It
                    // is loaded into pane page+1 with the same disable check and the same file
                    // fallback chain.
                    if (1 == nativeGetDisplayMode()) {
                    	if (act.mIsLookInside
                        		&& act.ctmgr.getLookInsideType() == MGContentsManager.LookInsideType.PERMISSION_TYPE) {
                        	isDisable = act.pagemgr.isLookInsideDisablePage(page);
                        }
                        else {
                            isDisable = act.pagemgr.isDisablePage(page);
                        }
                        if (!isDisable) {

                            if (act.mIsLookInside
                            		&& act.ctmgr.getLookInsideType() == MGContentsManager.LookInsideType.PERMISSION_TYPE) {
                            	suffixNumOfFile = act.pagemgr.convertLookInsideLoadPage(page) + 1;
                            }
                            else {
                                // The file suffix is one past the pane index. Example: page 4
                                // gives suffix 5, and that file is loaded into pane 5.
                                suffixNumOfFile = page + 1;
                            }
                            target = act.ctmgr.getContentFileNamefromPageNum(
                                    suffixNumOfFile, 1);
                            // Fallback order: the page file, then the content's large dummy, then
                            // an empty string that selects the generated dummy_large image.
                            if (!act.checkDownloaded(target)) {
                                target = act.ctmgr
                                        .getContentFileNameforLargeDummy();
                                if (!act.checkDownloaded(target)) {
                                    target = new String("");
                                }
                            }
                            if (target.length() == 0) {
                                final String dummy_fname = act.ctmgr
                                        .getContentsFileFullPath(
                                                FILE_NAME_DUMMY_LARGE, false);
                                FileInputStream is = null;
                                BufferedInputStream bis = null;
                                try {
                                    is = new FileInputStream(dummy_fname);
                                    bis = new BufferedInputStream(is);
                                    act.ntvmgr.setWidePane(act.flmgr
                                            .loadInputStream(bis), page + 1);
                                }
                                finally {
                                    if (bis != null) {
                                        try {
                                            bis.close();
                                        } catch (IOException ioe) {
                                            ioe.printStackTrace();
                                        }
                                    }
                                    if (is != null) {
                                        try {
                                            is.close();
                                        } catch (IOException ioe) {
                                            ioe.printStackTrace();
                                        }
                                    }
                                }
                            } else {
                                if (!act.checkSumWithError(target)) {
                                    loaderFinalize();
                                    return;
                                }
                                act.ntvmgr.setWidePaneEncrypted(act.flmgr
                                        .loadStorage(target), page + 1);
                            }
                        }
                    }
                    loaderFinalize();
                    break;

                case 2 : // common
                    // An empty target comes from loadSimplePane. Page 0 gets the generated loading
                    // image and any other page the dummy image, each in large or middle size as
                    // mIsLargeDisplay says.
                    if (target.length() == 0) {
                        String fname = null;
                        if (page == 0) { // loading image
                            if (mIsLargeDisplay) {
                                fname = act.ctmgr.getContentsFileFullPath(
                                        FILE_NAME_LOADING_LARGE, false);
                            } else {
                                fname = act.ctmgr.getContentsFileFullPath(
                                        FILE_NAME_LOADING_MIDDLE, false);
                            }
                        } else { // dummy image
                            if (mIsLargeDisplay) {
                                fname = act.ctmgr.getContentsFileFullPath(
                                        FILE_NAME_DUMMY_LARGE, false);
                            } else {
                                fname = act.ctmgr.getContentsFileFullPath(
                                        FILE_NAME_DUMMY_MIDDLE, false);
                            }
                        }
                        FileInputStream is = null;
                        BufferedInputStream bis = null;
                        try {
                            is = new FileInputStream(fname);
                            bis = new BufferedInputStream(is);
                            // available() on a freshly opened local file is passed as the expected
                            // length of the buffer to read.
                            act.ntvmgr.setCommonPane(
                                    act.flmgr.loadInputStream(bis, bis
                                            .available()), page);
                        }
                        finally {
                            if (bis != null) {
                                try {
                                    bis.close();
                                } catch (IOException ioe) {
                                    ioe.printStackTrace();
                                }
                            }
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException ioe) {
                                    ioe.printStackTrace();
                                }
                            }
                        }
                    } else {
                        if (!act.checkSumWithError(target)) {
                            loaderFinalize();
                            return;
                        }
                        act.ntvmgr.setCommonPaneEncrypted(act.flmgr
                                .loadStorage(target), page);
                    }
                    loaderFinalize();
                    break;

                case 3 : // slide
                    if (!act.checkSumWithError(target)) {
                        loaderFinalize();
                        return;
                    }
                    act.ntvmgr.SetSlidePaneEncrypted(
                        act.flmgr.loadStorage(target), page);
                    loaderFinalize();
                    break;

                case 4 : // index view pane
                    if (!act.checkSumWithError(target)) {
                        loaderFinalize();
                        return;
                    }
                    act.ntvmgr.nativeSetIndexPaneEncrypted(
                        act.flmgr.loadStorage(target), page);
                    loaderFinalize();
                    break;

                case 5 : // index view title pane
                    if (!act.checkSumWithError(target)) {
                        loaderFinalize();
                        return;
                    }
                    act.ntvmgr.nativeSetIndexTitlePaneEncrypted(
                        act.flmgr.loadStorage(target), page);
                    loaderFinalize();
                    break;

                // The streaming cases 6, 8, 9 and 10 load nothing. They record the target in the
                // simple-pane observer with resource codes 0, 3, 5 and 4, and the observer acts
                // once the download finishes. They leave isLoading alone because their callers
                // never set it.
                case 6 : // simple image for streaming
                    {
                        StreamingDataSetObserver observer
                            = mSimplePaneStreamingDataSetObserver;
                        if (observer != null) {
                            observer.setData(target, page, 0);
                        }
                    }
                    break;
                // Shows the generated loading image in each enabled wide pane until the real page
                // downloads. It also reprioritises the download and registers the target with the
                // wide-pane observer under resource 1, whose onChanged calls notifyUpdateWidePane.
                case 7 : // wide image for streaming
                    {
                    	if (act.mIsLookInside
                        		&& act.ctmgr.getLookInsideType() == MGContentsManager.LookInsideType.PERMISSION_TYPE) {
                        	isDisable = act.pagemgr.isLookInsideDisablePage(page);
                        }
                        else {
                            isDisable = act.pagemgr.isDisablePage(page);
                        }

                        // Starts as the current page's file and is switched to the following
                        // page's file when that one is still missing, so the download reorder
                        // targets whichever file the spread still lacks.
                        String wide_target = target;
                        if (!isDisable) {
                            String fname = null;
                            FileInputStream is = null;
                            BufferedInputStream bis = null;
                            try {
                                fname = act.ctmgr.getContentsFileFullPath(
                                        FILE_NAME_LOADING_LARGE, false);
                                is = new FileInputStream(fname);
                                bis = new BufferedInputStream(is);
                                act.ntvmgr.setWidePane(
                                        act.flmgr.loadInputStream(bis, bis
                                                .available()), page);
                            }
                            finally {
                                if (bis != null) {
                                    try {
                                        bis.close();
                                    } catch (IOException ioe) {
                                        ioe.printStackTrace();
                                    }
                                }
                                if (is != null) {
                                    try {
                                        is.close();
                                    } catch (IOException ioe) {
                                        ioe.printStackTrace();
                                    }
                                }
                            }
                        }

                        if (1 == nativeGetDisplayMode()){
                        	if (act.mIsLookInside
                            		&& act.ctmgr.getLookInsideType() == MGContentsManager.LookInsideType.PERMISSION_TYPE) {
                        		isDisable = act.pagemgr.isLookInsideDisablePage(page);
                            }
                            else {
                                isDisable = act.pagemgr.isDisablePage(page);
                            }
                            if (!isDisable) {
                                if (act.mIsLookInside
                                		&& act.ctmgr.getLookInsideType() == MGContentsManager.LookInsideType.PERMISSION_TYPE) {
                                	suffixNumOfFile = act.pagemgr.convertLookInsideLoadPage(page) + 1;
                                }
                                else {
                                    suffixNumOfFile = page + 1;
                                }

                                String next_target = act.ctmgr.getContentFileNamefromPageNum(
                                        suffixNumOfFile, 1);
                                // The following page is already on disk, so it is loaded right
                                // away, provided its checksum passes.
                                if (act.checkDownloaded(next_target)) {
                                    if (act.checkSumWithError(next_target)) {
                                        act.ntvmgr.setWidePaneEncrypted(act.flmgr
                                                .loadStorage(next_target), page + 1);
                                    }
                                }
                                else {
                                    wide_target = next_target;
                                    String fname = null;
                                    FileInputStream is = null;
                                    BufferedInputStream bis = null;
                                    try {
                                        fname = act.ctmgr.getContentsFileFullPath(
                                                FILE_NAME_LOADING_LARGE, false);
                                        is = new FileInputStream(fname);
                                        bis = new BufferedInputStream(is);
                                        act.ntvmgr.setWidePane(
                                                act.flmgr.loadInputStream(bis, bis
                                                        .available()), page + 1);
                                    }
                                    finally {
                                        if (bis != null) {
                                            try {
                                                bis.close();
                                            } catch (IOException ioe) {
                                                ioe.printStackTrace();
                                            }
                                        }
                                        if (is != null) {
                                            try {
                                                is.close();
                                            } catch (IOException ioe) {
                                                ioe.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Asks the download manager to reorder this content's pending files around
                        // wide_target.
                        act.dlmgr.requestChangeDownloadFileOrder(
                                act.mContentID, wide_target);
                        StreamingDataSetObserver local_observer
                            = mWidePaneStreamingDataSetObserver;
                        if (local_observer != null) {
                            local_observer.setData(target, page, 1);
                        }
                        // Case 7 is the only streaming case whose caller set isLoading and showed
                        // the loading view, so it must finalize here.
                        loaderFinalize();
                    }
                    break;
                case 8 : // slide image for streaming
                    {
                        StreamingDataSetObserver observer
                            = mSimplePaneStreamingDataSetObserver;
                        if (observer != null) {
                            observer.setData(target, page, 3);
                        }
                    }
                    break;
                case 9 : // index view title pane for streaming
                    {
                        StreamingDataSetObserver observer
                            = mSimplePaneStreamingDataSetObserver;
                        if (observer != null) {
                            observer.setData(target, page, 5);
                        }
                    }
                    break;
                case 10 : //  index view pane for streaming
                    {
                        StreamingDataSetObserver observer
                            = mSimplePaneStreamingDataSetObserver;
                        if (observer != null) {
                            observer.setData(target, page, 4);
                        }
                    }
                    break;

                default :
                    break;
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                loaderFinalize();
            } finally {
                // Drops the file name reference after every path, including the early returns,
                // before the read lock is released.
                target = null;
                MgvGLSurfaceView.mUseReadLock.unlock();
            }
        }
    }

    /**
     * GLSurfaceView callbacks on the GL thread. Each one takes the read lock and then the GL lock,
     * and does nothing once native has been finalized.
     */
    private final class MgvRenderer implements GLSurfaceView.Renderer {
        private int surfaceWidth;
        private int surfaceHeight;
        /**
         * Set by surface create and change, cleared at the end of each frame. It makes the first
         * frame after a surface change repeat the streaming download reorder.
         */
        private boolean mIsChangeSurfaced = false;

        /**
         * Two-frame handshake: one frame sees that native has a layer onload available and sets
         * this, and the next frame fires the onload event.
         */
        private boolean doOnloadEvent = false;
        /**
         * Same two-frame pattern for waking the layer view: one frame notes the layer view is not
         * yet awake, and the next wakes native and the layer view together.
         */
        private boolean doLayerViewWake = false;

        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        	MgvGLSurfaceView.mUseReadLock.lock();
        	try {
        	    if (!mUseTimer.get()) {
                    return;
                }

        	    mGLThreadReentrantLock.lock();
                try {
                    // Native GL setup uses the view's current size. Later size changes arrive
                    // through onSurfaceChanged.
                    nativeGLInitialize(getWidth(), getHeight());

                    // The GL context is new, so pane textures must be rebuilt. Setting
                    // mStartContentLoad makes loadSimplePane load the common panes, and
                    // isNeedCommonCheck true makes it return unless that common load is pending.
                    if (act.ctmgr != null && act.ctmgr.isSetContent()) {
                            // Start content load because contents load 
                            // requiered after surface is recreated.
                        mStartContentLoad = true;
    
                        loadSimplePane(0, /* is_wait = */true, true);
                        // 0ページから最初の2ページをロードする仕様
                        loadSimplePane(1, /* is_wait = */true, true);
                    }
                    mIsChangeSurfaced = true;
                } finally {
                    mGLThreadReentrantLock.unlock();
                }
            } finally {
                MgvGLSurfaceView.mUseReadLock.unlock();
            }
        }


        public void onSurfaceChanged(GL10 gl, int w, int h) {
            MgvGLSurfaceView.mUseReadLock.lock();
            try {
                if (!mUseTimer.get()) {
                    return;
                }

                mGLThreadReentrantLock.lock();
                try {
                    nativeGLResize(w, h);

                    // Only a real size change clears the layer items and posts message 19 (handler
                    // runs onResize and restores a visible text page). A repeated call with the
                    // same size just resizes native.
                    if (surfaceWidth != w || surfaceHeight != h ) {
                        surfaceWidth = w;
                        surfaceHeight = h;
                        if (act.vwmgr.hasLayerView()) {
                        	act.vwmgr.getLayerView().clearLayerItems();
                        }
                        mHandler.requestStandardRequest(19, 0);
                    }

                    nativeLoop();

                    // Armed by requestResume. Message 32 (act.onPause) is posted only once the
                    // surface orientation matches the display. Example: w=1280, h=800 gives
                    // surface_rotation 1, and a 1280x800 display gives display_rotation 1, so they
                    // match.
                    if (requestPause) {
                    	final int surface_rotation = (h < w) ? 1 : 0;
                    	final int display_rotation = act.getDisplayHeight() >= act.getDisplayWidth() ? 0 : 1;
                        if (surface_rotation == display_rotation) {
                            requestPause = false;
                            mHandler.requestStandardRequest(32, 0);
                        }
                    }

                    mIsChangeSurfaced = true;
                } finally {
                    mGLThreadReentrantLock.unlock();
                }
            } finally {
                MgvGLSurfaceView.mUseReadLock.unlock();
            }
        }
        
        /**
         * Per-frame driver. It runs the native loop, reports page and view-mode changes, serves
         * any pane request native has pending, and schedules the next frame through message 1
         * after the delay native returned.
         */
        public void onDrawFrame(GL10 gl) {
            MgvGLSurfaceView.mUseReadLock.lock();
            try {
                if (!mUseTimer.get()) {
                    return;
                }

                mGLThreadReentrantLock.lock();
                try {
                    boolean changeState = false;
                    boolean changeViewMode = false;
    
                    // -2 means no poll happened this frame; the native polls return -1 for no
                    // pending request.
                    int reqIID = -2;
                    int sleep = nativeLoop();
    
                    int current_page = act.ntvmgr.getCurrentPage();
                    int old_vmode = vmode;
                    vmode = act.ntvmgr.nativeGetViewMode();
    
                    if (lastCurrentPage != current_page) {
                        Log.v("PUBLIS", String.format("ChangeState: %d -> %d",
                                lastCurrentPage, current_page));
    
                        // lastCurrentPage is -2 only right after setContents, so the menu and the
                        // one-time tap-area indicator appear on the first page shown. The -1 reset
                        // from onResume or requestEndInlineLayerEvent takes the hide-menu path
                        // instead.
                        final boolean showMenuBar = (lastCurrentPage == LASTCURRENTPAGE_INIT_STATE);
                        if (showMenuBar) {
                            act.vwmgr.requestShowMenu();
    
                            Config cfg = Config.getInstance();
                            final boolean showTapPageMoveAreaIndicator = cfg.GBool("comic_show_tap_page_move_area_indicator", true);
                            if (!act.mIsLookInside && showTapPageMoveAreaIndicator) {
    	                        // The animation touches views, so it is posted to the main looper.
    	                        // The preference is cleared inside the same runnable, so the
    	                        // indicator is shown only once.
    	                        mHandler.post(new Runnable() {
    								public void run() {
    								    act.startTapAreaIndicatorAnimation();
    								    Config cfg = Config.getInstance();
    								    cfg.PBool("comic_show_tap_page_move_area_indicator", false);
    								}
    	                        });
                            }
                        } else {
                            act.vwmgr.requestHideMenu();
                        }
    
                        act.vwmgr.requestChangeState(current_page);
    
                        lastCurrentPage = current_page;
                        changeState = true;
                    }
    
                    // Some transitions need cleanup on the UI side: leaving mode 1 closes the
                    // image control view, leaving mode 8 clears the slide show, and a 5 to 0
                    // change retries a deferred video.
                    if (old_vmode != vmode) {
                        Log.v("PUBLIS", String.format("ChangeViewMode: %d -> %d",
                                old_vmode, vmode));
                        if (1 == old_vmode) {
                            act.vwmgr.requestStandardRequest(MGViewManager.MGVIEWMANAGER_REQUEST_CLOSE_IMAGECTRLVIEW, 0);
                        } else if (8 == old_vmode) {
                            act.ctmgr.clearSlideShow();
                            mHandler.requestEndInlineLayerEvent();
                        } else if (2 == old_vmode &&
                    		   0 == vmode) {
                            // When the page also changed this frame, requestChangeState has
                            // already run, so it is not repeated.
                            if (!changeState) {
                                act.vwmgr.requestChangeState(current_page);
                            }
                        } else if (5 == old_vmode &&
                    		   0 == vmode) {
                            mHandler.requestRetryShowVideo();
                            act.vwmgr.requestHideMenu();
                        } else if (4 == old_vmode &&
                    		   1 == vmode) {
                            act.vwmgr.requestHideMenu();
                        } else if (6 != vmode) {
                            if (10 == old_vmode) {
                                act.setScreenOrientation();
                            } else if (9 == old_vmode && 7 == vmode) {
                                act.vwmgr.requestStandardRequest(MGViewManager.MGVIEWMANAGER_REQUEST_HIDE_SILDE_PROGRESS, 0);
                            }
                        }
                        changeViewMode = true;
                    }
    
                    // In mode 0 native is polled for a simple pane. When the layer view uses
                    // events, the onload and wake handshakes run, and each step sets sleep to 0 so
                    // the next frame follows quickly.
                    if (vmode == 0) {
                        reqIID = nativeGetRequestSimpleView();
                        if (-1 != reqIID) {
                      		loadSimplePane(reqIID, false, false);
                        }
                        if (act.vwmgr.getLayerView().useLayerEvent()) {
	                        if (doOnloadEvent) {
	                        	// onloadイベントの発動
	                        	doOnloadEvent = false;
	                            act.vwmgr.getLayerView().onEvent(MGLayerView.LAYERVIEW_EVENTTYPE_ONLOAD, null);
	                            sleep = 0;
	                        }
	                        else if (!act.vwmgr.getLayerView().isCompletedOnload() && act.ntvmgr.nativeIsAvailableLayerOnload(current_page)) {
	                        	// onloadイベントの発動が必要
	                        	doOnloadEvent = true;
	                            sleep = 0;
	                        }
	                        if (doLayerViewWake) {
	                        	// LayerViewの起床発動
	                        	doLayerViewWake = false;
	                        	act.ntvmgr.nativeLayerViewWakeUp();
	                        	act.vwmgr.getLayerView().finishLayerViewWake();
	                            sleep = 0;
	                        }
	                        else if (!act.vwmgr.getLayerView().alreadyLayerViewWake()) {
	                        	// LayerViewの起床通知が必要
	                        	doLayerViewWake = true;
	                            sleep = 0;
	                        }
                        }
                    } else if (2 == vmode) {
                        reqIID = nativeGetRequestSimpleView();
                        if (-1 != reqIID) {
                            loadSimplePane(reqIID, false, false);
                        }
                    } else if (4 == vmode
                               || 1 == vmode) {
                        reqIID = nativeGetRequestWideView();
                        if (-1 != reqIID) {
                            loadWidePane(reqIID);
                        }
                    } else if (7 == vmode || 9 == vmode) {
                        reqIID = act.ntvmgr.nativeGetRequestSlideView();
                        if (-1 != reqIID) {
                            loadSlidePane(reqIID);
                        }
                    } else if (10 == vmode
                               || 11 == vmode
                               || 12 == vmode) {
                        reqIID = act.ntvmgr.nativeGetRequestIndexView();
                        if (-1 != reqIID) {
                            loadIndexPane(reqIID);
                        }
                    }
    
                    // Only after a page, mode or surface change is the streaming queue reordered.
                    // Example: current page 10, display mode 1 and reqIID 11 pass the allow check,
                    // so the file for page 11 moves forward; otherwise the current page is used.
                    if (act.mIsStreaming
                        && (changeState || changeViewMode || mIsChangeSurfaced)) {
                        if (vmode == 0) {
                            int loadpage = current_page;
                            if (checkAllowChangeDownloadFileOrderForSimplePane(reqIID)) {
                                loadpage = reqIID;
                            }
                            if (act.mIsLookInside
                            		&& act.ctmgr.getLookInsideType() == MGContentsManager.LookInsideType.PERMISSION_TYPE) {
                            	loadpage = act.pagemgr.convertLookInsideLoadPage(loadpage);
                            }

                            // File type 1 is used for large displays and 2 otherwise, matching the
                            // types loadSimplePane reads.
                            int type = 2;
                            if (mIsLargeDisplay) {
                                type = 1;
                            }
                            final String target = act.ctmgr
                                    .getContentFileNamefromPageNum(loadpage, type);
                            act.dlmgr.requestChangeDownloadFileOrder(
                                                 act.mContentID, target);
                        }
                    }
    
                    // Integer.MAX_VALUE from native means no frame is scheduled until some request
                    // calls requestDoProgress. A 0 is raised to 20 ms so the loop never spins
                    // without a delay.
                    if (Integer.MAX_VALUE != sleep) {
                        if (sleep == 0) {
                            sleep = 20;
                        }
                        mHandler.requestDoProgress(sleep, false);
                    }
                    mIsChangeSurfaced = false;
                } finally {
                    mGLThreadReentrantLock.unlock();
                }
            } finally {
                MgvGLSurfaceView.mUseReadLock.unlock();
            }
        }
    }

    /**
     * Main-looper handler. Each request method stores its arguments in fields and posts a message
     * code. Killing the pending message first merges repeated requests, so only the latest
     * arguments are used when the message runs.
     */
    public class GLHandler extends Handler {
        private int clickX;
        private int clickY;
        private int downX;
        private int downY;
        private int nowX;
        private int nowY;
        private int upX;
        private int upY;
        private int keyCode;
        private int changeMode;
        private int widepane_scale;
        private int video_x;
        private int video_y;
        private int video_w;
        private int video_h;
        private int video_playmode;
        private boolean is_currentpage_video;
        private boolean mIsControllable;
        private boolean is_inline_video;
        private String video_fname;
        private String subtitle_fname;
        private String browser_url;
        private String tel_url;
        private int browser_type;
        private int slide_num;
        private int slide_start_page;
        private int slide_effect;
        private boolean slide_fullscreen;
        private int slide_order;
        private int slide_interval;
        private int slide_duration;
        private int slide_playmode;
        private int map_id;
        private int singleTapX;
        private int singleTapY;
        private boolean need_retry_play_video = false;
        private int showTextPage = -1;
        
        public int STORE_REQUEST_TYPE_NONE = 0;
        public int STORE_REQUEST_TYPE_DETAIL = 1;
        public int STORE_REQUEST_TYPE_SERACH = 2;
        private EndFunction.EnqueteDlgInfo mEnqueteDlgInfo = null;
        private EndFunction.EndFunctionDlgInfo mEndFunctionDlgInfo = null;
        private String  mContentId = null;
        private int    mPage = -1;
        private String mPos = null;
        private int    mStoreRequestType = -1;
        private String mStoreRequestArg = null;
        private String mTweetMessage = null;
        private boolean mUpdateSeekBar = false;

        private boolean directDownload = false;

        public GLHandler(Looper looper) {
            super(looper);
        }

        public void send(int what, long delay) {
            Message msg = obtainMessage(what);
            sendMessageDelayed(msg, delay);
        }

        /**
         * Removes any queued message with this code, so repeated requests do not pile up.
         */
        public void kill(int what) {
            if (hasMessages(what)) {
                removeMessages(what);
            }
        }

        /**
         * Renders one frame by replacing any pending frame tick with requestRender. It is skipped
         * in view mode 6 unless forced, and needs API level 5 because only there is
         * RENDERMODE_WHEN_DIRTY set.
         */
        private void doProgress(boolean force) {
            if (force || 6 != vmode) {
                kill(1);
                if (Build.VERSION_CODES.ECLAIR <= Build.VERSION.SDK_INT) {
                    requestRender(); // API level5 only.
                }
            }
        }

        /**
         * The force flag lives in a field that message 1 reads, so if several calls are merged,
         * the last caller's flag wins.
         */
        public void requestDoProgress(int delay, boolean force) {
            forceDoProgress = force;

            kill(1);
            send(1, delay);
        }

        public void requestMouseDown(int x, int y) {
  		  downX = x;
  		  downY = y;

  		  kill(2);
  		  send(2, 0);
        }
	    
        public void requestMouseMove(int x, int y) {
  		  nowX = x;
  		  nowY = y;

  		  kill(3);
  		  send(3, 0);
        }
	    
        public void requestMouseUp(int x, int y) {
  		  upX = x;
  		  upY = y;

  		  kill(4);
  		  send(4, 0);
        }

        /**
         * A count of 1 sends message 7 and any other count sends message 8, which native receives
         * as different mouse events at the same point.
         */
        public void requestMouseClick(int x, int y, int count) {
  		  clickX = x;
  		  clickY = y;

  		  if (1 == count) {
  			  kill(7);
  			  send(7, 0);
  		  } else {
  			  kill(8);
  			  send(8, 0);
  		  }
        }
	    
        public void requestKeyUp(int key) {
  		  keyCode = key;
  		  kill(6);
  		  send(6, 0);
        }

        public void requestChangeViewMode(int mode) {
  		  changeMode = mode;
  		  kill(13);
  		  send(13, 0);
        }
	    
        /**
         * For codes that carry no arguments; the delay lets callers poll or defer, as case 28
         * does.
         */
        public void requestStandardRequest(int event, int delay) {
    	  kill(event);
    	  send(event, delay);
        }

        public void requestSetWidePaneScaling(int event, int scale) {
      	  widepane_scale = scale;
      	  kill(event);
      	  send(event, 0);
          }
	    
        /**
         * Inline form: the rectangle is in native coordinates and is converted to display
         * coordinates only when the video activity starts.
         */
        public void requestShowVideo(int vx, int vy, int vw, int vh, boolean isCurrentPage,
        		boolean isControllable, String video) {
      	  video_x = vx;
      	  video_y = vy;
      	  video_w = vw;
      	  video_h = vh;
      	  is_currentpage_video = isCurrentPage;
      	  
      	  mIsControllable = isControllable;
      	  video_fname = video;
      	  is_inline_video = true;
      	  kill(29);
      	  send(29, 0);
        }
      
        public void requestShowVideo(String video, String subtitle, int playmode) {
      	  video_fname = video;
      	  subtitle_fname = subtitle;
      	  video_playmode = playmode;
      	  is_inline_video = false;

      	  kill(29);
      	  send(29, 0);
          }
      
        /**
         * Re-posts message 29 only when case 29 deferred playback in view mode 1. The renderer
         * calls this on the mode 5 to 0 transition.
         */
        public void requestRetryShowVideo() {
      	  if (need_retry_play_video) {
      		  send(29, 0L);
      	  }
        }
        public void requestSetSlideContent(int slide_count, int start_page,
        		int effect, boolean use_fullscreen, int order, 
        		int interval, int duration, int play_mode) {
     		  slide_num = slide_count;
     		  slide_start_page = start_page;
      	  slide_effect = effect;
      	  slide_fullscreen = use_fullscreen;
      	  slide_order = order;
      	  slide_interval = interval;
      	  slide_duration = duration;
      	  
      	  slide_playmode = play_mode;
      	  
      	  kill(31);
      	  send(31, 0);
        }
      
        public void requestBrowserSetLocation(String url, int type) {
      	  if ((-1 != url.indexOf("http://")) || (-1 != url.indexOf("https://"))) {
	      	  browser_url = url;
	      	  browser_type = type;
	      	  
	      	  kill(30);
	      	  send(30, 0);
        	  }
          }

        public void requestShowMap(int id) {
      	  map_id = id;
      	  
      	  kill(33);
      	  send(33, 0);
          }

        public void requestDial(String tel) {
      	  tel_url = tel;
      	  
      	  kill(34);
      	  send(34, 0);
        }

        public void requestDispatchSingleTap(int x, int y, int delay) {
      	  singleTapX = x;
      	  singleTapY = y;
      	  kill(39);
      	  send(39, delay);
        }

        public void requestShowEndFunctionDialog(
            EndFunction.EndFunctionDlgInfo endInfo, EndFunction.EnqueteDlgInfo enqInfo) {
            mEndFunctionDlgInfo = endInfo;
            mEnqueteDlgInfo = enqInfo;
            kill(40);
            send(40, 0);
        }

        public void requestShowFirstFunctionDialog(EndFunction.EnqueteDlgInfo enqInfo) {
            mEnqueteDlgInfo = enqInfo;
            kill(41);
            send(41, 0);
        }
        
        public void requestLoadContent(String contentId, String pos){
      	  mContentId = contentId;
      	  mPos = pos;
      	  kill(44);
      	  send(44, 0);
        }
        
        public void requestStartStore(int requestType, String str){
      	  mStoreRequestType = requestType; 
      	  mStoreRequestArg = str;
      	  kill(45);
      	  send(45, 0);
        }
        
        public void requestStartTweet(String message){
      	  mTweetMessage = message;
      	  kill(46);
      	  send(46, 0);
        }
        
        public void requestGotoSpecificPage(int page, boolean updateSeekBar){
      	  mPage = page;
      	  mUpdateSeekBar = updateSeekBar;
      	  kill(47);
      	  send(47, 0);
        }

        /**
         * Called from onKeyUp in slide modes. It hides the slide controls, asks for mode 8 through
         * message 13, and resets the page tracker so the next frame re-announces the page.
         */
        public void requestEndSlideShow(){ 
            act.vwmgr.requestHideSlideCtr(true);
        	act.mGLView.mHandler.requestChangeViewMode(8);
        	act.mGLView.mHandler.requestEndInlineLayerEvent();
        }
        /**
         * Setting lastCurrentPage to -1 makes the next frame see a page change, which runs
         * requestChangeState and hides the menu. That restores the page UI after a layer action is
         * cancelled.
         */
        public void requestEndInlineLayerEvent(){ 
        	lastCurrentPage = LASTCURRENTPAGE_INIT_VALUE;
        	requestDoProgress(0, false);
        }
        
        /**
         * The flag is kept in a field because message 50 reads it later. A second request before
         * dispatch replaces the first.
         */
        public void requestShowContentBuyDlg(boolean directDownload) {
            this.directDownload = directDownload;
            kill(50);
            send(50, 0);
        }

        /**
         * Same lock order as the renderer. A message that arrives while native is finalized or a
         * content switch is in progress is consumed and lost, not deferred.
         */
        @Override
        public void handleMessage(Message msg) {
        	MgvGLSurfaceView.mUseReadLock.lock();
        	try{
	        	if (!mUseTimer.get()) {
	                return;
	            }
	        	
	        	if (mDoPrepareOpenNextContent.get()) {
                    return;
                }
	
	            mGLThreadReentrantLock.lock();
	            try{
	            	switch (msg.what) {
					case 2:
						nativeSetMouseEvent(2, downX, downY);
						doProgress(false);
						break;
					case 3:
						nativeSetMouseEvent(3, nowX, nowY);
						doProgress(false);
						break;
					case 4:
						nativeSetMouseEvent(4, upX, upY);
						// After a drag ends, the seek bar is synced to the page native is now on.
						int page_num = MGNativeManager.getCurrentPage();
						act.vwmgr.getViewMenu().updateSeekBar(page_num);
						
						doProgress(false);
						break;
					case 6:
						MGNativeManager.nativeSetKeyEvent(6, SLIM.getNF3KeyCode(keyCode));
						doProgress(false);
						break;
					case 7:
						nativeSetMouseEvent(7, clickX, clickY);
						doProgress(false);
						break;
					case 8:
						nativeSetMouseEvent(8, clickX, clickY);
						doProgress(false);
						break;
					// Frame tick. Page-change handling here uses lastCurrentPageGLHandler,
					// separate from the renderer's lastCurrentPage, so main-thread dialogs and the
					// seek bar react once per page. The end dialog closes when leaving the logical
					// tail page, and the enquete when leaving the logical head page.
					case 1:
						doProgress(forceDoProgress);
						
						int currentPage = act.ntvmgr.getCurrentPage();
						if (currentPage != lastCurrentPageGLHandler) {
							lastCurrentPageGLHandler = currentPage;

							if (!act.pagemgr.isLogicalTailPage(currentPage, nativeGetDisplayMode()) && (mEndFunctionDlg != null) && mEndFunctionDlg.canDismiss() && mEndFunctionDlg.isShowing()){
								// dismiss end function
								mEndFunctionDlg.dismiss();
								mEndFunctionDlg = null;
							}
							if (!act.pagemgr.isLogicalHeadPage(currentPage, nativeGetDisplayMode()) && (mEnqueteDlg != null) && mEnqueteDlg.canDismiss() && mEnqueteDlg.isShowing()){
								// dismiss end enquete
								mEnqueteDlg.dismiss();
								mEnqueteDlg = null;
							}
						    showContentBuyDlgIfNecessary(currentPage);
							act.vwmgr.getViewMenu().updateSeekBar(currentPage);
						}
						break;
					case 9:
						doProgress(false);
						break;
					case 28:

						// Panes are cleaned only when no loader is running. Otherwise the request
						// is retried every 50 ms until the load finishes.
						if (cleanUpAllPane()) {
							doProgress(false);
						} else {
							requestStandardRequest(28, 50);
						}
						break;
					case 13:
				   		// Before mode 6 the resume page is saved and link history cleared. Mode 10
				   		// forces portrait. The frame is forced only if native accepts the new
				   		// mode.
				   		if (6 == changeMode) {
				   			if (act.ctmgr.isSetContent()) {
				   				setResumePage(act.ntvmgr.getCurrentPage());
				   				act.ctmgr.clearLinkHistory();
				   			}
				   			
				   			// ページめくりの差し替えで動画がある場合、
				   			// layerViewをwait
				   			act.vwmgr.getLayerView().waitLoadingDone();
				   		}else if (10 == changeMode) {
				   			act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				   		}
				   		
				   		if (act.ntvmgr.setViewMode(changeMode)) {
				   			doProgress(true);
				   		}
						break;
					case 14:
						setContents();
						break;
					// Restores a text page captured in surfaceChanged. Example: showTextPage 4
					// shown in landscape and rotated to portrait is even, so native moves to page
					// 3 and the right web view shows page 3. In landscape an even page goes to the
					// left view and an odd one to the right.
					case 19:
						act.vwmgr.onResize();
						
			       		if (null != act.ctmgr && act.ctmgr.isSetContent()) {
			       			//横表示のまま縦に切り替わる場合は元のページを表示
			       			if (showTextPage > 0 && act.getDisplayWidth() < act.getDisplayHeight() && showTextPage % 2 == 0){
			       				act.ntvmgr.setCurrentPage(showTextPage -1 );
			       			}
			       			int nowCurrent = act.ntvmgr.getCurrentPage();
			       			act.vwmgr.getLayerView().changeState(nowCurrent);
			       			
			       			//テキストページが表示されていたとき、現在のページがテキスト表示ページだった場合。
			       			if (showTextPage > 0){
			       				if (act.getDisplayWidth() < act.getDisplayHeight()){
			          				act.vwmgr.getWebViewR().setLocation(showTextPage - 1);
			          				act.vwmgr.getWebViewR().setVisible(true);
				       			}else{
				       				if (showTextPage % 2 == 0){
					    				act.vwmgr.getWebViewL().setLocation(showTextPage - 1);
					    				act.vwmgr.getWebViewL().setVisible(true);
				       				}else{
					    				act.vwmgr.getWebViewR().setLocation(showTextPage - 1);
					    				act.vwmgr.getWebViewR().setVisible(true);
				       				}
				       			}
			       			}
			       			// Reset so a later resize without a visible text page does not reopen
			       			// one.
			       			showTextPage = -1;
			            }
						break;
					case 35:
						act.ctmgr.initContents();
						act.initSubView();
						break;
					case 25:
						act.ntvmgr.finishWidePaneScaling(widepane_scale);
						doProgress(false);
						break;
					case 24:
						act.ntvmgr.setWidePaneScaling(widepane_scale);
						doProgress(false);
						break;
					case 23:
						act.ntvmgr.startWidePaneScaling(widepane_scale);
						doProgress(false);
						break;
					case 26:
						act.ntvmgr.nativeSimpleViewScrollLeft();
						int page_l = act.ntvmgr.getCurrentPage();
						act.vwmgr.getViewMenu().updateSeekBar(page_l);
						
						doProgress(false);
						break;
					case 27:
						act.ntvmgr.nativeSimpleViewScrollRight();
						int page_r = act.ntvmgr.getCurrentPage();
						act.vwmgr.getViewMenu().updateSeekBar(page_r);
						
						doProgress(false);
						break;
					case 31:

						// Hands the slide parameters stored by requestSetSlideContent to native,
						// then shows the slide controls and the progress bar.
						act.ntvmgr.nativeSetSlideContent(slide_num,
									slide_start_page, slide_effect, 
                            		slide_fullscreen, slide_order,
									slide_interval, slide_duration,
									slide_playmode);						
						act.vwmgr.requestShowSlideCtr(true);
						act.vwmgr.requestStandardRequest(MGViewManager.MGVIEWMANAGER_REQUEST_SHOW_SILDE_PROGRESS, 0);
						doProgress(false);
						break;
					case 30:
						// browser_type 0 opens the internal web activity, 2 the mini browser, and
						// any other value the external browser after a confirmation dialog.
						if (0 == browser_type) {
							startInternalBrowserActivity();
						}
						else if (2 == browser_type) {
							startInlineBrowserActivity();
						}
						else {
							startExternalBrowserActivity();
						}
						doProgress(false);
						break;
					case 29:

						// In view mode 1 the video is not started. A double-click event is sent to
						// native at the video's display position, and need_retry_play_video makes
						// the later mode change re-post this message.
						if (1 == vmode) {

							need_retry_play_video = true;
							final int dx = act.ntvmgr.nativeTransformXCoordinateNative2Display(video_x);
							final int dy = act.ntvmgr.nativeTransformYCoordinateNative2Display(video_y);
							nativeSetMouseEvent(8, dx, dy);
						} else {
							act.vwmgr.requestHideMenu();
							startVideoActivity();
							need_retry_play_video = false;
						}
						doProgress(false);
						break;
					case 33:
						startMapViewActivity();
						doProgress(false);
						break;
						
					case 34:
						startDialActivity();
						doProgress(false);
						break;
					// Posted from onSurfaceChanged once the orientation settles after
					// requestResume.
					case 32:
						act.onPause();
						break;
					case 38:
						startPreferenceActivity();
						doProgress(false);
						break;
					// Builds an ACTION_UP event at the stored point. If the layer view does not
					// consume it and native finds no target page (-1), the message re-posts itself
					// with no delay and retries on the next pass.
					case 39:
						// 通常のシングルタップ時の処理
						final MotionEvent ev = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), 
								MotionEvent.ACTION_UP, singleTapX, singleTapY, 0);
						if (!act.vwmgr.getLayerView().onSingleTapConfirmed(ev)) {
							final int native_page = act.ntvmgr.nativeGetEventTargetPage((int)ev.getX());
							if (-1 == native_page) {
								requestDispatchSingleTap(singleTapX, singleTapY, 0);
							}
						}
						break;
					case 40:

					    // The dialog is built only once per info pair. While the online contents
					    // list is still arriving, an observer waits for its last page, removes
					    // itself, and re-posts this request, so the dialog is not shown now.
					    if (mEndFunctionDlg == null && mEndFunctionDlgInfo != null && mEnqueteDlgInfo != null) {
					        if (act.ctmgr.isStartupOnlineContentsList()) {
					            act.ctmgr.addObserver(new Observer() {
                                    public void update(Observable arg0, Object arg1) {
			                        	ObserverNotificationInfo info = (ObserverNotificationInfo) arg1;
			                        	final ObserverNotificationInfo.ObserverType obsType = info.mObserverType;
			                        	if (obsType == ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
			                        		if (info.mContentsListReceivedInfo.mIsLastPageReceived) {
			            			        	act.ctmgr.deleteObserver(this);

	                                            // post経由で表示を行う。
	                                            mHandler.post(new Runnable() {
	                                                public void run() {
			    									mHandler.requestShowEndFunctionDialog(
		                                                    mEndFunctionDlgInfo, mEnqueteDlgInfo);
	                                                }
	                                            });
	                                        }
	                                    }
                                    }
                                });
					            break;
					        }
					        else {
						        String deviceId = ((PBApplication)act.getApplication()).getDeviceId_2();
						        
						        final MGAccountManager accountManager = ((PBApplication)act.getApplication()).getAccountManager();
						        
						        mEndFunctionDlg = new EndFunction(act, act.ctmgr.getContentInfo(), true, 
							            mRequestInterface, act.dbmgr, act.ctmgr, act.dlsmgr, act.flmgr, act.dlmgr,
							            act.syncmgr, accountManager, act.mNetworkConnection, mEndFunctionDlgInfo, mEnqueteDlgInfo, deviceId);
						        mEndFunctionDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
						            public void onCancel(DialogInterface dialog) {
		                                act.vwmgr.requestShowMenu();
						                mEndFunctionDlg = null;
						            }
						        });
						        // Clearing the infos makes a later message 40 reuse the existing
						        // dialog instead of building another.
						        mEndFunctionDlgInfo = null;
						        mEnqueteDlgInfo = null;
					        }
					    }

						if (mEndFunctionDlg != null && !mEndFunctionDlg.isShowing()) {
						    mEndFunctionDlg.show();
						    // A frame is requested right after showing so the view behind the
						    // dialog is redrawn.
						    mHandler.requestDoProgress(0, false);   // force action.
						}
						break;

                    case 41:

                        // Built only when no enquete dialog exists and an info is pending. The
                        // info is consumed so a repeat only re-shows the same dialog.
                        if (null == mEnqueteDlg && mEnqueteDlgInfo != null) {

                            mEnqueteDlg = new EndFunction.Enquete(act, mRequestInterface, mEnqueteDlgInfo, true);
                            mEnqueteDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    mEnqueteDlg = null;
                                }
                            });
                            mEnqueteDlgInfo = null;
                        }

                        if (!mEnqueteDlg.isShowing()) {
                            mEnqueteDlg.show();
                        }
                        break;

                    case 44:
    					this.startLoadContent();
    					break;
    					
    				case 45:
    					this.startStore();
    					break;
    					
    				case 47:
    					//同じページの再指定は無視する
    					if (mPage != lastCurrentPageGLHandler){
    						showContentBuyDlgIfNecessary(mPage);
                            // Set before the page changes so the next frame tick does not run the
                            // page-change dialog and seek-bar handling a second time for this
                            // page.
                            lastCurrentPageGLHandler = mPage;
        					act.ntvmgr.setCurrentPage(mPage);
        					// Jumping to a page forces view mode 0. changeMode is updated only if
        					// native accepts the switch.
        					if (vmode != 0)
            					if (act.ntvmgr.setViewMode(0))
            						changeMode = 0;
        					if (mUpdateSeekBar){
        						act.vwmgr.getViewMenu().updateSeekBar(mPage);
        					}
        					doProgress(false);
    					}
    					break;
    					
    				// Destroys and rebuilds the whole native viewer; see startMgvRestart.
    				case 48:
    					startMgvRestart();
    					break;
    					
    				case 50:
                        startShowContentBuyDlg(this.directDownload);
                        break;

                    default:
                        break;
                }
                } finally {
                    mGLThreadReentrantLock.unlock();
                }
            } finally {
            	MgvGLSurfaceView.mUseReadLock.unlock();
            }
        }

        /**
         * Written by requestDoProgress and read when message 1 is handled.
         */
        private boolean forceDoProgress;

        private void showContentBuyDlgIfNecessary(int currentPage) {
        }

        /**
         * Acts only when neither buy dialog is showing. One cached dialog exists per
         * directDownload value; each is built on first use and reused after that.
         */
        private void startShowContentBuyDlg(boolean directDownload) {
            if ((null == mContentBuyDlgUseDirectDownload
                    || !mContentBuyDlgUseDirectDownload.isShowing())
                    && (null == mContentBuyDlgUnuseDirectDownload
                            || !mContentBuyDlgUnuseDirectDownload.isShowing())) {
                if (directDownload) {
                    if (null == mContentBuyDlgUseDirectDownload) {
                        mContentBuyDlgUseDirectDownload = new ContentBuyDlg(
                                act, act.mContentID, true, act.ctmgr,
                                act.dlmgr, act.dlsmgr, act.flmgr,
                                act.dbmgr, act.syncmgr, act.mNetworkConnection, act.mGLView.mContentBuyRequestIf,
                                directDownload);
                    }
                    if (mContentBuyDlgUseDirectDownload != null) {
                        mContentBuyDlgUseDirectDownload.show();
                    }
                } else {
                    if (null == mContentBuyDlgUnuseDirectDownload) {
                        mContentBuyDlgUnuseDirectDownload = new ContentBuyDlg(
                                act, act.mContentID, true, act.ctmgr,
                                act.dlmgr, act.dlsmgr, act.flmgr,
                                act.dbmgr, act.syncmgr, act.mNetworkConnection, act.mGLView.mContentBuyRequestIf,
                                directDownload);
                    }
                    if (mContentBuyDlgUnuseDirectDownload != null) {
                        mContentBuyDlgUnuseDirectDownload.show();
                    }
                }
             }
        }

        private void startVideoActivity() {
            Intent intent = null;
            int req_code = 0;

            if (is_inline_video) {
                int dx = act.ntvmgr.nativeTransformXCoordinateNative2Display(video_x);
                // A video on the other page of a spread is shifted by half the simple view width.
                // Example: dx 100 with width 1600 becomes 900.
                if (!is_currentpage_video) {
                    dx += act.ntvmgr.nativeGetSimpleViewWidth() / 2;
                }
                int dy = act.ntvmgr.nativeTransformYCoordinateNative2Display(video_y);
                int dw = act.ntvmgr.nativeTransformWHCoordinateNative2Display(video_w);
                int dh = act.ntvmgr.nativeTransformWHCoordinateNative2Display(video_h);
                req_code = 1;
                // Keeps the GL surface running while the child activity is on top. onResume sets
                // the flag back to true.
                mUseGLPause = false;
                intent = new Intent(act, MGInlineVideoActivity.class);

                intent.putExtra("inline", true);

                intent.putExtra("x_pos", dx);
                intent.putExtra("y_pos", dy);
                intent.putExtra("width", dw);
                intent.putExtra("height", dh);
                intent.putExtra("controllable", mIsControllable);
            } else {
                req_code = 2;
                intent = new Intent(act, MGVideoActivity.class);
            }

            // video_playmode and subtitle_fname are sent for inline videos too; they hold whatever
            // the last full-screen request stored.
            intent.putExtra("fname", video_fname);
            intent.putExtra("playmode", video_playmode);
            if (subtitle_fname != null) {
                intent.putExtra("subtitle_fname", subtitle_fname);
            }
            // Request code 1 is used for inline and 2 for full screen, so the activity can tell
            // the results apart.
            act.startActivityForResult(intent, req_code);

            video_fname = null;
            subtitle_fname = null;
        }

        private void startInlineBrowserActivity() {
            Intent intent = new Intent(act, MGMiniBrowserActivity.class);
            intent.putExtra("url", browser_url);
            // Same reason as for video: the surface is not paused for this activity, and the next
            // onResume restores the flag.
            mUseGLPause = false;
            act.startActivity(intent);
            browser_url = null;
        }

        private void startInternalBrowserActivity() {
            Intent intent = new Intent(act, MGDefaultWebActivityForMGViewer.class);
            intent.setData(Uri.parse(browser_url));
            mUseGLPause = false;

            Bundle bundle = new Bundle();
            bundle.putBoolean("fullscreen", true);
            intent.putExtra("extra", bundle);

            act.startActivity(intent);
            browser_url = null;
        }

        /**
         * The URL is opened only if the user confirms. Cancel, No, or a dialog that could not be
         * shown (null) all end the inline layer event so the page UI returns.
         */
        private void startExternalBrowserActivity() {
            MGDialogManager.TwinBtnAlertDlgListenerWithCancel listener
                = new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
                public void onCancel() {
                    OnClick(false);
                }

                public void OnClick(boolean result) {
                    if (result) {
                        Intent intent = null;
                        intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(browser_url));
                        act.startActivity(intent);
                    }
                    else {
                        mHandler.requestEndInlineLayerEvent();
                    }
                    browser_url = null;
                }
            };
            AlertDialog dlg
                = MGDialogManager.showTwinBtnAlertDlg(act,
                    String.format(act.getString(R.string.reader_move_other_confirm), 
                    act.getString(R.string.reader_move_other_confirm_browser)),
                    act.getString(R.string.reader_ok),
                    act.getString(R.string.reader_cancel), true, listener);
            if (dlg == null) {
                listener.onCancel();
            }
        }

        /**
         * The map data is the encrypted "map" JSON file of the content. It must exist and pass the
         * checksum, and is decrypted and passed as a string with the map id. Any failure or
         * IOException starts nothing.
         */
        private void startMapViewActivity() {
            ContentsInfo info = null;
            info =  act.ctmgr.getContentInfo();
            if (info != null) {
                    String fullpath = act.ctmgr.getContentsFileFullPath(
                            "map" + info.mJsonSuffix, false);
                    if (act.flmgr.existFile(fullpath)) {
                        if (act.checkSumWithError(fullpath)) {
                            try {
                                Intent intent = new Intent(act,
                                        MGMapViewActivity.class);
                                intent.putExtra("id", this.map_id);

                                byte[] enc_map_buf = act.flmgr
                                        .loadStorage(fullpath);
                                byte[] map_buf = act.ntvmgr
                                        .DecryptContentData(enc_map_buf);
                                // new String(byte[]) decodes with the platform default charset.
                                intent.putExtra("mapdata", new String(map_buf));

                                act.startActivityForResult(intent, 4);
                            } catch (IOException e) {
        					}
                        }
                    }
            }
        }

        /**
         * ACTION_DIAL only opens the dialer with the number filled in and places no call. The
         * confirm and cancel handling match the external browser.
         */
        private void startDialActivity() {
            MGDialogManager.TwinBtnAlertDlgListenerWithCancel listener
                = new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
                public void onCancel() {
                    OnClick(false);
                }

                public void OnClick(boolean result) {
                    if (result) {
                        Intent intent = new Intent(Intent.ACTION_DIAL,
                                Uri.parse(tel_url));
                        act.startActivity(intent);
                    }
                    else {
                        mHandler.requestEndInlineLayerEvent();
                    }
                    tel_url = null;
                }
            };
            AlertDialog dlg
                = MGDialogManager.showTwinBtnAlertDlg(act,
                    String.format(act.getString(R.string.reader_move_other_confirm), 
                    act.getString(R.string.reader_move_other_confirm_phone)),
                    act.getString(R.string.reader_ok),
                    act.getString(R.string.reader_cancel), true, listener);
            if (dlg == null) {
                listener.onCancel();
            }
        }

        private void startPreferenceActivity() {
            // The settings activity is shown over the viewer without pausing the GL surface.
            setUseGLPause(false);
            Intent intent = new Intent();
            intent.setClass     (act, SettingViewerActivity.class);
            intent.putExtra     ("data", R.xml.setting_comic_top);
            intent.putExtra     ("asDialog", true);
            intent.putExtra     ("SHOW_SOUND_SETTINGS", act.sndmgr.isAlreadyRequest());

            SettingViewerActivity.setActivity(act);

            act.startActivity(intent);
        }
        
        private void startLoadContent(){
            
            MGDialogManager.TwinBtnAlertDlgListenerWithCancel listener
            = new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
                public void onCancel() {
                    OnClick(false);
                }  
                public void OnClick(boolean result) {
                    if (result) {
                        prepareMoveOtherContent();
                        //URL:com-access-view:///{contentID}?page={pos}
                        StringBuilder strBuilder = new StringBuilder();
                        strBuilder.append("com-access-view:///");
                        strBuilder.append(mContentId);
                        if(mPos != null){
        	                strBuilder.append("?page=");
        	                strBuilder.append(mPos);
                        }
                        
                        //本の表示用のActivityを起動
                        Intent intent = ToMainActivityAndOtherTranslatorActivity.createIntent(act, strBuilder.toString());
                        act.startActivity(intent);
                    }
                    else {
                        mHandler.requestEndInlineLayerEvent();
                    }
                    mContentId = null;
                    mPos = null;
                }
            };
            AlertDialog dlg = MGDialogManager.showTwinBtnAlertDlg(act,
                    String.format(act.getString(R.string.reader_move_other_confirm),   
                    act.getString(R.string.reader_move_other_confirm_content)),
                    act.getString(R.string.reader_ok),
                    act.getString(R.string.reader_cancel), true, listener);
            
            if(dlg == null){
            	listener.onCancel();
            }
            
       }
        
        private void startStore(){
        	 
        	 MGDialogManager.TwinBtnAlertDlgListenerWithCancel listener
        	 = new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
        		 public void onCancel() {
        			 OnClick(false);
        		 }  
        		 public void OnClick(boolean result) {
        			 if (result) {
        				 
        				 StringBuilder strBuilder = new StringBuilder();
        				 strBuilder.append("com-access-store://");
    					 if(mStoreRequestType == STORE_REQUEST_TYPE_DETAIL){
    						 strBuilder.append("?id=");
    						 strBuilder.append(mStoreRequestArg);
    					 }else if(mStoreRequestType == STORE_REQUEST_TYPE_SERACH){
    						 strBuilder.append("?search=");
    						 strBuilder.append(mStoreRequestArg);
    					 }
        				 
           				Intent intent = ToMainActivityAndOtherTranslatorActivity.createIntent(act, strBuilder.toString());
           				act.startActivity(intent);
        			 }
        			 else {
        				 mHandler.requestEndInlineLayerEvent();
        			 }
        			 mStoreRequestType = -1;
        			 mStoreRequestArg = null;
        		 }
        	 };
        	 AlertDialog dlg = MGDialogManager.showTwinBtnAlertDlg(act,
        			 String.format(act.getString(R.string.reader_move_other_confirm),   
        					 act.getString(R.string.reader_move_other_confirm_store)),
        					 act.getString(R.string.reader_ok),
        					 act.getString(R.string.reader_cancel), true, listener);
        	 
        	 if(dlg == null){
        		 listener.onCancel();
        	 }
        	 
        }
        
        /**
         * Full native restart behind a fading dummy layer and a progress dialog. After a 250 ms
         * fade, teardown runs on the GL thread under the write and GL locks; re-init is posted to
         * the main thread, setContents is queued, and the UI is unblocked 400 ms later.
         */
        private void startMgvRestart() {
            final MGDialogManager dlgMgr = new MGDialogManager(act);

            // block queued events
            mHandler.post(new Runnable() {
                public void run() {
                    // disable UI
                    dlgMgr.showProgressDlg(null,
                            act.getString(R.string.MSG_MODE_CHANGING), false);
                    
                    // show dummy layer
                    act.mDummyView.setVisibility(View.VISIBLE);

                    final AlphaAnimation anime = new AlphaAnimation(0, 1);
                    anime.setDuration(FADE_ANIMATION_DURATION_MGV_RESTART);
                    anime.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation animation) {}
                        public void onAnimationRepeat(Animation animation) {}

                        public void onAnimationEnd(Animation animation) {
                            // キュー入りしたイベントはGLThreadが処理するため、ダミーレイヤーのアニメーション終了後に実行
                            queueEvent(new Runnable() {
                                public void run() {
                                    // GL resources finalize
                                    // GLViewPaneとActivityの取り扱いのタイミング差分を吸収する
                                    mUseWriteLock.lock();
                                    // Holding the write lock keeps renderer, handler and loader
                                    // entries from running while native is finalized here.
                                    mGLThreadReentrantLock.lock();
                                    try {
                                        setResumePage(act.ntvmgr.getCurrentPage());
                                        finishStreamingObservers();
                                        clearThread();
                                        finishMGV();

                                        // drain message queue
                                        mHandler.post(new Runnable() {
                                            public void run() {
                                                // GL resources initialize
                                                mUseWriteLock.lock();
                                                mGLThreadReentrantLock.lock();
                                                try {
                                                    initMGV();
                                                    act.requestSyncPreference();
                                                    // Message 14 runs setContents after this runnable
                                                    // has released both locks, so native gets the
                                                    // content again once re-init is done.
                                                    mHandler.requestStandardRequest(14, 0);
                                                    createThread();

                                                    mHandler.postDelayed(new Runnable() {
                                                        public void run() {
                                                            // hide dummy layer
                                                            act.mDummyView.clearAnimation();
                                                            act.mDummyView.setVisibility(View.GONE);
                                
                                                            // enable UI
                                                            dlgMgr.closeProgressDlg();
                                                        }
                                                    }, END_RESTART_MODE_DELAY_MGV_RESTART);
                                                } finally {
                                                    mGLThreadReentrantLock.unlock();
                                                    mUseWriteLock.unlock();
                                                }
                                            }
                                        });
                                    } finally {
                                        mGLThreadReentrantLock.unlock();
                                        mUseWriteLock.unlock();
                                    }
                                }
                            });
                        }
                    });
                    act.mDummyView.startAnimation(anime);
                }
            });
        }
    }

    /**
     * Holds at most one pending streaming load. setData replaces it unless it is the same request.
     * onChanged acts only once that file is downloaded and no content switch is in progress.
     */
    private final class StreamingDataSetObserver extends DataSetObserver {
        private String mTarget = null;
        private int mPage = -1;
        private int mLoadResource = -1;

        public StreamingDataSetObserver() {
            super();
        }

        public synchronized void setData(
            String target, int page, int loadResource) {
            // An identical request keeps its fields as they are; any difference overwrites the
            // single pending slot.
            if (mPage != page
                || null == mTarget
                || !mTarget.equals(target)
                || mLoadResource != loadResource) {
                mTarget = new String(target);
                mPage = page;
                mLoadResource = loadResource;
            }
        }

        public synchronized void onChanged() {
            if (null != mTarget
                && mPage != -1
                && mLoadResource != -1
                && !mDoPrepareOpenNextContent.get()
                && act.checkDownloaded(mTarget)) {
                mUseReadLock.lock();
                try {
                    if (!mUseTimer.get()) {
                        return;
                    }

                    // Only the wide-pane resource needs a native notification. Simple, slide and
                    // index resources are reloaded on a later frame, when native requests them
                    // again and the file now exists.
                    switch (mLoadResource) {
                    case 0:
                        break;
                    case 1:
                        act.ntvmgr.notifyUpdateWidePane(mPage);
                        break;
                    case 3:
                        break;
                    case 4:
                    case 5:
                        break;
                    default:
                        break;
                    }

                    // The slot is cleared before message 9 asks for a frame 50 ms later, so the
                    // same download event does not fire twice.
                    mTarget = null;
                    mPage = -1;
                    mLoadResource = -1;
                    mHandler.requestStandardRequest(9, 50);
                } finally {
                    mUseReadLock.unlock();
                }
            }
        }
    }

    /**
     * ロック条件を設定するためのロックオブジェクト(読み書きロック)
     */
    private static final ReadWriteLock mReadWriteLock =
        new ReentrantReadWriteLock();

    /**
     * ロック条件を設定するためのロックオブジェクト(読取り用ロック:使用時に説明する)
     */
    private static final Lock mUseReadLock = mReadWriteLock.readLock();

    /**
     * ロック条件を設定するためのロックオブジェクト(書込み用ロック:使用時に説明する)
     */
    private static final Lock mUseWriteLock = mReadWriteLock.writeLock();

    @Override
    protected void onDetachedFromWindow() {
        // finishMGV is a no-op if native was already finalized, for example by
        // prepareMoveOtherContent.
        Log.i("PUBLIS", "MgvGLSurfaceView.onDetachedFromWindow");
        finishMGV();
        super.onDetachedFromWindow();
    }

    public void onPause() {
        Log.i("PUBLIS", "MgvGLSurfaceView.onPause");

        // Streaming observers are unregistered on every pause, and onResume registers new ones
        // when streaming.
        finishStreamingObservers();

        // Skipped while a child activity started by this viewer is on top, so GL state and loaders
        // survive that round trip.
        if (mUseGLPause) {
            onPauseSurface();
        }
        try {
            Config.getInstance().PWrite();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void onResume() {
        Log.i("PUBLIS", "MgvGLSurfaceView.onResume");

        if (mUseGLPause) {
            onResumeSurface();
        }

        // After the first resume, the page tracker is reset so the next frame re-sends the page
        // state to the view manager.
        if (act.checkAlreadyPassedFirstOnResume()) {
            lastCurrentPage = LASTCURRENTPAGE_INIT_VALUE;
        }

        //　フラグをON
        mUseGLPause = true;

        if (act.mIsStreaming) {
            setupStreamingObservers();
        }

        // Dialogs shown over the viewer are forwarded the resume so they can refresh.
        if (null != mEndFunctionDlg) {
            mEndFunctionDlg.onResume();
        }

        if (null != mEnqueteDlg) {
            mEnqueteDlg.onResume();
        }

        if (null != mContentBuyDlgUseDirectDownload) {
            mContentBuyDlgUseDirectDownload.onResume();
        }

        if (null != mContentBuyDlgUnuseDirectDownload) {
            mContentBuyDlgUnuseDirectDownload.onResume();
        }
    }

    /**
     * The loader executor is stopped and drained before the GL thread is paused.
     */
    private void onPauseSurface() {
        clearThread();
        super.onPause();
    }

    private void onResumeSurface() {
        // The executor is created before frames start because addAndStartLoader uses
        // mLoaderExecutor. In the shown code it is first created here through onResume, since
        // mUseGLPause starts as true.
        createThread();
        super.onResume();
    }

    /**
     * Serializes native calls between the GL thread, the main-thread handler and the restart
     * sequence.
     */
    final private ReentrantLock mGLThreadReentrantLock = new ReentrantLock();
    /**
     * Guards creating, using and shutting down mLoaderExecutor, so a loader is never submitted to
     * an executor that is being replaced.
     */
    final private ReentrantLock mLoaderExecutorReentrantLock = new ReentrantLock();

    /**
     * onPause 
     */
    public void onPauseForce() {
        // Works opposite to onPause: it pauses only when the normal pause would be skipped, then
        // sets the flag so a later normal resume restores the surface.
        if (!mUseGLPause) {
            onPauseSurface();
            mUseGLPause = true;
        }
    }

    public void onResumeForce() {

        // Reverse of onPauseForce: resumes only when the flag is set, then clears it so the next
        // onPause skips the GL pause.
        if (mUseGLPause) {
            onResumeSurface();
            mUseGLPause = false;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        super.surfaceChanged(holder, format, w, h);

        // Notes which web view was showing a text page, by its my_page, and hides it. Message 19
        // then uses showTextPage to show it again after the resize.
        if (act.ctmgr != null && act.ctmgr.isSetContent()) {
            if (act.vwmgr.hasWebViewL() && act.vwmgr.getWebViewL().isShown()){
                act.vwmgr.getWebViewL().setInvisible(false);
                mHandler.showTextPage = act.vwmgr.getWebViewL().my_page;
            } else if (act.vwmgr.hasWebViewR() && act.vwmgr.getWebViewR().isShown()){
                act.vwmgr.getWebViewR().setInvisible(false);
                mHandler.showTextPage  = act.vwmgr.getWebViewR().my_page;
            } else {
            	mHandler.showTextPage  = -1;
            }
        }
    }

    /**
     * コンストラクタ - Activityを保存し、GL Resourcesを初期化する <br>
     * GLSurfaceView#setRenderer()を設定
     *
     * @param context コンテキスト
     */
    public MgvGLSurfaceView(Context context) {
        super(context);

        act = (MGViewerActivity)context;

        // Native setup and handler creation run under the write lock, so no reader sees half-built
        // state. mUseTimer true then turns on every entry point.
        mUseWriteLock.lock();

        vmode = 6;  // set logical initial view mode at native condition.

        // GL resources initialize
        MGNativeManager.MGVInitialize();
        nativeWindowInitialize(act.getDisplayWidth(), act.getDisplayHeight());

        // Multi-touch handling is used on SDK levels above DONUT, single-touch below.
        if (Build.VERSION_CODES.DONUT < Build.VERSION.SDK_INT) {
            touchHandler = new MGNativeMultiTouchHandler(act);
        } else {
            touchHandler = new MGNativeTouchHandler(act);
        }

        // Bound to the main looper, so every message runs on the UI thread whichever thread posted
        // it.
        mHandler = new GLHandler(Looper.getMainLooper());
        mUseTimer.set(true);

        mUseWriteLock.unlock();

        // The renderer is attached after the lock is released, because its callbacks take the read
        // lock.
        mRenderer = new MgvRenderer();
        setRenderer(mRenderer);
        // On API 5 and up, frames come only from requestRender in doProgress, which makes message
        // 1 scheduling the frame clock.
        if (Build.VERSION_CODES.ECLAIR <= Build.VERSION.SDK_INT) {
            this.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }
    }

    /**
     * GL Resoucesを終了させる
     */
    public void finishMGV() {
        // The write lock waits for every running frame, message and loader to leave, and mUseTimer
        // false makes later ones return at once. A second call returns without finalizing twice.
        mUseWriteLock.lock();
        try {
            if (!mUseTimer.get()) {
                return;
            }

            mUseTimer.set(false);
            nativeWindowFinalize();
            MGNativeManager.MGVFinalize();
        } finally {
            mUseWriteLock.unlock();
        }
    }

    /**
     * GL Resoucesを初期化させる
     */
    private void initMGV() {
        // Unlike finishMGV there is no guard, so it must follow a finishMGV, as in
        // startMgvRestart.
        mUseWriteLock.lock();
        try {
            MGNativeManager.MGVInitialize();
            nativeWindowInitialize(act.getDisplayWidth(), act.getDisplayHeight());
            mUseTimer.set(true);
        } finally {
            mUseWriteLock.unlock();
        }
    }

    /**
     * The 250 ms fade of the dummy layer before teardown and the 400 ms wait before the restart UI
     * is unblocked.
     */
    private final int FADE_ANIMATION_DURATION_MGV_RESTART = 250;
    private final int GL_THREAD_SLEEP_TIME_MGV_RESTART = 300;
    private final int END_RESTART_MODE_DELAY_MGV_RESTART = 400;

    /**
     * Names of the generated placeholder JPEGs, resolved by getContentsFileFullPath and written by
     * createDummyImage and createLoadingImage.
     */
    private static final String FILE_NAME_LOADING_MIDDLE = "loading_middle";
    private static final String FILE_NAME_LOADING_LARGE = "loading_large";
    private static final String FILE_NAME_DUMMY_MIDDLE = "dummy_middle";
    private static final String FILE_NAME_DUMMY_LARGE = "dummy_large";
    final private MGViewerActivity act;
    /**
     * Written each frame from native, and read by the handler and onKeyUp to choose behaviour for
     * the current mode.
     */
    private int vmode; // It is held by the GLRenderer thread.

    /**
     * True from initialization until finishMGV. Every renderer callback, message and loader checks
     * it under the read lock.
     */
    private final AtomicBoolean mUseTimer = new AtomicBoolean(false);

    /**
     * Armed by requestResume and cleared in onSurfaceChanged once the orientation matches, when
     * message 32 is posted.
     */
    private boolean requestPause = false;

    /**
     * Only ever set to true, in setContents. It selects file type 1 and the large placeholders
     * instead of type 2 and the middle ones.
     */
    private boolean mIsLargeDisplay = false;

    static {
        System.loadLibrary("mgv");
    }

    /**
     * Single worker at minimum priority, so only one pane load runs at a time. It is replaced by
     * createThread and shut down by clearThread.
     */
    private ExecutorService mLoaderExecutor;

    /**
     * -2 means content was just set (show the menu on the first frame). -1 means re-announce the
     * page with the menu hidden.
     */
    private static final int LASTCURRENTPAGE_INIT_STATE = -2;
    private static final int LASTCURRENTPAGE_INIT_VALUE = -1;
    /**
     * Written on the GL thread each frame and reset to -1 from the main thread.
     */
    int lastCurrentPage;
    private int lastCurrentPageGLHandler;

    private native void nativeWindowInitialize(int w, int h);
    private native void nativeWindowFinalize();

    private native void nativeGLInitialize(int w, int h);
    private native void nativeGLResize(int w, int h);
    private native int nativeGetRequestSimpleView();
    private native int nativeGetRequestWideView();

    public native int nativeGetDisplayMode();

    private native int nativeLoop();
    private native void nativeSetMouseEvent(int event, int x, int y);
    private native boolean nativeSetContent(int num, int coverType, int mode,
	                                        int sImg_w, int sImg_h,
	                                        int wImg_w, int wImg_h, byte[] keydata, byte[] did);
    /**
     * This overload also passes the index link table and is used only when the content has an
     * index view.
     */
    private native boolean nativeSetContent(int [] idx, int num, int coverType, int mode,
                                            int sImg_w, int sImg_h,
                                            int wImg_w, int wImg_h, byte[] keydata, byte[] did);

    public final GLHandler mHandler;

    private final MgvRenderer mRenderer;

    public final MGNativeTouchHandler touchHandler;

    /**
     * At most one non-streaming pane load at a time. Each load* method sets it before dispatch.
     * loaderFinalize, a shut-down executor, or the waitLoading timeout clears it.
     */
    private final AtomicBoolean isLoading = new AtomicBoolean(false);

    public boolean checkCanSetContent() {
        return !mDoPrepareOpenNextContent.get();
    }

    /**
     * True when the file for this page and type is already downloaded.
     */
    public boolean checkPageNumValidity(int page_num, int fileType) {
        final String target = act.ctmgr.getContentFileNamefromPageNum(
                page_num, fileType);
        return act.checkDownloaded(target);
    }


    private void waitLoading() {
        // Polls every 100 ms and gives up after 10 polls: on the tenth the flag is forced false,
        // so the wait is at most about one second even if a loader never finalizes.
        int sleep_count = 10;

        while (isLoading.get()) {
            Thread.yield();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (--sleep_count == 0) {
                isLoading.set(false);
            }
        }
    }

    public void requestResume() {
        // Arms the orientation-match check in onSurfaceChanged, which later posts message 32 to
        // run act.onPause.
        requestPause = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys are not consumed on down. All handling happens in onKeyUp.
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back first closes whatever overlay is showing, in this order: left web view, right web
        // view, then the menu. Only when none is shown does it reach the view-mode handling below.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (act.vwmgr.hasWebViewL() && act.vwmgr.getWebViewL().isShown()) {
                act.vwmgr.getWebViewL().onKeyUp(keyCode, event);
                return true;
            }
            if (act.vwmgr.hasWebViewR() && act.vwmgr.getWebViewR().isShown()) {
                act.vwmgr.getWebViewR().onKeyUp(keyCode, event);
                return true;
            }
            if (act.vwmgr.getViewMenu().isShown()) {
                act.vwmgr.getViewMenu().setInvisible();
                return true;
            }
        }

        if (vmode == 0) {
            if (KeyEvent.KEYCODE_DPAD_CENTER == keyCode || KeyEvent.KEYCODE_ENTER == keyCode) {
                // In mode 0, center or enter double-clicks the screen center, and left or right
                // scroll the simple view through messages 26 and 27.
                mHandler.requestMouseClick(act.getDisplayWidth() / 2, act.getDisplayHeight() / 2, 2);
                return true;
            }
            if (KeyEvent.KEYCODE_DPAD_LEFT == keyCode) {
                mHandler.requestStandardRequest(26, 0);
                return true;
            }
            if (KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) {
                mHandler.requestStandardRequest(27, 0);
                return true;
            }
        } else if (1 == vmode) {
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                mHandler.requestMouseClick(act.getDisplayWidth() / 2, act.getDisplayHeight() / 2, 2);
                return true;
            }
            if (KeyEvent.KEYCODE_DPAD_CENTER == keyCode || KeyEvent.KEYCODE_ENTER == keyCode) {
                mHandler.requestMouseClick(act.getDisplayWidth() / 2, act.getDisplayHeight() / 2, 2);
                return true;
            }
            if (KeyEvent.KEYCODE_DPAD_LEFT == keyCode
                    || KeyEvent.KEYCODE_DPAD_RIGHT == keyCode
                    || KeyEvent.KEYCODE_DPAD_UP == keyCode
                    || KeyEvent.KEYCODE_DPAD_DOWN == keyCode) {
                mHandler.requestKeyUp(keyCode);
                return true;
            }
        } else if (2 == vmode) {
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                // In mode 2, back becomes a single click near the top center. Example: width 800
                // gives the point (390, 10).
                mHandler.requestMouseClick(act.getDisplayWidth() / 2 - 10, 10, 1);
                return true;
            }
            if (KeyEvent.KEYCODE_DPAD_UP == keyCode || KeyEvent.KEYCODE_DPAD_DOWN == keyCode) {
                mHandler.requestKeyUp(keyCode);
                return true;
            }
        } else if (7 == vmode || 9 == vmode) {
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                act.mGLView.mHandler.requestEndSlideShow();
                return true;
            }
        } else if ((10 == vmode || 11 == vmode || 12 == vmode) && KeyEvent.KEYCODE_BACK == keyCode) {
            return true;
        }
        return false;
    }

    private void loaderFinalize() {
        // Acts only while a load is marked, so a second call does nothing. It closes the loading
        // view and asks for a frame so native shows the new pane.
        if (isLoading.get()) {
            act.vwmgr.requestStandardRequest(MGViewManager.MGVIEWMANAGER_REQUEST_CLOSE_LOADINGVIEW, 0);
            mHandler.requestDoProgress(0, false);
            isLoading.set(false);
        }
    }

    /**
     * Pane cleanup is refused while a loader may still be writing panes. Case 28 retries until
     * this returns true.
     */
    private boolean cleanUpAllPane() {
        if (!isLoading.get()) {
            act.ntvmgr.nativeCleanUpAllPane();

            return true;
        }

        return false;
    }

    /**
     * Allows reordering only while streaming and only for a visible page. Example: current page 6,
     * display mode 1, page_num 7 gives 7-1 == 6, so it is allowed. With scrolling enabled, or
     * another display mode, page_num must equal the current page.
     */
    private boolean checkAllowChangeDownloadFileOrderForSimplePane(
        int page_num) {
        boolean ret = false;

        if (act.mIsStreaming) {
            if (act.checkEnableLandscapeScroll()
                && page_num == act.ntvmgr.getCurrentPage()) {
                ret = true;
            } else if (1 == nativeGetDisplayMode()
                       && (page_num - 1 == act.ntvmgr.getCurrentPage()
                           || page_num == act.ntvmgr.getCurrentPage())) {
                ret = true;
            } else if (1 != nativeGetDisplayMode()
                       && page_num == act.ntvmgr.getCurrentPage()) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Combines the allow check with the download reorder and reports whether a reorder was
     * requested.
     */
    private boolean checkAllowAndRequestChangeDownloadFileOrderForSimplePane(
        final String target, int page_num) {
        boolean ret = false;

        if (this.checkAllowChangeDownloadFileOrderForSimplePane(page_num)) {
            act.dlmgr.requestChangeDownloadFileOrder(act.mContentID, target);
            ret = true;
        }

        return ret;
    }
    /**
     * Resolves the file for a simple or common pane and hands it to a loader. It returns early
     * during a content switch, while another load runs, or under low memory. Streaming content
     * whose file is missing is routed to the observer.
     */
    private void loadSimplePane(int page_num,
                                boolean is_wait,
                                boolean isNeedCommonCheck) {

        MgvGLSurfaceView.mUseReadLock.lock();
        try{
            if (mDoPrepareOpenNextContent.get()) {
                    return;
            }
            
            if (isLoading.get()) {
        		return;
        	}
	
	        // commonは非画面表示で使われるため、別々にローダがある。
	        //　具体的にはisLoadingとmStartContentLoadを利用
	            // and check common pane loading.
	        int page_type = 0;
	
	        // While mStartContentLoad is set, a load is a common-pane load (type 2). Once native
	        // stops reporting a pending common pane, the flag is cleared and this call loads
	        // nothing; the next request takes the normal path.
	        if (mStartContentLoad) {
				/* Load source of common first. */
				if (!act.ntvmgr.nativeIsLoadingCommonPane()) {
	                mStartContentLoad = false;
	                return;
	            } else {
	                page_type = 2;
	            }
	        }
	
	        //common前に呼び出した場合のブロックチェック。
	        if (isNeedCommonCheck && page_type != 2) {
	        	return;
	        }
	        
	        // Under low memory native is told the free and threshold sizes in KB instead of
	        // loading. Example: availMem 52428800 bytes is passed as 51200.
	        if (act.isLowMemory()) {
	            ActivityManager.MemoryInfo info = act.getMemoryInfo();
	            //新規に低空き容量通知用メソッドを作成。
	            act.ntvmgr.nativeNotifyLowMemory((int) (info.availMem / 1024),
	                    (int) (info.threshold / 1024));
	            
	            return;
	        }
	
	        String target = "";
	        boolean isCommon = false;// for Streaming Service.
	        if (page_type == 0) {
	
					if (mIsLargeDisplay) {
						target = act.ctmgr.getContentFileNamefromPageNum(
									page_num, 1);
					} else {
						target = act.ctmgr.getContentFileNamefromPageNum(
									page_num, 2);
					}
	
					// For permission-type look-inside, the page is first mapped to the file
					// actually loaded, which replaces the name chosen above.
					if (act.mIsLookInside
							&& act.ctmgr.getLookInsideType() == MGContentsManager.LookInsideType.PERMISSION_TYPE) {
						final int loadpage = act.pagemgr.convertLookInsideLoadPage(page_num);
						target = "";
						if (mIsLargeDisplay) {
							target = act.ctmgr.getContentFileNamefromPageNum(
									loadpage, 1);
						} else {
							target = act.ctmgr.getContentFileNamefromPageNum(
									loadpage, 2);
						}
						Log.d("PUBLIS", "load target : " + target);
					}
	        } else {
	            isCommon = true;
	            // Only common page 1 has a file; page 0 keeps an empty target, and the loader
	            // shows the loading image for it.
	            if (page_num == 1) {// The second target page.
	                target = act.ctmgr.getContentFileNameforCommon(page_num);
	                if (!act.flmgr.existFile(target)) {
	                    target = new String("");
	                }
	            }
	        }
	        if (act.mIsStreaming
	            && loadSimplePaneStreaming(
	                   page_num, is_wait, page_type, isCommon, target)) {
	            return;
	        }
	
	        // A named file that is missing is reported to native as failed (third argument true)
	        // and is not loaded. An empty target continues, so the placeholder is used.
	        if (target.length() != 0 && !act.flmgr.existFile(target)) {
	            act.ntvmgr.nativeReceiveRequestSimpleView(page_num, isCommon, true);
	            return;
	        }
	
	        // Set before native is told and the loader is queued. The loader clears it through
	        // loaderFinalize.
	        isLoading.set(true);
	        act.ntvmgr.nativeReceiveRequestSimpleView(page_num, isCommon, false);
            
	        final MgvLoader loader = new MgvLoader(page_num, page_type, target);
	 
	
	        // The synchronous path runs the loader on the caller's thread (the GL thread in
	        // onSurfaceCreated), which takes the reentrant read lock again. It then waits for
	        // native to finish processing the encrypted pane.
	        if (is_wait) {
	            loader.run();
	            act.ntvmgr.nativeWaitPaneEncryptedFinished();
	        } else {
	            addAndStartLoader(loader);
	        }
        } finally {
			MgvGLSurfaceView.mUseReadLock.unlock();
        }
    }

    /**
     * Only normal (type 0) pages go through streaming. If the file is not downloaded yet, a type 6
     * loader records it with the observer and true tells the caller to stop.
     */
    private boolean loadSimplePaneStreaming(
        int page_num, boolean is_wait,
        int page_type, boolean isCommon, final String target) {
        if ((page_type == 0)
            && (null != target)
            && !isCommon) {
            if (!act.checkDownloaded(target)) {
                final MgvLoader loader
                    = new MgvLoader(page_num, 6, target);
                addAndStartLoader(loader);
                return true;
            }
        }
        return false;
    }

    /**
     * Same gatekeeping as loadSimplePane, but for wide panes. It shows the loading view and always
     * starts a type 1 loader, falling back to the large dummy or the generated placeholder.
     */
    private void loadWidePane(final int page_num) {

        MgvGLSurfaceView.mUseReadLock.lock();
        try{
        	if (mDoPrepareOpenNextContent.get()) {
        		return;
        	}
        	
            if (isLoading.get()) {
        		return;
        	}
        	
        	
	        String target = "";
	      	target = act.ctmgr.getContentFileNamefromPageNum(page_num, 1);
	
			if (act.mIsLookInside
					&& act.ctmgr.getLookInsideType() == MGContentsManager.LookInsideType.PERMISSION_TYPE) {
				final int loadpage = act.pagemgr.convertLookInsideLoadPage(page_num);
				target = act.ctmgr.getContentFileNamefromPageNum(
						loadpage, 1);
			}
	
	        if (act.mIsStreaming && loadWidePaneStreaming(page_num, target)) {
	            return;
	        }
	
	        // If the page file is missing, the content's large dummy is used. If that is also
	        // missing, an empty target makes the loader use the generated dummy_large image.
	        if (!act.flmgr.existFile(target)) {
	            target = act.ctmgr.getContentFileNameforLargeDummy();
	            if (!act.flmgr.existFile(target)) {
	                target = new String("");
	            }
	        }
	        isLoading.set(true);
	
	        act.ntvmgr.nativeReceiveRequestWideView(page_num, false);
	        // Closed again by loaderFinalize when the loader ends.
	        act.vwmgr.requestStandardRequest(MGViewManager.MGVIEWMANAGER_REQUEST_SHOW_LOADINGVIEW, 0);
	
	        final MgvLoader loader = new MgvLoader(page_num, 1, target);
	        addAndStartLoader(loader);
        } finally {
			MgvGLSurfaceView.mUseReadLock.unlock();
        }
    }

    /**
     * Unlike the simple and slide streaming paths, this one sets isLoading and shows the loading
     * view, because loader type 7 installs placeholders and finalizes itself.
     */
    private boolean loadWidePaneStreaming(final int page_num, final String target) {
        if (!act.checkDownloaded(target)) {
            isLoading.set(true);

            act.ntvmgr.nativeReceiveRequestWideView(page_num, false);
            act.vwmgr.requestStandardRequest(MGViewManager.MGVIEWMANAGER_REQUEST_SHOW_LOADINGVIEW, 0);

            final MgvLoader loader = new MgvLoader(page_num, 7, target);
            addAndStartLoader(loader);
            return true;
        }
        return false;
    }

    /**
     * A slide file that is missing locally is skipped without telling native, so native may keep
     * requesting it.
     */
    private void loadSlidePane(final int page_num) {
        MgvGLSurfaceView.mUseReadLock.lock();
        try{
            if (mDoPrepareOpenNextContent.get()) {
                return;
            }
            if (isLoading.get()) {
                return;
            }

            // Resolved once and used by both the streaming check and the local load.
            final String target = act.ctmgr.getContentFileNameforSlide(page_num);

            if (act.mIsStreaming && loadSlidePaneStreaming(page_num, target)) {
                return;
            }

            if (!act.flmgr.existFile(target)) {
                return;
            }

            isLoading.set(true);
            act.ntvmgr.nativeReceiveRequestSlideView(page_num);

            final MgvLoader loader = new MgvLoader(page_num, 3, target);
            addAndStartLoader(loader);
        } finally {
            MgvGLSurfaceView.mUseReadLock.unlock();
        }
    }

    private boolean loadSlidePaneStreaming(final int page_num, final String target) {
        if (!act.checkDownloaded(target)) {
            final MgvLoader loader
                = new MgvLoader(page_num, 8, target);
            addAndStartLoader(loader);
            return true;
        }
        return false;
    }

    /**
     * While native reports the index title pane as loading, the title file is loaded (type 5);
     * otherwise the index page file (type 4).
     */
    private void loadIndexPane(final int page_num) {
        MgvGLSurfaceView.mUseReadLock.lock();
        try{
            if (mDoPrepareOpenNextContent.get()) {
                return;
            }
            if (isLoading.get()) {
                return;
            }
            int page_type;
            String target = "";
            if (act.ntvmgr.nativeIsLoadingIndexTitlePane()) {
                page_type = 5;
                target = act.ctmgr.getContentFileNameforIndexTitle(page_num);
            }
            else {
                page_type = 4;
                target = act.ctmgr.getContentFileNameforIndex(page_num);
            }

            if (act.mIsStreaming
                && loadIndexPaneStreaming(page_num, page_type, target)) {
                return;
            }

            isLoading.set(true);

            act.ntvmgr.nativeReceiveRequestIndexView(page_num);

            final MgvLoader loader
                = new MgvLoader(page_num, page_type, target);
            addAndStartLoader(loader);
        } finally {
            MgvGLSurfaceView.mUseReadLock.unlock();
        }
    }

    private boolean loadIndexPaneStreaming(final int page_num, int page_type,
                                           final String target) {
        if (!act.checkDownloaded(target)) {
            // Native is told the request was received even though the file is still downloading.
            // Resource 9 is used for the title and 10 for the index page, and isLoading is not
            // set.
            act.ntvmgr.nativeReceiveRequestIndexView(page_num);

            int load_resource = 10;
            if (page_type == 5) {
                load_resource = 9;
            }

            final MgvLoader loader
                = new MgvLoader(page_num, load_resource, target);
            addAndStartLoader(loader);
            return true;
        }
        return false;
    }

    /**
     * Replaces the executor reference under the executor lock. It is called from onResumeSurface
     * and from the restart sequence after clearThread.
     */
    private void createThread() {
        mLoaderExecutorReentrantLock.lock();
        try {
            this.mLoaderExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                public Thread newThread(Runnable runLoader) {
                          final Thread thread = new Thread(runLoader);
                        thread.setPriority(Thread.MIN_PRIORITY);	
                        return thread;
                    }
            });
        } finally {
            mLoaderExecutorReentrantLock.unlock();
        }
    }

    private void addAndStartLoader(MgvLoader loader) {
        mLoaderExecutorReentrantLock.lock();
        try {
            // A shut-down executor cannot run the loader, so the flag its caller set is cleared
            // here, or every later load would be refused.
            if (!this.mLoaderExecutor.isShutdown()) {
                mLoaderExecutor.execute(loader);
            }
            else {
                // どのタイミングで起こるか不明
                isLoading.set(false);
            }
        } finally {
            mLoaderExecutorReentrantLock.unlock();
        }
    }
    
    /**
     * shutdownNow interrupts a running loader and drops queued ones. waitLoading then runs outside
     * the lock and gives the running loader up to about a second to clear isLoading.
     */
    private void clearThread() {
        mLoaderExecutorReentrantLock.lock();
        try {
            if (this.mLoaderExecutor == null) {
                return;
            }
            this.mLoaderExecutor.shutdownNow();
        } finally {
            mLoaderExecutorReentrantLock.unlock();
        }
        waitLoading();
    }

    void setResumePageWithEx(int currentpage, int suffix) {
        MGDatabaseManager.ResumePageData data
            = new MGDatabaseManager.ResumePageData(-1, suffix, -1, -1, null);
        ViewerUtil.setResumePageWithEx(
            act.dbmgr, act.mIsLookInside, act.mContentID, data);
    }

    void setResumePage(int currentpage) {
        // Native page index is converted to a file suffix, so the saved position survives changes
        // in page layout.
        int suffix = act.ctmgr.convertNativePageToSuffixNum(currentpage);
        setResumePageWithEx(currentpage, suffix);
    }

    int getResumePage() {
        return getResumePageFromEx();
    }

    private int getResumePageFromEx() {
        MGDatabaseManager.ResumePageData data
            = ViewerUtil.getResumePageWithEx(
                act.dbmgr, act.mIsLookInside, act.mContentID);
        // Returns 1 when nothing is saved; otherwise the saved suffix is converted back to a
        // native page.
        return ((null == data) ?
               1 : act.ctmgr.convertSuffixNumToNativePage(data.getEx1()));
    }

    boolean isNativeActive() {
        return mUseTimer.get();
    }

    int getViewMode() {
        return vmode;
    }

    /**
     * Set by setContents and onSurfaceCreated, cleared by loadSimplePane once native no longer
     * needs the common panes.
     */
    private boolean mStartContentLoad = false;
    /**
     * Changed only under the write lock, so no reader is mid-work when it flips. Every loader and
     * handler entry checks it.
     */
    private final AtomicBoolean mDoPrepareOpenNextContent = new AtomicBoolean(false);

    /**
     * Starts true. It is cleared when this viewer starts its own child activity, and set true
     * again on each onResume.
     */
    private boolean mUseGLPause = true;
    public void setUseGLPause(boolean use) {
        this.mUseGLPause  = use;
    }
    public boolean isUseGLPause() {
        return this.mUseGLPause;
    }

    /**
     * Both streaming observers are unregistered and the fields nulled, which also stops queued
     * streaming loaders from recording targets.
     */
    private void finishStreamingObservers() {
        if (null != mSimplePaneStreamingDataSetObserver) {
            act.mStreamingObserver.unregisterObserver(
                mSimplePaneStreamingDataSetObserver);
            mSimplePaneStreamingDataSetObserver = null;
        }
        if (null != mWidePaneStreamingDataSetObserver) {
            act.mStreamingObserver.unregisterObserver(
                mWidePaneStreamingDataSetObserver);
            mWidePaneStreamingDataSetObserver = null;
        }
    }

    /**
     * Only missing observers are created, so calling this twice registers each observer once.
     */
    private void setupStreamingObservers() {
        // add stream service observer.
        if (null == mSimplePaneStreamingDataSetObserver) {
            mSimplePaneStreamingDataSetObserver
                = new StreamingDataSetObserver();
            act.mStreamingObserver.registerObserver(
                mSimplePaneStreamingDataSetObserver);
        }
        if (null == mWidePaneStreamingDataSetObserver) {
            mWidePaneStreamingDataSetObserver
                = new StreamingDataSetObserver();
            act.mStreamingObserver.registerObserver(
                mWidePaneStreamingDataSetObserver);
        }
    }

    /**
     * Decodes a drawable without density scaling in RGB_565, scales it to the content's image
     * size, and writes a JPEG at quality 100. A failed compress removes the file. A failed close
     * reports false. FileNotFoundException from opening the file goes to the caller.
     */
    private boolean createLocalImage(String fname, int target_width, int target_height, int resource, boolean antiAlias)
        throws FileNotFoundException {

        boolean ret = false;

        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inScaled = false;
        option.inPreferredConfig = Bitmap.Config.RGB_565;

        System.gc();
        Bitmap bmp = BitmapFactory.decodeResource(act.getResources(), resource, option);
        Bitmap sbmp = Bitmap.createScaledBitmap(bmp, target_width, target_height, antiAlias);
        OutputStream stream = null;
        OutputStream bstream = null;
        try {
            stream = new FileOutputStream(fname);
            bstream = new BufferedOutputStream(stream);
            ret = sbmp.compress(Bitmap.CompressFormat.JPEG, 100, bstream);
            sbmp.recycle();
            if (!ret) {
                act.flmgr.removeFile(fname);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            if (bstream != null) {
                try {
                    bstream.close();
                } catch (IOException ioe) {
                    ret = false;
                }
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ioe) {
                    ret = false;
                }
            }
        }

        return ret;
    }

    /**
     * Generates only the missing placeholder files, middle size first and then large, sized from
     * ContentsInfo. Any failure returns false, and a file-open failure on the middle one also
     * finishes the activity.
     */
    private boolean createDummyImage() {
        boolean ret = false;
        String fname = act.ctmgr.getContentsFileFullPath(
            FILE_NAME_DUMMY_MIDDLE, true);
        if (!act.flmgr.existFile(fname)) {
            int width = act.ctmgr.getContentInfo().mMidImageWidth;
            int height = act.ctmgr.getContentInfo().mMidImageHeight;
            try {
               ret = createLocalImage(fname, width, height, R.drawable.viewer_dummy, false);
               if (!ret) {
                   return false;
               }
            } catch (FileNotFoundException e) {
               e.printStackTrace();
               act.finish();
               return false;
            }
        }

        fname = act.ctmgr.getContentsFileFullPath(FILE_NAME_DUMMY_LARGE, true);
        if (!act.flmgr.existFile(fname)) {
            int width = act.ctmgr.getContentInfo().mLargeImageWidth;
            int height = act.ctmgr.getContentInfo().mLargeImageHeight;
            try {
               ret = createLocalImage(fname, width, height, R.drawable.viewer_dummy, false);
               if (!ret) {
                   return false;
               }
            } catch (FileNotFoundException e) {
               e.printStackTrace();
               return false;
            }
        }

        return true;
    }

    /**
     * Same pattern as createDummyImage for the loading placeholders. Both sizes are scaled from
     * the same drawable with anti-aliasing on.
     */
    private boolean createLoadingImage() {
        boolean ret = false;
        String fname = act.ctmgr.getContentsFileFullPath(
            FILE_NAME_LOADING_MIDDLE, true);
        if (!act.flmgr.existFile(fname)) {
            int width = act.ctmgr.getContentInfo().mMidImageWidth;
            int height = act.ctmgr.getContentInfo().mMidImageHeight;
            try {
               ret = createLocalImage(fname, width, height, R.drawable.loading_middle, true);
               if (!ret) {
                   return false;
               }
            } catch (FileNotFoundException e) {
               e.printStackTrace();
               return false;
            }
        }

        fname = act.ctmgr.getContentsFileFullPath(
            FILE_NAME_LOADING_LARGE, true);
        if (!act.flmgr.existFile(fname)) {
            int width = act.ctmgr.getContentInfo().mLargeImageWidth;
            int height = act.ctmgr.getContentInfo().mLargeImageHeight;
            try {
               ret = createLocalImage(fname, width, height, R.drawable.loading_middle, true);
               if (!ret) {
                   return false;
               }
            } catch (FileNotFoundException e) {
               e.printStackTrace();
               return false;
            }
        }

        return true;
    }

    private boolean isNeedDisplayLargeImageBaseResolution() {
        ContentsInfo info = act.ctmgr.getContentInfo();
        if (null == info) {
            throw new IllegalStateException(
                "MgvGLSurfaceView#isNeedDisplayLargeImageResolution() ContentInfo is null");
        }

        boolean ret = true;
        // Compares the middle image width with the shorter display side. Example: a 720x1280
        // portrait display and mMidImageWidth 600 give 600 < 720, so large images are needed.
        if (act.getDisplayWidth() < act.getDisplayHeight()) {
            ret = (info.mMidImageWidth < act.getDisplayWidth()) ? true : false;
        } else {
            ret = (info.mMidImageWidth < act.getDisplayHeight()) ? true : false;
        }

        return ret;
    }

    private boolean isNeedDisplayLargeImage() {
        // Large images are also used whenever the landscape scroll preference is on, whatever the
        // resolution.
        boolean ret = isNeedDisplayLargeImageBaseResolution()
                      || act.getPreference().mUseLandscapeScroll;
        return ret;
    }

    /**
     * Sets up native for the current content, run from message 14. It builds the placeholders,
     * picks the image size, passes the license and page geometry, restores the resume page, resets
     * the page trackers, and starts the first frame or mode change.
     */
    public synchronized boolean setContents() {
        ContentsInfo info = act.ctmgr.getContentInfo();
        if (null == info) {
            throw new IllegalStateException(
                "MgvGLSurfaceView#setContents() ContentInfo is null");
        }

        try {
            boolean retD = createDummyImage();
            boolean retL = createLoadingImage();

            // Without both placeholder sets the loaders would have no fallback image, so the
            // viewer closes. An OutOfMemoryError while scaling also closes it.
            if (!retD || !retL) {
                act.finish();
                return false;
            }
        } catch (OutOfMemoryError oome) {
            oome.printStackTrace();
            act.finish();
            return false;
        }

        if (isNeedDisplayLargeImage()) {
            mIsLargeDisplay = true;
        }

        // set license.
        byte[] license = MGPurchaseContentsManager.loadLicenseRawFile(info.mContentID);
        // The device id string is converted with the platform default charset and passed with the
        // license to native.
        byte[] did = act.getDeviceId_2().getBytes();

        if (info.mUseIndexView) {
            // The Integer index list is copied into an int array for the native overload.
            final int [] links = new int[info.mIndex.size()];
            for (int i = 0; i < info.mIndex.size(); i++) {
                 links[i] = info.mIndex.get(i).intValue();
            }
            nativeSetContent(links, info.mPageNum, info.mCoverType, info.mScrollMode,
                             info.mMidImageWidth, info.mMidImageHeight,
                             info.mLargeImageWidth, info.mLargeImageHeight,
                             license, did);
        }
        // for LookInside
        else if (act.mIsLookInside
                 && act.ctmgr.getLookInsideType() == MGContentsManager.LookInsideType.PERMISSION_TYPE) {
            // Look-inside replaces the page count with the number of allowed pages; zero or fewer
            // closes the viewer.
            info.mPageNum = act.pagemgr
                .getLookInsideReplaceTotalPageNum();
            // no page return.
            if (info.mPageNum <= 0) {
                act.finish();
                return false;
            }
            if (mIsLargeDisplay) {
                nativeSetContent(info.mPageNum,
                        act.pagemgr.getLookInsideDummyCoverType(),
                        info.mScrollMode, info.mLargeImageWidth,
                        info.mLargeImageHeight, info.mLargeImageWidth,
                        info.mLargeImageHeight, license, did);
            } else {
                nativeSetContent(info.mPageNum,
                        act.pagemgr.getLookInsideDummyCoverType(),
                        info.mScrollMode, info.mMidImageWidth,
                        info.mMidImageHeight, info.mLargeImageWidth,
                        info.mLargeImageHeight, license, did);
            }
            final int resume_page = getResumePage();
            // set current page for LookInside
            if (-1 < resume_page && resume_page < info.mPageNum) {
                act.ntvmgr.setCurrentPage(resume_page);
            }
        } else {
            if (mIsLargeDisplay) {
                nativeSetContent(info.mPageNum, info.mCoverType,
                        info.mScrollMode, info.mLargeImageWidth,
                        info.mLargeImageHeight, info.mLargeImageWidth,
                        info.mLargeImageHeight, license, did);
            } else {
                nativeSetContent(info.mPageNum, info.mCoverType,
                        info.mScrollMode, info.mMidImageWidth,
                        info.mMidImageHeight, info.mLargeImageWidth,
                        info.mLargeImageHeight, license, did);
            }

            // set resume page and init bookmark page 
            final Config config = Config.getInstance();
            BookInfo book_info
                = (BookInfo)config.iget("BookInfo", null);
            if (null == book_info) {
                Log.e("PUBLIS", "MgvGLSurfaceView#setContent bookInfo is null");
                act.finish();
                return false;
            }
            final ArrayList<BookMarkListItem> bookmark_list
                = book_info.getBookMarkList();

            // create bookmark list at first time.
            if (bookmark_list.isEmpty()) {
                act.dbmgr.getBookMarkPageSafe(bookmark_list, info.mContentID); 
                book_info.setBookMarkList(bookmark_list);
            }

            // set resume page to current page.
            final int resume_page = getResumePage();
            if (-1 < resume_page && resume_page < info.mPageNum) {
                Log.d("PUBLIS", "resume page #" + String.valueOf(resume_page));
                act.ntvmgr.setCurrentPage(resume_page);
            }
        }

        if (act.mIsStreaming) {
            // Observers are recreated so no pending request from the previous content survives.
            finishStreamingObservers();
            setupStreamingObservers();
        }

        // pass the native simple view size to the web views.
        int ntvW = act.ntvmgr.nativeGetSimpleViewWidth();
        int ntvH = act.ntvmgr.nativeGetSimpleViewHeight();
        act.vwmgr.setWebViewSize(ntvW, ntvH);
        
        //Initialize LangID
       	act.ctmgr.selectLanguage(0);
       	
       	//Initialize link history
       	act.ctmgr.initLinkHistory();
        // Common panes load first on the next simple request, and the -2 tracker makes the first
        // frame show the menu.
        mStartContentLoad = true;
        lastCurrentPage = LASTCURRENTPAGE_INIT_STATE;
        lastCurrentPageGLHandler = LASTCURRENTPAGE_INIT_VALUE; 
        
        //Initialize FullScreen Flag
        WindowUtil.setFullScreen(act.getWindow(), true);
        
        if (info.mUseIndexView) {
            act.setRequestedOrientation(
    			android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            act.setScreenOrientation();
        }

        // LookInsideの場合、次コンテンツ初期化処理は行わない。
        if (!act.mIsLookInside) {
            // NextContent can call after onResume() when contents list downloading.
        	if (act.ctmgr.isStartupOnlineContentsList()) {
        		act.ctmgr.addObserver(new Observer() {
                    public void update(Observable arg0, Object arg1) {
                    	ObserverNotificationInfo info = (ObserverNotificationInfo) arg1;
                    	final ObserverNotificationInfo.ObserverType obsType = info.mObserverType;
                    	if (obsType == ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                    		if (info.mContentsListReceivedInfo.mIsLastPageReceived) {
                    			act.ctmgr.deleteObserver(this);
                    			act.vwmgr.getLayerView().prepareNextContent();
                    		}
                    	}
                    }
        		});
        	}
        	else {
                act.vwmgr.getLayerView().prepareNextContent();
        	}
        }

        // Index-view content starts through message 13 with mode 12. Other content renders a first
        // frame even in mode 6 because the request is forced.
        if (info.mUseIndexView) {
            mHandler.requestChangeViewMode(12);
        } else {
            mHandler.requestDoProgress(0, true);
        }

        return true;  // for success
    }

    private void prepareMoveOtherContent() {
    	// The order matters: the resume page is saved while native is alive, then observers and
    	// the loader are stopped, and native is finalized last.
    	setResumePage(act.ntvmgr.getCurrentPage());
        finishStreamingObservers();
    	this.clearThread();
    	this.finishMGV();
    }
    
    private EndFunction mEndFunctionDlg = null;
    private EndFunction.Enquete mEnqueteDlg = null;
    private ContentBuyDlg mContentBuyDlgUseDirectDownload = null;
    private ContentBuyDlg mContentBuyDlgUnuseDirectDownload = null;
    private volatile StreamingDataSetObserver mSimplePaneStreamingDataSetObserver
        = null;
    private volatile StreamingDataSetObserver mWidePaneStreamingDataSetObserver
        = null;
    
    /**
     * Lets a buy dialog open, load or cancel another content and close the viewer through this
     * view.
     */
    public ContentBuyDlg.RequestInterface mContentBuyRequestIf = new ContentBuyDlg.RequestInterface() {
        public void prepareOpenContent() {
            MgvGLSurfaceView.this.prepareOpenContent();
        }

        public void loadContent(String contentId, Bundle data) {
            MgvGLSurfaceView.this.loadContent(contentId, data);
        }

        public void cancelPrepareOpenContent() {
            MgvGLSurfaceView.this.cancelPrepareOpenContent();
        }
        
        public void finishViewer() {
            act.finish();
        }

    };

    /**
     * Used by the end-of-book and enquete dialogs. Loading content and finishing both dismiss the
     * end dialog first when it is showing.
     */
    public EndFunction.RequestInterface mRequestInterface = new EndFunction.RequestInterface() {
        public void loadContent(String contentId, Bundle data) {
            if(mEndFunctionDlg.isShowing()){
                // finishing	
                mEndFunctionDlg.dismiss();
            }

            MgvGLSurfaceView.this.loadContent(contentId, data);
        }

        public void prepareOpenContent(){
            MgvGLSurfaceView.this.prepareOpenContent();
        }

        public void cancelPrepareOpenContent(){
            MgvGLSurfaceView.this.cancelPrepareOpenContent();
        }

        public void finishViewer(){
            if(mEndFunctionDlg.isShowing()){
                // finishing	
                mEndFunctionDlg.dismiss();
            }

            // finishing	
            act.finish();
        }

        public boolean startBrowser(String url){
        	Intent intent = new Intent(act, MGBrowserActivity.class);
            intent.putExtra("url", url);
            // Like the other browser launches, the GL surface is left running while this activity
            // is on top.
            mUseGLPause = false;
            
            Bundle bundle = new Bundle();
            bundle.putBoolean("fullscreen", true);
            intent.putExtra("extra", bundle);

            act.startActivity(intent);
            
            return true;
        }
    };
    
    private void loadContent(String contentId, Bundle data){
    	// The dialog reference is dropped before teardown. The viewer then finishes whether or not
    	// the content was found in the purchased list.
    	mEndFunctionDlg = null;
    	prepareMoveOtherContent();
    	
    	MGOnlineContentsListItem item = MGPurchaseContentsManager
  				.getContentsListItemByContentID(contentId);
  		
    	if (item != null) {
    		ViewerStarter.startViewerFromViewer(act, item, data, act.dbmgr, act.ctmgr);
    	}

        // finishing	
        act.finish();
    }

    private void prepareOpenContent(){
        // Setting the flag under the write lock waits for running readers to leave. New loads and
        // messages are refused after that, and the last loader is given about a second to finish.
        mUseWriteLock.lock();
        mDoPrepareOpenNextContent.set(true);
        mUseWriteLock.unlock();
        waitLoading();
        // While streaming, the activity's download and contents observers are detached so the old
        // content's events stop.
        if (act.mIsStreaming) {
            act.dlsmgr.deleteObserver(act.mDownloadObserver);
            act.ctmgr.deleteObserver(act.mContentsObserver);
        }
        final int resume_page = act.ntvmgr.getCurrentPage();
        setResumePage(resume_page);
    }

    private void cancelPrepareOpenContent(){
        // Clears the flag under the write lock, then reopens the current content. On failure the
        // viewer closes; on success a frame is requested 50 ms later.
        mUseWriteLock.lock();
        mDoPrepareOpenNextContent.set(false);
        mUseWriteLock.unlock();
        // reopen contents after return viewer.
        if (!act.openContents()) {
            act.finish();
        } else {
            mHandler.requestStandardRequest(9, 50);
        }
    }
}
