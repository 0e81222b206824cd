/*
 * Holds the simple metadata of one content item: descriptive strings, the protection type, the
 * display size, a thumbnail, feature flags and a set of per-group arrays. The single constructor
 * checks the coded and numeric fields through ArgumentCheck and copies every argument into its
 * field only after all checks have returned. Scalar getters return fields as stored, while the
 * indexed getters check the index against the matching array's length before reading it. The
 * constant groups are the value lists the constructor passes to its checks for protectType,
 * tableKind and thumbnailImageType.
 */
package jp.co.welrirel.android.xmdf;

/**
 * コンテンツの簡易情報を格納するためのクラスです。
 * 
 */

public class SimpleBookInfo {

	/**
	 * 保護解除形態を示す値を表します。
	 */

	/** 無料 */
	public static final int XE_PROTECT_FREE = 1;
	/** パスワード */
	public static final int XE_PROTECT_PASSWORD = 2;
	/** チケット */
	public static final int XE_PROTECT_TICKET = 3;
	/** キーファイル */
	public static final int XE_PROTECT_KEYFILE = 5;
	/** その他の解除形態 */
	public static final int XE_PROTECT_OTHER = 0;


	/**
	 * 安定ページのタイプを表します。
	 */
	/** 漢字の前のアキ */
	public static final int XE_STABLE_KIND_KANJI = 128;
	/** 漢字であれ非漢字であれ出現できるアキ */

	public static final int XE_STABLE_KIND_NOKANJI = 64;
	/** すべての文字の前のアキ */

	public static final int XE_STABLE_KIND_WILD = 32;
	/** 行末のアキ */

	public static final int XE_STABLE_KIND_BLANK = 16;
	/** 中綴じ部分の改ページ */

	public static final int XE_STABLE_KIND_END = 8;
	/** ヘルプの頁指定 */
	public static final int XE_STABLE_HELP_PAGE = 4;

	/**
	 * サムネイル画像のデータ型を表します。
	 */
	/** 不明 */
	public static final int FILETYPE_UNKNOWN = 0;
	/** PNG */
	public static final int FILETYPE_IMAGE_PNG = 1;
	/** JPEG */
	public static final int FILETYPE_IMAGE_JPEG = 2;
	/** CCF */
	public static final int FILETYPE_IMAGE_CCF = 3;

	private String idType;
	private String id;
	private String title;
	private String author;
	private String publisher;
	private String url;
	private short protectType;
	private String contentsType;
	private String archiveType;
	private String memo;
	/**
	 * Set from the constructor parameter defaultccfs and returned by getDefaultCss.
	 */
	private String defaultCcs;
	private String productCode;
	private String prevProductCode;
	private String storeName;
	private String introduction;
	private String volumeNo;
	private short displaySizeX;
	private short displaySizeY;
	/**
	 * Stored as a long; the constructor casts it to int only for its check.
	 */
	private long thumbnailImageType;
	/**
	 * Checked against 0..4294967295, the unsigned 32-bit range.
	 */
	private long thumbnailImageSize;
	private byte[] thumbnailImage;
	private boolean bookmarkFlag;
	private boolean wordBookFlag;
	private boolean jumpSearchRootFlag;
	private boolean jumpSearchFlag;
	private boolean searchAllFlag;
	/**
	 * groupNum is the length the constructor compares each of the five per-group arrays against:
	 * tableKind, pageID, inputType, tableName and shortTableName.
	 */
	private short groupNum;
	private short[] tableKind;
	private long[] pageID;
	private short[] inputType;
	private String[] tableName;
	private String[] shortTableName;
	
	public String getIDType() {
		return idType;
	}


	public String getID() {
		return id;
	}

	
	public String getTitle() {
		return title;
	}

	
	public String getAuthor() {
		return author;
	}

	
	public String getPublisher() {
		return publisher;
	}

	
	public String getURL() {
		return url;
	}

	
	public short getProtectType() {
		return protectType;
	}

	
	public String getContentsType() {
		return contentsType;
	}

	
	public String getArchiveType() {
		return archiveType;
	}

	
	public String getMemo() {
		return memo;
	}

	
	public String getDefaultCss() {
		return defaultCcs;
	}

	
	public String getProductCode() {
		return productCode;
	}


	public String getPrevProductCode() {
		return prevProductCode;
	}


	public String getStoreName() {
		return storeName;
	}


	public String getIntroduction() {
		return introduction;
	}


	public String getVolumeNo() {
		return volumeNo;
	}


	public short getDisplaySizeX() {
		return displaySizeX;
	}


	public short getDisplaySizeY() {
		return displaySizeY;
	}


	public long getThumbnailImageType() {
		return thumbnailImageType;
	}


	public long getThumbnailImageSize() {
		return thumbnailImageSize;
	}


	public byte[] getThumbnailImage() {
		return thumbnailImage;
	}

	
	public boolean getBookmarkFlag() {
		return bookmarkFlag;
	}

	
	public boolean getWordBookFlag() {
		return wordBookFlag;
	}

	
	public boolean getJumpSearchRootFlag() {
		return jumpSearchRootFlag;
	}

	
	public boolean getJumpSearchFlag() {
		return jumpSearchFlag;
	}

	
	public boolean getSearchAllFlag() {
		return searchAllFlag;
	}


	public short getGroupNum() {
		return groupNum;
	}

	/**
	 * Like the other indexed getters, this checks the index against this array's own length, not
	 * against groupNum. The short index is widened to int for both the check and the read.
	 */
	public short getTableKind(short index) throws IllegalArgumentException {
		
		try {
			ArgumentCheck arg = ArgumentCheck.getInstance();
			//indexをcheckする
			arg.checkCountFn(tableKind.length, index);
		} catch (IllegalArgumentException e) {
			throw e;
		}
		
		return tableKind[index];
	}

	/**
	 * Page IDs are kept as long because the constructor allows values up to 4294967295.
	 */
	public long getPageID(short index) throws IllegalArgumentException {
		
		try {
			ArgumentCheck arg = ArgumentCheck.getInstance();
			//indexをcheckする
			arg.checkCountFn(pageID.length, index);
		} catch (IllegalArgumentException e) {
			throw e;
		}
		
		return pageID[index];
	}

	/**
	 * The constructor checks these entries against the SearchDisplayInfo.XE_SEARCH_TYPE_* flags,
	 * and XE_SEARCH_TYPE_NONE is not in that list.
	 */
	public short getInputType(short index) throws IllegalArgumentException {
		
		try {
			ArgumentCheck arg = ArgumentCheck.getInstance();
			//indexをcheckする
			arg.checkCountFn(inputType.length, index);
		} catch (IllegalArgumentException e) {
			throw e;
		}
		
		return inputType[index];
	}

	public String getTableName(short index) throws IllegalArgumentException {
		
		try {
			ArgumentCheck arg = ArgumentCheck.getInstance();
			//indexをcheckする
			arg.checkCountFn(tableName.length, index);
		} catch (IllegalArgumentException e) {
			throw e;
		}
		
		return tableName[index];
	}

	public String getShortTableName(short index) throws IllegalArgumentException {
		
		try {
			ArgumentCheck arg = ArgumentCheck.getInstance();
			//indexをcheckする
			arg.checkCountFn(shortTableName.length, index);
		} catch (IllegalArgumentException e) {
			throw e;
		}
		
		return shortTableName[index];
	}

	public SimpleBookInfo(String idType, String id, String title, String author, String publisher,
			String url, short protectType, String contentsType, String archiveType,
			String memo,String defaultccfs, String productCode,
			String prevProductCode, String storeName, String introduction, String volumeNo,
			short displaySizeX, short displaySizeY, long thumbnailImageType,
			long thumbnailImageSize, byte[] thumbnailImage, boolean bookmarkFlag,
			boolean wordBookFlag, boolean jumpSearchRootFlag, boolean jumpSearchFlag,
			boolean searchAllFlag,
			short groupNum, short[] tableKind, long[] pageID, short[] inputType, 
			String[] tableName, String[] shortTableName) 
			throws IllegalArgumentException,RuntimeException {

		try {
			ArgumentCheck	arg			=	ArgumentCheck.getInstance();
			//protectTypeをcheckする
			arg.checkdefineFlag(protectType, new int[]{XE_PROTECT_FREE, XE_PROTECT_PASSWORD, XE_PROTECT_TICKET,
					XE_PROTECT_KEYFILE, XE_PROTECT_OTHER			});
			//displaySizeXをcheckする
			arg.check(-0x8000, 0x7FFF, displaySizeX);
			//displaySizeYをcheckする
			arg.check(-0x8000, 0x7FFF, displaySizeY);
			//thumbnailImageTypeをcheckする
			arg.checkdefineFlag((int)thumbnailImageType, new int[]{FILETYPE_UNKNOWN,FILETYPE_IMAGE_PNG,FILETYPE_IMAGE_JPEG,	FILETYPE_IMAGE_CCF});
			//thumbnailImageSizeをcheckする
			arg.check(0L, 4294967295L, thumbnailImageSize);
			//groupNumをcheckする
			arg.check(0, 32767, groupNum);
			// When groupNum is 0, none of the per-group arrays are examined, so they may be empty
			// or null.
			if ( groupNum != 0 ) {
				//tableKindの要素数がgroupNumと等しいことをcheckする
				if (arg.checkCount(tableKind.length,groupNum)) {
					//tableKindをcheckする
					arg.checkflag(tableKind, new int[]{XE_STABLE_KIND_KANJI,XE_STABLE_KIND_NOKANJI,XE_STABLE_KIND_WILD,XE_STABLE_KIND_BLANK,
			    													XE_STABLE_KIND_END,XE_STABLE_HELP_PAGE});

				}
				//pageIDの要素数がgroupNumと等しいことをcheckする
				if (arg.checkCount(pageID.length,groupNum)) {
					//pageIDをcheckする
					arg.check(0L, 4294967295L, pageID);
				}
				//inputTypeの要素数がgroupNumと等しいことをcheckする
				if (arg.checkCount(inputType.length,groupNum)) {
					//inputTypeをcheckする
					arg.checkflag(inputType, new int[]{SearchDisplayInfo.XE_SEARCH_TYPE_NORMAL,SearchDisplayInfo.XE_SEARCH_TYPE_WILDCARD,SearchDisplayInfo.XE_SEARCH_TYPE_BLANKWORD,
			    													SearchDisplayInfo.XE_SEARCH_TYPE_TAILWORD});
				}
				//tableNameの要素数がgroupNumと等しいことをcheckする
				arg.checkCount(tableName.length,groupNum);
				//shortTableNameの要素数がgroupNumと等しいことをcheckする
				arg.checkCount(shortTableName.length,groupNum);
			}
		} catch (IllegalArgumentException e) {
			throw e;
		}
		// Assignment begins only after every check above has returned. The arrays and
		// thumbnailImage are kept by reference, not copied.
		this.idType				= idType;
		this.id					= id;
		this.title				= title;
		this.author				= author;
		this.publisher			= publisher;
		this.url				= url;
		this.protectType		= protectType;
		this.contentsType		= contentsType;
		this.archiveType		= archiveType;
		this.memo				= memo;
		this.defaultCcs			= defaultccfs;
		this.productCode		= productCode;
		this.prevProductCode	= prevProductCode;
		this.storeName			= storeName;
		this.introduction		= introduction;
		this.volumeNo			= volumeNo;
		this.displaySizeX		= displaySizeX;
		this.displaySizeY		= displaySizeY;
		this.thumbnailImageType	= thumbnailImageType;
		this.thumbnailImageSize	= thumbnailImageSize;
		this.thumbnailImage		= thumbnailImage;
		this.bookmarkFlag		= bookmarkFlag;
		this.wordBookFlag		= wordBookFlag;
		this.jumpSearchRootFlag	= jumpSearchRootFlag;
		this.jumpSearchFlag		= jumpSearchFlag;
		this.searchAllFlag		= searchAllFlag;
		this.groupNum			= groupNum;
		this.tableKind			= tableKind;
		this.pageID				= pageID;
		this.inputType			= inputType;
		this.tableName			= tableName;
		this.shortTableName		= shortTableName;
	}
}
