/*
 * Shows a progress dialog for one of three situations, such as book creation, and dismisses it.
 */
package com.talbeza.android.nfbookreader;

/**
 * 進捗表示ダイアログの表示・非表示を管理するインタフェース。
 */
public interface ProgressDialogManager {
    /** 進捗表示ダイアログの状況種別 */
	enum Situation {
		BOOK_CREATION,
        DRAWING_CURRENT,
		DRAWING_NEIGHBOR,
	}
    /**
     * 処理状況に応じた進捗ダイアログの表示を行う
     */
	void showProgressDialog(Situation situation);
    /**
     * 進捗ダイアログの非表示を行う
     */
	void dismissProgressDialog();
}
