/*
 * Base class for the account-authentication scenes. Each scene pushes views onto the owning
 * activity through addView and counts them. It pops them with removeTopView, so getViewNum tells
 * how many of this scene's own views remain on screen. finishScene asks the activity to step back
 * to the previous scene, and closes the activity when backToPrevScene reports true. Subclasses
 * build their layout in show and can claim key presses in onKeyDown.
 */
package com.selletor.ebook.reader.preference;

import android.view.KeyEvent;
import android.view.View;

import com.selletor.ebook.reader.common.MGAccountManager;

import java.lang.ref.WeakReference;

public abstract class AccountAuthSceneHandler {
        /**
         * Number of views this scene has pushed and not yet popped; a new scene starts at zero.
         */
        private int mSceneViewNum = 0;
        /**
         * Held weakly so the scene does not keep the activity reachable; get() yields null once
         * the activity is collected.
         */
        private final WeakReference<AccountAuthActivity> mActivity;

        public AccountAuthSceneHandler (AccountAuthActivity activity) {
            if (!(activity instanceof AccountAuthActivity)) {
                new ClassCastException("passed activity is not AccountAuthActivity.");
            }
            mActivity = new WeakReference<AccountAuthActivity>(activity);
        }

        public abstract void show();
        
        /**
         * The default leaves every key unconsumed; a subclass returns true to consume one.
         */
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            return false;
        }
        
        public final View addView (View view) {
            mSceneViewNum++;
            return getActivity().addView(view);
        }
        
        public final View addView (int resId) {
            mSceneViewNum++;
            return getActivity().addView(resId);
        }

        public final int removeTopView () {
            getActivity().backToPrevView();
            return --mSceneViewNum;
        }
        
        public final void finishScene () {
            if (getActivity().backToPrevScene() == true) {
                getActivity().finish();
            }
        }
        
        public int getViewNum () {
            return mSceneViewNum;
        }

        final AccountAuthActivity getActivity () {
            return (AccountAuthActivity)mActivity.get();
        }

        // シーンクラスから認証コネクションインスタンスを取得するためのメソッド
        final AccountAuthConnection getAccountAuthConnection () {
            return mActivity.get().getAccountAuthConnection();
        }

        final MGAccountManager getAccountManager () {
            return mActivity.get().getAccountManager();
        }
    }
