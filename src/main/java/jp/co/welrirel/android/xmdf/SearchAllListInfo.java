/*
 * Holds one page of cross-search results: the searched word, a hit count, an XML string and four
 * per-hit arrays (result text, flow ID, block number, parameter string). The full constructor runs
 * its ArgumentCheck calls before it assigns any field, so when a check throws, construction fails
 * and no object is produced. Each indexed getter checks the index against the length of its own
 * array and then reads that array.
 */
package jp.co.welrirel.android.xmdf;

/**
 * 横断検索結果データの取得に使用するクラスです。
 * 
 */
public class SearchAllListInfo {
	private String searchedWord;
	private int hitCount;
	private String xmlString;
	/**
	 * The constructor compares the lengths of resultString, flowID, blockNo and paramString with
	 * hitCount, so index i is meant to describe the same hit in all four arrays.
	 */
	private String[] resultString;
	private long[] flowID;
	private int[] blockNo;
	private String[] paramString;

	/**
	 * 指定されたインデックスの検索結果文字列を取得します。
	 * 
	 * @param index
	 *            必須です。取得したい検索結果のインデックスです。
	 * 
	 * @return 指定されたインデックスの検索結果文字列
	 */

	public String getHitDataResultString(int index) throws IllegalArgumentException {
		try {
			// The index is checked against this array's own length before the read. An
			// IllegalArgumentException from the check is rethrown unchanged.
			ArgumentCheck.getInstance().checkCountFn(resultString.length, index);
		} catch (IllegalArgumentException e) {
			throw e;
		}
		return resultString[index];
	}
	
	/**
	 * Leaves every field at its Java default: null for the strings and arrays, and 0 for hitCount.
	 */
	public SearchAllListInfo() {
	}
	
	public SearchAllListInfo(String searchedWord, int hitCount, String xmlString,
			 String[] resultString , long[] flowID,	int[] blockNo, String[] paramString ) throws IllegalArgumentException {

		try {
			ArgumentCheck	arg			=	ArgumentCheck.getInstance();
			
			//hitCountをcheckする(0〜32767)
			arg.check(0, 32767, hitCount);
			//hitCountが0ではない場合
			if ( hitCount != 0 ) {
				//resultStringの要素数がhitCountと等しいことをcheckする
				arg.checkCount(resultString.length, hitCount );
				//flowIDの要素数がhitCountと等しいことをcheckする
				if (arg.checkCount(flowID.length, hitCount )) {
					//flowIDをcheckする(0〜4294967295)
					arg.check(0L, 4294967295L, flowID );
				}
				//blockNoの要素数がhitCountと等しいことをcheckする
				if (arg.checkCount(blockNo.length, hitCount )) {
					//blockNoをcheckする(0〜65535)
					arg.check(0, 65535, blockNo );
				}
				//paramStringの要素数がhitCountと等しいことをcheckする
				arg.checkCount(paramString.length, hitCount );
			}
		} catch (IllegalArgumentException e) {
			throw e;
		}
		// Fields are assigned only after every check has returned, and the arrays are stored by
		// reference.
		this.searchedWord	=	searchedWord;
		this.hitCount		=	hitCount;
		this.xmlString		=	xmlString;
		this.resultString	=	resultString;
		this.flowID			=	flowID;
		this.blockNo		=	blockNo;
		this.paramString	=	paramString;
	}


	public String getSearchedWord() {
		return searchedWord;
	}


	public int getHitCount() {
		return hitCount;
	}


	public String getXmlString() {
		return xmlString;
	}

	public long getHitDataFlowID(int index) throws IllegalArgumentException {
		// IllegalArgumentException 引数が範囲外の値の場合
		try {
			ArgumentCheck.getInstance().checkCountFn(flowID.length, index);
		} catch (IllegalArgumentException e) {
			throw e;
		}
		return flowID[index];
	}

	/**
	 * Returns the stored array itself, so a caller that modifies it also changes this object.
	 */
	public long[] getFlowID() {
		return flowID;
	}

	public int getHitDataBlockNo(int index) throws IllegalArgumentException {
		// IllegalArgumentException 引数が範囲外の値の場合
		try {
			ArgumentCheck.getInstance().checkCountFn(blockNo.length, index);
		} catch (IllegalArgumentException e) {
			throw e;
		}
		return blockNo[index];
	}

	public int[] getBlockNo() {
		return blockNo;
	}

	public String getHitDataParamString(int index) throws IllegalArgumentException {
		// IllegalArgumentException 引数が範囲外の値の場合
		try {
			ArgumentCheck.getInstance().checkCountFn(paramString.length, index);
		} catch (IllegalArgumentException e) {
			throw e;
		}
		return paramString[index];
	}

}
