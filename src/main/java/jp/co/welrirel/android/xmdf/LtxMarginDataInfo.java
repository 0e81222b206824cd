package jp.co.welrirel.android.xmdf;

/**
 * LtxMarginDataInfoクラス. The margin choices handed to the core through FontInfo.
 */
public class LtxMarginDataInfo {
    private final LtxMarginSizeInfo[] marginSizeInfo;

    /**
     * @param marginSizeInfo マージン情報
     */
    public LtxMarginDataInfo(LtxMarginSizeInfo[] marginSizeInfo) {
        this.marginSizeInfo = marginSizeInfo;
    }
}
