/*
 * Carries the state of the object under a pointer: an object type bit flag, two event flags, a
 * character kind and a list index. Before assigning any field, the constructor passes three things
 * to ArgumentCheck: the type against the object type flags, the character kind (only when it is
 * non-zero) against the character kind flags, and the list index against a range. The getters then
 * return the stored values unchanged.
 */
package jp.co.welrirel.android.xmdf;

/**
 * PointerStatusInfoクラス
 */
public class PointerStatusInfo {
    // オブジェクトの種別を表す定数群
    public static final int XE_OBJTYPE_UNKNOWN = 0x0;

    public static final int XE_OBJTYPE_CHAR = 0x1;

    public static final int XE_OBJTYPE_MARK = 0x1 << 1;

    public static final int XE_OBJTYPE_ONMASK = 0x1 << 2;

    public static final int XE_OBJTYPE_OFFMASK = 0x1 << 3;

    public static final int XE_OBJTYPE_OTHEREVENT = 0x1 << 4;

    public static final int XE_OBJTYPE_RUBYBASECHAR = 0x1 << 5;

    /**
     * Shares bit 5 (value 32) with XE_OBJTYPE_RUBYBASECHAR, so an objectType of 32 cannot tell
     * these two apart.
     */
    public static final int XE_OBJTYPE_WORDWRAPCHAR = 0x1 << 5;

    public static final int XE_OBJTYPE_TATENAKAYOKO = 0x1 << 6;

    public static final int XE_OBJTYPE_GAIJI = 0x1 << 7;

    public static final int XE_OBJTYPE_INLINE_IMG = 0x1 << 8;

    public static final int XE_OBJTYPE_INLINE_ANIM = 0x1 << 9;

    public static final int XE_OBJTYPE_ALIGNED_IMG = 0x1 << 10;

    public static final int XE_OBJTYPE_ALIGNED_ANIM = 0x1 << 11;

    public static final int XE_OBJTYPE_HRLINE = 0x1 << 12;

    /**
     * Has the same value as XE_OBJTYPE_HRLINE, 4096 (1 << 12); XE_OBJTYPE_TELOP,
     * XE_OBJTYPE_DIVIDE_RUBY_NOCHAR and XE_OBJTYPE_TATENAKAYOKO_NOSLT use it too, giving five
     * names for one bit.
     */
    public static final int XE_OBJTYPE_MARGIN = 0x1 << 12;

    public static final int XE_OBJTYPE_TELOP = 0x1 << 12;

    public static final int XE_OBJTYPE_DIVIDE_RUBY_NOCHAR = 0x1 << 12;

    public static final int XE_OBJTYPE_TATENAKAYOKO_NOSLT = 0x1 << 12;

    public static final int XE_OBJTYPE_CHECKBOX = 0x1 << 13;

    /**
     * XE_OBJTYPE_CHECKBOX, XE_OBJTYPE_COMBOBOX and XE_OBJTYPE_EDITBOX all equal 8192 (1 << 13).
     */
    public static final int XE_OBJTYPE_COMBOBOX = 0x1 << 13;

    public static final int XE_OBJTYPE_EDITBOX = 0x1 << 13;

    public static final int XE_OBJTYPE_SEARCHTITLE_IMG = 0x1 << 14;

    // CHAR系文字種別を表す定数群
    public static final int XE_CHARKIND_NON = 0x0;

    public static final int XE_CHARKIND_ENG = 0x1;

    public static final int XE_CHARKIND_ENGWORDS = 0x1 << 4;

    public static final int XE_CHARKIND_ENGWORD = 0x1 << 5;

    public static final int XE_CHARKIND_JWORDENGWORD = 0x1 << 6;

    private long objectType;

    private boolean event;

    private boolean eventSelected;

    private short charKind;

    private long listIndex;

    /**
     * コンストラクタ
     * 
     * @param objectType
     *            オブジェクトの種別の定数群
     * @param event
     *            有効かの判断
     * @param eventSelected
     *            活性かどうかの判断
     * @param charKind
     *            文字種別を表す定数群
     * @param listIndex
     *            リストインデックス
     * @throws IllegalArgumentException
     */
    public PointerStatusInfo(long objectType, boolean event,
            boolean eventSelected, short charKind, long listIndex)
            throws IllegalArgumentException {
        try {
            ArgumentCheck arg = ArgumentCheck.getInstance();
            // The long is cast to int before the check, which keeps only its low 32 bits;
            // XE_OBJTYPE_UNKNOWN (0) is not in the list of flags passed here.
            arg.checkflag((int) objectType, new int[] { XE_OBJTYPE_CHAR,
                    XE_OBJTYPE_MARK, XE_OBJTYPE_ONMASK, XE_OBJTYPE_OFFMASK,
                    XE_OBJTYPE_OTHEREVENT, XE_OBJTYPE_RUBYBASECHAR,
                    XE_OBJTYPE_WORDWRAPCHAR, XE_OBJTYPE_TATENAKAYOKO,
                    XE_OBJTYPE_GAIJI, XE_OBJTYPE_INLINE_IMG,
                    XE_OBJTYPE_INLINE_ANIM, XE_OBJTYPE_ALIGNED_IMG,
                    XE_OBJTYPE_ALIGNED_ANIM, XE_OBJTYPE_HRLINE,
                    XE_OBJTYPE_MARGIN, XE_OBJTYPE_TELOP,
                    XE_OBJTYPE_DIVIDE_RUBY_NOCHAR,
                    XE_OBJTYPE_TATENAKAYOKO_NOSLT, XE_OBJTYPE_CHECKBOX,
                    XE_OBJTYPE_COMBOBOX, XE_OBJTYPE_EDITBOX,
                    XE_OBJTYPE_SEARCHTITLE_IMG });

            // A charKind of 0 (XE_CHARKIND_NON) skips the flag check, so it always gets through;
            // any other value, for example 16 for XE_CHARKIND_ENGWORDS, goes to checkflag with the
            // four character kind flags.
            if (charKind != 0) {
                // 0の場合は検査しない
                arg.checkflag((int) charKind, new int[] { XE_CHARKIND_ENG,
                        XE_CHARKIND_ENGWORDS, XE_CHARKIND_ENGWORD,
                        XE_CHARKIND_JWORDENGWORD });
            }
            // The bounds 0 and 4294967295 span the unsigned 32-bit range, which a long can hold
            // but an int cannot.
            arg.check(0L, 4294967295L, listIndex);
        } catch (IllegalArgumentException ex) {
            // Rethrowing here leaves the constructor before any field is set, so rejected input
            // never yields an instance.
            throw ex;
        }

        // The fields are assigned only after every check above has returned normally.
        this.objectType = objectType;
        this.event = event;
        this.eventSelected = eventSelected;
        this.charKind = charKind;
        this.listIndex = listIndex;
    }

    /**
     * オブジェクト種別取得
     * 
     * @return オブジェクト種別
     */
    public long getObjectType() {
        return objectType;
    }

    /**
     * イベントの有効可判定(true:有効 false：無効)
     * 
     * @return イベントの有効可判定(true:有効 false：無効)
     */
    public boolean getEvent() {
        return event;
    }

    /**
     * イベントの活性化判定取得(true:活性 false：非活性)
     * 
     * @return イベントの活性化判定取得(true:活性 false：非活性)
     */
    public boolean getEventSelected() {
        return eventSelected;
    }

    /**
     * 文字種別
     * 
     * @return 文字種別
     */
    public short getCharKind() {
        return charKind;
    }

    /**
     * リストインデックス
     * 
     * @return リストインデックス
     */
    public long getListIndex() {
        return listIndex;
    }
}
