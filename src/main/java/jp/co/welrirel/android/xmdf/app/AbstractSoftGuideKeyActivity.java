package jp.co.welrirel.android.xmdf.app;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

/**
 * Class for displaying SoftKey
 */
public abstract class AbstractSoftGuideKeyActivity extends AbstractXmdfBaseActivity {

	/**
	 * Value meaning "not used"
	 */
	public static final int NOT_USE = 0;

	private static final String SAVE_INSTANCE = "save_softkey";

	private boolean mIsEnableSoftGuideKey = true;
	private boolean mIsEnableSoftGuideKeyManage = true;

	/**
	 * Create SoftKey instance and initialize its settings
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The base activity is set up first, then the soft key is created and initialised. A
		// failure in either step goes to onXmdfException instead of ending onCreate with an
		// exception.
		super.onCreate(savedInstanceState);
		try {
			// Create Softkey instance
			this.newSoftGuideKey(savedInstanceState);
			// Initialize settings
			this.initSoftGuideKey();

		} catch (Exception e) {

			this.onXmdfException(e);
		}
	}

	/**
	 * Display Softkey in onResume
	 */
	@Override
	protected void onResume() {
		try {
			// Set to Softkey
			this.showSoftGuideKey();

		} catch (Exception e) {
			onXmdfException(e);
		}

		// Called outside the try, so the framework's super call still runs when showing the soft
		// key fails. onSaveInstanceState and onPause follow the same order.
		super.onResume();
	}

	/**
	 * Save Softkey Instance in OnSavedInstanceState
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			// For Softkey instance saves
			this.saveSoftGuideKeyState(outState);

		} catch (Exception e) {
			this.onXmdfException(e);
		}

		super.onSaveInstanceState(outState);
	}

	/**
	 * Clear SoftKey before the onPause process
	 */
	@Override
	protected void onPause() {
		try {
			// Softkey instance clear
			this.releaseSoftGuideKey();

		} catch (Exception e) {
			onXmdfException(e);
		}

		super.onPause();
	}

	/**
	 * Prevent SoftKey from pressing when changing application
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// The soft key is disabled before the new activity starts. onWindowFocusChanged turns it
		// back on when this window regains focus. When automatic management is off, the flag is
		// left as it is.
		if (mIsEnableSoftGuideKeyManage) {
			// When in the start method, disable for Softkey
			this.isEnableSoftGuideKey(false);
		}
		super.startActivityForResult(intent, requestCode);
	}

	/**
	 *  Get information from window focus and enable or disable SoftKey.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Focus decides the flag directly: gaining focus enables the key and losing it disables
		// it. This undoes the disabling done in startActivityForResult and onPrepareDialog.
		if (mIsEnableSoftGuideKeyManage) {
			try {
				if (hasFocus) {
					this.isEnableSoftGuideKey(true);

				} else {
					this.isEnableSoftGuideKey(false);
				}
			} catch (Exception e) {

				this.onXmdfException(e);

			}
		}
	}

	/**
	 * Off SoftKey by calling onPrepareDialog before calling dialog
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		// Same pattern as startActivityForResult. The key is disabled while the dialog is prepared
		// and enabled again by the focus callback when focus returns.
		if (mIsEnableSoftGuideKeyManage) {
			// In preparation for Dialog call, Disable for SoftKey
			this.isEnableSoftGuideKey(false);
		}

		super.onPrepareDialog(id, dialog);
	}


	/**
	 * Disable for SoftGuide Listener
	 */
	@Override
	protected void onFinalizeApp(){
		super.onFinalizeApp();

		// Disable for SoftGuide Listener
		this.clearSoftGuideListener();

	}

	/**
	 * Set onClick event for Softkey
	 */
	protected void setSoftGuideKeyOnClickListener(int softGuideResId, OnClickListener listener) {
	}

	/**
	 * Processing method to set whether SoftKey event can be received or not
	 */
	protected void isEnableSoftGuideKey(boolean isEnable){
		mIsEnableSoftGuideKey = isEnable;
	}

	/**
	 * Set valid/invalid setting of automatic control of Softkey
	 */
	protected void setIsEnableSoftGuideKeyManage(boolean isEnable){
		mIsEnableSoftGuideKeyManage = isEnable;
	}

	/**
	 * Processing for Softkey registration
	 */
	protected void regSoftGuideKey() {
	}

	/**
	 * Processing for update of SoftKey
	 */
	protected void regUpdateSoftGuideKey() {
	}

	/**
	 * Set for Softkey to HW key
	 */
	protected void setSoftGuideKeyHW(int keyId) {
	}

	/**
	 * Set for Softkey to Blank
	 */
	protected void setSoftGuideKeyBlank(int keyId) {
		// Passes 0, the NOT_USE value, for all three resource ids, and false for isHWEnable and
		// isMiniIcon.
		this.setSoftGuideKey(keyId, false, false, 0, 0, 0);
	}

	/**
	 * Set to Softkey for displaying text and icons for Softguide
	 */
	protected void setSoftGuideKeyTextIcon(
			int keyId,
			int textResourceId,
			int miniIconResourceId,
			int drawableResourceId) {
		this.setSoftGuideKey(
				keyId,
				false,
				true,
				textResourceId,
				miniIconResourceId,
				drawableResourceId);
	}

	/**
	 * Set to Softkey
	 */
	private void setSoftGuideKey(int keyId, boolean isHWEnable, boolean isMiniIcon,
			int textId, int miniIconId, int iconId) {
	}

	/**
	 * Create a SoftKey Instance
	 */
	private void newSoftGuideKey(Bundle savedInstanceState) {
	}

	/**
	 * Disables the SoftGuide listener
	 */
	private void clearSoftGuideListener() {
	}

	/**
	 * Method for saving SoftKey instance
	 *
	 */
	private void saveSoftGuideKeyState(Bundle outState) {
	}

	/**
	 * Processing for displaying Softkey
	 *
	 */
	private void showSoftGuideKey() {
	}
	/**
	 * Process for SoftKey Off
	 *
	 */
	private void releaseSoftGuideKey() {
	}

	/**
	 * Restore the SoftKey
	 *
	 */
	private void restoreSoftGuideKey(Bundle savedInstanceState) {
	}

	/**
	 * Set so that OnClickListener for Softkey can be masked
	 */
	private OnClickListener getOnClickListener(final OnClickListener listener) {
		return new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		};
	}
	protected abstract void initSoftGuideKey();

	/**
	 * Set the onClick Event of Softkey to call the method
	 */
	protected abstract void softGuideKeyClickEventSet();
}
