package jp.co.welrirel.android.xmdf;

/**
 * ScrollBarInfoクラス
 */
public class ScrollBarInfo {
    /**
     * All four values are set once in the constructor and have no setters.
     */
    private int position;
    private int boxSize;
    private int baseSize;
    private int focusPosition;
    
    /**
     * コンストラクタ
     * ScrollBarInfoのインスタンスを生成する
     * 
     * @param position オフセット位置
     * @param boxSize ボックスサイズ
     * @param baseSize ベースのたて横のサイズ
     * @param focusPosition フォーカスのオフセット位置
     */
    public ScrollBarInfo(int position, int boxSize, int baseSize, int focusPosition) {
        
        // Stored as given, with no range or ordering check. Negative sizes, or a position beyond
        // baseSize, are accepted.
        this.position = position;
        this.boxSize = boxSize;
        this.baseSize = baseSize;
        this.focusPosition = focusPosition;
        
    }

    /**
     * オフセット位置の取得
     * 
     * @return オフセット位置
     */
    public int getPosition() {
        return position;
    }


    /**
     * ボックスサイズの取得
     * 
     * @return ボックスサイズ
     */
    public int getBoxSize() {
        return boxSize;
    }
    
    /**
     * ベースのたて横のサイズ
     * 
     * @return ベースのたて横のサイズ
     */
    public int getBaseSize() {
        return baseSize;
    }
    /**
     * フォーカスのオフセット位置
     * 
     * @return フォーカスのオフセット位置
     */
    public int getFocusPosition() {
        return focusPosition;
    }
}
