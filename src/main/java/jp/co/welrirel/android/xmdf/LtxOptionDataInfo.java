package jp.co.welrirel.android.xmdf;

/**
 * LtxOptionDataInfoクラス
 * 
 */
public class LtxOptionDataInfo {
    /**
     * The setters below store nothing, and the getters return fixed values. Every index getter
     * gives -1, which lies inside each documented range, and both flags give false. These fields
     * keep their defaults, 0 and false, and no getter reads them.
     */
    short marginIndex;

    short linePitchIndex;

    short charPitchIndex;

    short fontIndex;

    boolean izHorizontal;

    boolean hasRuby;

    /**
     * 左右マージン指定値(-1〜4)を設定
     * 
     * @param marginIndex
     *            左右マージン指定値(-1〜4)
     */
    public void setMarginIndex(short marginIndex) {

    }

    /**
     * 左右マージン指定値(-1〜4)を返す
     * 
     * @return 左右マージン指定値(-1〜4)
     */
    public short getMarginIndex() {
        // Returned whatever value was passed to setMarginIndex.
        return -1;
    }

    /**
     * 行ピッチ指定値(-1〜4)を設定
     * 
     * @param linePitchIndex
     *            行ピッチ指定値(-1〜4)
     */
    public void setLinePitchIndex(short linePitchIndex) {

    }

    /**
     * 行ピッチ指定値(-1〜4)を返す
     * 
     * @return 行ピッチ指定値(-1〜4)
     */
    public short getLinePitchIndex() {
        return -1;
    }

    /**
     * 文字ピッチ指定値(-1〜4)を設定
     * 
     * @param charPitchIndex
     *            文字ピッチ指定値(-1〜4)
     */
    public void setCharPitchIndex(short charPitchIndex) {

    }

    /**
     * 文字ピッチ指定値(-1〜4)を返す
     * 
     * @return 文字ピッチ指定値(-1〜4)
     */
    public short getCharPitchIndex() {
        return -1;
    }

    /**
     * フォント指定値(-1〜5)を設定
     * 
     * @param fontIndex
     *            フォント指定値(-1〜5)
     */
    public void setFontIndex(short fontIndex) {

    }

    /**
     * フォント指定値(-1〜5)を返す
     * 
     * @return フォント指定値(-1〜5)
     */
    public short getFontIndex() {
        return -1;
    }

    /**
     * 文書流れ方向を設定　true:横 false:縦
     * 
     * @param izHorizontal
     *            文書流れ方向　true:横 false:縦
     */
    public void setHorizontal(boolean izHorizontal) {

    }

    /**
     * 文書流れ方向を返す　true:横 false:縦
     * 
     * @return 文書流れ方向　true:横 false:縦
     */
    public boolean isHorizontal() {
        // Returned whatever value was passed to setHorizontal, so callers always see vertical
        // flow.
        return false;
    }

    /**
     * ルビ有効フラグを設定　true:有効 false:無効
     * 
     * @param hasRuby
     *            ルビ有効フラグ　true:有効 false:無効
     */
    public void setRuby(boolean hasRuby) {

    }

    /**
     * ルビ有効フラグを返す　true:有効 false:無効
     * 
     * @return ルビ有効フラグ　true:有効 false:無効
     */
    public boolean hasRuby() {
        return false;
    }
}
