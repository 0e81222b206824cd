/*
 * Tracks, for one content item, which purchase or download state is active and what its price
 * button, look-inside button and tap action should be. Each state is a preallocated
 * ContentsActionStatus that holds a fixed enum value and mutable button and action values, and
 * mActiveStatus points at the current one. Events enter through changeStatus(ActionEventType),
 * which dispatches on the active state's enum to a per-state handler; the handler picks the next
 * state and action and applies them through changeNextStatus. setCurrentStatus jumps straight to a
 * state instead, and failure paths fall back through getOriginalStatus, which uses the bought flag
 * from the attached interface. The registered listener receives the content id and the new enum
 * when a handler reports it handled an event or when a jump changes the state.
 */
package com.selletor.ebook.reader.common;

import android.util.Log;

public class ContentsListStatus {
	/**
	 * Each value has exactly one matching ContentsActionStatus field below, and both
	 * setCurrentStatus and the changeStatus dispatcher switch on these values to reach that field.
	 */
	public enum ContentsStatus {
		NOPURCHASED_NODOWNLOADED, // Not yet purchased
		PURCHASED_AND_NODOWNLOADED, // Purchased but not yet downloaded
		PURCHASED_AND_DOWNLOADED, // Purchase end and download end
		CONTENTS_DOWNLOADING, // Contents downloading
		CONTENTS_PROGRESSIVE_DOWNLOADING, // Progressive downloading
		LOOKINSIDE_PROGRESSIVE_DOWNLOADING, // Progressive downloading(look
		// inside)
		LOOKINSIDE_DOWNLOADING, // Look inside downloading
		LOOKINSIDE_DOWNLOADED, // Look inside downloaded
		DOWNLOAD_WAITING, // Download waiting
		DOWNLOAD_NOTIFY_WAITING, // Waiting to notify download
		CONTENTS_DOWNLOAD_QUEUING, // Downloading(waiting)
		LOOKINSIDE_DOWNLOAD_QUEUING, // Look inside downloading(waiting)
		LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING, // Waiting to notify look inside download
	}

	/**
	 * Supplies the content id used in logs and change notifications, and the bought flag that
	 * decides whether a fallback lands on the purchased or the unpurchased state.
	 */
	interface ContentsListStatusInterface {
		public String getContentsId();

		public Boolean isAlreadyBought();
	}

	/**
	 * Label that a list row shows on one of its two buttons; each state stores one value for the
	 * price button and one for the look-inside button.
	 */
	public enum ButtonStatus {
		NONE, // Button non-display
		NORMAL, // "Price" or "Look inside"
		DOWNLOAD, // "Download"
		DOWNLAODING, // "Downloading"
		ALREADY_PURCHASED, // "Already purchased"
		READ, // "Read"
		WAITING, // "Waiting"
	}

	/**
	 * Action that a tap should start in the current state; getDoAction reads it from the active
	 * state.
	 */
	public enum DoActionType {
		NONE, START_VIEWER, START_VIEWER_STREAMING, SELECT_CONTENTS,
	}

	/**
	 * Inputs to the state machine: button presses from the list and download progress reported
	 * back to it.
	 */
	public enum ActionEventType {
		PUSH_PRICE_BUTTON, // Press price button
		PUSH_LOOK_INSIDE_BUTTON, // Press Look inside button
		RECEIVE_DOWNLOAD_NOTIFICATION, // Receive notification of Contents
										// download
		RECEIVE_DOWNLOAD_ERROR, // Receive notification of downloading
								// error(included failed downloaded file)
		RECEIVE_DOWNLOADED, // Receive downloaded notification
	}

	/**
	 * One instance exists per state. The enum is final, but the two buttons and the action can
	 * change, so edits made while a state is active are still there when that state is re-entered
	 * later. Its accessors lock on the instance itself, not on the outer object.
	 */
	private static class ContentsActionStatus {
		private final ContentsStatus mContentsStatus;
		private ButtonStatus mCurrentPriceButton;
		private ButtonStatus mCurrentLookInsideButton;
		private DoActionType mDoAction = DoActionType.NONE;

		ContentsActionStatus(ContentsStatus con_sta, ButtonStatus priceBtn,
				ButtonStatus lookInsideBtn) {
			mContentsStatus = con_sta;
			mCurrentPriceButton = priceBtn;
			mCurrentLookInsideButton = lookInsideBtn;
		}

		/**
		 * Copies all four fields, so a copied state can have its buttons and action changed
		 * without touching the source.
		 */
		ContentsActionStatus(ContentsActionStatus other) {
			mContentsStatus = other.mContentsStatus;
			mCurrentPriceButton = other.mCurrentPriceButton;
			mCurrentLookInsideButton = other.mCurrentLookInsideButton;
			mDoAction = other.mDoAction;
		}

		private synchronized ContentsStatus getContentsStatus() {
			return mContentsStatus;
		}

		private synchronized ButtonStatus getPriceButton() {
			return mCurrentPriceButton;
		}

		private synchronized ButtonStatus getLookInsideButton() {
			return mCurrentLookInsideButton;
		}

		private synchronized void setPriceButton(ButtonStatus status) {
			mCurrentPriceButton = status;
		}

		private synchronized void setLookInsideButton(ButtonStatus status) {
			mCurrentLookInsideButton = status;
		}

		private synchronized DoActionType getActionType() {
			return mDoAction;
		}

		private synchronized void setActionType(DoActionType action) {
			mDoAction = action;
		}

	}

	/**
	 * Chooses the button layout of the two readable purchased states: "Already purchased" plus
	 * "Read" when true, "Read" on the price button with the look-inside button hidden when false.
	 */
	private boolean mLookInside = false;
	private final ContentsActionStatus mNoPurchasedNoDownloaded;
	private final ContentsActionStatus mPurchasedNoDownloaded;
	private final ContentsActionStatus mPurchasedDownloaded;
	private final ContentsActionStatus mContentsDownloading;
	private final ContentsActionStatus mLookInsideDownloading;
	private final ContentsActionStatus mLookInsideDownloaded;
	private final ContentsActionStatus mDownloadWaiting;
	private final ContentsActionStatus mDownloadNotifyWaiting;
	private final ContentsActionStatus mProgressiveDownloading;
	private final ContentsActionStatus mLookInsideProgressiveDownloading;
	private final ContentsActionStatus mDownloadQueuing;
	private final ContentsActionStatus mLookInsideDownloadQueuing;
	private final ContentsActionStatus mLookInsideDownloadNotifyWaiting;
	/**
	 * Current state. setCurrentStatus and getOriginalStatus compare it by identity against the
	 * state fields, and every transition in this class assigns one of those fields to it.
	 */
	private ContentsActionStatus mActiveStatus;
	/**
	 * Optional; when null, logs and notifications carry a null content id and fallbacks land on
	 * NOPURCHASED_NODOWNLOADED.
	 */
	private ContentsListStatusInterface mContentsListStatusInterface = null;
	/**
	 * Optional; when null, state changes are applied without any notification.
	 */
	private MGContentsManager.OnContentsStatusChangedListener mOnContentsStatusChangedListener;

	/**
	 * Stores the look-inside flag first because the two if branches below read it to choose button
	 * layouts. The object starts in NOPURCHASED_NODOWNLOADED with every action NONE.
	 */
	ContentsListStatus(boolean lookInside) {
		setLookInsideValue(lookInside);
		// First initialization
		mNoPurchasedNoDownloaded = new ContentsActionStatus(
				ContentsStatus.NOPURCHASED_NODOWNLOADED, ButtonStatus.NORMAL,
				ButtonStatus.NORMAL);

		mPurchasedNoDownloaded = new ContentsActionStatus(
				ContentsStatus.PURCHASED_AND_NODOWNLOADED,
				ButtonStatus.ALREADY_PURCHASED, ButtonStatus.NORMAL);

		// With look inside on, a downloaded purchase shows "Already purchased" on the price button
		// and "Read" on the look-inside button; with it off, the price button reads "Read" and the
		// look-inside button is hidden.
		if (isLookInside()) {
			mPurchasedDownloaded = new ContentsActionStatus(
					ContentsStatus.PURCHASED_AND_DOWNLOADED,
					ButtonStatus.ALREADY_PURCHASED, ButtonStatus.READ);
		} else {
			mPurchasedDownloaded = new ContentsActionStatus(
					ContentsStatus.PURCHASED_AND_DOWNLOADED, ButtonStatus.READ,
					ButtonStatus.NONE);
		}

		mContentsDownloading = new ContentsActionStatus(
				ContentsStatus.CONTENTS_DOWNLOADING, ButtonStatus.DOWNLAODING,
				ButtonStatus.NORMAL);

		mLookInsideDownloading = new ContentsActionStatus(
				ContentsStatus.LOOKINSIDE_DOWNLOADING, ButtonStatus.NORMAL,
				ButtonStatus.DOWNLAODING);

		mLookInsideDownloaded = new ContentsActionStatus(
				ContentsStatus.LOOKINSIDE_DOWNLOADED, ButtonStatus.NORMAL,
				ButtonStatus.NORMAL);

		mDownloadWaiting = new ContentsActionStatus(
				ContentsStatus.DOWNLOAD_WAITING, ButtonStatus.DOWNLOAD,
				ButtonStatus.NORMAL);

		mDownloadNotifyWaiting = new ContentsActionStatus(
				ContentsStatus.DOWNLOAD_NOTIFY_WAITING, ButtonStatus.WAITING,
				ButtonStatus.NORMAL);

		// Progressive download uses the same two layouts as the downloaded purchase, so the row
		// already offers reading while the download continues.
		if (isLookInside()) {
			mProgressiveDownloading = new ContentsActionStatus(
					ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING,
					ButtonStatus.ALREADY_PURCHASED, ButtonStatus.READ);
		} else {
			mProgressiveDownloading = new ContentsActionStatus(
					ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING,
					ButtonStatus.READ, ButtonStatus.NONE);
		}

		mLookInsideProgressiveDownloading = new ContentsActionStatus(
				ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING,
				ButtonStatus.NORMAL, ButtonStatus.NORMAL);

		mDownloadQueuing = new ContentsActionStatus(
				ContentsStatus.CONTENTS_DOWNLOAD_QUEUING, ButtonStatus.WAITING,
				ButtonStatus.NORMAL);

		mLookInsideDownloadQueuing = new ContentsActionStatus(
				ContentsStatus.LOOKINSIDE_DOWNLOAD_QUEUING,
				ButtonStatus.NORMAL, ButtonStatus.WAITING);

		// Only the reference is stored here, so assigning the active state before the last state
		// is built has no effect on the result.
		mActiveStatus = mNoPurchasedNoDownloaded;

		mLookInsideDownloadNotifyWaiting = new ContentsActionStatus(
				ContentsStatus.LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING, ButtonStatus.NORMAL,
				ButtonStatus.WAITING);
	}

	/**
	 * Builds a new instance of every state from the source, so button and action edits on the copy
	 * stay separate from the source; the interface and the listener are shared by reference.
	 */
	ContentsListStatus(ContentsListStatus other) {
		mLookInside = other.mLookInside;

		mNoPurchasedNoDownloaded = new ContentsActionStatus(
				other.mNoPurchasedNoDownloaded);

		mPurchasedNoDownloaded = new ContentsActionStatus(
				other.mPurchasedNoDownloaded);

		mPurchasedDownloaded = new ContentsActionStatus(
				other.mPurchasedDownloaded);

		mContentsDownloading = new ContentsActionStatus(
				other.mContentsDownloading);

		mLookInsideDownloading = new ContentsActionStatus(
				other.mLookInsideDownloading);

		mLookInsideDownloaded = new ContentsActionStatus(
				other.mLookInsideDownloaded);

		mDownloadWaiting = new ContentsActionStatus(other.mDownloadWaiting);

		mDownloadNotifyWaiting = new ContentsActionStatus(
				other.mDownloadNotifyWaiting);

		mProgressiveDownloading = new ContentsActionStatus(
				other.mProgressiveDownloading);

		mLookInsideProgressiveDownloading = new ContentsActionStatus(
				other.mLookInsideProgressiveDownloading);

		mDownloadQueuing = new ContentsActionStatus(other.mDownloadQueuing);

		mLookInsideDownloadQueuing = new ContentsActionStatus(
				other.mLookInsideDownloadQueuing);

		mLookInsideDownloadNotifyWaiting = new ContentsActionStatus(
				other.mLookInsideDownloadNotifyWaiting);

		mActiveStatus = other.mActiveStatus;

		setContentsListStatusListener(other
				.getContentsListStatusInterface());
		
		setOnContentsStatusChangedListener(other
				.getOnContentsStatusChangedListener());
	}

	/**
	 * Rewrites the buttons of the two readable purchased states to the layout the constructor
	 * would choose for the new flag. Every other state keeps its buttons, and no notification is
	 * sent even when one of these two states is active.
	 */
	public synchronized void setLookInside(boolean lookInside) {
		setLookInsideValue(lookInside);

		if (isLookInside()) {
			mPurchasedDownloaded.setLookInsideButton(ButtonStatus.READ);
			mPurchasedDownloaded.setPriceButton(ButtonStatus.ALREADY_PURCHASED);
			mProgressiveDownloading.setLookInsideButton(ButtonStatus.READ);
			mProgressiveDownloading.setPriceButton(ButtonStatus.ALREADY_PURCHASED);
		} else {
			mPurchasedDownloaded.setLookInsideButton(ButtonStatus.NONE);
			mPurchasedDownloaded.setPriceButton(ButtonStatus.READ);
			mProgressiveDownloading.setLookInsideButton(ButtonStatus.NONE);
			mProgressiveDownloading.setPriceButton(ButtonStatus.READ);
		}
	}

	private synchronized void setLookInsideValue(boolean lookInside) {
		mLookInside = lookInside;
	}

	/**
	 * Logs the active state before and after. The listener is called whenever the handler returns
	 * true, which includes events that keep the same state, such as a price press while
	 * CONTENTS_DOWNLOADING.
	 */
	public synchronized void changeStatus(ActionEventType event) {

        Log.d("PUBLIS","ContentsListStatus#changeStatus start event=" + event +
                ",active=" + getCurrentActive().mContentsStatus +
                ",cid=" + (getContentsListStatusInterface() != null ? getContentsListStatusInterface().getContentsId() : null));
		if (changeStatus(event, getCurrentActive())) {
		    Log.d("PUBLIS","ContentsListStatus#changeStatus() notify status changed");
			notifyContentsStatusChanged();
		}
        Log.d("PUBLIS","ContentsListStatus#changeStatus end active=" +
                getCurrentActive().mContentsStatus +
                ",cid=" + (getContentsListStatusInterface() != null ? getContentsListStatusInterface().getContentsId() : null));
	}

	/**
	 * Moves to the fallback chosen by getOriginalStatus. For example, from CONTENTS_DOWNLOADING
	 * with the interface reporting bought, the active state becomes PURCHASED_AND_NODOWNLOADED.
	 */
	public synchronized void changeStatusToOriginalStatus() {
        Log.d("PUBLIS","ContentsListStatus#changeStatusToOriginalStatus start active=" + getCurrentActive().mContentsStatus +
                ",cid=" + (getContentsListStatusInterface() != null ? getContentsListStatusInterface().getContentsId() : null));

		ContentsActionStatus current_status = getCurrentActive();
		ContentsActionStatus next_status = getOriginalStatus(current_status);
		if (next_status != null) {
			mActiveStatus = next_status;
		}

		// Resets the price button of the state being left, not the new active one, so a later
		// return to LOOKINSIDE_PROGRESSIVE_DOWNLOADING starts with a NORMAL price button.
		if ( current_status.getContentsStatus() == ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING ) {

			if (current_status.getPriceButton() == ButtonStatus.WAITING ||
					current_status.getPriceButton() == ButtonStatus.DOWNLOAD) {
				current_status.setPriceButton(ButtonStatus.NORMAL);
			}
		}

		// Notifies only when the enum differs; PURCHASED_AND_DOWNLOADED and LOOKINSIDE_DOWNLOADED
		// map to themselves, so calling this method in those states stays silent.
		if (current_status.mContentsStatus != next_status.mContentsStatus) {
            Log.d("PUBLIS","ContentsListStatus#changeStatusToOriginalStatus() notify status changed");
			notifyContentsStatusChanged();
		}

        Log.d("PUBLIS","ContentsListStatus#changeStatusToOriginalStatus end active=" + getCurrentActive().mContentsStatus +
                ",cid=" + (getContentsListStatusInterface() != null ? getContentsListStatusInterface().getContentsId() : null));
	}

	public synchronized DoActionType getDoAction() {
		return getCurrentActive().getActionType();
	}

	/**
	 * Jumps to the requested state without checking whether the move is an allowed transition, and
	 * gives the state a fixed default action. Requesting the state that is already active changes
	 * nothing: its action keeps its current value and no notification is sent.
	 */
	public synchronized void setCurrentStatus(ContentsStatus status) {
        Log.d("PUBLIS","ContentsListStatus#setCurrentStatus start status=" + status +
                ",active=" + getCurrentActive().mContentsStatus +
                ",cid=" + (getContentsListStatusInterface() != null ? getContentsListStatusInterface().getContentsId() : null));

		boolean changed = false;
		switch (status) {
		// NONE here means a tap in the unpurchased state starts nothing itself.
		case NOPURCHASED_NODOWNLOADED:
			if (mNoPurchasedNoDownloaded != mActiveStatus) {
				mActiveStatus = mNoPurchasedNoDownloaded;
				mNoPurchasedNoDownloaded.setActionType(DoActionType.NONE);
				changed = true;
			}
			break;
		case PURCHASED_AND_NODOWNLOADED:
			if (mPurchasedNoDownloaded != mActiveStatus) {
				mActiveStatus = mPurchasedNoDownloaded;
				mPurchasedNoDownloaded.setActionType(DoActionType.SELECT_CONTENTS);
				changed = true;
			}
			break;
		case PURCHASED_AND_DOWNLOADED:
			if (mPurchasedDownloaded != mActiveStatus) {
				mActiveStatus = mPurchasedDownloaded;
				mPurchasedDownloaded.setActionType(DoActionType.START_VIEWER);
				changed = true;
			}
			break;
		case CONTENTS_DOWNLOADING:
			if (mContentsDownloading != mActiveStatus) {
				mActiveStatus = mContentsDownloading;
				mContentsDownloading.setActionType(DoActionType.START_VIEWER_STREAMING);
				changed = true;
			}
			break;
		case LOOKINSIDE_DOWNLOADING:
			if (mLookInsideDownloading != mActiveStatus) {
				mActiveStatus = mLookInsideDownloading;
				mLookInsideDownloading.setActionType(DoActionType.START_VIEWER_STREAMING);
				changed = true;
			}
			break;
		case LOOKINSIDE_DOWNLOADED:
			if (mLookInsideDownloaded != mActiveStatus) {
				mActiveStatus = mLookInsideDownloaded;
				mLookInsideDownloaded.setActionType(DoActionType.START_VIEWER);
				changed = true;
			}
			break;
		// Entering DOWNLOAD_WAITING this way clears the action to NONE; the event handlers also
		// enter this state with NONE.
		case DOWNLOAD_WAITING:
			if (mDownloadWaiting != mActiveStatus) {
				mActiveStatus = mDownloadWaiting;
				mDownloadWaiting.setActionType(DoActionType.NONE);
				changed = true;
			}
			break;
		case DOWNLOAD_NOTIFY_WAITING:
			if (mDownloadNotifyWaiting != mActiveStatus) {
				mActiveStatus = mDownloadNotifyWaiting;
				mDownloadNotifyWaiting.setActionType(DoActionType.SELECT_CONTENTS);
				changed = true;
			}
			break;
		case CONTENTS_PROGRESSIVE_DOWNLOADING:
			if (mProgressiveDownloading != mActiveStatus) {
				mActiveStatus = mProgressiveDownloading;
				mProgressiveDownloading.setActionType(DoActionType.SELECT_CONTENTS);
				changed = true;
			}
			break;
		case LOOKINSIDE_PROGRESSIVE_DOWNLOADING:
			if (mLookInsideProgressiveDownloading != mActiveStatus) {
				mActiveStatus = mLookInsideProgressiveDownloading;
				mLookInsideProgressiveDownloading.setActionType(DoActionType.SELECT_CONTENTS);
				changed = true;
			}
			break;
		case CONTENTS_DOWNLOAD_QUEUING:
			if (mDownloadQueuing != mActiveStatus) {
				mActiveStatus = mDownloadQueuing;
				mDownloadQueuing.setActionType(DoActionType.SELECT_CONTENTS);
				changed = true;
			}
			break;
		case LOOKINSIDE_DOWNLOAD_QUEUING:
			if (mLookInsideDownloadQueuing != mActiveStatus) {
				mActiveStatus = mLookInsideDownloadQueuing;
				mLookInsideDownloadQueuing.setActionType(DoActionType.SELECT_CONTENTS);
				changed = true;
			}
			break;
		case LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING:
			if (mLookInsideDownloadNotifyWaiting != mActiveStatus) {
				mActiveStatus = mLookInsideDownloadNotifyWaiting;
				mLookInsideDownloadNotifyWaiting.setActionType(DoActionType.SELECT_CONTENTS);
				changed = true;
			}
			break;
		}

		if (changed) {
            Log.d("PUBLIS","ContentsListStatus#setCurrentStatus notify status changed");
			notifyContentsStatusChanged();
		}

        Log.d("PUBLIS","ContentsListStatus#setCurrentStatus end active=" + getCurrentActive().mContentsStatus +
                ",cid=" + (getContentsListStatusInterface() != null ? getContentsListStatusInterface().getContentsId() : null));
	}

	public synchronized ContentsStatus getCurrentStatus() {
		return getCurrentActive().getContentsStatus();
	}

	public synchronized ButtonStatus getPriceButtonStatus() {
		return getCurrentActive().getPriceButton();
	}

	public synchronized ButtonStatus getLookInsideButtonStatus() {
		return getCurrentActive().getLookInsideButton();
	}

	/**
	 * Writes to the active state's own instance, so the label stays with that state even after it
	 * is left; other states keep their own labels.
	 */
	public synchronized void setPriceButton(ButtonStatus status) {
		getCurrentActive().setPriceButton(status);
	}

	public synchronized void setLookInsideButton(ButtonStatus status) {
		getCurrentActive().setLookInsideButton(status);
	}

	/**
	 * When mActiveStatus is null, falls back to PURCHASED_AND_NODOWNLOADED if the interface
	 * reports bought, and to NOPURCHASED_NODOWNLOADED otherwise, which includes the case of no
	 * interface.
	 */
	private synchronized ContentsActionStatus getCurrentActive() {
		return mActiveStatus != null ? mActiveStatus :
			(getContentsListStatusInterface() != null &&
				getContentsListStatusInterface().isAlreadyBought() ?
					mPurchasedNoDownloaded : mNoPurchasedNoDownloaded);
	}

	public synchronized void setContentsListStatusListener(
			ContentsListStatusInterface contentsListStatusInterface) {
		mContentsListStatusInterface = contentsListStatusInterface;
	}

	/**
	 * Sends the enum of the state that is active at the moment of the call, so callers invoke this
	 * only after the new state has been assigned.
	 */
	private synchronized void notifyContentsStatusChanged() {

		String contents_id=null;
		if (getContentsListStatusInterface() != null){
			contents_id = getContentsListStatusInterface().getContentsId();
		}

		if (mOnContentsStatusChangedListener != null) {
			mOnContentsStatusChangedListener.onContentsStatusChanged(
					contents_id,getCurrentActive().getContentsStatus());
		}
	}

	private synchronized boolean isLookInside() {
		return mLookInside;
	}

	private synchronized ContentsListStatusInterface getContentsListStatusInterface() {
		return mContentsListStatusInterface;
	}

	/**
	 * Does not switch states. It sets the action on the look-inside progressive state, but the
	 * NORMAL price label goes to whichever state is active, so that state's button is changed only
	 * when it is the active one.
	 */
	public synchronized void changeStatusToLookInsideProgressive() {
		mLookInsideProgressiveDownloading
				.setActionType(DoActionType.SELECT_CONTENTS);
		setPriceButton(ButtonStatus.NORMAL);
	}

	public synchronized void setOnContentsStatusChangedListener(
			MGContentsManager.OnContentsStatusChangedListener listener) {
		mOnContentsStatusChangedListener = listener;
	}

	public synchronized MGContentsManager.OnContentsStatusChangedListener
	getOnContentsStatusChangedListener() {
		return mOnContentsStatusChangedListener;
	}

	/**
	 * PURCHASED_AND_DOWNLOADED has no case and falls to default, so no event changes that state or
	 * sends a notification; only setCurrentStatus or the fallback path can leave it.
	 */
	private synchronized boolean changeStatus(ActionEventType event,
			ContentsActionStatus status) {
		boolean changed;
		switch (status.getContentsStatus()) {
		case NOPURCHASED_NODOWNLOADED:
			changed = changeStatusNoPurchasedNoDownloaded(event, status);
			break;
		case PURCHASED_AND_NODOWNLOADED:
			changed = changeStatusPurchasedNoDownloaded(event, status);
			break;
		case CONTENTS_DOWNLOADING:
			changed = changeStatusContentsDownloading(event, status);
			break;
		case LOOKINSIDE_DOWNLOADING:
			changed = changeStatusLookInsideDownloading(event, status);
			break;
		case LOOKINSIDE_DOWNLOADED:
			changed = changeStatusLookInsideDownloaded(event, status);
			break;
		case DOWNLOAD_WAITING:
			changed = changeStatusDownloadWaiting(event, status);
			break;
		case DOWNLOAD_NOTIFY_WAITING:
			changed = changeStatusDownloadNotifyWaiting(event, status);
			break;
		case CONTENTS_PROGRESSIVE_DOWNLOADING:
			changed = changeStatusProgressiveDownloading(event, status);
			break;
		case LOOKINSIDE_PROGRESSIVE_DOWNLOADING:
			changed = changeStatusLookInsideProgressiveDownloading(event,
					status);
			break;
		case CONTENTS_DOWNLOAD_QUEUING:
			changed = changeStatusContentsDownloadQueuing(event,
					status);
			break;
		case LOOKINSIDE_DOWNLOAD_QUEUING:
			changed = changeStatusLookInsideDownloadQueuing(event,
					status);
			break;
		case LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING:
			changed = changeStatusLookInsideDownloadNotifyWaiting(event,
					status);
			break;
		default:
			changed = false;
			break;
		}

		return changed;
	}

	/**
	 * Handles LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING. A price press keeps the state but sets
	 * SELECT_CONTENTS, a progress notification moves to look-inside downloading, and completion
	 * moves to LOOKINSIDE_DOWNLOADED. A look-inside press reaches default and is ignored.
	 */
	private boolean changeStatusLookInsideDownloadNotifyWaiting(
			ActionEventType event,
			ContentsActionStatus status) {
		ContentsActionStatus current_status = mLookInsideDownloadNotifyWaiting;
		ContentsActionStatus next_status;
		DoActionType action = DoActionType.NONE;

		switch (event) {
		case PUSH_PRICE_BUTTON:
			next_status = current_status;
			action = DoActionType.SELECT_CONTENTS;
			break;
		case RECEIVE_DOWNLOAD_NOTIFICATION:
			next_status = mLookInsideDownloading;
			action = DoActionType.START_VIEWER_STREAMING;
			break;
		case RECEIVE_DOWNLOAD_ERROR:
			// The fallback state's stored action is written back onto it unchanged, so the action
			// is whatever was set the last time that state was entered.
			next_status = getOriginalStatus(status);
			action = next_status.getActionType();
			break;
		case RECEIVE_DOWNLOADED:
			next_status = mLookInsideDownloaded;
			action = DoActionType.START_VIEWER;
			break;
		default:
			return false;
		}

		changeNextStatus(current_status, next_status, action);
		return true;
	}

	/**
	 * Handles LOOKINSIDE_DOWNLOAD_QUEUING. A look-inside press or a progress notification both
	 * promote to look-inside downloading, with different actions; a price press is ignored.
	 */
	private boolean
	changeStatusLookInsideDownloadQueuing(
			ActionEventType event,
			ContentsActionStatus status) {
		ContentsActionStatus current_status = mLookInsideDownloadQueuing;
		ContentsActionStatus next_status;
		DoActionType action = DoActionType.NONE;

		switch (event) {
		case PUSH_LOOK_INSIDE_BUTTON:
			next_status = mLookInsideDownloading;
			action = DoActionType.SELECT_CONTENTS;
			break;
		case RECEIVE_DOWNLOAD_NOTIFICATION:
			next_status = mLookInsideDownloading;
			action = DoActionType.START_VIEWER_STREAMING;
			break;
		case RECEIVE_DOWNLOAD_ERROR:
			next_status = getOriginalStatus(status);
			action = next_status.getActionType();
			break;
		case RECEIVE_DOWNLOADED:
			next_status = mLookInsideDownloaded;
			action = DoActionType.START_VIEWER;
			break;
		default:
			return false;
		}

		changeNextStatus(current_status, next_status, action);
		return true;
	}

	/**
	 * Handles CONTENTS_DOWNLOAD_QUEUING, the full-content counterpart of the look-inside queue: a
	 * price press or a progress notification promotes to CONTENTS_DOWNLOADING, and completion goes
	 * to PURCHASED_AND_DOWNLOADED.
	 */
	private boolean
	changeStatusContentsDownloadQueuing(
			ActionEventType event,
			ContentsActionStatus status) {
		ContentsActionStatus current_status = mDownloadQueuing;
		ContentsActionStatus next_status;
		DoActionType action = DoActionType.NONE;

		switch (event) {
		case PUSH_PRICE_BUTTON:
			next_status = mContentsDownloading;
			action = DoActionType.SELECT_CONTENTS;
			break;
		case RECEIVE_DOWNLOAD_NOTIFICATION:
			next_status = mContentsDownloading;
			action = DoActionType.START_VIEWER_STREAMING;
			break;
		case RECEIVE_DOWNLOAD_ERROR:
			next_status = getOriginalStatus(status);
			action = next_status.getActionType();
			break;
		case RECEIVE_DOWNLOADED:
			next_status = mPurchasedDownloaded;
			action = DoActionType.START_VIEWER;
			break;
		default:
			return false;
		}

		changeNextStatus(current_status, next_status, action);
		return true;
	}

	/**
	 * Handles LOOKINSIDE_PROGRESSIVE_DOWNLOADING, where the price button works as a two-press
	 * toggle while the state stays the same.
	 */
	private boolean changeStatusLookInsideProgressiveDownloading(
			ActionEventType event,
			ContentsActionStatus status) {
		ContentsActionStatus current_status = mLookInsideProgressiveDownloading;
		ContentsActionStatus next_status;
		DoActionType action = DoActionType.NONE;

		switch (event) {
		case PUSH_PRICE_BUTTON:
			// First press: the label becomes DOWNLOAD and the action NONE. Second press: the label
			// becomes WAITING and the action SELECT_CONTENTS. setPriceButton writes to the active
			// state, which here is the same object as status because the dispatcher passes the
			// active state.
			if (status.getPriceButton() != ButtonStatus.DOWNLOAD) {
				setPriceButton(ButtonStatus.DOWNLOAD);
				status.setActionType(DoActionType.NONE);
				return true;
			}
			else{
				status.setActionType(DoActionType.SELECT_CONTENTS);
				setPriceButton(ButtonStatus.WAITING);
				return true;
			}
		// Progress for a sample already streaming needs no state change, so false is returned and
		// no notification is sent.
		case RECEIVE_DOWNLOAD_NOTIFICATION:
			return false;
		// Falls back, but the action written onto the fallback is always START_VIEWER_STREAMING.
		// The price label reset applies to this state's instance, because it runs before
		// changeNextStatus switches the active state.
		case RECEIVE_DOWNLOAD_ERROR:
			next_status = getOriginalStatus(status);
			action = DoActionType.START_VIEWER_STREAMING;

			if (status.getPriceButton() == ButtonStatus.WAITING ||
					status.getPriceButton() == ButtonStatus.DOWNLOAD) {
				setPriceButton(ButtonStatus.NORMAL);
			}
			break;
		case RECEIVE_DOWNLOADED:
			// If one price press left the label at DOWNLOAD, completion of the sample moves to
			// DOWNLOAD_WAITING with action NONE instead of opening the sample with START_VIEWER.
			if (status.getPriceButton() == ButtonStatus.DOWNLOAD) {
				next_status = mDownloadWaiting;
			} else {
				next_status = mLookInsideDownloaded;
				action = DoActionType.START_VIEWER;
			}
			break;
		default:
			return false;
		}

		changeNextStatus(current_status, next_status, action);
		return true;
	}

	/**
	 * Handles CONTENTS_PROGRESSIVE_DOWNLOADING. Either button press keeps the state and sets
	 * SELECT_CONTENTS, and progress notifications are ignored.
	 */
	private boolean changeStatusProgressiveDownloading(
			ActionEventType event,
			ContentsActionStatus status) {
		ContentsActionStatus current_status = mProgressiveDownloading;
		ContentsActionStatus next_status;
		DoActionType action = DoActionType.NONE;

		if (event == null) {
			return false;
		}

		switch (event) {
		case PUSH_PRICE_BUTTON:
		case PUSH_LOOK_INSIDE_BUTTON:
			next_status = current_status;
			action = DoActionType.SELECT_CONTENTS;
			break;
		case RECEIVE_DOWNLOAD_NOTIFICATION:
			return false;
		// getOriginalStatus maps this state to PURCHASED_AND_DOWNLOADED, whose buttons are
		// rewritten to the layout chosen by the current look-inside flag. In the branch without
		// look inside only the price label is set, so the look-inside label keeps its earlier
		// value.
		case RECEIVE_DOWNLOAD_ERROR:
			next_status = getOriginalStatus(status);
			action = DoActionType.START_VIEWER;
			if (isLookInside()) {
				next_status.setPriceButton(ButtonStatus.ALREADY_PURCHASED);
				next_status.setLookInsideButton(ButtonStatus.READ);
			} else {
				next_status.setPriceButton(ButtonStatus.READ);
			}
			break;
		case RECEIVE_DOWNLOADED:
			next_status = mPurchasedDownloaded;
			action = DoActionType.START_VIEWER;
			break;
		default:
			return false;
		}

		changeNextStatus(current_status, next_status, action);
		return true;
	}

	/**
	 * Handles DOWNLOAD_NOTIFY_WAITING. Button presses reach default and are ignored; only download
	 * events move the state.
	 */
	private boolean changeStatusDownloadNotifyWaiting(
			ActionEventType event,
			ContentsActionStatus status) {
		ContentsActionStatus current_status = mDownloadNotifyWaiting;
		ContentsActionStatus next_status;
		DoActionType action = DoActionType.NONE;

		switch (event) {
		case RECEIVE_DOWNLOAD_NOTIFICATION:
			next_status = mContentsDownloading;
			action = DoActionType.START_VIEWER_STREAMING;
			break;
		case RECEIVE_DOWNLOAD_ERROR:
			next_status = getOriginalStatus(status);
			action = next_status.getActionType();
			break;
		case RECEIVE_DOWNLOADED:
			next_status = mPurchasedDownloaded;
			action = DoActionType.START_VIEWER;
			break;
		default:
			return false;
		}

		changeNextStatus(current_status, next_status, action);
		return true;
	}

	/**
	 * Handles DOWNLOAD_WAITING, which splits on which button was pressed: price goes to
	 * DOWNLOAD_NOTIFY_WAITING and look inside goes to LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING, both
	 * with SELECT_CONTENTS. Download notifications are ignored here.
	 */
	private boolean changeStatusDownloadWaiting(ActionEventType event,
			ContentsActionStatus status) {
		ContentsActionStatus current_status = mDownloadWaiting;
		ContentsActionStatus next_status;
		DoActionType action = DoActionType.NONE;

		switch (event) {
		case PUSH_PRICE_BUTTON:
			next_status = mDownloadNotifyWaiting;
			action = DoActionType.SELECT_CONTENTS;
			break;
		case PUSH_LOOK_INSIDE_BUTTON:
			next_status = mLookInsideDownloadNotifyWaiting;
			action = DoActionType.SELECT_CONTENTS;
			break;
		case RECEIVE_DOWNLOAD_NOTIFICATION:
			return false;
		case RECEIVE_DOWNLOADED:
			return false;
		case RECEIVE_DOWNLOAD_ERROR:
			next_status = getOriginalStatus(status);
			action = next_status.getActionType();
			break;
		default:
			return false;
		}

		changeNextStatus(current_status, next_status, action);
		return true;
	}

	/**
	 * Handles LOOKINSIDE_DOWNLOADED. Only a price press is handled, moving to DOWNLOAD_WAITING
	 * with action NONE; every other event returns false and leaves the state unchanged.
	 */
	private boolean changeStatusLookInsideDownloaded(ActionEventType event,
			ContentsActionStatus status) {
		boolean handled = false;
		ContentsActionStatus current_status = mLookInsideDownloaded;
		ContentsActionStatus next_status;
		DoActionType action = DoActionType.NONE;

		switch (event) {
		case PUSH_PRICE_BUTTON:
			next_status = mDownloadWaiting;
			changeNextStatus(current_status, next_status, action);
			handled = true;
			break;
		}

		return handled;
	}

	/**
	 * Handles LOOKINSIDE_DOWNLOADING. A progress notification keeps the state but refreshes the
	 * action to START_VIEWER_STREAMING and returns true, so the listener is still notified.
	 */
	private boolean changeStatusLookInsideDownloading(ActionEventType event,
			ContentsActionStatus status) {
		boolean handled = true;
		ContentsActionStatus current_status = mLookInsideDownloading;
		ContentsActionStatus next_status;
		DoActionType action = DoActionType.NONE;

		switch (event) {
		case PUSH_PRICE_BUTTON:
		case PUSH_LOOK_INSIDE_BUTTON:
			next_status = current_status;
			action = DoActionType.SELECT_CONTENTS;
			break;
		case RECEIVE_DOWNLOAD_NOTIFICATION:
			current_status.setActionType(DoActionType.START_VIEWER_STREAMING);
			return true;
		case RECEIVE_DOWNLOAD_ERROR:
			next_status = getOriginalStatus(status);
			action = next_status.getActionType();
			break;
		case RECEIVE_DOWNLOADED:
			next_status = mLookInsideDownloaded;
			action = DoActionType.START_VIEWER;
			break;
		default:
			return false;
		}

		changeNextStatus(current_status, next_status, action);
		return handled;
	}

	/**
	 * Handles CONTENTS_DOWNLOADING, the same as look-inside downloading except that completion
	 * goes to PURCHASED_AND_DOWNLOADED.
	 */
	private boolean changeStatusContentsDownloading(ActionEventType event,
			ContentsActionStatus status) {
		boolean handled = true;
		ContentsActionStatus current_status = mContentsDownloading;
		ContentsActionStatus next_status;
		DoActionType action = DoActionType.NONE;

		switch (event) {
		case PUSH_PRICE_BUTTON:
		case PUSH_LOOK_INSIDE_BUTTON:
			next_status = current_status;
			action = DoActionType.SELECT_CONTENTS;
			break;
		case RECEIVE_DOWNLOAD_NOTIFICATION:
			current_status.setActionType(DoActionType.START_VIEWER_STREAMING);
			return handled;
		case RECEIVE_DOWNLOAD_ERROR:
			next_status = getOriginalStatus(status);
			action = next_status.getActionType();
			break;
		case RECEIVE_DOWNLOADED:
			next_status = mPurchasedDownloaded;
			action = DoActionType.START_VIEWER;
			break;
		default:
			return false;
		}

		changeNextStatus(current_status, next_status, action);
		return handled;
	}

	/**
	 * Handles PURCHASED_AND_NODOWNLOADED. This state starts with ALREADY_PURCHASED and NORMAL
	 * labels, so the progressive branch is taken only after the look-inside label has been set to
	 * READ through setLookInsideButton. Otherwise a price press goes to DOWNLOAD_WAITING with
	 * action NONE, and a look-inside press goes to LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING.
	 */
	private boolean changeStatusPurchasedNoDownloaded(ActionEventType event,
			ContentsActionStatus status) {
		ContentsActionStatus current_status = mPurchasedNoDownloaded;
		ContentsActionStatus next_status;
		DoActionType action = DoActionType.NONE;

		switch (event) {
		case PUSH_PRICE_BUTTON: {
			if (getPriceButtonStatus() == ButtonStatus.ALREADY_PURCHASED
					&& getLookInsideButtonStatus() == ButtonStatus.READ) {
				next_status = mProgressiveDownloading;
				action = DoActionType.SELECT_CONTENTS;
			} else {
				next_status = mDownloadWaiting;
			}
			break;
		}
		case PUSH_LOOK_INSIDE_BUTTON: {
			if (getPriceButtonStatus() == ButtonStatus.ALREADY_PURCHASED
					&& getLookInsideButtonStatus() == ButtonStatus.READ) {
				next_status = mProgressiveDownloading;
				action = DoActionType.SELECT_CONTENTS;
			} else {
				next_status = mLookInsideDownloadNotifyWaiting;
				action = DoActionType.SELECT_CONTENTS;
			}
			break;
		}
		default:
			return false;
		}

		changeNextStatus(current_status, next_status, action);
		return true;
	}

	/**
	 * Handles NOPURCHASED_NODOWNLOADED with the same branches as the purchased case. Both labels
	 * start as NORMAL, so the progressive branch needs both labels to have been changed through
	 * the public setters first.
	 */
	private boolean changeStatusNoPurchasedNoDownloaded(ActionEventType event,
			ContentsActionStatus status) {
		ContentsActionStatus current_status = mNoPurchasedNoDownloaded;
		ContentsActionStatus next_status;
		DoActionType action = DoActionType.NONE;

		switch (event) {
		case PUSH_PRICE_BUTTON: {
			if (getPriceButtonStatus() == ButtonStatus.ALREADY_PURCHASED
					&& getLookInsideButtonStatus() == ButtonStatus.READ) {
				next_status = mProgressiveDownloading;
				action = DoActionType.SELECT_CONTENTS;
			} else {
				next_status = mDownloadWaiting;
			}
			break;
		}
		case PUSH_LOOK_INSIDE_BUTTON: {
			if (getPriceButtonStatus() == ButtonStatus.ALREADY_PURCHASED
					&& getLookInsideButtonStatus() == ButtonStatus.READ) {
				next_status = mProgressiveDownloading;
				action = DoActionType.SELECT_CONTENTS;
			} else {
				next_status = mLookInsideDownloadNotifyWaiting;
				action = DoActionType.SELECT_CONTENTS;
			}

			break;
		}
		default:
			return false;
		}

		changeNextStatus(current_status, next_status, action);
		return true;
	}

	/**
	 * Assigns the active state before the action is stored on the new state's instance, and
	 * getDoAction then reads that action. No notification is sent here; the public caller sends
	 * it.
	 */
	private void changeNextStatus(ContentsActionStatus old_status,
			ContentsActionStatus next_status, DoActionType action) {
		mActiveStatus = next_status;
		next_status.setActionType(action);
	}

	/**
	 * Fallback after an error or a cancel. Finished states (PURCHASED_AND_DOWNLOADED,
	 * LOOKINSIDE_DOWNLOADED) map to themselves, progressive download maps to
	 * PURCHASED_AND_DOWNLOADED, and every other state maps to PURCHASED_AND_NODOWNLOADED when the
	 * interface reports bought, or to NOPURCHASED_NODOWNLOADED otherwise. This method never
	 * returns null.
	 */
	private synchronized ContentsActionStatus getOriginalStatus
	(ContentsActionStatus status) {
		if (status == mPurchasedDownloaded || status == mLookInsideDownloaded) {
			return status;
		} else if (status == mProgressiveDownloading) {
			return mPurchasedDownloaded;
		} else if (getContentsListStatusInterface() != null &&
				getContentsListStatusInterface().isAlreadyBought()) {
			return mPurchasedNoDownloaded;
		} else {
			return mNoPurchasedNoDownloaded;
		}
	}
}
