package jp.co.welrirel.android.xmdf;

/**
 * LtxMarginSizeInfoクラス. One margin choice handed to the core through FontInfo.
 */
public class LtxMarginSizeInfo {
    private final int left;
    private final int right;
    private final int top;
    private final int bottom;

    /**
     * @param left 左マージン
     * @param right 右マージン
     * @param top 上マージン
     * @param bottom 下マージン
     */
    public LtxMarginSizeInfo(int left, int right, int top, int bottom) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
    }
}
