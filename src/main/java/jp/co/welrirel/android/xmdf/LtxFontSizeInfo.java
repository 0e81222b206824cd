package jp.co.welrirel.android.xmdf;

/**
 * LtxFontSizeInfoクラス. One font size choice handed to the core through FontInfo.
 */
public class LtxFontSizeInfo {
    private final int vSize;
    private final int hSize;

    /**
     * @param vSize 縦書き時のフォントサイズ
     * @param hSize 横書き時のフォントサイズ
     */
    public LtxFontSizeInfo(int vSize, int hSize) {
        this.vSize = vSize;
        this.hSize = hSize;
    }
}
