/*
 * Holds two font size arrays, one for vertical and one for horizontal text, fixed at construction
 * and read back through two getters.
 */
package jp.co.welrirel.android.xmdf;

public class LtxFontSizeDataInfo {
    private LtxFontSizeInfo[] fontSizeVInfo;
    private LtxFontSizeInfo[] fontSizeHInfo;

    /**
     * コンストラクタ
     * LtxFontSizeDataInfoのインスタンスを生成する
     * 
     * @param fontSizeVInfo 縦フォントサイズ情報
     * @param fontSizeHInfo 横フォントサイズ情報
     * @throws IllegalArgumentException 引数がnullの場合
     */
    public LtxFontSizeDataInfo(LtxFontSizeInfo[] fontSizeVInfo, LtxFontSizeInfo[] fontSizeHInfo) throws IllegalArgumentException {
        // A null in either array rejects the whole object, but empty arrays pass, so callers must
        // still handle a length of zero.
        if(fontSizeVInfo == null || fontSizeHInfo == null) {
            throw new IllegalArgumentException();
        }
        // The arrays are stored by reference, so later changes a caller makes to them show through
        // the getters.
        this.fontSizeVInfo = fontSizeVInfo;
        this.fontSizeHInfo = fontSizeHInfo;
    }
    /**
     * 縦フォントサイズ情報取得
     * 
     * @return 縦フォントサイズ情報
     */
    public LtxFontSizeInfo[] getFontSizeVInfo() {
        return fontSizeVInfo;
    }

    /**
     * 横フォントサイズ情報取得
     * 
     * @return 横フォントサイズ情報
     */
    public LtxFontSizeInfo[] getFontSizeHInfo() {
        return fontSizeHInfo;
    }

}
