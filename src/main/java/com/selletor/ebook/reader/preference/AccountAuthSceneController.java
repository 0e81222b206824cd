/*
 * Keeps a back-stack of scene handlers for a weakly held account-auth activity, with subclasses
 * choosing the next scene from intents and requests.
 */
package com.selletor.ebook.reader.preference;

import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

public abstract class AccountAuthSceneController {

	private WeakReference<AccountAuthActivity> mWeakRefActivity;

	/**
	 * The last element is the current scene; setScene pushes and BackScene pops.
	 */
	private final LinkedList<AccountAuthSceneHandler> mSceneHistory;

	public AccountAuthSceneController() {
		this(null);
	}

	public AccountAuthSceneController(AccountAuthActivity activity) {
		super();
		if (activity != null)
			setActivity(activity);
		mSceneHistory = new LinkedList<AccountAuthSceneHandler>();
	}

	public void setActivity(AccountAuthActivity activity) {
		if (!(activity instanceof AccountAuthActivity)) {
			new ClassCastException(
					"passed activity is not AccountAuthActivity.");
		}
		this.mWeakRefActivity = new WeakReference<AccountAuthActivity>(activity);
	}

	public final AccountAuthSceneHandler getCurrentScene() {
		return mSceneHistory.size() > 0 ? mSceneHistory.getLast() : null;
	}

	protected void setScene(AccountAuthSceneHandler scene) {
		mSceneHistory.add(scene);
	}

	/**
	 * Returns null once the activity is collected, and needs setActivity to have run first, since
	 * the reference is otherwise never set.
	 */
	public final AccountAuthActivity getActivity() {
		return mWeakRefActivity.get();
	}

	/**
	 * On an empty history this does nothing.
	 */
	public void BackScene() {
		if (mSceneHistory.size() > 0)
			mSceneHistory.removeLast();
	}

	public final int countScene() {
		return mSceneHistory.size();
	}

	public abstract void analyzeIntentData(Intent intent);

	public abstract void setNextScene(Class<?> screenClass, Object data);

}
