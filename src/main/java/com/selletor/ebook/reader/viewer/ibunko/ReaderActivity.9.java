package com.selletor.ebook.reader.viewer.ibunko;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources.NotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.InflateException;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import com.talbeza.android.ibunko.BookEPUBIBunko.ContentType;
import com.talbeza.android.ibunko.BookInfo;
import com.talbeza.android.ibunko.BookInfo.Category;
import com.talbeza.android.ibunko.BookInfo.FileMode;
import com.talbeza.android.ibunko.Config;
import com.talbeza.android.ibunko.OutOfMemoryErrorDlgHolder;
import com.talbeza.android.ibunko.ReaderSettingsDlg;
import com.talbeza.android.nfbookreader.Index;
import com.talbeza.android.nfbookreader.OutOfMemoryErrorHandler;
import com.talbeza.android.nfbookreader.PageNoManager;
import com.talbeza.android.nfbookreader.PageView.AnimationType;
import com.talbeza.android.nfbookreader.ProgressDialogManager.Situation;
import com.talbeza.android.nfbookreader.StaticConfig;
import com.talbeza.android.nfbookreader.TaskBroker;
import com.talbeza.android.nfbookreader.aozora.BookAozora;
import com.talbeza.android.nfbookreader.aozora.RendererAozora;
import com.talbeza.android.nfbookreader.publis.PublisPageView;
import com.talbeza.android.util.TextToSpeechUtils;
import com.talbeza.android.util.WindowUtil;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.app.CustomActivity;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.sync.SyncManager;
import com.selletor.ebook.reader.viewer.ViewerStarter;
import com.selletor.ebook.reader.viewer.common.BookMarkListItem;
import com.selletor.ebook.reader.viewer.common.IndexDialog;
import com.selletor.ebook.reader.viewer.common.SettingViewerActivity;
import com.selletor.ebook.reader.viewer.common.ViewerUtil;
import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class ReaderActivity extends CustomActivity implements
		GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, View.OnClickListener,
		OutOfMemoryErrorHandler{
	
	private volatile boolean mIsLookInside;
	
	private volatile boolean mIsOutOfMemoryState;
	
	private Context mContext;
	
	private PublisPageView mPageView;
	
	private MGDatabaseManager mDbmgr;
	private MGPurchaseContentsManager mCmgr;
	
	private SeekBar mSeekBar;
	private SeekBar mSeekBar2;
	
	private ProgressBar mSeekBarLoadingIcon;
	
	private SyncManager mSyncManager;
	
	private OutOfMemoryErrorDlgHolder mOutOfMemoryErrorDlgHolder;
	
	private void showSetting() {
		// Settings are blocked until the page count is fixed.
		if (!checkPageCountIsFixed()) {
			Toast toast = Toast.makeText(mContext, getString(R.string.bookmark_cannot_save), Toast.LENGTH_SHORT);
			toast.show();
			return;
		}
		
		BookInfo bookInfo = (BookInfo)Config.getInstance().iget("BookInfo", null);
		if (bookInfo == null) {
			Log.e("PUBLIS","ReaderActivity:onOptionsItemSelected bookInfo is null");
			return;
		}
		
		Intent intent = new Intent();
		intent.setClass(this, SettingViewerActivity.class);
		final FileMode filemode = bookInfo.getFileMode();
		if (filemode == FileMode.FILEMODE_EPUB || filemode == FileMode.FILEMODE_EPUB_EACH_ENC) {
			intent.putExtra("data", R.xml.setting_viewer_epub_novel_top);
			intent.putExtra("enableTts", TextToSpeechUtils.isTextToSpeechContentsByBookInfo() && isLanguageAvailable());
		} else if (filemode == FileMode.FILEMODE_EPUB_FIXEDLAYOUT || filemode == FileMode.FILEMODE_EPUB_OMF) {
			if (ViewerUtil.getEPUBContentType() == ContentType.OMF_ADVANCED) {
				intent.putExtra("data", R.xml.setting_viewer_omf_advanced_top);
			} else {
				intent.putExtra("data", R.xml.setting_viewer_epub_fixedlayout_top);
			}
		}
		else if (ViewerUtil.isPDFContents()) {
			intent.putExtra("data", R.xml.setting_viewer_pdf_top);
		}
		else {
			intent.putExtra("data", R.xml.setting_viewer_top);
		}
		
		intent.putExtra("asDialog", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		// Any of these launch failures is handled as out of memory. The method then returns
		// without touching the pause flag or the menu.
		try {
			startActivity(intent);
		}
		catch (OutOfMemoryError e) {
			e.printStackTrace();
			handleOutOfMemory();
			return;
		}
		catch (NullPointerException e) {
			e.printStackTrace();
			handleOutOfMemory();
			return;
		} catch (NotFoundException e) {
			e.printStackTrace();
			handleOutOfMemory();
			return;
		} catch (InflateException e) {
			e.printStackTrace();
			handleOutOfMemory();
			return;
		}
		
		setNeedForcePause(false);
		requestHideMenu();
	}
	
	private void showIndex() {		
		// The index is likewise unavailable until the page count is fixed.
		if (!checkPageCountIsFixed()) {
			Toast toast = Toast.makeText(mContext, getString(R.string.bookmark_cannot_save), Toast.LENGTH_SHORT);
			toast.show();
			return;
		}
		
		BookInfo bookInfo = (BookInfo)Config.getInstance().iget("BookInfo", null);
		if (bookInfo == null) {
			Log.e("PUBLIS","ReaderActivity:onOptionsItemSelected bookInfo is null");
			return;
		}
			
		final IndexDialog dlg = new IndexDialog(mContext, bookInfo, new IndexDialog.IndexListCreater() {
			@Override
			public void createIndexList(final IndexDialog dialog, List<BookMarkListItem> outIndexList) {
				// Building the index of an EPUB may take a while, so show a progress dialog during this process.
				if (mProgressDialogManager != null && bookInfo.isEPUBContents()) {
					mProgressDialogManager.showProgressDialog(Situation.BOOK_CREATION);
				}
				// Handler() binds to the looper of the thread running createIndexList. The done
				// message is therefore handled there, not on the task's worker thread.
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// If the dialog was dismissed before the index arrived, the result is
						// dropped and the progress dialog is left alone.
						if (dialog.isShowing() == false) {	// It was canceled.
							// Nothing to do at this point.
						} else {
							@SuppressWarnings("unchecked")
							TaskBroker<Void, List<Index>> taskBroker = (TaskBroker<Void, List<Index>>) msg.obj;
							assert taskBroker.isDone();
							if (taskBroker.isCancelled()) {
								dialog.update();
							} else {
								// Retrieve the data and update the dialog.
								List<Index> indexes;
								try {
									indexes = taskBroker.getUninterruptibly();
								} catch (ExecutionException e) {
									// The index task is not expected to throw, so a failure is
									// turned into an unchecked error rather than shown as an empty
									// list.
									throw new AssertionError(e);
								}
								setBookmarks(indexes);
								dialog.notifyCreated();
								
								// The progress dialog stays up while the page view is still
								// loading.
								if (mProgressDialogManager != null && !mPageView.isLoading()) {
									mProgressDialogManager.dismissProgressDialog();
								}
							}
						}
					}

					private void setBookmarks(final Collection<Index> indexes) {
						for(Index index : indexes){
							BookMarkListItem item = new BookMarkListItem();
							item.setPagePos(index.mPageNo);
							if (bookInfo.isEPUBContents() && index.mPageReference != null) {
								item.setPageReference(index.mPageReference.toString());
							}
							item.setDescription(index.mCaption);
							outIndexList.add(item);
						}
					}
				};
				// The task does not need any input, so set Void as the input type.
				TaskBroker<Void, List<Index>> taskBroker = new TaskBroker<Void, List<Index>>(null);
				// The message carries the broker itself, so handleMessage can read the result from
				// msg.obj.
				taskBroker.addDoneMessage(handler.obtainMessage(0,taskBroker));
				mPageView.requestIndexList(taskBroker);
			}
		} , mSyncManager);
		dlg.setOnDoneIndexAdoptionListener(new IndexDialog.OnDoneIndexAdoptionListener() {
			@Override
			public void onDoneIndexAdoption(BookMarkListItem item) {
				pageJump(item);
			}
		});
		
		try {
			dlg.show();
		}
		catch (OutOfMemoryError e) {
			e.printStackTrace();
			handleOutOfMemory();
		}
		catch (NullPointerException e) {
			e.printStackTrace();
			handleOutOfMemory();
		}
		catch (NotFoundException e) {
			e.printStackTrace();
			handleOutOfMemory();
		} 
		catch (InflateException e) {
			e.printStackTrace();
			handleOutOfMemory();
		}
	}
	
	private void pageJump(final BookMarkListItem item) {
		// Resolving a page reference may be slow, so the jump runs off the UI thread.
		new Thread() {
			public void run() {
				Serializable pageRef = item.getPageReference();
				final BookInfo bookInfo = (BookInfo) Config.getInstance().iget("BookInfo", null);
				if (bookInfo == null) {
					Log.e("PUBLIS", "ReaderActivity:pageJump() bookInfo is null");
					return;
				}
				// For non-EPUB books, only a positive stored position is used. Otherwise the jump
				// goes to page 1.
				int page_no = 1;
				if (bookInfo.isEPUBContents()) {
					page_no = mPageView.resolvePageReference(pageRef);
				} else {
					final RendererAozora renderer = (RendererAozora) (((BookAozora)mPageView.getBook()).mRenderer);
					int pagePos = item.getPagePos();
					if(pagePos > 0 && renderer instanceof RendererAozora)
						page_no = pagePos;
				}
				execSpecificPage(page_no);
			}
		}.start();
	}
	
	private boolean checkPageCountIsFixed() {
		PageNoManager pageNoManager = mPageView.getPageNoManager();
		return pageNoManager != null ? pageNoManager.pageCountIsFixed() : false; 
	}
	
	/* Update of the bar */
	public void updateSeekBar()
	{
		updateSeekBar(mPageView.getCurrentPageNo());
		mSeekBar.setVisibility(View.VISIBLE);
	}
	
	public void updateSeekBar(final int pageNum)
	{
		// Returns when mSeekBar is missing, or when mSeekBar2 is missing outside look-inside mode.
		if(mSeekBar == null || (mSeekBar2 == null && !mIsLookInside))
			return;
		final PageNoManager pageNoManager = mPageView.getPageNoManager();		

		if (checkPageCountIsFixed()) {
			mSeekBarLoadingIcon.setVisibility(View.GONE);
			mSeekBar.setEnabled(true);
			// Max is the page count minus one, never negative. For example, 120 pages gives 119,
			// and 0 pages gives 0.
			mSeekBar.setMax(Math.max(0, pageNoManager.getPageCount() - 1));
			mSeekBar.setProgress(pageNoToProgress(pageNum));
			
			if(mSeekBar2 != null) {
				mSeekBar2.setEnabled(true);
				mSeekBar2.setMax(Math.max(0, pageNoManager.getPageCount() - 1));
				mSeekBar2.setProgress(pageNoToProgress(pageNum));
			}
			
			updateSeekBarThumb(pageNum);
		} else {
			// The bars are reset only when entering the loading state, not on every call while
			// loading.
			if (mSeekBarLoadingIcon.getVisibility() != View.VISIBLE) {
				mSeekBarLoadingIcon.setVisibility(View.VISIBLE);
				mSeekBar.setMax(0);
				mSeekBar.setEnabled(false);
				
				if(mSeekBar2 != null) {
					mSeekBar2.setMax(0);
					mSeekBar2.setEnabled(false);
				}
				hideSeekBarThumb();
			}
		}
	}

	@Override
	public void onClick(View v) {
	}

	/*
	 * Get several kinds of configurations.
	 */
	private void reloadConfig() {
		final boolean isFixedlayout = ViewerUtil.isEPUBFixedLayout();
		final boolean isPdf = ViewerUtil.isPDFContents();
		final Config config = Config.getInstance();
		// The window is full screen unless "disp_statusbar" is set, and the default is full
		// screen.
		WindowUtil.setFullScreen(getWindow(), !config.GBool("disp_statusbar", false));
		final ReaderSettingsDlg settingdlg = new ReaderSettingsDlg();
		
		int animType, brightness, animSpeed;
		final WindowManager.LayoutParams lp = getWindow().getAttributes();

		if (!isFixedlayout && !isPdf) {
			// Settings for reflowable contents
			brightness = config.GInt("nobel_brightness", ViewerUtil.getDefaultBrightness());
			int selectedButtonId = settingdlg.getButtonSetOperPaIdByAnimationType();
			animType = settingdlg.getAnimationTypeByButtonId(selectedButtonId);
			Log.d("PUBLIS","animation type"+String.valueOf(animType));
			// An unknown stored type falls back to SLIDE, and the fallback is written back to
			// "pageanim".
			if(animType == AnimationType.UNKNOWN.ordinal()) {
				animType = AnimationType.SLIDE.ordinal();
			}
			config.PInt("pageanim", animType);
			// slide speed
			animSpeed = config.GInt("slideanimspeed", mContext.getResources().getInteger(R.integer.viewer_pageanim_speed_normal));
		} else {
			// Settings for fixed layout and PDF contents
			brightness = config.GInt("comic_brightness", ViewerUtil.getDefaultBrightness());
			// Fixed layout EPUB uses the animation type which is suitable for viewing comics
			animType = StaticConfig.DEFAULT_ANIMATION_TYPE_FOR_EPUB_COMIC;
			if( animType == AnimationType.CURL.ordinal()
					&& ViewerUtil.getEPUBContentType() == ContentType.OMF_ADVANCED )
			{
				animType = AnimationType.SLIDE.ordinal();// OMF_ADVANCED uses SLIDE instead of CURL
			}
			// Fixed layout and PDF use a fixed speed and ignore "slideanimspeed".
			animSpeed = 250;
		}

		// Brightness is stored as a percentage, so 35 becomes 0.35.
		lp.screenBrightness = (float)brightness / 100;
		// A stored 0 or below would make the window value 0 or negative. It is raised to 0.01
		// instead.
		if (lp.screenBrightness <= 0) {
			lp.screenBrightness = 1 / (float)100;
		}
		getWindow().setAttributes(lp);

		// Pinch-In / Out setting
		boolean oppinch = config.GBool("oppinch", true);
		mPageView.setPinchEnabled(oppinch);

		// Set animation type
		updatePageViewAnimationType(animType);

		// Set animation speed
		mPageView.setSlideAnimationDuration(animSpeed);
	}

	private void updatePageViewAnimationType(int intType) {
		// Integers matching no known ordinal leave the page view set to UNKNOWN.
		AnimationType animType = AnimationType.UNKNOWN;
		if (intType == AnimationType.NONE.ordinal()) {
			animType = AnimationType.NONE;
		} else if (intType == AnimationType.CURL.ordinal()) {
			animType = AnimationType.CURL;
		} else if (intType == AnimationType.SLIDE.ordinal()) {
			animType = AnimationType.SLIDE;
		}
		mPageView.setAnimationType(animType);

		// Set thresholds for page switching
		// when "NONE" is selected, use a lower threshold so that a page switches almost immediately
		float switchThreshold;
		if (animType == AnimationType.NONE) {
			switchThreshold = 0.05F;
		} else {
			switchThreshold = 0.4F;
		}
		mPageView.setPageSwitchThresholdRatio(switchThreshold);
	}
	
	private void invalidate(int target, boolean live_update) {
		// 2 reloads all settings and 1 only redraws the page. Any other value does nothing.
		if (target == 2) {
			reloadConfig();
		} else if (target == 1) {
			mPageView.invalidatePage(live_update);
		}
	}
	
	/**
	 * Determines whether a change of the given preference requires reloading the renderer.
	 * @param prefKey resource id of the preference key
	 * @return true if the renderer needs to be reloaded
	 */
	private boolean needReloadRenderer(int prefKey) {
		boolean needReload = false;
		switch (prefKey) {
		case R.string.setting_key_binding:
		case R.string.setting_key_background:
		case R.string.setting_key_doublespread:
		case R.string.setting_key_font:
		case R.string.setting_key_fontcolor_and_backgroundcolor:
		case R.string.setting_key_fontsize:
		case R.string.setting_key_line_space:
		case R.string.setting_key_rubi_size:
		case R.string.setting_key_text_direction:
			needReload = true;
			break;
		default:
			break;
		}
		return needReload;
	}

	public BookMarkListItem getBookmarkInfo() {
		BookMarkListItem bi = new BookMarkListItem();
		final PageNoManager pageNoManager = mPageView.getPageNoManager();
		int page_no = mPageView.getCurrentPageNo();
		mPageView.getBook();
		Serializable pageReference = mPageView.getPageReference();

		Config config = Config.getInstance();
		BookInfo bookInfo = (BookInfo)config.iget("BookInfo", null);
		// Returns null with no BookInfo, so callers must handle a missing bookmark.
		if (bookInfo == null) {
			Log.e("PUBLIS","ReaderActivity:getBookmarkInfo bookInfo is null");
			return null;
		}

		final FileMode filemode = bookInfo.getFileMode();
		if (filemode == FileMode.FILEMODE_AOZORA
				|| filemode == FileMode.FILEMODE_MOJIMONO) {			
			// For Aozora and Mojimono books with a page below 1, or EPUB books without a page
			// reference, the content id, Ex fields and reference are left unset.
			if (page_no >= 1) {
				final RendererAozora renderer = (RendererAozora) (((BookAozora)mPageView.getBook()).mRenderer);
				int[] start_pos = renderer.getStartingText(page_no);
				bi.setContentId(bookInfo.getID());
				// The three starting-text values are stored in order as line, word and next-image
				// page count, as the log labels them.
				bi.setEx1(start_pos[0]);
				bi.setEx2(start_pos[1]);
				bi.setEx3(start_pos[2]);
				bi.setPageReference("");
				Log.v("PUBLIS","getBookmarkInfo: line?"+start_pos[0]+
						" word?"+start_pos[1]+"nextImagePageCount"+start_pos[2]);
			}
		}
		else if (ViewerUtil.isPDFContents()) {
			bi.setContentId(bookInfo.getID());
			// This is the 1-based position from the first page. For example, a minimum page number
			// of 0 and current page 4 give 5.
			bi.setEx1(page_no - pageNoManager.getMinPageNo() + 1);
			bi.setEx2(-1);			
			bi.setEx3(-1);			
			bi.setPageReference("");
		}
		else if (bookInfo.isEPUBContents()) {
			if (pageReference != null) {
				bi.setContentId(bookInfo.getID());
				bi.setEx1(-1);			
				bi.setEx2(-1);			
				bi.setEx3(-1);			
				bi.setPageReference(pageReference.toString());
				Log.v("PUBLIS","getBookmarkInfo: page reference?"+pageReference.toString());			
			}
		}
		// convert to position for saving
		if (checkPageCountIsFixed()) {
			if(bookInfo.isPDFContents() || bookInfo.getCategory() != Category.NOVEL) {
				// non-novel and PDF books are saved by page number, novels by percentage
				int pageNoFrom0 = (page_no - pageNoManager.getMinPageNo());
				int displayPageNo = pageNoFrom0 + 1;
				
				bi.setPagePos(displayPageNo);
			}
			else {
				bi.setPagePos(convertPageNoToPercentage(page_no, pageNoManager));
			}
		} else {
			// -1 marks the position as unknown while pagination is still running.
			bi.setPagePos(-1);
		}
		Date now = new Date();
		bi.setDate(now.getTime());

		// Normalize the bookmark for sync
		ViewerUtil.normalizeBookmarkForSync(bi);
		return bi;
	}

	// Implement OutOfMemoryErrorHandler
	@Override
	public void onOutOfMemoryError(OutOfMemoryError e) {
		// onOutOfMemoryError() may be called by a thread other than the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Called on the UI thread. The first OOM report that reaches the purchase
				// manager's threshold goes to handleOutOfMemory(). Any other report, and every
				// report after the OOM state is set, tears down the page view and shows the OOM
				// dialog.
				if (!mIsOutOfMemoryState && mCmgr.incrementAndCheckOomThreshold()) {
					handleOutOfMemory();
				} else {
					try {
						// Set before teardown, so later reports skip the threshold check and take
						// this branch.
						mIsOutOfMemoryState = true;
						mPageView.onPause();
						mPageView.onStop();
						// Release the contents and internal resources of PageView to reclaim memory.
						mPageView.setContents(null);
						mPageView.releaseInternalResources();
						System.gc();

						{
							// The broadcasts are limited to this package, so only this app's
							// receivers dismiss the loading dialog and close the activity.
							Intent intent = new Intent("com.selletor.ebook.readerReaderActivity.ACTION_DISMISS_LOADING_DIALOG");
							intent.setPackage(getPackageName());
							sendBroadcast(intent);
						}
						{
							Intent intent = new Intent("com.selletor.ebook.readerReaderActivity.ACTION_CLOSE_ACTIVITY");
							intent.setPackage(getPackageName());
							sendBroadcast(intent);
						}
						// Every failure during teardown, including a second OutOfMemoryError,
						// falls back to handleOutOfMemory().
						mOutOfMemoryErrorDlgHolder.show(true); 
					}
					catch (OutOfMemoryError e) {
						e.printStackTrace();
						handleOutOfMemory();
					}
					catch (NullPointerException e) {
						e.printStackTrace();
						handleOutOfMemory();
					} catch (NotFoundException e) {
						e.printStackTrace();
						handleOutOfMemory();
					} catch (InflateException e) {
						e.printStackTrace();
						handleOutOfMemory();
					}
				}
			}
		});
	}

	private void loadContent(String contentID, Bundle _gest) {
		MGOnlineContentsListItem book = MGPurchaseContentsManager.getContentsListItemByContentID(contentID);
		if (book != null) {
			ViewerStarter.startViewerFromViewer(this, book, _gest, mDbmgr, mCmgr);
		}
		// The activity finishes even when the content id matches no book.
		finish();			
	}

	// Requests the subsequent content id when it is not known yet.
	private void updateNextContentId(String contentId) {
		String subId = mDbmgr.getContentsListString(contentId, "SUBSEQUENTID");
		// Only fetched when no subsequent id is stored yet, meaning it is empty or "-1".
		if(TextUtils.isEmpty(subId) || subId.equals("-1")){
			NextContentTask task = new NextContentTask(this);
			task.execute(contentId);
		}
	}

}
