package jp.co.welrirel.android.xmdf.app.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * キーボード開閉を可能にするEditTextです.<br>
 */
public class ImeEditText extends EditText
{
	/** インプットメソッドマネージャ */
    private InputMethodManager _im = null;

    /**
     * インプットメソッドマネージャクラスを取得します.<br>
     * @return マネージャクラス
     */
    public InputMethodManager getInputMethodManager() {
        return _im;
    }

    /**
     * コンストラクタ.<br>
     * @param context コンテキスト
     */
    public ImeEditText(Context context) {
        super(context);
    }

    /**
     * コンストラクタ.<br>
     * @param context コンテキスト
     * @param attrs 属性
     */
    public ImeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        }

    /**
     * キー押下イベントを受け取り、キーボードを開きます.<br>
     * @param keyCode イベントキーコード
     * @param event イベント
     * @return 常にfalse
     */
    @Override
	   public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
    	// The parent's result is not used, and false is always returned, so the key still reaches
    	// the input method and normal key handling.
    	super.onKeyPreIme(keyCode, event);
    	// 印字可能キーの場合はキーボードを開く
    	if(event.isPrintingKey()) {
    		// Only printing keys open the keyboard; navigation and control keys pass through
    		// without showing it.
    		setIme();
    	}

        return false;
    }

    /**
     * フォーカス変更時のイベント処理<br>
     * @param focused フォーカスを得たかどうか
     * @param direction フォーカス移動方向
     * @param previouslyFocusedRect 直前のフォーカス領域
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
    {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    	// EditText フォーカス喪失時
    	if(!focused) {
    		// Losing focus hides the keyboard so it does not remain attached to a field that no
    		// longer takes input.
    		disposeIme();
    	}
    }
    /**
     * インプットメソッドを設定します.<br>
     */
    protected void setIme() {
        if(_im == null) {
        	// The manager is fetched on first use and kept for later calls.
        	_im = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    	_im.showSoftInput(this, 0);
    }

    /**
     * インプットメソッド を無効にします.<br>
     */
    protected void disposeIme() {
    	// The manager is fetched here too if setIme has not run yet.
    	if(_im == null) {
    		_im = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    	}
    	if(_im != null) {
    		_im.hideSoftInputFromWindow(this.getWindowToken(), 0);
    	}
    }
}
