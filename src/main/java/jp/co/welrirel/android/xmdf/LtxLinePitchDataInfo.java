package jp.co.welrirel.android.xmdf;

/**
 * LtxLinePitchDataInfoクラス. The line pitch choices handed to the core through FontInfo.
 */
public class LtxLinePitchDataInfo {
    private final LtxLinePitchSizeInfo[] linePitchSizeInfo;

    /**
     * @param linePitchSizeInfo 行ピッチ情報
     */
    public LtxLinePitchDataInfo(LtxLinePitchSizeInfo[] linePitchSizeInfo) {
        this.linePitchSizeInfo = linePitchSizeInfo;
    }
}
