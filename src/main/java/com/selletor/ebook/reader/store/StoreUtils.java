/*
 * Builds the store screen's price and preview buttons from each item's status, and runs the flow
 * that starts when a user taps them. The tap flow goes from startContentsDownload or
 * startLookinsideDownload through an optional one-time download alert dialog and
 * checkContentsDownload into doAction. doAction then selects content, starts a purchase, or
 * launches the viewer directly or in streaming mode. Outcomes reach callers as the integer result
 * codes below through StartDownloadResultListener, posted on the main thread. Two pieces of static
 * state are shared: the single item waiting for an automatic viewer start, and a viewer-started
 * flag that blocks repeat launches for one second. Each is guarded by its own lock. The rest are
 * comparator lookups from StoreConfig tables and small factories for list and image views.
 */
package com.selletor.ebook.reader.store;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;

import com.talbeza.android.util.BitmapUtils;
import com.talbeza.android.widget.FittableImageView;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.ContentsListStatus;
import com.selletor.ebook.reader.common.ContentsListStatus.ButtonStatus;
import com.selletor.ebook.reader.common.ContentsListStatus.ContentsStatus;
import com.selletor.ebook.reader.common.ContentsListStatus.DoActionType;
import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.MGContentsManager.LoadLicenseSortMode;
import com.selletor.ebook.reader.common.MGContentsManager.MGLicense;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGDialogManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem.ContentsType;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.MGTaskManager.ConnectionNotifyListener;
import com.selletor.ebook.reader.common.SLIM_CONFIG;
import com.selletor.ebook.reader.store.SearchView.IndexContentsItem;
import com.selletor.ebook.reader.store.SearchView.SearchType;
import com.selletor.ebook.reader.sync.SyncManager;
import com.selletor.ebook.reader.viewer.ViewerStarter;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Holds only static members; the shared state is the main-thread Handler and the auto-start and
 * viewer-started fields near the end.
 */
public class StoreUtils {
	/**
	 * Passed as the size argument to BitmapUtils.loadBitmap by createImageView(Context, int).
	 */
	private static final int IMAGE_MAX_SIZE = 500;
	/**
	 * Key for the per-type download alert flag in MGDatabaseManager. Every type for which
	 * needStreamingDownloadByContentsType is false shares this key.
	 */
	private static final String CONTENTS_TYPE_NOVEL = "novel";
	/**
	 * Alert flag key shared by comic and magazine items, since the key is chosen by
	 * needStreamingDownloadByContentsType.
	 */
	private static final String CONTENTS_TYPE_COMIC = "comic";
	/**
	 * Bound to the main looper, so result callbacks and the delayed reset of the viewer-started
	 * flag run on the UI thread whatever thread calls in.
	 */
	private static final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Delay in milliseconds for postDelayed. After a viewer launch, further launches are skipped
	 * until this has passed.
	 */
	private static final int START_VIEWER_BLOCKING_TIME = 1000;
	/**
	 * The first three result codes are chosen by sendResult. CONTENTS_DOWNLOAD_CANCEL is sent only
	 * by the alert dialog's negative button.
	 */
	public static final int CONTENTS_DOWNLOAD_START = 0;
	public static final int CONTENTS_ALREADY_EXIST = 1;
	public static final int CONTENTS_DOWNLOAD_CANCEL = 2;
	public static final int CONTENTS_PAYMENT = 3;

	/**
	 * Sizes go to Button.setTextSize(float), which reads them in scaled pixels.
	 */
	private static final int DOWNLOADING_BUTTON_TEXT_SIZE = 11;
	public static final int DOWNLOADING_BUTTON_TEXT_SIZE_PRODUCTLIST = 9;
	public static final int NORMAL_BUTTON_TEXT_SIZE = 14;

	/**
	 * Among the methods shown, only setButtonDownload reads this, to pick a smaller text size on
	 * the product list.
	 */
	public enum ScreenType {
		SCREEN_TYPE_PRODUCTLIST,
		SCREEN_TYPE_DETAIL,
	}

	/**
	 * Dispatches on the item's price-button status. In NORMAL, free wins over purchased, which
	 * wins over showing the price. Any status not listed falls to default and leaves the button as
	 * it was.
	 */
	static void setPriceButton(Context context, Button btn, MGOnlineContentsListItem info, ScreenType screen) {
		ContentsListStatus.ButtonStatus status = info.getPriceButtonStatus();
		switch (status) {
		case NORMAL:
			if (info.isFree()) {
				setButtonFree(context, btn, info, screen);
			} else if (info.isPurchased()) {
				setButtonAlreadyBought(context, btn, info, screen);
			} else {
				setButtonPrice(context, btn, info, screen);
			}
			break;
		case DOWNLOAD:
			// The price is compared as text here, so only the exact string "0" takes the download
			// branch without a purchase.
			if (info.getPrice().equals("0") || info.isPurchased()) {
				setButtonDownload(context, btn, info, screen);
			} else {
				setButtonPurchase(context, btn, info, screen);
			}
			break;
		case READ:
			setButtonRead(context, btn, info, ButtonType.PRICE, screen);
			break;
		case DOWNLAODING:
			setButtonDownloading(context, btn, info, ButtonType.PRICE, screen);
			break;
		case WAITING:
			setButtonDownloadWaiting(context, btn, info, ButtonType.PRICE, screen);
			break;
		case ALREADY_PURCHASED:
			setButtonAlreadyBought(context, btn, info, screen);
			break;
		default:
			// Do nothing
			break;
		}
	}

	/**
	 * Currency code 0 formats the price string as a whole number. Code 1 treats it as hundredths,
	 * so "250" becomes 2.5 for the dollar format. Any other code shows "***". Integer.valueOf
	 * throws NumberFormatException if the price string is not numeric.
	 */
	private static void setButtonPrice(Context context, Button btn, MGOnlineContentsListItem info, ScreenType screen) {
		if (info.getCurrency() == 0) {
			int priceJPY = Integer.valueOf(info.getPrice());
			btn.setText(String.format(context.getString(R.string.price_format_JPY), priceJPY));
		} else if (1 == info.getCurrency()) {
			Float priceUSD = Integer.valueOf(info.getPrice()) / 100.0f;
			btn.setText(String.format(context.getString(R.string.MGV_BOOKLIST_LABEL_FORMAT_PRICE_USD), priceUSD));
		} else {
			btn.setText("***");
		}

		btn.setTextSize(NORMAL_BUTTON_TEXT_SIZE);
		btn.setBackgroundResource(R.drawable.ibbutton_purchase);
		changeButtonEnabledStatus(btn, isButtonEnabled(info, ButtonType.PRICE));
		btn.setTextColor(context.getResources().getColor(R.color.default_thema_button_text_color));
	}

	/**
	 * Label precedence is a customized StoreConfig label, then the acquire label when required
	 * tags are present, then the free label. Locked contents are disabled whatever their status.
	 */
	private static void setButtonFree(Context context, Button btn, MGOnlineContentsListItem info, ScreenType screen) {
		String customizedLabel =
			StoreConfig.getCustomizedButtonString(context, info, ContentsListStatus.ButtonStatus.NORMAL);
		if (customizedLabel != null) {
			btn.setText(customizedLabel);
		} else if (StoreConfig.hasRequiredContentsTags(info)) {
			btn.setText(context.getString(R.string.button_acquire));
		} else {
			btn.setText(context.getString(R.string.free_price_text));
		}

		btn.setBackgroundResource(R.drawable.ibbutton_purchase);
		if (StoreConfig.isLockedContents(info)) {
			changeButtonEnabledStatus(btn, false);
		} else {
			changeButtonEnabledStatus(btn, isButtonEnabled(info,ButtonType.PRICE));
		}
		btn.setTextSize(NORMAL_BUTTON_TEXT_SIZE);
		btn.setTextColor(context.getResources().getColor(R.color.default_thema_button_text_color));
	}

	/**
	 * For the look-inside button the disabled text color is used even when the button stays
	 * enabled. Whether it is enabled depends only on isButtonEnabled.
	 */
	private static void setButtonDownloading(Context context, Button btn, MGOnlineContentsListItem info, ButtonType type, ScreenType screen) {
		btn.setText(context.getString(R.string.contents_downloading));
		btn.setTextSize(NORMAL_BUTTON_TEXT_SIZE);
		if (type == ButtonType.LOOKINSIDE) {
			btn.setBackgroundResource(R.drawable.ibbutton_preview);
			btn.setTextColor(context.getResources().getColor(R.color.look_inside_button_text_color_disabled));
		} else {
			btn.setBackgroundResource(R.drawable.ibbutton_purchase);
			btn.setTextColor(context.getResources().getColor(R.color.default_thema_button_text_color));
		}
		changeButtonEnabledStatus(btn, isButtonEnabled(info, type));

		// Turns on a high-quality drawing cache for the button while it shows this transient
		// label; setButtonDownloadWaiting does the same.
		btn.setDrawingCacheEnabled(true);
		btn.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
	}

	private static void setButtonDownloadWaiting(Context context, Button btn, MGOnlineContentsListItem info, ButtonType type, ScreenType screen) {
		btn.setText(context.getString(R.string.contents_download_waiting));
		btn.setTextSize(NORMAL_BUTTON_TEXT_SIZE);
		if (type == ButtonType.LOOKINSIDE) {
			btn.setBackgroundResource(R.drawable.ibbutton_preview);
			btn.setTextColor(context.getResources().getColor(R.color.look_inside_button_text_color_disabled));
		} else {
			btn.setBackgroundResource(R.drawable.ibbutton_purchase);
			btn.setTextColor(context.getResources().getColor(R.color.default_thema_button_text_color));
		}
		btn.setDrawingCacheEnabled(true);
		btn.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

		// While a progressive look-inside download runs, the waiting button is forced off,
		// ignoring the status table in isButtonEnabled.
		if (ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING == info.getCurrentStatus()) {
			changeButtonEnabledStatus(btn, false);
		} else {
			changeButtonEnabledStatus(btn, isButtonEnabled(info, type));
		}
	}

	/**
	 * The label reads "open" for wallpaper and "read" otherwise. The button is always enabled, and
	 * the ButtonType argument does not change the styling.
	 */
	private static void setButtonRead(Context context, Button btn, MGOnlineContentsListItem info, ButtonType type, ScreenType screen) {
		if(info.getContentsType() == MGOnlineContentsListItem.ContentsType.wallpaper){
			btn.setText(context.getString(R.string.STORE_BTN_OPEN));
		}else{
			btn.setText(context.getString(R.string.STORE_BTN_READ));
		}
		btn.setBackgroundResource(R.drawable.ibbutton_read);
		btn.setTextSize(NORMAL_BUTTON_TEXT_SIZE);
		btn.setTextColor(context.getResources().getColor(R.color.default_thema_button_text_color));
		changeButtonEnabledStatus(btn, true);
	}

	/**
	 * Enabled only when isReadLookInsideButton is false and the price rule in isButtonEnabled
	 * allows it. The background drawable is swapped so an enabled button looks different from the
	 * disabled default.
	 */
	private static void setButtonAlreadyBought(Context context, Button btn, MGOnlineContentsListItem info, ScreenType screen) {
		String customizedLabel =
				StoreConfig.getCustomizedButtonString(context, info, ContentsListStatus.ButtonStatus.ALREADY_PURCHASED);
		if (customizedLabel != null) {
			btn.setText(customizedLabel);
		} else {
			btn.setText(context.getString(R.string.MGV_ALREADY_BOUGHT));
		}

		boolean enabled = false;
		if(!info.isReadLookInsideButton()){
			enabled = isButtonEnabled(info, ButtonType.PRICE);
		}
		if (enabled) {
			btn.setBackgroundResource(R.drawable.ibbutton_already_bought_enable);
		} else {
			btn.setBackgroundResource(R.drawable.ibbutton_already_bought);
		}
		changeButtonEnabledStatus(btn, enabled);
		btn.setTextSize(NORMAL_BUTTON_TEXT_SIZE);
		btn.setTextColor(context.getResources().getColor(R.color.already_bought_button_text_color));
	}

	/**
	 * Shown when the item is not free and not purchased while in the DOWNLOAD state; tapping leads
	 * to the payment path in startSelectContent.
	 */
	private static void setButtonPurchase(Context context, Button btn, MGOnlineContentsListItem info, ScreenType screen) {
		btn.setText(context.getString(R.string.button_purchase));
		btn.setBackgroundResource(R.drawable.ibbutton_purchase);
		changeButtonEnabledStatus(btn, isButtonEnabled(info, ButtonType.PRICE));
		btn.setTextSize(NORMAL_BUTTON_TEXT_SIZE);
		btn.setTextColor(context.getResources().getColor(R.color.default_thema_button_text_color));
	}

	/**
	 * The download label gets a smaller font: 9 on the product list and 11 elsewhere, against the
	 * normal 14.
	 */
	private static void setButtonDownload(Context context, Button btn, MGOnlineContentsListItem info, ScreenType screen) {
		btn.setText(context.getString(R.string.button_download));
		btn.setBackgroundResource(R.drawable.ibbutton_purchase);
		changeButtonEnabledStatus(btn, isButtonEnabled(info, ButtonType.PRICE));
		if (screen == ScreenType.SCREEN_TYPE_PRODUCTLIST) {
			btn.setTextSize(DOWNLOADING_BUTTON_TEXT_SIZE_PRODUCTLIST);
		} else {
			btn.setTextSize(DOWNLOADING_BUTTON_TEXT_SIZE);
		}
		btn.setTextColor(context.getResources().getColor(R.color.default_thema_button_text_color));
	}

	/**
	 * The button is visible only when the item has a look-inside and no required contents tags;
	 * otherwise it becomes INVISIBLE and still keeps its layout space. A look-inside status not in
	 * the switch leaves the label untouched but still makes the button visible.
	 */
	static void setPreviewButton(Context context, Button btn, MGOnlineContentsListItem info, ScreenType screen) {
		if(info.hasLookInside() && !StoreConfig.hasRequiredContentsTags(info)) {
			ContentsListStatus.ButtonStatus status = info.getLookInsideButtonStatus();
			switch (status) {
				case NORMAL:
					setButtonPreview(context, btn, info, screen);
					break;
				case DOWNLAODING:
					setButtonDownloading(context, btn, info, ButtonType.LOOKINSIDE, screen);
					break;
				case READ:
					setButtonRead(context, btn, info, ButtonType.LOOKINSIDE, screen);
					break;
				case WAITING:
					setButtonDownloadWaiting(context, btn, info, ButtonType.LOOKINSIDE, screen);
					break;
				default:
					// Do nothing
					break;
			}
			btn.setVisibility(View.VISIBLE);
		} else {
			btn.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Enabled state and text color both follow the LOOKINSIDE rule of isButtonEnabled, computed
	 * once and used for both.
	 */
	private static void setButtonPreview(Context context, Button btn, MGOnlineContentsListItem info, ScreenType screen) {
		btn.setText(context.getString(R.string.button_preview));
		btn.setBackgroundResource(R.drawable.ibbutton_preview);
		final boolean ENABLED = isButtonEnabled(info, ButtonType.LOOKINSIDE);
		changeButtonEnabledStatus(btn, ENABLED);
		if(ENABLED) {
			btn.setTextColor(context.getResources().getColor(R.color.look_inside_button_text_color));
		} else {
			btn.setTextColor(context.getResources().getColor(R.color.look_inside_button_text_color_disabled));
		}
		btn.setTextSize(NORMAL_BUTTON_TEXT_SIZE);
	}

	/**
	 * Uses the detail screen variant.
	 */
	public static void setCategoryIcon(ImageView icon, MGOnlineContentsListItem.ContentsType contents_type) {
		setCategoryIcon(icon, contents_type, ScreenType.SCREEN_TYPE_DETAIL);
	}

	/**
	 * Maps each contents type to its detail icon, and any other type falls back to the comic icon.
	 * contents_type must not be null, because a switch on a null enum throws NullPointerException.
	 */
	public static void setCategoryIcon(ImageView icon, MGOnlineContentsListItem.ContentsType contents_type, ScreenType type) {
		int comic_res = R.drawable.detail_comic_icon_ipad;
		int bunko_res = R.drawable.detail_bunko_icon_ipad;
		int novel_res = R.drawable.detail_novel_icon_ipad;
		int magazine_res = R.drawable.detail_magazine_icon_ipad;
		int wallpaper_res = R.drawable.detail_wall_icon_ipad;

		switch (contents_type) {
		case comic:
			icon.setImageResource(comic_res);
			break;
		case novel:
			icon.setImageResource(novel_res);
			break;
		case bunko:
			icon.setImageResource(bunko_res);
			break;
		case magazine:
			icon.setImageResource(magazine_res);
			break;
		case wallpaper:
			icon.setImageResource(wallpaper_res);
			break;
		default:
			icon.setImageResource(comic_res);
			break;
		}
	}

	/**
	 * Returns the negation of checkContentStatus run with a predicate that lists the disabling
	 * statuses, so a button is enabled only when that check reports false. The PRICE and
	 * LOOKINSIDE tables differ. Only the price button is blocked by PURCHASED_AND_DOWNLOADED,
	 * CONTENTS_PROGRESSIVE_DOWNLOADING and LOOKINSIDE_DOWNLOAD_QUEUING. Only the look-inside
	 * button is blocked by DOWNLOAD_WAITING, CONTENTS_DOWNLOAD_QUEUING and
	 * PURCHASED_AND_NODOWNLOADED.
	 */
	private static boolean isButtonEnabled(final MGOnlineContentsListItem info, final ButtonType type) {
		// 現在のボタンタイプを見て、押下有効/無効を調べる
		if (type == ButtonType.PRICE) {
			// 購入価格ボタン
			return !info.checkContentStatus(new MGOnlineContentsListItem.ContentsStatusCheckable() {
				@Override
				public boolean checkStatus(MGOnlineContentsListItem item) {
					// 押下無効とするステータスをチェック
					ContentsListStatus.ContentsStatus status = item.getCurrentStatus();
					// Price-button table: any active download, any wait for a download notice,
					// queued look-inside, or content that is already fully bought and downloaded.
					return (status == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOADING ||
							status == ContentsListStatus.ContentsStatus.DOWNLOAD_NOTIFY_WAITING ||
							status == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADING ||
							status == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_QUEUING ||
							status == ContentsListStatus.ContentsStatus.PURCHASED_AND_DOWNLOADED ||
							status == ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING ||
							status == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING
					);
				}
			});

		} else {
			// 立ち読みボタン
			return !info.checkContentStatus(new MGOnlineContentsListItem.ContentsStatusCheckable() {
				@Override
				public boolean checkStatus(MGOnlineContentsListItem item) {
					// 押下無効とするステータスをチェック
					ContentsListStatus.ContentsStatus status = item.getCurrentStatus();
                    // Look-inside table: any full-content download activity or wait, including a
                    // purchased but not yet downloaded item, plus a look-inside already
                    // downloading or waiting for its notice.
                    return (status == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOADING ||
                            status == ContentsListStatus.ContentsStatus.DOWNLOAD_WAITING ||
							status == ContentsListStatus.ContentsStatus.DOWNLOAD_NOTIFY_WAITING ||
							status == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADING ||
                            status == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOAD_QUEUING ||
                            status == ContentsListStatus.ContentsStatus.PURCHASED_AND_NODOWNLOADED ||
							status == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING
                    );
				}
			});
		}
	}

	/**
	 * Enabled draws the background fully opaque at 255. Disabled fades it to alpha 100, about 39
	 * percent. getBackground must be non-null, which is why every caller sets a background
	 * resource first.
	 */
	private static void changeButtonEnabledStatus(Button btn, boolean enabled) {
		if (enabled) {
			btn.getBackground().setAlpha(0xFF);
			btn.setEnabled(true);
		} else {
			btn.getBackground().setAlpha(100);
			btn.setEnabled(false);
		}
	}

	/**
	 * Receives one of the four result codes together with the item it concerns.
	 */
	public interface StartDownloadResultListener {
		void onStartDownlaodResult(int resultCode, MGOnlineContentsListItem info);
	}

	/**
	 * Convenience overload with defaults: no interrupt, show the alert dialog, show error dialogs,
	 * no update, and no magazine marker.
	 */
	public static boolean startContentsDownload(final Context context, final MGOnlineContentsListItem info, final MGPurchaseContentsManager cmgr, final MGDatabaseManager dbmgr,
											 final SyncManager smgr, final ConnectionNotifyListener listener, final boolean isProgressive, boolean useRetry,
											 boolean showSelectDlg, boolean startViewer, final MGFileManager fmgr, final StartDownloadResultListener resultListener){
		return startContentsDownload(context, info, cmgr, dbmgr,
 				smgr, listener, isProgressive, useRetry,
 				showSelectDlg, startViewer, fmgr,
 				resultListener, false, true, true, false, null);
	}

	/**
	 * Main entry for a price-button tap. An item being deleted returns true at once without
	 * touching status. When the alert applies, this returns false and the listener hears from the
	 * dialog later. Otherwise it returns whatever checkContentsDownload returns.
	 */
	public static boolean startContentsDownload(final Context context, final MGOnlineContentsListItem info, final MGPurchaseContentsManager cmgr, final MGDatabaseManager dbmgr,
			final SyncManager smgr, final ConnectionNotifyListener listener, final boolean isProgressive, boolean useRetry,
			boolean showSelectDlg, boolean startViewer, final MGFileManager fmgr, final StartDownloadResultListener resultListener,
			final boolean isInterrupt, final boolean isShowAlertDlg, final boolean isShowErrorDlg, final boolean needUpdate, final String isMagazine) {
		if (info.isDeleting()) { // 削除中の場合は何もしない
			return true;
		}

		// Stored on the item before anything else, so both the dialog path and the direct path see
		// the caller's choice.
		info.setNeedShowErrorDlg(isShowErrorDlg); // 外部からのエラーダイアログの表示要求制御
		if( isShowAlertDlg && checkShowAlert(info, dbmgr)) {
			// A progressive look-inside download keeps its status while the dialog is open. Any
			// other status is parked in DOWNLOAD_NOTIFY_WAITING, and the cancel button later
			// undoes this.
			if (info.getCurrentStatus() != ContentsListStatus.ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING) {
				//表示する前に次の状態を設定しておく
				info.setCurrentStatus(ContentsStatus.DOWNLOAD_NOTIFY_WAITING);
			}

			showAlertDlg(context, info, cmgr, dbmgr,
					smgr, listener, isProgressive, useRetry,
					showSelectDlg, startViewer, fmgr,
					resultListener, isInterrupt, isShowErrorDlg, needUpdate);
			// No result is sent here; the dialog's buttons report it.
			return false;
		} else {
			return checkContentsDownload(context, info, cmgr, dbmgr, smgr, listener, isProgressive, useRetry, showSelectDlg, startViewer, fmgr, resultListener, isInterrupt, needUpdate, isMagazine);
		}
	}

	/**
	 * The message and the alert flag are chosen by the same streaming test as checkShowAlert. The
	 * flag is saved as soon as the dialog is built, so the alert for that type is not offered
	 * again even if the user cancels.
	 */
	private static void showAlertDlg(final Context context, final MGOnlineContentsListItem info, final MGPurchaseContentsManager cmgr, final MGDatabaseManager dbmgr,
			final SyncManager smgr, final ConnectionNotifyListener listener, final boolean isProgressive, final boolean useRetry,
						  final boolean showSelectDlg, final boolean startViewer, final MGFileManager fmgr, final StartDownloadResultListener resultListener,
						  final boolean isInterrupt, final boolean showErrorDialog, final boolean needUpdate) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		if(needStreamingDownloadByContentsType(info.getContentsType())) {
			dlg.setMessage(context.getResources().getString(R.string.dl_alert_comic));
			dbmgr.setDownloadAlertSafe(CONTENTS_TYPE_COMIC, true);
		} else {
			dlg.setMessage(context.getResources().getString(R.string.dl_alert_novel));
			dbmgr.setDownloadAlertSafe(CONTENTS_TYPE_NOVEL, true);
		}

		dlg.setPositiveButton(context.getResources().getString(R.string.reader_ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Re-enters with isShowAlertDlg false so the dialog cannot reopen. The magazine
				// marker is passed as null, and checkContentsDownload restores it for magazine
				// items.
				final boolean checkRet = startContentsDownload(context, info, cmgr, dbmgr,
						smgr, listener, isProgressive, useRetry,
						showSelectDlg, startViewer, fmgr,
						resultListener, isInterrupt, false, showErrorDialog, needUpdate, null);

				// checkRet == false時の結果はcheckContentsDownload内で通知済み
				// 未購入の場合はここでfalseが返ってくる
				if (checkRet) {
					// A false result was already reported inside checkContentsDownload, so only
					// true is sent here, as CONTENTS_ALREADY_EXIST.
					sendResult(resultListener, info, checkRet);
				}
			}
		});

		dlg.setNegativeButton(context.getResources().getString(R.string.reader_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 状態を戻す。
				if (info.isLookInsideDownloading()) {
					info.changeStatusToLookInsideProgressive();
				} else {
					info.changeContentsStatusToOriginalStatus();
				}

				if (resultListener != null) {
					resultListener.onStartDownlaodResult(CONTENTS_DOWNLOAD_CANCEL, info);
				}
			}
		});

		// The dialog cannot be dismissed by back or an outside tap, so one of the two buttons
		// always runs and restores or advances the status. Keys are filtered by MGDialogManager.
		dlg.setCancelable(false);
		dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return MGDialogManager.filterDialogAvailableKeyCode(keyCode);
			}
		});

		// Registered with MGDialogManager together with the context.
		MGDialogManager.registDialog(dlg.show(), context);
	}

	/**
	 * Returns true only when two conditions hold. checkContentStatus must report false for the
	 * predicate, which means the status is one of the listed not-yet-downloaded or look-inside
	 * states. The database must also have no alert flag yet for the item's type key.
	 */
	private static boolean checkShowAlert(final MGOnlineContentsListItem info, final MGDatabaseManager dbmgr) {
		boolean result = false;
		if( !info.checkContentStatus(new MGOnlineContentsListItem.ContentsStatusCheckable() {
			@Override
			public boolean checkStatus(MGOnlineContentsListItem item) {
				ContentsListStatus.ContentsStatus status = item.getCurrentStatus();
				return (status != ContentsListStatus.ContentsStatus.NOPURCHASED_NODOWNLOADED &&
						status != ContentsListStatus.ContentsStatus.PURCHASED_AND_NODOWNLOADED &&
						status != ContentsListStatus.ContentsStatus.DOWNLOAD_WAITING &&
						status != ContentsListStatus.ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING &&
						status != ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADING &&
						status != ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADED &&
						status != ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_QUEUING &&
						status != ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING
				);
			}
		}) ){
			String contentsType = CONTENTS_TYPE_COMIC;
			if (!needStreamingDownloadByContentsType(info.getContentsType())) {
				contentsType = CONTENTS_TYPE_NOVEL;
			}
			if (!dbmgr.getDownloadAlert(contentsType)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Payment is needed only for a price tap on an item that is not purchased, not free and not a
	 * magazine. Magazines therefore never count as needing payment here.
	 */
	private static boolean checkNeedBuyContent(final MGOnlineContentsListItem info, boolean pushPrice) {
		return  (pushPrice && !info.isPurchased() && !info.isFree() && !info.isMagazine());	// 支払が必要な条件
	}

	// 購入済みかそうでないかを判別し、適切な動作を行う
	private static boolean checkContentsDownload(final Context context, final MGOnlineContentsListItem info, final MGPurchaseContentsManager cmgr, final MGDatabaseManager dbmgr,
			final SyncManager smgr, final ConnectionNotifyListener listener, final boolean isProgressive, boolean useRetry,
			final boolean showSelectDlg, boolean startViewer, final MGFileManager fmgr, final StartDownloadResultListener resultListener,
			final boolean isInterrupt, final boolean needUpdate, final String isMagazine) {

		// The delay evaluation mode is set up before the license check and the status change. The
		// matching finish call at the end receives the final ret.
		cmgr.checkAndSetupStartContentCheckDelayEvaluationMode(info, isProgressive, false);
		// 購入済み状態を判断
		MGLicense license = null;
		// Any license found here is removed and the variable reset, so this path always passes a
		// null license to doAction.
		if (cmgr.checkNeedCheckContent(info, isProgressive)) {
			Log.i("PUBLIS", "startContentsDownload::load license.");
			license = cmgr.loadLicense(info.mContentID, MGContentsManager.LoadLicenseSortMode.SORT_MINIMAL);
			if(license != null){
				cmgr.removeLicense(info.mContentID);
				license = null;
			}
		}

		// The tap is applied as a status event so that getDoAction below yields the next action.
		info.changeStatus(ContentsListStatus.ActionEventType.PUSH_PRICE_BUTTON);

		// If the first event leaves the item in the download price-button state, a second event
		// advances it, so one tap reaches an action instead of only relabelling the button.
		if (info.isDownloadPriceButton()) { //先にPUSH_PRICE_BUTTONを実行している
			info.changeStatus(ContentsListStatus.ActionEventType.PUSH_PRICE_BUTTON);
		}

		// A magazine item always gets the "isMagazine" marker and overrides whatever the caller
		// passed.
		String checkIsMagazine;
		if(info.isMagazine()) {
			checkIsMagazine = "isMagazine";
		} else {
			checkIsMagazine = isMagazine;
		}

		// pushPrice is true here, so startSelectContent may choose the payment path or a cancel.
		boolean ret = doAction(context, info, cmgr, dbmgr, smgr, info.getDoAction(), listener, isProgressive, useRetry, showSelectDlg, true, startViewer, fmgr, license, isInterrupt, needUpdate, checkIsMagazine);

		// Only a false result is reported here. It maps to CONTENTS_PAYMENT or
		// CONTENTS_DOWNLOAD_START in sendResult, and a true result goes back only through the
		// return value.
		if (!ret) {
			sendResult(resultListener, info, ret);
		}

		// 認証遅延受信時の後処理
		cmgr.finishContentCheckDelayEvaluationPre(context, info, false, listener, isProgressive, useRetry, false, isInterrupt, needUpdate, ret);

		return ret;
	}


	/**
	 * true maps to CONTENTS_ALREADY_EXIST. false maps to CONTENTS_PAYMENT when checkNeedBuyContent
	 * holds, and otherwise to CONTENTS_DOWNLOAD_START. The code is computed now but delivered
	 * later on the main thread, and a null listener is only logged.
	 */
	private static void sendResult(final StartDownloadResultListener listener, final MGOnlineContentsListItem info, final boolean ret) {
		final int result;
		if (ret) {
			result = CONTENTS_ALREADY_EXIST;
		} else if (checkNeedBuyContent(info, true)) {
			result = CONTENTS_PAYMENT;
		} else {
			result = CONTENTS_DOWNLOAD_START;
		}
	
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if( listener == null){
					Log.e("PUBLIS", "StoreUtils::sendResult listener == null!!");
					return;
				}
				Log.i("PUBLIS", "StoreUtils::sendResult result="+result);
				listener.onStartDownlaodResult(result, info);
			}
		});
	}
	
	/**
	 * Look-inside counterpart of startContentsDownload. An item being deleted returns true at
	 * once. The license check below can correct the item's status before the tap event is applied.
	 */
	public static boolean startLookinsideDownload(Context context, MGOnlineContentsListItem info, MGPurchaseContentsManager cmgr, MGDatabaseManager dbmgr,
			SyncManager smgr, final ConnectionNotifyListener listener, boolean isProgressive, boolean useRetry, boolean startViewer, MGFileManager fmgr, boolean needUpdate) {

		if (info.isDeleting()) { // 削除中の場合は何もしない
			return true;
		}

		MGLicense license = null;

		// The full license is loaded here, unlike the minimal load in the price path.
		if (cmgr.checkNeedCheckContentsWithLookInside(info, isProgressive)) {
			license = cmgr.loadLicense(info.mContentID, LoadLicenseSortMode.SORT_FULL);
			if(license != null && license.permission == null){
				// PermissionInfoが無いライセンスは破棄する
				cmgr.removeLicense(info.mContentID);
				license = null;
			}
			// With no MGFileManager the license is only dropped for this call; it is not removed
			// from storage.
			if( license != null ){
				if( fmgr == null ){
					// ファイルマネージャが無い場合は、ライセンス情報を消す。
					license = null;
				}else{
					// 有効なライセンス情報が有るなら、コンテンツファイルがローカルにある事を判定。
					if( cmgr.checkContent(license, null, fmgr) ){
						// ファイルが取得済みとなっていれば、情報を修正する。
						info.setCurrentStatus(ContentsStatus.LOOKINSIDE_DOWNLOADED);
					}else{
						// -1 is treated as zero downloaded parts before asking whether progressive
						// downloading may begin.
						int target_downloaded_num = MGPurchaseContentsManager.getTargetDownloadedNum( license );
						if( target_downloaded_num == -1 ){
							target_downloaded_num = 0;
						}
						if( cmgr.isReadyToChangeProgressiveDownloading(target_downloaded_num) ){
							// The status is set only when it differs, so a look-inside already
							// running progressively is left as is.
							if(info.getCurrentStatus() != ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING){
								info.setCurrentStatus(ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING);
							}
						}
					}
				}
			}
		}

		// Applied after the license correction above, so the event acts on the corrected status.
		info.changeStatus(ContentsListStatus.ActionEventType.PUSH_LOOK_INSIDE_BUTTON);

		final boolean ret;
		// Look-inside runs always use interrupt mode, never show a select dialog, and pass
		// pushPrice false, so no payment or cancel is chosen. Only the magazine marker differs
		// between the branches.
		if(info.isMagazine()) {
			ret = doAction(context, info, cmgr, dbmgr, smgr, info.getDoAction(), listener, isProgressive, useRetry, false, false, startViewer, fmgr, license, true, needUpdate, "isMagazine");
		} else {
			ret = doAction(context, info, cmgr, dbmgr, smgr, info.getDoAction(), listener, isProgressive, useRetry, false, false, startViewer, fmgr, license, true, needUpdate, null);
		}
		return ret;
	}

	/**
	 * Overload that uses no interrupt and no magazine marker; startSelectContent calls it for its
	 * follow-up action.
	 */
	private static boolean doAction(Context context, MGOnlineContentsListItem info, MGPurchaseContentsManager cmgr, MGDatabaseManager dbmgr,
			SyncManager smgr, DoActionType action, ConnectionNotifyListener listener, boolean isProgressive, boolean useRetry,
			boolean showSelectDlg, final boolean pushPrice, boolean startViewer, MGFileManager fmgr, MGLicense license, final boolean needUpdate) {

		return doAction(context, info, cmgr, dbmgr,
 				smgr, action, listener, isProgressive, useRetry,
 				showSelectDlg, pushPrice, startViewer, fmgr,
				license, false, needUpdate, null);
	}

	/**
	 * Runs the action chosen by the item's status. ret starts true, so the streaming case and an
	 * unknown action both report success.
	 */
	private static boolean doAction(Context context, MGOnlineContentsListItem info, MGPurchaseContentsManager cmgr, MGDatabaseManager dbmgr,
			SyncManager smgr, DoActionType action, ConnectionNotifyListener listener, boolean isProgressive, boolean useRetry,
			boolean showSelectDlg, final boolean pushPrice, boolean startViewer, final MGFileManager fmgr, final MGLicense license, final boolean isInterrupt, final boolean needUpdate,
			final String isMagazine) {

		boolean ret = true;

		switch (action) {
		case SELECT_CONTENTS:
			Log.i("PUBLIS", "StoreUtils::doAction start selectContets");
			ret = startSelectContent(context, info, cmgr, dbmgr, smgr, listener, isProgressive, useRetry, pushPrice, startViewer, fmgr, license, isInterrupt, needUpdate, isMagazine);
			break;
		case START_VIEWER:
			Log.i("PUBLIS", "StoreUtils::doAction start startViewer");
			// Selects the content without cancelling. On failure the displayed status is rolled
			// back by resetDownloadedStatus, and no viewer starts.
			ret = cmgr.selectContent(info, false, false, listener, isProgressive, useRetry, false, license, isInterrupt, needUpdate, isMagazine);

			if (ret) {
				if (startViewer) {
					// 雑誌の場合のみ選択コンテンツに設定.
					if(info.getMagazine() != null && info.isMagazine()){
						cmgr.setContentsInfo(info.mContentID);
					}
					// The look-inside flag comes from whether the look-inside copy is the one
					// downloaded.
					startViewer(context, info, dbmgr, cmgr, smgr, info.isLookInsideDownloaded());
				}
			} else {
				// 表示中のアイテムのステータスを修正する
				resetDownloadedStatus(info, dbmgr);
			}
			break;
		case START_VIEWER_STREAMING:
			Log.i("PUBLIS", "StoreUtils::doAction start startViewerStreaming");
			// Returns true even when startViewer is false and nothing is launched.
			if (startViewer) {
				startViewerStreaming(context, info, dbmgr, info.isLookInsideDownloading(), fmgr, cmgr, smgr);
			}
			break;
		default:
			Log.e("PUBLIS", "StoreUtils::doAction action=default!! status="+info.getCurrentStatus()+"doAction="+info.getDoAction());
			break;
		}

		Log.i("PUBLIS", String.format("StoreUtils.doAction ret=%s", (ret) ? "true" :  "false"));
		return ret;

	}

	/**
	 * Streams the viewer while content may still be downloading. The call is skipped when info or
	 * fmgr is null or a viewer started within the last second. Calling isViewerStarted while
	 * already holding mLockStartedViewer works because Java monitors are reentrant.
	 */
	public static void startViewerStreaming(final Context context, final MGOnlineContentsListItem info, final MGDatabaseManager dbmgr,
										final boolean isLookInside, MGFileManager fmgr, MGPurchaseContentsManager cmgr, SyncManager smgr) {
		Log.i("PUBLIS", "StoreUtils::startViewerStreaming start");
		synchronized (mLockStartedViewer) {
			if (info == null || fmgr == null || isViewerStarted()) {
				Log.e("PUBLIS", ">>>>>>>StoreUtils::startViewerStreaming skip start viewer");
			} else {
				// Builds a relative path of the content ID, the platform separator and the info
				// JSON name. For an ID "123" on Android this gives "123/info_1_0_0.json".
				StringBuilder info_path = new StringBuilder(info.mContentID);
				info_path.append(File.separatorChar);
				info_path.append("info_1_0_0.json");

				// With neither the info file nor a download-list entry, the viewer cannot start
				// yet, so the item is only registered as the one to open automatically.
				if(!MGFileManager.existFile(info_path.toString())
						&& dbmgr.getDownloadListOne(info.mContentID) == null ){
					setAutoStartViewer(info);
				}else {
					// リソースが既に存在する場合
					Bundle arg = info.getViewerStartParam();
					// The flags are written into the item's own Bundle, so getViewerStartParam
					// must not return null here.
					arg.putBoolean("isLookInside", isLookInside);
					arg.putBoolean("IsStreaming", true);
					ViewerStarter.startViewer(context, info, dbmgr, cmgr, smgr);
					// 起動後は削除
					info.setViewerStartParam(null);
					setAutoStartViewer(null);
					// Moves this content to the front of the download order after the launch.
					cmgr.changeDownloadingOrderForce(info.mContentID);
				}
				// Set in both non-skipped branches. A second call within a second is therefore
				// skipped even if the first only registered an auto-start.
				setViewerStarted(true);
				postRequestClearStartedViewer(START_VIEWER_BLOCKING_TIME);
			}
		}
	}

	/**
	 * Clears the viewer-started flag on the main thread after the delay. A busy main looper can
	 * make the block last longer.
	 */
	private static void postRequestClearStartedViewer(int delayed_time) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				setViewerStarted(false);
			}
		}, delayed_time);
	}

	/**
	 * Rolls the status back after a failed selection. Downloaded content returns to
	 * DOWNLOAD_NOTIFY_WAITING and a downloaded look-inside to LOOKINSIDE_DOWNLOADING; any other
	 * status is left unchanged.
	 */
	private static void resetDownloadedStatus(MGOnlineContentsListItem info, MGDatabaseManager dbmgr) {
		if (info.isContentsDownloaded()) {
			info.setCurrentStatus(ContentsStatus.DOWNLOAD_NOTIFY_WAITING);
		} else if (info.isLookInsideDownloaded()) {
			info.setCurrentStatus(ContentsStatus.LOOKINSIDE_DOWNLOADING);
		}
	}

	// ビューアを起動する
	public static void startViewer(final Context context, final MGOnlineContentsListItem info, final MGDatabaseManager dbmgr,
			final MGContentsManager ctmgr, final SyncManager smgr, boolean lookInside) {
		// Non-streaming launch guarded by the same flag as startViewerStreaming. It launches when
		// no viewer started in the last second, and info and its start Bundle must be non-null.
		// Any pending auto-start is cleared.
		Log.i("PUBLIS", ">>>>>>>>StoreUtils::startViewer start");
		synchronized (mLockStartedViewer ) {
			if (isViewerStarted()) {
				Log.e("PUBLIS", "StoreUtils::startViewer skip starting viewer");
			} else {
				Bundle viewerArg = info.getViewerStartParam();
				viewerArg.putBoolean("isLookInside", lookInside);
				viewerArg.putBoolean("IsStreaming", false);
				ViewerStarter.startViewer(context, info, dbmgr, ctmgr, smgr);
				setAutoStartViewer(null);
				setViewerStarted(true);
				postRequestClearStartedViewer(START_VIEWER_BLOCKING_TIME);
			}
		}
	}

	private static boolean startSelectContent(final Context context, final MGOnlineContentsListItem info, final MGPurchaseContentsManager cmgr, final MGDatabaseManager dbmgr,
			final SyncManager smgr, final ConnectionNotifyListener listener, final boolean isProgressive, final boolean useRetry,
			final boolean pushPrice, final boolean startViewer, final MGFileManager fmgr, final MGLicense license, final boolean isInterrupt, final boolean needUpdate, final String isMagazine) {
		// cancelItem can be true only on a price tap, and then only when the item reports that it
		// needs a cancel.
		boolean needBuyContent = checkNeedBuyContent(info, pushPrice);
		final boolean cancelItem;

		if(pushPrice && info.needCancel()){
			cancelItem = true;
		}else{
			cancelItem = false;
		}

		final boolean ret;
		if (!needBuyContent) {
			ret = cmgr.selectContent(info, false, false, listener, isProgressive, useRetry, cancelItem, license, isInterrupt, needUpdate, isMagazine);
			if (ret) {
				// In delay evaluation mode the viewer is streamed at once. Otherwise
				// RECEIVE_DOWNLOADED advances the status, and the follow-up action comes from
				// getDoAction. Either way the nested doAction result is ignored and ret remains
				// the selectContent result.
				if (cmgr.isContentCheckDelayEvaluationMode(info)) {
					doAction(context, info, cmgr, dbmgr, smgr, DoActionType.START_VIEWER_STREAMING,
									listener, isProgressive, useRetry, false, true , startViewer, fmgr, license, needUpdate);
				} else {
					info.changeStatus(ContentsListStatus.ActionEventType.RECEIVE_DOWNLOADED);
					doAction(context, info, cmgr, dbmgr, smgr, info.getDoAction(), listener, isProgressive, useRetry, false, pushPrice, startViewer, fmgr, license, needUpdate);
				}
			}
		} else {
			// 非同期動作進行コマンドのため、戻り値は常にfalse
			cmgr.buyAndDownloadContent(context, info, listener, isProgressive, useRetry, isMagazine);
			ret = false;
		}

		return ret;
	}

	/**
	 * With an item, its download price-button state is undone and true returned; otherwise false.
	 * With null, every online item in DOWNLOAD price status is undone inside a write operation of
	 * cmgr. The runner returns 1 if any item changed, and only a result of 1 gives true.
	 */
	static boolean clearDownloadWaiting(final MGOnlineContentsListItem info, final MGPurchaseContentsManager cmgr) {
		boolean ret = false;
		if (info != null){
			if(info.isDownloadPriceButton()) {
				if (info.getCurrentStatus() == ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING) {
					info.changeStatusToLookInsideProgressive(); // プログレッシブダウンロードに再設定
				}else {
					info.changeStatusToOriginalStatus();
				}
				ret = true;
			}
		}else{
			MGContentsManager.ContentsListOperationRunner runner = new MGContentsManager.ContentsListOperationRunner() {

				@Override
				public int run(List<MGOnlineContentsListItem> contents_online_list) {
					boolean result = false;
					for(MGOnlineContentsListItem info : contents_online_list) {
						// A progressive look-inside keeps that state, and every other item returns
						// to its original status.
						if(info.getPriceButtonStatus() == ButtonStatus.DOWNLOAD) {
							if (info.getCurrentStatus() == ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING) {
								info.changeStatusToLookInsideProgressive(); // プログレッシブダウンロードに再設定
							} else {
								info.changeStatusToOriginalStatus();
							}
							result = true;
						}
					}
					return (result)?1:0;
				}
			};
			if( cmgr.doWriteItemOperationFromOnlineContentsList(runner) == 1 ){
				ret = true;
			}else{
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Callback carrying the item whose download was cancelled.
	 */
	interface onDownloadCancelListener {
		void onDownloadCancel(MGOnlineContentsListItem info);
	}

	/**
	 * The one item waiting to open its viewer automatically, or null. It is read and written only
	 * under mLockAutoStartViewer.
	 */
	private static MGOnlineContentsListItem mAutoStartViewer = null;
	private static final Object mLockAutoStartViewer = new Object();

	/**
	 * The first item set wins: a non-null argument is ignored while another item is pending, and
	 * that item's flag is not set. Passing null clears the item's flag and the slot, so a new item
	 * can then be set.
	 */
	public static void setAutoStartViewer(MGOnlineContentsListItem info) {
		synchronized (mLockAutoStartViewer ){
			if (info != null) {
				if (mAutoStartViewer == null) {
					// 未設定の時だけ true を設定
					info.setAutoStartViewer(true);
					mAutoStartViewer = info;
					Log.v("PUBLIS", "setAutoStartViewer::set true cid="+mAutoStartViewer);
				}
			} else {
				// クリアの場合のみ false を設定する
				if( mAutoStartViewer != null ){
					mAutoStartViewer.setAutoStartViewer(false);
					Log.v("PUBLIS", "setAutoStartViewer::set false cid="+mAutoStartViewer);
				}
				mAutoStartViewer = info;
			}
		}
	}

	static MGOnlineContentsListItem getAutoStartViewer() {
		synchronized (mLockAutoStartViewer ){
			return mAutoStartViewer;
		}
	}

	/**
	 * Blocks repeat viewer launches. The start methods set it, and the delayed runnable clears it
	 * after START_VIEWER_BLOCKING_TIME.
	 */
	private static boolean mStartedViewer = false;
	private static final Object mLockStartedViewer = new Object();
	private static boolean isViewerStarted() {
		synchronized (mLockStartedViewer) {
			return mStartedViewer;
		}
	}

	private static void setViewerStarted( boolean started ) {
		synchronized (mLockStartedViewer){
			mStartedViewer = started;
		}
	}

	/**
	 * true only for comic and magazine. This also decides which alert message and flag key apply,
	 * and a null type throws NullPointerException.
	 */
	public static boolean needStreamingDownloadByContentsType(ContentsType contents_type) {
		switch (contents_type) {
			case comic:
			case magazine:
				return true;
		}
		return false;
	}

	/**
	 * Returns the comparator of the first StoreConfig entry whose search type equals type, or the
	 * title comparator when none matches.
	 */
	public static final Comparator<MGOnlineContentsListItem> getSortComparatorForSearchTarget(SearchType type) {
		for (Pair<SearchType, Comparator<MGOnlineContentsListItem>> i : StoreConfig.mSearchSortTypeList) {
			if (i.first.equals(type)) {
				return i.second;
			}
		}

		return MGOnlineContentsListItem.mTitleComparator;
	}

	/**
	 * Store-front groups match by tag name with equals; other groups match the enum by identity. A
	 * null tag name or no match gives the sort-code-then-title comparator.
	 */
	public static Comparator<MGOnlineContentsListItem> getSortComparatorForTagGroup(SLIM_CONFIG.TagGroupType tag_group,
			String store_front_tag_name) {
		if (tag_group == SLIM_CONFIG.TagGroupType.STORE_FRONT) {
			for (Pair<String, Comparator<MGOnlineContentsListItem>> i : StoreConfig.mConvertSortComparatorFromStoreFront) {
				if (i.first.equals(store_front_tag_name)) {
					return i.second;
				}
			}
		} else {
			for (Pair<SLIM_CONFIG.TagGroupType, Comparator<MGOnlineContentsListItem>> i : StoreConfig.mConvertSortComparatorFromTagGroup) {
				if (i.first == tag_group) {
					return i.second;
				}
			}
		}

		return MGOnlineContentsListItem.mSortCodeAndTitleComparator;
	}

	/**
	 * Same first-match lookup for index items, falling back to the searched-string comparator.
	 */
	static Comparator<IndexContentsItem> getSortComparatorOfIndexContentsItem(SearchType type) {
		for (Pair<SearchType, Comparator<IndexContentsItem>> i : StoreConfig.mSearchSortTypeIndexContentsItemList) {
			if (i.first.equals(type)) {
				return i.second;
			}
		}

		return IndexContentsItem.mSortSearchedStringComparator;
	}

	/**
	 * Shows msg as the only row of a list, using a background color resource. The list is disabled
	 * and unfocusable, so the message row cannot be tapped or selected.
	 */
	public static void generateEmptyListView(Context context, ListView list_view, String msg) {
		if (list_view == null) {
			list_view = createListView(context);
		}

		String[] msgs = {""};
		msgs[0] = msg;
		final Context src = context;
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.store_simple_list_item, msgs) {
			@Override public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				view.setBackgroundColor(src.getResources().getColor(R.color.screenbackground));
				return view;
			}
		};
		list_view.setAdapter(adapter);
		list_view.setDividerHeight(0);
		list_view.setEnabled(false);
		list_view.setFocusable(false);
		list_view.setFocusableInTouchMode(false);
	}

	static ListView createListView(Context context) {
		ListView list_view = new ListView(context);
		// Fills its parent both ways and enables the fast-scroll thumb.
		list_view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		list_view.setFastScrollEnabled(true);
		return list_view;
	}

	/**
	 * Returns null when the bitmap cannot be loaded, so callers must check before adding the view.
	 */
	static ImageView createImageView(Context context, int resource) {
		Bitmap bitmap = BitmapUtils.loadBitmap(context, resource, IMAGE_MAX_SIZE);
		if (bitmap == null) {
			return null;
		}

		ImageView image = new ImageView(context);
		image.setImageBitmap(bitmap);
		image.setAdjustViewBounds(true);
		return image;
	}

	/**
	 * Uses FittableImageView with FIT_CENTER and adjusted bounds, so the bitmap scales to fit
	 * while keeping its aspect ratio.
	 */
	static ImageView createImageView(Context context, Bitmap bitmap) {
		ImageView image = new FittableImageView(context);
		image.setImageBitmap(bitmap);
		image.setAdjustViewBounds(true);
		image.setScaleType(ScaleType.FIT_CENTER);
		return image;
	}

	/**
	 * Returns true at the first item that is downloading; a null or empty list gives false.
	 */
	static boolean isContentsDownloading(final ArrayList<MGOnlineContentsListItem> item_list) {
		if (item_list != null && !item_list.isEmpty()) {     // nullチェック
			for (MGOnlineContentsListItem item : item_list) {
				if (isContentsDownloading(item)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * An item being cancelled while downloading counts first. Otherwise the listed queuing,
	 * downloading and notice-waiting statuses of both the full content and the look-inside are
	 * checked through checkContentStatus.
	 */
	static boolean isContentsDownloading(final MGOnlineContentsListItem item) {
		if (item.isCancelAndDownloading()) {
			return true;
		}

		return item.checkContentStatus(new MGOnlineContentsListItem.ContentsStatusCheckable() {
			@Override
			public boolean checkStatus(MGOnlineContentsListItem item) {
				ContentsStatus status = item.getCurrentStatus();
				switch (status) {
				case CONTENTS_DOWNLOAD_QUEUING:
				case CONTENTS_DOWNLOADING:
				case CONTENTS_PROGRESSIVE_DOWNLOADING:
				case DOWNLOAD_NOTIFY_WAITING:
				case LOOKINSIDE_DOWNLOADING:
				case LOOKINSIDE_PROGRESSIVE_DOWNLOADING:
				case LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING:
					return true;

				default:
					return false;
				}
			}
		});
	}

	/**
	 * Reads getCurrentStatus directly rather than through checkContentStatus, and matches only
	 * DOWNLOAD_WAITING.
	 */
	static boolean isContentsDownloadWaiting(final ArrayList<MGOnlineContentsListItem> item_list) {
		if (item_list != null && !item_list.isEmpty()) {     // nullチェック
			for (MGOnlineContentsListItem item : item_list) {
				if (item.getCurrentStatus() == ContentsStatus.DOWNLOAD_WAITING) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Returns the item's mAvailable field as it stands.
	 */
	public static boolean isStoreListContentAvailable(final MGOnlineContentsListItem item){
		return item.mAvailable;
	}

	/**
	 * Replaces the full-width "ヴ" with "ウ" and the half-width two-character "ｳﾞ" with "ｳ", so both
	 * spellings compare equal to the plain forms. A null text throws NullPointerException.
	 */
	public static String normalizeCompareString(String text) {
		return text.replaceAll("ヴ", "ウ").replaceAll("ｳﾞ", "ｳ");
	}

	/**
	 * Sets both alert flags, so checkShowAlert returns false for every type and neither download
	 * alert dialog appears.
	 */
	public static void setDownloadAlertDialogShownAll(MGDatabaseManager dbmgr) {
		dbmgr.setDownloadAlertSafe(CONTENTS_TYPE_NOVEL, true);
		dbmgr.setDownloadAlertSafe(CONTENTS_TYPE_COMIC, true);
	}

	/**
	 * Chooses which status table isButtonEnabled applies, and whether the downloading and waiting
	 * labels use look-inside styling.
	 */
	private enum ButtonType {
		PRICE,
		LOOKINSIDE
	}
}
