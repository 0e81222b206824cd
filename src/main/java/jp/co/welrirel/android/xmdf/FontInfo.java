package jp.co.welrirel.android.xmdf;

/**
 * フォント情報設定クラス<br>
 * フォント情報設定のためのクラス。
 * 
 */
public class FontInfo {

	/**
	 * フォントサイズの最大値
	 */
	public static final int FONT_SIZE_MAX = 255;
	/**
	 * フォントサイズの最小値
	 */
	public static final int FONT_SIZE_MIN = 10;
	/**
	 * フォントサイズ拡大/縮小率の最小値(100％)
	 */
	public static final int MAGNIFY_RATE_MIN = 100;
	/**
	 * フォントサイズ拡大/縮小率の最大値(300％)
	 */
	public static final int MAGNIFY_RATE_MAX = 300;
	/**
	 * 行ピッチの最大値<br>
	 * 行ピッチ設定：行ピッチの設定の際に指定値の「行ピッチの MAX 値」を指定する。
	 */
	public static final int LINE_PITCH_MAX = 5;
	/**
	 * 行ピッチの最小値<br>
	 * 行ピッチ設定：行ピッチの設定の際に指定値の「行ピッチの MIN 値」を指定する。
	 */
	public static final int LINE_PITCH_MIN = 0;

	/**
	 * 文字ピッチの最大値<br>
	 * 文字ピッチ設定：文字ピッチの設定の際に指定値の「文字ピッチの MAX 値」を指定する。
	 */
	public static final int CHAR_PITCH_MAX = 5;
	/**
	 * 文字ピッチの最小値<br>
	 * 文字ピッチ設定：文字ピッチの設定の際に指定値の「文字ピッチの MIN 値」を指定する。
	 */
	public static final int CHAR_PITCH_MIN = 0;

	/**
	 * マージン値の最大値<br>
	 * マージン設定：マージンの設定の際に指定値の「マージンの MAX 値」を指定する。
	 */
	public static final int MARGIN_MAX = 4;
	/**
	 * マージン値の最小値<br>
	 * マージン設定：マージンの設定の際に指定値の「マージンの MIN 値」を指定する。
	 */
	public static final int MARGIN_MIN = 0;

	/**
	 * テキストルビ表示種別を設定する。<br>
	 * TEXT_RUBY_TYPE_NONE / TEXT_RUBY_TYPE_KAKKO / TEXT_RUBY_TYPE_AOZORA
	 */
	public static final int CHAR_FLAG_TEXT_RUBY_TYPE     =0x10;//bit4
	/**
	 * 汎用フラグ代用代用<br> 
	 * 文字サイズを設定する。<br>
	 * FONT_SIZE_MIN 〜 FONT_SIZE_MAX
	 */
	public static final int CHAR_FLAG_SIZE               =0x01;//bit0
	
	/**
	 * 汎用フラグ代用代用<br> 
	 * フォント横組/縦組を設定する。 
	 */
	public static final int CHAR_FLAG_DIR                =0x02;//bit1
	
	/**
	 * 汎用フラグ代用代用<br> 
	 * 太字を設定する
	 */
	public static final int CHAR_FLAG_BOLD              =0x20;//bit5
	
	/**
	 * 汎用フラグ代用代用<br> 
	 * フォントフィット機能を設定する
	 */
	public static final int CHAR_FLAG_FIT                =0x40;//bit6
	
	/**
	 * 汎用フラグ代用代用<br> 
	 * 動き型ブレットを設定する。
	 */
	public static final int CHAR_FLAG_MOTITYPE           =0x80;//bit7
	
	/**
	 * 汎用フラグ代用代用<br> 
	 * 行間を設定する。<br>
	 * LINE_PITCH_MIN 〜 LINE_PITCH_MAX
	 */
	public static final int CHAR_FLAG_LINE_PITCH         =0x04;//bit2
	

	/**
	 * ルビを表示するかどうかを設定する
	 */
	public static final int CHAR_FLAG_RUBY     =0x08;//bit3

	/**
	 * 文字間を設定する<br>
	 * CHAR_PITCH_MIN 〜 CHAR_PITCH_MAX
	 */
	public static final int CHAR_FLAG_CHAR_PITCH         =0x100;//bit8
	/**
	 * マージン<br>
	 * マージンを変更する。<br>
	 * MARGIN_MIN 〜 MARGIN_MAX
	 */
	public static final int CHAR_FLAG_MARGIN             =0x200;//bit9
	
	/**
	 * リンクのアンダーライン表示<br>
	 * bit10
	 */
	public static final int CHAR_FLAG_LINK_UNDERLINE     =0x400;//bit10
	
	/**
	 * フォント名設定<br>
	 * bit13<br>
	 * フォント名を変更する。
	 */
	public static final int CHAR_FLAG_FONTNAME           =0x2000;//bit13
	
	/**
	 * フォント拡大/縮小設定<br>
	 * bit12<br>
	 * 拡大/縮小率（％）を変更する。<br>
	 * MAGNIFY_RATE_MIN 〜 MAGNIFY_RATE_MAX
	 */
	public static final int CHAR_FLAG_MAGNIFY            =0x1000;//bit12
	
	/**
	 * バイブレーションを設定する。
	 */
	public static final int CHAR_FLAG_HARDWARE_VIBRATION =0x4000;//bit14
	
	/**
	 * 前景色(文字色)を設定する。
	 */
	public static final int CHAR_FLAG_FG_COLOR           =0x8000;//bit15
	
	/**
	 * 背景色を設定する。
	 */
	public static final int CHAR_FLAG_BG_COLOR           =0x10000;//bit16
	
	/**
	 * リンク色（文字色）を設定する。
	 */
	public static final int CHAR_FLAG_LK_COLOR           =0x20000;//bit17
	
	/**
	 * バックライト点滅<br>
	 * bit18<br>
	 * バックライトを点滅させるかどうかを設定する。
	 */
	public static final int CHAR_FLAG_BACKLIGHT          =0x40000;//bit18
	
	/**
	 * テロップ速度設定<br>
	 *  bit19<br>
	 * テロップにおける文字の表示・移動遅延時間を設定する。
	 */
	public static final int CHAR_FLAG_TELOP_RATE         =0x80000;//bit19
	
	/**
	 * タイトル文字列表示<br>
	 *  bit20<br>
	 * タイトル文字列表示を設定する。
	 */
	public static final int CHAR_FLAG_DISP_TITLE          =0x100000;//bit20
	
	/**
	 * テキスト/英数字禁則処理時の設定<br>
	 *  flag bit21<br>
	 * 行頭禁則処理時、テキスト英数字混在で処理を行うかどうかを設定する
	 * 
	 */
	public static final int CHAR_FLAG_WORDWRAP_ALPHA_NUM         =0x200000;//bit21
	
	/**
	 * 禁則処理時の分離処理<br>
	 *  flag bit22<br>
	 * 禁則処理時に分離処理を行うかどうかを設定する
	 */
	public static final int CHAR_FLAG_KINTOUWARITUKE_FLAG   =0x400000;//bit22
	
	/**
	 * 背景画像文字列<br>
	 * bit24
	 */
	public static final int CHAR_FLAG_BGIMAGE_STRING   =0x1000000;//bit24
	
	/**
	 * ２行にまたがるリンクのアンダーラインを引かないようにするフラグ<br>
	 * bit25
	 */
	public static final int CHAR_FLAG_CELL_FREE_VIEW   =0x2000000;//bit25
	/**
	 * 棒組設定<br>
	 * bit23
	 */
	public static final int CHAR_FLAG_COLUMN         	 =0x800000;//bit23
	
	
	/**
	 * 内部フラグ
	 */
	private long flag;
	
	/**
	 * 文字サイズ設定<br>
	 * 最小値：FONT_SIZE_MIN 最大値：FONT_SIZE_MAX 
	 */
	private int size;
	
	/**
	 * 横組縦組フラグ<br>
	 * true	(オン) : 縦組<br>
	 * false(オフ)  : 横組<br>
	 */
	private boolean dir_flag;
	
	/**
	 * 太字フラグ<br>
	 * true	(オン)	: 太字表示<br>
	 * false(オフ)   : 太字無し表示<br>
	 */
	private boolean bold_flag;
	
	/**
	 * フォントフィットフラグ<br>
	 * true   (オン) : フォントフィット機能オン<br>
	 * false  (オフ) : フォントフィット機能オフ<br>
	 */
	private boolean fit_flag;

	/**
	 * 動き型ブレットフラグ
	 */
	private boolean motitype_flag;

	/**
	 * 行ピッチ設定<br>
	 * 最小値 : LINE_PITCH_MIN 最大値 : LINE_PITCH_MAX
	 */
	private int line_pitch;
	
	/**
	 * 文字ピッチ設定<br>
	 * 最小値 : CHAR_PITCH_MIN 最大値 : CHAR_PITCH_MAX
	 */
	private int char_pitch;
	
	/**
	 * マージン設定<br>
	 * 最小値 : MARGIN_MIN 最大値 : MARGIN_MAX
	 */
	private int margin;
	
	/**
	 * アンダーラインフラグ<br>
	 * true  (オン) : 表示<br>
	 * false (オフ) : 非表示<br>
	 */
	private boolean link_underline_flag;
	
	/**
	 * フォントサイズ拡大/縮小率
	 */
	private long magnify_rate;
	
	/**
	 * 前景色(文字色)設定<br>
	 */
	private int fgcolor;	
	
	/**
	 * 文字背景色設定<br>
	 */
	private int bgcolor;

	/**
	 * リンク色設定<br>
	 */
	private int link_fgcolor;

	/**
	 * フォント名
	 */
	private String fontName;
	
	/**
	 * バイブ設定<br>
	 * true  (オン) : バイブ動作<br>
	 * false (オフ) : バイブしない<br>
	 */
	private boolean hardware_vibration_flag;

	/**
	 * バックライト点滅フラグ<br>
	 * true(on):バックライトを点滅させる<br>
	 * false(off):バックライト点滅を行わない。
	 */
	private boolean backlight_blink_flag;

	/**
	 * テロップ速度設定<br>
	 * テロップにおける文字の表示・移動遅延時間
	 */
	private long telop_rate;
	
	/**
	 * 禁則処理時の分離処理を行うかどうかのフラグ<br>
	 *  flag 22ビット目で処理
	 */
	private boolean kintouWarituke_flag;
	
	/**
	 * 棒組設定<br>
	 * flag 23bitで、棒組設定の有無を操作する。
	 */
	private int columnSetting;
	/**
	 * 棒組の中央配置フラグ
	 */
	private boolean columnCenterSpread;
	/**
	 * ２行にまたがるリンクのアンダーラインを引かないようにするフラグ
	 * ビット番号[25]
	 */
	private boolean cell_free_view_flag;
	/**
	 * タイトル文字列表示<br>
	 *  flag bit20<br>
	 * タイトル文字列表示を設定する
	 */
	private boolean disp_flowtitle_flag;
	
	/**
	 * テキスト/英数字禁則処理時の設定<br>
	 *  flag bit21<br>
	 * 行頭禁則処理時、テキスト英数字混在で処理を行うかどうかを設定する
	 * 
	 */
	private boolean wordwrap_alpha_num_flag;
	
	/**
	 * ルビ表示フラグ
	 */
	private boolean ruby_flag;
	
	/**
	 * テキストルビ表示種別
	 */
	private byte text_ruby_type;
	
	
	/**
	 * フォントサイズ設定　XMDFテーブルで指定
	 */
	private LtxFontSizeDataInfo fontSizeData;
	
	/**
	 * フォントマージン設定　XMDFテーブルで指定
	 */
	private LtxMarginDataInfo marginData;
	
	/**
	 * フォント行ピッチ設定　XMDFテーブルで指定
	 */
	private LtxLinePitchDataInfo linePitchData;

	/**
	 * フォント文字ピッチ設定　XMDFテーブルで指定
	 */
	private LtxCharPitchDataInfo charPitchData;
	
	/**
	 * 括弧形式ルビ<br>TEXT_RUBY_TYPE_KAKKO
	 */
	public static final int TEXT_RUBY_TYPE_KAKKO = 1;
	/**
	 * XMDF青空ルビ<br>TEXT_RUBY_TYPE_AOZORA
	 */
	public static final int TEXT_RUBY_TYPE_AOZORA = 2;
	/**
	 * ルビ無し<br>TEXT_RUBY_TYPE_NONE
	 */
	public static final int TEXT_RUBY_TYPE_NONE = 0;
	
	/**
	 * 設定済み項目のフラグを取得
	 */
	public long getFlag(){
		// Each setter ORs in its CHAR_FLAG_ bit and nothing clears one, so a set bit means that
		// value was set at least once on this object. Unset values read as 0, false or null. Bits
		// 0 to 25 are used, except bit 11, and all fit in an int although the field is long.
		return flag;
	}
	/**
	 * 文字サイズ指定
	 * @param charSizeIndex 文字サイズ指定
	 * FONT_SIZE_MIN 10 
	 * FONT_SIZE_MAX 255
	 */
	public void setCharSizeIndex (final int charSizeIndex)
		throws IllegalArgumentException{
		
		// Out-of-range sizes are adjusted rather than rejected, so no int input makes this method
		// fail.
		int _charSizeIndex = charSizeIndex;

		// A negative value first has 0x100 added: -1 becomes 255 and -200 becomes 56. -300 becomes
		// -44, which the next step raises to 10.
		if (_charSizeIndex < 0){
			_charSizeIndex = _charSizeIndex + 0x100;
		}

		// Clamps into FONT_SIZE_MIN..FONT_SIZE_MAX, so 300 becomes 255 and 5 becomes 10. These
		// literals repeat those constants and must change with them.
		if (_charSizeIndex > 255) {
			_charSizeIndex = 0xff;
		}
		else if (_charSizeIndex < 10) {
			_charSizeIndex = 10;
		}
		
		try{
			size = _charSizeIndex;
			// The bit is set even when the value was adjusted, so getCharSizeIndex can differ from
			// what the caller passed.
			flag |= CHAR_FLAG_SIZE;
		}catch(IllegalArgumentException ex){
			throw ex;
		}
	}

	/**
	 * 文字サイズインデックスを取得するメソッド
	 */
	public int getCharSizeIndex (){
		return size;
	}
	/**
	 * 横組・縦組フラグを設定
	 * @param direction true: 縦組 false: 横組
	 */
	public void setDirection(final boolean direction){
		dir_flag = direction;
		flag |= CHAR_FLAG_DIR;
	}
	/**
	 * 横組・縦組フラグを取得するメソッド
	 * @return 横組・縦組フラグ
	 */
	public boolean getDirection(){
		return dir_flag;
	}
	/**
	 * 太字フラグを設定
	 * @param boldFlag 太字フラグ
	 */
	public void setBoldFlag(final boolean boldFlag){
		bold_flag = boldFlag;
		flag |= CHAR_FLAG_BOLD;
	}
	/**
	 * 太字フラグを取得するメソッド
	 * @return 太字フラグ
	 */
	public boolean getBoldFlag(){
		return bold_flag;
	}
	
	/**
	 * フォントフィットフラグを設定
	 * @param fitFlag フォントフィットフラグ
	 */
	public void setFitFlag(final boolean fitFlag){
		fit_flag = fitFlag;
		flag |= CHAR_FLAG_FIT;
	}
	
	/**
	 * フォントフィットフラグを取得するメソッド
	 * @return フォントフィットフラグ
	 */
	public boolean getFitFlag(){
		return fit_flag;
	}
	
	/**
	 * 動き型ブレットフラグ設定
	 */
	public void setMotiTypeFlag(final boolean motiTypeFlag){
		motitype_flag = motiTypeFlag;
		flag |= CHAR_FLAG_MOTITYPE;
	}
	
	/**
	 * 動き型ブレットフラグを取得するメソッド
	 * @return 動き型ブレットフラグ
	 */
	public boolean getMotiTypeFlag(){
		return motitype_flag;
	}
	
	/**
	 * 行ピッチ設定
	 * @param linePitch 行ピッチ
	 * LINE_PITCH_MIN 0
	 * LINE_PITCH_MAX 5
	 */
	public void setLinePitch(final int linePitch) throws IllegalArgumentException{
		try{
			// The value and its flag bit are written only after the range check, so if the check
			// throws, the previous pitch and flag are kept.
			ArgumentCheck.getInstance().check(LINE_PITCH_MIN, LINE_PITCH_MAX, linePitch);
			line_pitch = linePitch;
			flag |= CHAR_FLAG_LINE_PITCH;
		}catch(IllegalArgumentException ex){
			throw ex;
		}
	}
	/**
	 * 行ピッチ設定値を取得するメソッド。
	 * 設定値が存在しない場合は０を返す
	 * @return 行ピッチ設定値
	 */
	public int getLinePitch(){
		return line_pitch;
	}

	/**
	 * 文字ピッチ設定
	 * @param charPitch 文字ピッチ
	 * CHAR_PITCH_MIN 0
	 * CHAR_PITCH_MAX 5
	 */
	public void setCharPitch(final int charPitch) throws IllegalArgumentException {
		try{
			// Same order as setLinePitch: a rejected value changes neither char_pitch nor the
			// flag.
			ArgumentCheck.getInstance().check(CHAR_PITCH_MIN, CHAR_PITCH_MAX, charPitch);
			char_pitch = charPitch;
			flag |= CHAR_FLAG_CHAR_PITCH;
		}catch(IllegalArgumentException ex){
			throw ex;
		}
	}
	
	/**
	 * 文字ピッチ設定値を取得するメソッド
	 * @return 文字ピッチ設定値
	 */
	public int getCharPitch(){
		return char_pitch;
	}

	/**
	 * マージン設定
	 * @param  margin マージン設定値
	 * MARGIN_MIN 0
	 * MARGIN_MAX 4
	 */
	public void setMargin(final int margin)throws IllegalArgumentException{
		try{
			// Same order: a rejected margin leaves the previous margin and flag in place.
			ArgumentCheck.getInstance().check(MARGIN_MIN, MARGIN_MAX, margin);
			this.margin = margin;
			flag |= CHAR_FLAG_MARGIN;
		}catch(IllegalArgumentException ex){
			throw ex;
		}
	}
	
	/**
	 * マージン設定値を取得するメソッド。
	 * @return マージン設定値
	 */
	public int getMargin (){
		return margin;
	}

	/**
	 * リンクアンダーライン表示フラグ設定
	 * @param linkUnderLineFlag アンダーライン表示フラグ
	 */
	public void setLinkUnderLineFlag(final boolean linkUnderLineFlag) {
		link_underline_flag = linkUnderLineFlag;
		flag |= CHAR_FLAG_LINK_UNDERLINE;
	}
	/**
	 * アンダーライン表示フラグ取得
	 * @return アンダーライン表示フラグ
	 */
	public boolean getLinkUnderLineFlag (){
		return link_underline_flag;
	}

	/**
	 * 前景色(文字色)設定
	 * @param fgcolor 前景色
	 */
	public void setForegroundColor(final int fgcolor){
		// Colors are stored without any range check, so any int is accepted and sets the bit. The
		// same holds for the background and link colors.
		this.fgcolor = fgcolor;
		flag |= CHAR_FLAG_FG_COLOR;
	}
	/**
	 * 前景色設定値(文字色)を取得するメソッド
	 * @return 前景色
	 */
	public int getForegroundColor(){
		return fgcolor;
	}
	/**
	 * 文字背景色設定
	 * @param bgcolor 文字背景色
	 */
	public void setBackgroundColor(final int bgcolor){
		this.bgcolor = bgcolor;
		flag |= CHAR_FLAG_BG_COLOR;
	}
	/**
	 * 文字背景色を取得するメソッド
	 * @return 文字背景色設定値
	 */
	public int getBackgroundColor(){
		return bgcolor;
	}
	
	/**
	 * リンク色設定
	 */
	public void setLinkColor(final int lkcolor){
		link_fgcolor = lkcolor;
		flag |= CHAR_FLAG_LK_COLOR;
	}

	/**
	 * リンク色設定値を取得するメソッド
	 * @return リンク色設定値
	 */
	public int getLinkColor(){
		return link_fgcolor;
	}

	/**
	 * フォントサイズ拡大/縮小率を設定
	 * MAGNIFY_RATE_MIN 100
	 * MAGNIFY_RATE_MAX 300
	 */
	public void setMagnifyRate(final long magnifyRate)throws IllegalArgumentException{
		try{
			ArgumentCheck arg = ArgumentCheck.getInstance();
			// The allowed range is 100 to 300 percent, so within it the rate keeps or enlarges the
			// size but never shrinks it.
			arg.check(MAGNIFY_RATE_MIN,MAGNIFY_RATE_MAX,magnifyRate);
			magnify_rate = magnifyRate;
			flag |= CHAR_FLAG_MAGNIFY;
		}catch(IllegalArgumentException ex){
			throw ex;
		}
	}

	/**
	 * フォント拡大/縮小率取得
	 * @return フォント拡大/縮小値
	 */
	public long getMagnifyRate (){
		return magnify_rate;
	}
	/**
	 * フォント拡大/縮小率が設定済みかどうかを取得
	 * @return 設定済みなら true
	 */
	public boolean isSetMagnifyRate(){
		boolean rtn = false;
		// True only once a setMagnifyRate call has reached its assignment, because no method
		// clears the bit.
		if((flag & CHAR_FLAG_MAGNIFY)== CHAR_FLAG_MAGNIFY){
			rtn = true;
		}
		return rtn;
	}
	/**
	 * フォント名設定
	 * @param fontName フォント種別
	 */
	public void setFontName(final String fontName){
		// A null is stored as given and still sets CHAR_FLAG_FONTNAME, so the bit does not mean
		// the name is non-null.
		this.fontName = fontName;
		flag |= CHAR_FLAG_FONTNAME;
	}
	/**
	 * フォント種別を取得
	 * @return フォント種別
	 */
	public String getFontName (){
		return fontName;
	}
	
	/**
	 * バイブON/OFF設定
	 * @param hardwareVibrationFlag バイブのオンオフ
	 * 0(FALSE): バイブOFF -- デフォルト
	 * 1(TRUE): バイブON
	 */
	public void setHardwareVibrationFlag(final boolean hardwareVibrationFlag){
		hardware_vibration_flag = hardwareVibrationFlag;
		flag |= CHAR_FLAG_HARDWARE_VIBRATION;
	}

	/**
	 * バイブON/OFF設定値を取得するメソッド
	 * @return バイブのオンオフ設定値
	 */
	public boolean getHardwareVibrationFlag (){
		return hardware_vibration_flag;
	}

	/**
	 * バックライト点滅フラグを設定
	 * @param backlightBlinkFlag バックライト点滅フラグ
	 * 0(FALSE): バックライト点滅OFF -- デフォルト
	 * 1(TRUE): バックライト点滅ON
	 */
	public void setBacklightBlinkFlag(final boolean backlightBlinkFlag){
		backlight_blink_flag = backlightBlinkFlag;
		flag |= CHAR_FLAG_BACKLIGHT;
	}
	/**
	 * バックライト点滅フラグ設定値を取得するメソッド
	 * @return バックライト点滅フラグ設定値
	 */
	public boolean getBacklightBlinkFlag(){
		return backlight_blink_flag;
	}
	
	/**
	 * テロップ速度の設定
	 * @param telopRate テロップ速度
	 */
	public void setTelopRate(final long telopRate){
		// There is no range check, so any long is accepted, including negative values.
		telop_rate = telopRate;
		flag |= CHAR_FLAG_TELOP_RATE;
	}
	
	/**
	 * テロップ速度設定値を取得する
	 * @return テロップ速度
	 */
	public long getTelopRate(){
		return telop_rate;
	}
	
	/**
	 * タイトル文字列表示<br>
	 *  flag bit20<br>
	 * タイトル文字列表示を設定する
	 */
	public void setDispFlowTitleFlag(final boolean disp_flowtitle_flag){
		// The parameter has the same name as the field, so the this. prefix is what makes the
		// assignment reach the field.
		this.disp_flowtitle_flag = disp_flowtitle_flag;
		flag |= CHAR_FLAG_DISP_TITLE;
	}
	public boolean getDispFlowTitleFlag(){
		return disp_flowtitle_flag;
	}
	
	/**
	 * テキスト/英数字禁則処理時の設定<br>
	 *  flag bit21<br>
	 * 行頭禁則処理時、テキスト英数字混在で処理を行うかどうかを設定する
	 * 
	 */
	public void setWordwrapAlphaNumFlag(final boolean wordwrap_alpha_num_flag){
		this.wordwrap_alpha_num_flag = wordwrap_alpha_num_flag;
		flag |= CHAR_FLAG_WORDWRAP_ALPHA_NUM;
	}
	
	public boolean getWordwrapAlphaNumFlag(){
		return wordwrap_alpha_num_flag;
	}
	
	/**
	 * 禁則処理時の分離処理を行うかどうかのフラグ<br>
	 *  flag 22ビット目で処理
	 */
	public void setKintouWaritukeFlag(final boolean kintouWaritukeFlag){
		this.kintouWarituke_flag = kintouWaritukeFlag;
		flag |= CHAR_FLAG_KINTOUWARITUKE_FLAG;
	}
	
	public boolean getKintouWaritukeFlag(){
		return kintouWarituke_flag;
	}
	
	/**
	 * 棒組設定<br>
	 * flag 23bitで、棒組設定の有無を操作する。
	 */
	public void setColumnSetting(final int columnSetting, final boolean columnCenterSpread){
		// Both values share the single COLUMN bit, so they can only be set together. columnSetting
		// is not range-checked.
		this.columnSetting = columnSetting;
		this.columnCenterSpread = columnCenterSpread;
		flag |= CHAR_FLAG_COLUMN;
	}
	
	public int getColumnSetting(){
		return columnSetting;
	}
	
	public boolean getColumnCenterSpread(){
		return columnCenterSpread;
	}
	
	/**
	 * ２行にまたがるリンクのアンダーラインを引かないようにするフラグ
	 * ビット番号[25]
	 */
	public void setCellFreeViewFlag(final boolean cell_free_view_flag){
		this.cell_free_view_flag = cell_free_view_flag;
		flag |= CHAR_FLAG_CELL_FREE_VIEW;
	}
	
	public boolean getCellFreeViewFlag(){
		return cell_free_view_flag;
	}
	
	/**
	 * ルビ表示フラグの設定
	 * @param rubyFlag ルビ表示フラグ
	 */
	public void setRubyFlag(final boolean rubyFlag){
		ruby_flag = rubyFlag;
		flag |= CHAR_FLAG_RUBY;
	}
	
	/**
	 * ルビ表示フラグ
	 * @return ルビ表示フラグ
	 */
	public boolean getRubyFlag(){
		return ruby_flag;
	}
	
	
	/**
	 * テキストルビ表示種別<br>
	 * TEXT_RUBY_TYPE_NONE, TEXT_RUBY_TYPE_KAKKO, TEXT_RUBY_TYPE_AOZORA のいずれか
	 * @param textRubyFlag テキストルビフラグ
	 */
	public void setTextRubyFlag(final byte textRubyFlag)throws IllegalArgumentException {
		try{
			ArgumentCheck arg = ArgumentCheck.getInstance();
			// The allowed values 0, 1 and 2 are alternatives, not bits to combine, and the byte is
			// widened to int for the check. This setting's bit, 0x10, is separate from
			// CHAR_FLAG_RUBY, 0x08, which records only the on/off flag.
			arg.checkdefineFlag(textRubyFlag, new int[]{
					TEXT_RUBY_TYPE_NONE,
					TEXT_RUBY_TYPE_KAKKO,
					TEXT_RUBY_TYPE_AOZORA
			});
			text_ruby_type = textRubyFlag;
			flag |= CHAR_FLAG_TEXT_RUBY_TYPE;
		}catch(IllegalArgumentException ex){
			throw ex;
		}
	}
	/**
	 * テキストルビフラグを取得
	 * @return テキストルビフラグ
	 */
	public byte getTextRubyFlag() {
		return text_ruby_type;
	}

	/**
	 * フォントマージン設定
	 * @param marginDataInfo フォントマージン設定
	 */
	public void setLtxMarginDataInfo(final LtxMarginDataInfo marginDataInfo){
		// The Ltx*DataInfo setters set no flag bit, so getFlag cannot show whether they were
		// called. A null field means either not set or null passed.
		marginData = marginDataInfo;
	}
	/**
	 * フォントマージン設定を取得
	 * @return フォントマージン設定値
	 */
	public LtxMarginDataInfo getLtxMarginDataInfo(){
		return marginData;
	}
	/**
	 * フォント行ピッチ設定を設定
	 * @param linePitchDataInfo フォント行ピッチ設定
	 */
	public void setLtxLinePitchDataInfo(final LtxLinePitchDataInfo linePitchDataInfo){
		linePitchData = linePitchDataInfo;
	}
	/**
	 * フォント行ピッチ設定を取得
	 * @return フォント行ピッチ設定値
	 */
	public LtxLinePitchDataInfo getLtxLinePitchDataInfo(){
		return linePitchData;
	}
	/**
	 * フォント文字ピッチ設定を設定
	 * @param charPitchDataInfo フォント文字ピッチ設定
	 */
	public void setLtxCharPitchDataInfo(final LtxCharPitchDataInfo charPitchDataInfo){
		charPitchData = charPitchDataInfo;
	}
	/**
	 * フォント文字ピッチ設定を取得
	 * @return フォント文字ピッチ設定値
	 */
	public LtxCharPitchDataInfo getLtxCharPitchDataInfo(){
		return charPitchData;
	}
	
	/**
	 * フォントサイズ設定を設定
	 * @param fontSizeDataInfo フォントサイズ設定
	 */
	public void setLtxFontSizeDataInfo(final LtxFontSizeDataInfo fontSizeDataInfo){
		fontSizeData = fontSizeDataInfo;
	}
	/**
	 * フォントサイズ設定を取得
	 * @return フォントサイズ設定値
	 */
	public LtxFontSizeDataInfo getLtxFontSizeDataInfo(){
		return fontSizeData;
	}
	
}
