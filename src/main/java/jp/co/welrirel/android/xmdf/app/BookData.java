package jp.co.welrirel.android.xmdf.app;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import jp.co.welrirel.android.xmdf.BookMark;

/**
 * 利用者が選択したコンテンツの情報を保持するクラスです。
 */
public class BookData implements Parcelable {
  
    /**
     * ブックマーク情報を保存しない値を表します。
     */
    private static final byte NOT_SAVE_BOOKMARK = 0;
    /**
     * ブックマーク情報を保存する値を表します。
     */
    private static final byte SAVE_BOOKMARK = 1;
    
    /**
     * BookData クラスを登録するキーです。
     */
    private static final String SAVE_SATTE_KEY = "BookDataSaveKey";
 
    /**
     * コンテンツファイルのパスです。
     */
    private String  mContentsPath;
    
    /**
     * パスワードです。
     */
    private String  mPassword;
    
    /**
     * 開く(開いた)種別です。
     */
    private int     mOpenType;

    /**
     * 状態です。
     */
    private int     mStatus;
    
    /**
     * 範囲選択時の最大長です。
     */
    private int     mSelectMaxLength;
    
    /**
     * 範囲選択モードです。
     */
    private int     mSelectMode;

    /**
     * ブックマーク情報です。
     */
    private BookMark mBookMark;

    /**
     * Rebuilds an instance through the private constructor, which reads the fields back in write
     * order.
     */
    public static final Parcelable.Creator<BookData> CREATOR = new Parcelable.Creator<BookData>() {
        public BookData createFromParcel(final Parcel in) {
            return new BookData(in);
        }

        public BookData[] newArray(final int size) {
            return new BookData[size];
        }
    };

    /**
     * コンストラクタです。
     */
    public BookData() {
    }

    /**
     * ブックマーク情報を保持します。
     * 
     * @param bookMark ブックマーク情報
     */
    public void setBookMark(final BookMark bookMark) {
        this.mBookMark = bookMark;
    }
    /**
     * ブックマーク情報を返します。
     * 
     * @return ブックマーク情報
     */
    public BookMark getBookMark() {
        return mBookMark;
    }

    /**
     * コンテンツファイルのパスを保持します。
     * 
     * @param contentsPath コンテンツファイルのパス
     */
    public void setContentsPath(final String contentsPath) {
        this.mContentsPath = contentsPath;
    }
    /**
     * コンテンツファイルのパスを返します。
     * 
     * @return コンテンツファイルのパス
     */
    public String getContentsPath() {
        return mContentsPath;
    }

    /**
     * パスワードを保持します。
     * 
     * @param password パスワード
     */
    public void setPassword(final String password) {
        this.mPassword = password;
    }
    /**
     * パスワードを返します。
     * 
     * @return パスワード
     */
    public String getPassword() {
        return mPassword;
    }

    /**
     * 開く(開いた)種別です。
     * 
     * @param openType 開く(開いた)種別
     */
    public void setOpenType(final int openType) {
        this.mOpenType = openType;
    }
    /**
     * 開く(開いた)種別を返します。
     * 
     * @return 開く(開いた)種別
     */
    public int getOpenType() {
        return mOpenType;
    }

    /**
     * 状態を保持します。
     * 
     * @param status 状態
     */
    public void setStatus(final int status) {
        this.mStatus = status;
    }
    /**
     * 状態を返します。
     * 
     * @return 状態
     */
    public int getStatus() {
        return mStatus;
    }

    /**
     * 範囲選択時の最大長を保持します。
     * 
     * @param selectMaxLength 範囲選択時の最大長
     */
    public void setSelectMaxLength(final int selectMaxLength) {
        this.mSelectMaxLength = selectMaxLength;
    }
    /**
     * 範囲選択時の最大長を返します。
     * 
     * @return 範囲選択時の最大長
     */
    public int getSelectMaxLength() {
        return mSelectMaxLength;
    }

    /**
     * 範囲選択モードを保持します。
     * 
     * @param selectMode 範囲選択モード
     */
    public void setSelectMode(final int selectMode) {
        this.mSelectMode = selectMode;
    }
    /**
     * 範囲選択モードを返します。
     * 
     * @return 範囲選択モード
     */
    public int getSelectMode() {
        return mSelectMode;
    }

    /**
     * ParcelableImplementation
     * @return 0を返します。
     */
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * ParcelableImplementation
     * parcel に自らを格納する。
     * @param dest 自らを格納するParcel
     * @param flags 書き込みフラグ
     */
    public void writeToParcel(final Parcel dest, final int flags) {
      // The flags are ignored, so every write produces the same layout.
      writeToParcel(dest);
    }

    /**
     * bookDataを保存します。
     * 保存処理は行われず、常に{@code false}を返します。
     * 
     * @param outState 保存先のBundle
     * @param bookData 保存対象のオブジェクト
     * @return 常に{@code false}
     */
    public static final boolean save(final Bundle outState, final BookData bookData) {
      return save(outState, bookData, null);
    }
    
    /**
     * bookDataを保存します。
     * 保存処理は行われず、常に{@code false}を返します。
     * 
     * @param outState 保存先のBundle
     * @param bookData 保存対象のオブジェクト
     * @param saveKey 追加するキー
     * @return 常に{@code false}
     */
    public static final boolean save(final Bundle outState, final BookData bookData, final String saveKey) {
      boolean result = false;
      
      return result;
    }

    /**
     * BookDataを復帰します。
     * 復帰処理は行われず、常に{@code null}を返します。
     * 
     * @param savedInstanceState 保存元のBundle
     * @return 常に{@code null}
     */
    public static final BookData restore(final Bundle savedInstanceState) {
      return restore(savedInstanceState, null);
    }
    
    /**
     * BookDataを復帰します。
     * 復帰処理は行われず、常に{@code null}を返します。
     * 
     * @param savedInstanceState 保存元のBundle
     * @param saveKey 追加するキー
     * @return 常に{@code null}
     */
    public static final BookData restore(final Bundle savedInstanceState, final String saveKey) {
      BookData result = null;

      return result;
    }

    /**
     * parcel から生成します。
     * @param in 自らを格納したParcel
     */
    private BookData(final Parcel in) {
        readFromParcel(in);
    }

    /**
     * parcel に自らを格納する。
     * @param dest 自らを格納するParcel
     */
    private void writeToParcel(final Parcel dest) {
        // The order written here is the parcel layout. readFromParcel must read the same types in
        // the same order, because a Parcel carries no field names and one mismatch shifts every
        // later value.
        dest.writeString(mContentsPath);
        dest.writeString(mPassword);
        dest.writeInt(mOpenType);
        dest.writeInt(mStatus);
        dest.writeInt(mSelectMaxLength);
        dest.writeInt(mSelectMode);

        // A single flag byte records whether bookmark values follow, so a null bookmark costs one
        // byte and is restored as null.
        if (null == mBookMark) {
            dest.writeByte(NOT_SAVE_BOOKMARK);
        } else {
            dest.writeByte(SAVE_BOOKMARK);
            dest.writeLong(mBookMark.getFlowID());
            dest.writeLong(mBookMark.getCharID());
            dest.writeInt(mBookMark.getBlockNo());
            dest.writeLong(mBookMark.getOffset());
            dest.writeInt(mBookMark.getSecDirStartPos());
            dest.writeInt(mBookMark.getSecClippingOffset());
        }
    }
    /**
     * parcel から自らを復元する。
     * @param in 自らを格納したParcel
     */
    private void readFromParcel(final Parcel in) {
        // With a null parcel every field keeps its default: null strings, zero ints and no
        // bookmark.
        if (null == in) {
            return;
        }

        this.mContentsPath = in.readString();
        this.mPassword = in.readString();
        this.mOpenType = in.readInt();
        this.mStatus = in.readInt();
        this.mSelectMaxLength = in.readInt();
        this.mSelectMode = in.readInt();

        // Only SAVE_BOOKMARK is followed by the six bookmark values. Any other byte leaves
        // mBookMark null and nothing more is read.
        if (SAVE_BOOKMARK == in.readByte()) {
            // A new BookMark is built on every read, replacing any earlier one.
            this.mBookMark = new BookMark();
            this.mBookMark.setFlowID(in.readLong());
            this.mBookMark.setCharID(in.readLong());
            this.mBookMark.setBlockNo(in.readInt());
            this.mBookMark.setOffset(in.readLong());
            // Both values are written as ints but narrowed to short on reading, so only the low 16
            // bits survive. For example 40000 comes back as -25536, while -32768 to 32767
            // round-trip unchanged.
            this.mBookMark.setSecDirStartPos((short) in.readInt());
            this.mBookMark.setSecClippingOffset((short) in.readInt());
        }
    }
}
