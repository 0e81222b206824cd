package jp.co.welrirel.android.xmdf;

/**
 * LtxCharPitchDataInfoクラス. The character pitch choices handed to the core through FontInfo.
 */
public class LtxCharPitchDataInfo {
    private final int[] charPitch;

    /**
     * @param charPitch 文字ピッチ情報
     */
    public LtxCharPitchDataInfo(int[] charPitch) {
        this.charPitch = charPitch;
    }
}
