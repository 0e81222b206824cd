/*
 * Full-screen list dialog that shows a book's index entries and reports the one the user picks.
 * The constructor builds a BookMarkListAdapter over an internal list and registers the dialog with
 * MGDialogManager. onCreate wires the ListView and calls update, which lets the supplied
 * IndexListCreater refill that list. Tapping a row passes the matching item to the
 * OnDoneIndexAdoptionListener, if one is set, and closes the dialog. Back gets default Dialog
 * handling on press and release, volume keys only on press, and every other key is consumed.
 */
package com.selletor.ebook.reader.viewer.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.talbeza.android.ibunko.BookInfo;
import com.talbeza.android.util.WindowUtil;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.MGDialogManager;
import com.selletor.ebook.reader.sync.SyncManager;

import java.util.ArrayList;
import java.util.List;

/**
 * ビューアメニュー画面の  ListView ダイアログです。
 *
 *
 */
public class IndexDialog extends Dialog {
    static final int WINDOW_INDEX = 2;
    private final BookInfo mBookInfo;
    private final IndexListCreater mIndexListCreater;
    /**
     * The same list object is handed to the adapter and to IndexListCreater, and row taps read
     * items from it by position.
     */
    private final ArrayList<BookMarkListItem> mIndexItemList;
    private final BookMarkListAdapter mIndexAdapter;
    private ListView mIndexList;
    private final SyncManager mSyncManager;
    /**
     * Key code whose press is being tracked. As an int field it starts at 0, and it becomes -1
     * once its matching release is seen.
     */
    private int mTrackingKeyCode;

    /** インデクスリスト更新インターフェース */
    public interface IndexListCreater {
        /**
         * インデクスリストのアップデートを実施します。
         * リスト項目の選択による処理がある場合には、オーバライドして dialog ：
         * にイベントリスナを設置してください。
         *
         * @param dialog
         * @param items アップデートするリストを設置してください。
         */
        void createIndexList(IndexDialog dialog, List<BookMarkListItem> items);
    };

    /**
     * ダイアログのコンストラクタです。
     *
     * @param c      Context
     * @param bookInfo 本情報
     * @param createrInterface インデクスリスト更新インターフェース
     */
    public IndexDialog(Context c, BookInfo bookInfo, IndexListCreater createrInterface, SyncManager syncManager) {
        // Theme_Light_NoTitleBar gives a light window with no title bar; onCreate later also makes
        // the window full screen.
        super(c, android.R.style.Theme_Light_NoTitleBar);
        mBookInfo = bookInfo;
        mIndexListCreater = createrInterface;
        mIndexItemList = new ArrayList<BookMarkListItem>();
        mSyncManager = syncManager;
        // Rows use the index_listitem layout, and WINDOW_INDEX is passed as the adapter's int
        // window argument.
        mIndexAdapter = new BookMarkListAdapter(c, WINDOW_INDEX, mBookInfo, R.layout.index_listitem, mIndexItemList, mSyncManager);

        MGDialogManager.registDialog(this, c);

    }

    /*
     * onCreate
     *
     * @see android.app.Dialog#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.index_dialog);

        // タイトルの切替
        if (ViewerUtil.getReaderMenuType() == ViewerUtil.ReaderMenuType.CONTENTS) {
            TextView tv = (TextView) findViewById(R.id.index_title);
            tv.setText(R.string.reader_contents);
        }
        mIndexList = (ListView) findViewById(R.id.index_list);

        mIndexList.setAdapter(mIndexAdapter);
        // clickable  リスナ設定 (choiceMode による背景ハイライト)
        mIndexList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // list item の clickable リスナ追加します。
        mIndexList.setOnItemClickListener(mItemClickListener);

        mIndexList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

        // Runs after the adapter is attached, so the list is already filled when the dialog first
        // appears. Edit mode is switched off after filling.
        update();

        mIndexAdapter.setEditMode(false);

        // 全画面表示
        WindowUtil.setFullScreen(getWindow(), true);
    }

    /**
     * インデクスリストの更新を実施します。
     * コンストラクタの第三引数である IndexListCreater を参照してください。
     *
     */
    public void update() {
        // The order matters: the adapter is cleared, the creator adds rows to mIndexItemList, and
        // only then is the change announced.
        mIndexAdapter.deleteAllItem();
        mIndexListCreater.createIndexList(this, mIndexItemList);
        mIndexAdapter.notifyDataSetChanged();
    }

    /**
     * アダプタの更新を通知。
     * createView後のアダプタ更新を可能とします。
     */
    public void notifyCreated() {
        mIndexAdapter.notifyDataSetChanged();
    }

    // /////////////////////
    //
    // Dialog event handling
    //
    // /////////////////////


    /**
     * トラッキングイベントを開始します。
     *
     * @param keyCode
     * @param event
     */
    public void startTrackingKeyEvent(int keyCode, KeyEvent event) {
        // Only the first down event of a press (repeat count 0) starts tracking, so auto-repeat
        // does not restart it. A null event is ignored.
        if (event != null && event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
            mTrackingKeyCode = keyCode;
        }
    }

    /**
     * トラッキング中のキーイベントかどうかを判定します。
     *
     * @param keyCode
     * @param event
     * @return
     */
    public boolean isTrackingKeyEvent(int keyCode, KeyEvent event) {
        boolean ret = false;
        // A release counts only when it matches the tracked code. The code is then set to -1, so a
        // later release of the same key does not match again.
        if (-1 != mTrackingKeyCode && keyCode == mTrackingKeyCode && KeyEvent.ACTION_UP == event.getAction()) {
            mTrackingKeyCode = -1;
            ret = true;
        }
        return ret;
    }

    /**
     * キーダウンイベントを処理します。
     *
     * @see android.app.Dialog#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Back goes to Dialog's default handling and is reported as handled, whatever super
        // returns.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            super.onKeyDown(keyCode, event);
            ret = true;
        } else {
            startTrackingKeyEvent(keyCode, event);

            // 【ボタン】音量ボタン処理
            if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
                ret = super.onKeyDown(keyCode, event); // イベントを捨てる場合は false
        }
        else {
                // Every other key is consumed, so it gets no default handling.
                ret = true; // default true
            }
        }
        return ret;
    }

    /**
     * キーアップイベントを処理します。
     *
     * @see android.app.Dialog#onKeyUp(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            super.onKeyUp(keyCode, event);
            ret = true;
        } else if (isTrackingKeyEvent(keyCode, event)) {
            ret = true;
        } else {
            // onKeyDownで処理済みなのでtrue
            ret = true;
        }
        return ret;
    }


    // /////////////////////
    //
    // リスナ
    //
    // /////////////////////

    private OnDoneIndexAdoptionListener mDoneIndexAdoptionListener = null;

    /**
     * 目次(item)選択時のアクション
     */
    private final AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {

            // pos is used directly as an index into mIndexItemList, so adapter rows must stay in
            // the same order as that list. With no listener set, a tap only closes the dialog.
            if (null != mDoneIndexAdoptionListener) {
                mDoneIndexAdoptionListener.onDoneIndexAdoption(mIndexItemList.get(pos));
            }

            // ダイアログを閉じる
            dismiss();
        }
    };

    /**
     * 目次(item)選択完了リスナー定義
     */
    public interface OnDoneIndexAdoptionListener {
        void onDoneIndexAdoption(BookMarkListItem item);
    }

    /**
     * 目次(item)選択完了リスナー設定
     */
    public void setOnDoneIndexAdoptionListener(OnDoneIndexAdoptionListener l) {
        // Replaces any earlier listener; passing null makes a row tap just dismiss the dialog.
        mDoneIndexAdoptionListener = l;
    }
}
