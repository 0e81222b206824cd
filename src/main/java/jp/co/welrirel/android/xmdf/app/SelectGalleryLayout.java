/*
 * Builds a vertical layout with a Gallery of adapter images above a centred white caption showing
 * the selected item's name. The gallery's item-selected listener fills the caption from the
 * adapter's image info and marks the selected view, and its focus listener hands focus on to the
 * selected child. Selection can be changed by adapter index, or by file name through the adapter's
 * lookup. dispatchKeyEvent lets Alt with left or right jump to the first or last item unless
 * setEnableAltLRJump turned that off. The adapter must not be null, and release and getCount
 * simply delegate to it.
 */
package jp.co.welrirel.android.xmdf.app;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 選択画面のギャラリーの表示スタイルを定義するクラス。
 */
public class SelectGalleryLayout extends LinearLayout{

    /** 辞典名表示文字サイズ */
    private static final int TEXT_SIZE = 25;
    /** 辞典名表示パディング */
    private static final int TEXT_PADDING = 3;
    /** ギャラリーの間隔 */
    private static final int GALLERY_SPACING = 10;
    /** ギャラリー、辞典名Textの幅 */
    private static final int WIDTH = 400;
    /** テキスト、ギャラリーのwrap_content設定値 */
    private static final int WRAP_CONTENT = -2;

    /** ギャラリーに設定する画像アダプタ */
    private ImageListAdapter mImageListAdapter = null;
    /** ギャラリー */
    private Gallery mGallery = null;
    /** ギャラリーの直下に表示される辞典名 */
    private TextView mSelectDictText  = null;

    /** XMDF用例外処理インターフェース */
    private XmdfUIBase.OnXmdfExceptionListener mOnXmdfExceptionListener = null;

    /** Alt押下時の左右キーでのジャンプ有効/無効状態フラグ */
    private boolean mIsEnableAltLRJump = true;

    /**
     * 選択画面のギャラリー生成クラス。
     * @param context        コンテキスト
     * @param imageAdapter   画像アダプタ
     * @param exceptionListener 例外処理用インターフェース
     * @throws NullPointerException アダプタがnull
     */
    public SelectGalleryLayout(Context context, ImageListAdapter imageAdapter, XmdfUIBase.OnXmdfExceptionListener exceptionListener) throws NullPointerException{
        // The view is built on the application context, so getContext() in initialize returns that
        // context and not the caller's.
        super(context.getApplicationContext());
        // The check runs before any field is set, because initialize and every delegating method
        // dereference the adapter.
        if(imageAdapter == null){
            throw new NullPointerException();
        }
        mImageListAdapter = imageAdapter;
        mOnXmdfExceptionListener = exceptionListener;
        // The listener fields are already assigned here, since field initializers run right after
        // super(), so initialize can attach them to the gallery.
        initialize();
    }

    /**
     * ギャラリーコンストラクタ
     * @param context       コンテキスト
     * @param imageAdapter  画像アダプタ
     */
    public SelectGalleryLayout(Context context, ImageListAdapter imageAdapter) {
        // The delegated constructor gets a null listener. The original context, not the
        // application context, is then tested, and it becomes the exception handler if it
        // implements the interface.
        this(context, imageAdapter, null);
        if(context instanceof XmdfUIBase.OnXmdfExceptionListener){
            mOnXmdfExceptionListener = (XmdfUIBase.OnXmdfExceptionListener)context;
        }
    }

    /**
     * 初期化処理
     */
    private void initialize(){
        mSelectDictText = new TextView(getContext());
        mGallery = new Gallery(getContext());

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        // Galleryの幅
        LinearLayout.LayoutParams _galleryParams = new LinearLayout.LayoutParams(WIDTH, WRAP_CONTENT);
        mGallery.setSpacing(GALLERY_SPACING);
        // 辞典名表示Textの幅
        LinearLayout.LayoutParams _textParam = new LinearLayout.LayoutParams(WIDTH, WRAP_CONTENT);

        mSelectDictText.setPadding(TEXT_PADDING, TEXT_PADDING, TEXT_PADDING, TEXT_PADDING);
        mSelectDictText.setGravity(Gravity.CENTER_HORIZONTAL);
        mSelectDictText.setTextColor(Color.WHITE);
        mSelectDictText.setTextSize(TEXT_SIZE);

        mGallery.setOnItemSelectedListener(mOnItemSelectedListener);
        mGallery.setOnFocusChangeListener(mOnFocusChangedListener);

        // The gallery is added before the caption, so the vertical layout places the name below
        // the images.
        mGallery.setAdapter(mImageListAdapter);
        addView(mGallery, _galleryParams);
        addView(mSelectDictText, _textParam);
    }

    /**
     * 以下イベントリスナ
     */
    private AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            try{
                // Positions at or past the count are ignored; with 3 items, position 3 leaves the
                // caption unchanged. Any exception here, including one from a null selected view,
                // goes to XmdfUIBase.onXmdfException with the listener, which may be null.
                if(position < mImageListAdapter.getCount()){
                    mSelectDictText.setText(mImageListAdapter.getImageInfo(position).getItemName());
                    mGallery.getSelectedView().setSelected(true);
                }
            } catch (Exception e) {
                // 例外が発生した場合の処理
                XmdfUIBase.onXmdfException(e, mOnXmdfExceptionListener);
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private OnFocusChangeListener mOnFocusChangedListener = new OnFocusChangeListener(){
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // On gaining focus the gallery passes it to its selected child. The child ends with
            // focusableInTouchMode false after the two calls.
            if(hasFocus){
                //選択中のviewを取得して、フォーカスを合わせる。
                View _view =  mGallery.getSelectedView();
                if(_view != null) {
                    _view.requestFocus();
                    _view.setSelected(true);
                    _view.setFocusableInTouchMode(true);
                    _view.setFocusableInTouchMode(false);
                }
            }
        }
    };
    /**
     * 以上イベントリスナ。
     */

    /**
     * ギャラリーの左右キーイベント処理をカスタマイズする。
     * @param isEnable trueの場合、左右キーイベント処理をカスタマイズする。
     */
    public void setEnableAltLRJump(boolean isEnable) {
        // The flag is read only in dispatchKeyEvent.
        mIsEnableAltLRJump = isEnable;
    }
    /**
     * ファイル名を指定して、選択ギャラリーのインデックスを変更する。
     * @param contentFile ファイル名
     */
    public void setSelection(String contentFile) {
        // The adapter maps the file name to a position, which then goes through the index
        // overload.
        setSelection(mImageListAdapter.getPositionFromFileName(contentFile));
    }

    /**
     * Adapterのインデックスを指定して、選択ギャラリーのインデックスを変更する。
     * @param index Adapterのインデックス
     */
    public void setSelection(int index) {
        // The gallery's selection is set only when the index differs from the current one.
        int currentIndex = mGallery.getSelectedItemPosition();
        if(currentIndex != index) {
            mGallery.setSelection(index);
        }
    }

    /**
     * クリック時イベントリスナーを設定する
     * @param listener  OnItemClickListener
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mGallery.setOnItemClickListener(listener);
    }

    /**
     * Adapterのリソースを開放する。
     */
    public void release() {
        // Only the adapter is released; the gallery and caption stay in the layout.
        mImageListAdapter.release();
    }

    /**
     * Adapterのアイテム数を取得する
     * @return 選択アダプタの内容数
     */
    public int getCount() {
        return mImageListAdapter.getCount();
    }

    /*
     * (非 Javadoc)
     * @see android.view.ViewGroup#dispatchKeyEvent(android.view.KeyEvent)
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The key action is not checked, so both down and up events of Alt+DPAD are consumed. Left
        // selects index 0 and right selects count minus 1; with 5 items, right selects 4. With an
        // empty adapter, nothing is consumed and the event falls through.
        if(mIsEnableAltLRJump
                && event.isAltPressed()) {
            /*
             * Alt押下時は左右キーで先頭・末尾へジャンプする
             */
            if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                if(mImageListAdapter.getCount() > 0) {
                    setSelection(0);
                    return true;
                }
            } else if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if(mImageListAdapter.getCount() > 0) {
                    setSelection(mImageListAdapter.getCount() - 1);
                    return true;
                }
            }
        }
        // Events without Alt, other keys, and Alt jumps on an empty adapter get the normal
        // dispatch.
        return super.dispatchKeyEvent(event);
    }
}
