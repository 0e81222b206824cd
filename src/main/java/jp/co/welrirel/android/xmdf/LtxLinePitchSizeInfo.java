package jp.co.welrirel.android.xmdf;

/**
 * LtxLinePitchSizeInfoクラス. One line pitch choice handed to the core through FontInfo.
 */
public class LtxLinePitchSizeInfo {
    private final int vPitch;
    private final int hPitch;

    /**
     * @param vPitch 縦書き時の行ピッチ
     * @param hPitch 横書き時の行ピッチ
     */
    public LtxLinePitchSizeInfo(int vPitch, int hPitch) {
        this.vPitch = vPitch;
        this.hPitch = hPitch;
    }
}
