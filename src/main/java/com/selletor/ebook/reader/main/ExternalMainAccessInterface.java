/*
 * Static relay that lets other activities switch or show and hide MainActivity's tabs through a
 * single registered ExternalTabControlInterface. Calls made while nothing is registered do
 * nothing.
 */
package com.selletor.ebook.reader.main;

class ExternalMainAccessInterface {
	///////////////////////////////////////////////////////////
	//
	// 外部Activityからのタブ切替用処理
	//
	///////////////////////////////////////////////////////////
	/**
	 * MainActivityのタブ切替の外部公開インターフェース
	 */
	interface ExternalTabControlInterface{
		/**
		 * MainActivityのタブ切替の外部公開インターフェース
		 * @param contentId 切替先タブのID
		 */
		void doTabSwitch(int contentId);
		/**
		 * タブの表示制御
		 * @param show 表示する場合true
		 */
		void setTabShow(boolean show);
	}
	/**
	 * Only one handler is held at a time; each call to setExternalTabSwitchInterface replaces it,
	 * and passing null disables both relays.
	 */
	private static ExternalTabControlInterface mInterface = null;
	
	static void switchMainTab(int contentId){
		if(mInterface != null){
			mInterface.doTabSwitch(contentId);
		}
	}
	static void setTabShow(boolean show){
		if(mInterface != null){
			mInterface.setTabShow(show);
		}
	}
	static void setExternalTabSwitchInterface(ExternalTabControlInterface Interface){
		mInterface = Interface;
	}
}
