package jp.co.welrirel.android.xmdf;

/**
 * イベント関連GUI表示要求<br>
 * イベント発生時の入力関連のUI表示要求をするためのクラス。<br>
 * コンテンツで発生したイベントに対してこのクラスを通してUIを表示することができる。 
 * 
 */
public class EventExecInfo {

	/**
	 * イベント種別（XMDFイベント関連）：ダミー<br>
	 * どのイベントにも関連しない場合に設定される。
	 */
	public static final int XMDF_EVENT_KIND_NONE 		= 0x00000000;
	/**
	 * イベント種別（XMDFイベント関連）：プログラム実行<br>
	 * XMDFプログラムの実行要求を発生した時に設定される<br>
	 * bit 0
	 */
	public static final int XMDF_EVENT_EXEC 		= 0x00000001;
	/**
	 * イベント種別（XMDFイベント関連）：他コンテンツ<br>
	 * 他コンテンツ呼び出しの要求が発生した時に設定される<br>
	 * bit 1
	 */
	public static final int XMDF_EVENT_OTHERDISP 	= 0x00000002;
	/**
	 * イベント種別（XMDFイベント関連）：画像呼び出し<br>
	 * 画像ファイルの再生が要求された時に設定される<br>
	 * bit 2
	 */
	public static final int XMDF_EVENT_IMAGE 		= 0x00000004;
	/**
	 * イベント種別（XMDFイベント関連）：マスクON/OFF<br>
	 * イメージ表示イベントが発生し、マスクの設定状態が変更された時に設定される<br>
	 * bit 4
	 */
	public static final int XMDF_EVENT_MASK 		= 0x00000010;
	/**
	 * イベント種別（XMDFイベント関連）：サウンド再生<br>
	 * サウンドファイルの再生が要求された時に設定される<br>
	 * bit 5
	 */
	public static final int XMDF_EVENT_PLAYSOUND 	= 0x00000020;
	/**
	 * イベント種別（XMDFイベント関連）：動画再生<br>
	 * 動画ファイルの再生が要求された時に設定される<br>
	 * bit 6
	 */
	public static final int XMDF_EVENT_PLAYMOVIE 	= 0x00000040;
	/**
	 * イベント種別（XMDFイベント関連）：アニメーション再生<br>
	 * アニメーションファイルの再生が要求された時に設定される<br>
	 * bit 7
	 */
	public static final int XMDF_EVENT_PLAYANIM 	= 0x00000080;
	/**
	 * イベント種別（XMDFイベント関連）：アニメーション表示<br>
	 * アニメーション表示を行うイベントが発生した時に設定される<br>
	 * bit 3
	 */
	public static final int XMDF_EVENT_ANIM 		= 0x00000008;
	/**
	 * イベント種別（XMDFイベント関連）：編集ボックス表示<br>
	 * 編集ボックスの表示が要求された時に設定される<br>
	 * bit 8
	 */
	public static final int XMDF_EVENT_EDITBOX 	= 0x00000100;
	
	/**
	 * イベント種別（XMDFイベント関連）：リンク以外のジャンプ<br>
	 * リンク以外のジャンプを実行するイベントが発生した時に設定される<br>
	 * bit 9
	 */
	public static final int XMDF_EVENT_LINKJUMP 	= 0x00000200;
	/**
	 * イベント種別（XMDFイベント関連）：URL<br>
	 * URL の機能を実行するイベントが発生した時に設定される<br>
	 * bit 10
	 */
	public static final int XMDF_EVENT_URL 		= 0x00000400;
	/**
	 * イベント種別（XMDFイベント関連）：電話<br>
	 * 電話の機能を実行するイベントが発生した時に設定される<br>
	 * bit 11
	 */
	public static final int XMDF_EVENT_TEL 		= 0x00000800;
	/**
	 * イベント種別（XMDFイベント関連）：メール<br>
	 * メールの機能を実行するイベントが発生した時に設定される<br>
	 * bit 12
	 */
	public static final int XMDF_EVENT_MAILTO		= 0x00001000;
	/**
	 * イベント種別（XMDFイベント関連）：記事引用<br>
	 * 記事引用の機能を実行するイベントが発生した時に設定される<br>
	 * bit 13
	 */
	public static final int XMDF_EVENT_PRINTPERMIT = 0x00002000;
	/**
	 * イベント種別（XMDFイベント関連）：コピー<br>
	 * コピーの機能を実行するイベントが発生した時に設定される<br>
	 * bit 14
	 */
	public static final int XMDF_EVENT_COPYPERMIT 	= 0x00004000;
	/**
	 * イベント種別（XMDFイベント関連）：コンテント内限定<br>
	 * コンテント内限定の機能を実行するイベントが発生した時に設定される<br>
	 * bit 15
	 */
	public static final int XMDF_EVENT_CPINDEVONLY	= 0x00008000;
	/**
	 * イベント種別（XMDFイベント関連）：文字選択<br>
	 * 文字選択の機能を実行するイベントが発生した時に設定される<br>
	 * bit 16
	 */
	public static final int XMDF_EVENT_CHARSELECT	= 0x00010000;
	/**
	 * イベント種別（XMDFイベント関連）：タイマー処理
	 */
	public static final int XMDF_EVENT_TIMERPROC	= 0x00000258; // 600;
	/**
	 * イベント種別（XMDFイベント関連）：イメージデコードのコールバック
	 */
	public static final int XMDF_EVENT_DECODEIMAGE_CALLBACK = 0x00000259; // 601;

	/*
	 * XMDF文字列入力タイプ
	 */
	/**
	 * 文字入力タイプ：指定なし<br>
	 * 00000000
	 */
	public static final int XE_KEYINPUT_TYPE_NONE    = 0x00;
	/**
	 * 文字入力タイプ：ひらがな<br>
	 * 00000001 : ひらがなが入力可能
	 */
	public static final int XE_KEYINPUT_TYPE_HIRAGANA   = 0x01;
	/**
	 * 文字入力タイプ：イベント種別（XMDFイベント関連）：<br>アルファベット<br>
	 * 00000010 : アルファベットが入力可能<br>
	 */
	public static final int XE_KEYINPUT_TYPE_ALPHABET   = 0x02;
    /**
     * 文字入力タイプ：イベント種別（XMDFイベント関連）：<br>数字<br>           
     * 00000100 : 数字が入力可能
     */
    public static final int XE_KEYINPUT_TYPE_NUMBER     = 0x04;
	/**
	 * 文字入力タイプ：イベント種別（XMDFイベント関連）：<br>漢字<br>
	 * 00001000 : 漢字入力ができる<br>
	 */
	public static final int XE_KEYINPUT_TYPE_KANJI      = 0x08;
	
	
	/**
	 * イベント動作実行指定<br> 
	 * 各イベントに対して、イベントの種類、動作<br>
	 * に関連する動作を行う場合に設定された値。<br>
	 */
	private long eventExecType;
	/**
	 * イベントコンテント格納<br>
	 * メール宛先、ＵＲＬなどのコンテントの格納場所の文字列が
	 * 格納された場合に設定された値。<br>
	 */
	private String contentsString;
	/**
	 * 文字列入力タイプ格納格納領域<br>
	 * 文字入力が必要なイベントが発生した場合に
	 * 入力タイプを設定する領域。
	 */
	private short inputType;
	/**
	 * イベントメッセージ格納領域<br>
	 * 文字列入力の場合、この入力エリアに表示させるメッセージ。<br>
	 */
	private String eventTriggerString;

	/**
	 * コンストラクタ
	 * 
	 * @param eventExecType イベント動作種別
	 * @param contentsString イベントコンテント
	 * @param inputType 文字入力タイプ
	 * @param eventTriggerString イベントメッセージ
	 */
	public EventExecInfo (long eventExecType, String contentsString,
			short inputType, String eventTriggerString) throws IllegalArgumentException{
		// Any IllegalArgumentException from the checks is rethrown unchanged, and the fields are
		// assigned only after both checks pass.
		try{
			ArgumentCheck arg = ArgumentCheck.getInstance();
			/* eventExecType check */
			if(eventExecType != 0){
				// Only the low 32 bits reach the check because intValue drops the rest, so
				// 0x100000001L is checked as 1 while the full long is stored. Zero
				// (XMDF_EVENT_KIND_NONE) skips the check.
				arg.checkflag(((Long)eventExecType).intValue(), new int[]{
						XMDF_EVENT_EXEC,XMDF_EVENT_OTHERDISP,XMDF_EVENT_IMAGE,
						XMDF_EVENT_ANIM,XMDF_EVENT_MASK,XMDF_EVENT_PLAYSOUND,
						XMDF_EVENT_PLAYMOVIE,XMDF_EVENT_PLAYANIM,XMDF_EVENT_EDITBOX,
						XMDF_EVENT_LINKJUMP, XMDF_EVENT_URL,XMDF_EVENT_TEL,
						XMDF_EVENT_MAILTO,XMDF_EVENT_PRINTPERMIT,XMDF_EVENT_COPYPERMIT,
						XMDF_EVENT_CPINDEVONLY,XMDF_EVENT_CHARSELECT,XMDF_EVENT_TIMERPROC,
						XMDF_EVENT_DECODEIMAGE_CALLBACK});
			}
			/* inputType check */
			if(inputType != XE_KEYINPUT_TYPE_NONE){
				// inputType is widened from short to int for the check, and XE_KEYINPUT_TYPE_NONE
				// (0) skips it. The accepted values are the separate bits 0x01 to 0x08.
				arg.checkflag(inputType,new int[]{
					XE_KEYINPUT_TYPE_HIRAGANA,
					XE_KEYINPUT_TYPE_ALPHABET,
					XE_KEYINPUT_TYPE_NUMBER,
					XE_KEYINPUT_TYPE_KANJI
				});
			}
			
			this.eventExecType = eventExecType;
			// Neither string is checked, so a null is stored as given.
			this.contentsString = contentsString;
			this.inputType = inputType;
			this.eventTriggerString= eventTriggerString;
		}catch(IllegalArgumentException ex){
			throw ex;
		}
	}
	
	/**
	 * 動作種類
	 * @return イベント動作種別
	 */
	public long getEventExecType(){
		// Returns the full long as passed in. TIMERPROC (600, 0x258) and DECODEIMAGE_CALLBACK
		// (601, 0x259) are plain codes, not single bits. 0x258 has the same bits as
		// LINKJUMP|PLAYMOVIE|MASK|ANIM, so a bit test alone cannot tell them apart, and those two
		// are compared by equality.
		return this.eventExecType;
	}
	
	/**
	 * イベント種別：コンテント格納<br>
	 * contentsString
	 * @return イベントコンテント
	 */
	public String getContentsString(){
		return this.contentsString;
	}

	/**
	 * 文字入力種別 
	 * @return 文字入力タイプ
	 */
	public short getInputType(){
		return this.inputType;
	}

	/**
	 * イベントメッセージ
	 * @return イベントメッセージ
	 */
	public String getEventTriggerString(){
		return this.eventTriggerString;
	}
}
