/*
 * Keeps one shared instance that maps font names to font files and gives out Typefaces. It also
 * works out, for each requested size, a corrected Paint text size and a baseline, and caches both
 * in two tables indexed by size. getReviseSize and getBaseLine go through upDate. upDate resolves
 * the preferred font, shrinks the Paint size until the metric height fits, and stores the result;
 * both tables are reset whenever the resolved font changes. A background thread decrypts the two
 * bundled fonts with AES/CTR into fixed data-directory paths and reports each attempted font
 * through an Observable. That thread and callers share the file state by synchronizing on this
 * instance.
 */
package jp.co.welrirel.android.xmdf.depend;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.talbeza.android.nfbookreader.StaticConfig;
import com.selletor.ebook.reader.common.MGFileManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * font情報を保持かつサイズ調整や基準ベースラインの取得を行う。
 */
public class XmdfFontInfo {

    // フォントサイズの制限値を定義
    private static final int MAX_FONT_SIZE = 256;
    /**
     * Sizes below 8 are raised to 8 by checkFontIdxBounds, so table indices 0 to 7 are never read
     * or written.
     */
    private static final int MIN_FONT_SIZE = 8;
    /**
     * 257 entries so that MAX_FONT_SIZE itself, 256, is a valid index.
     */
    private static final int FONT_SIZE_LIST_NUM = MAX_FONT_SIZE + 1;
    /**
     * -1 marks a size not yet computed; upDate recomputes a size when either table still holds it.
     */
    private static final int FONT_SIZE_LIST_INIT = -1;
    /**
     * upDate gives up shrinking after 255 steps and keeps the size it has reached, even if the
     * font still does not fit.
     */
    private static final int FONT_REVISE_MAX_CONT = 255; // 調整最大回数は255回まで

    /** 復号済みフォントの保存パス固定名 **/
    private static final String MINCHO_DEC_FONTPATH =
            StaticConfig.DATA_DIR + "decOTFRyumin.otf";
    /**
     * The decryption thread writes each font to its path plus "_tmp" and renames it here on
     * success. A file already at this path makes the thread skip that font.
     */
    private static final String GOTHIC_DEC_FONTPATH =
            StaticConfig.DATA_DIR + "decOTFShinGo.otf";

    /** フォント名を定義 */
    private static final String MINCHO_FONTNAME = "Mincho";
    private static final String GOTHIC_FONTNAME = "Gothic";
    private static final String AUTHOR_FONTNAME = "Author";

    public static final String DEFAULT_USER_FONTNAME = "UserFont";

    // フォントファイルを個別管理
    private FontFileSetList mFontFileSetList = new FontFileSetList();

    /** 明朝フォントのファイルパス(ePubフォルダ静的パス) */
    private static final String MINCHO_FONTPATH = StaticConfig.EPUB_SERIFFONT_PATH;
    /** ゴシック体フォントのパス(ePubフォルダ静的パス) */
    private static final String GOTHIC_FONTPATH = StaticConfig.EPUB_SANSFONT_PATH;

    /** シングルトン実現パターン */
    private static XmdfFontInfo instace = new XmdfFontInfo();

    /** device依存居のデフォルトフォントデータ(androidフォントファイルパス) */
    private final static String ANDROID_DEFAULT_FANT = "/system/fonts/DroidSans.ttf";

    // XMDFフォントテーブル対TextSize補正サイズテーブル(サイズ求めるごとに更新)
    private int[] mReviseFontSizeList = new int[FONT_SIZE_LIST_NUM];
    // XMDFフォントテーブル対ベースライン値テーブル(サイズ求めるごとに更新)
    private float[] mBaseLineList = new float[FONT_SIZE_LIST_NUM];

    // 設定フォント名
    private String mSettingFontName = ""; // 現在設定中のフォント名をキープ
    // 利用可能なフォント名
    // (ユーザ設定フォント名がリストに存在している場合はその名前、存在していない場合は明朝フォント名)
    private String mUsableFontName = null;
    // 設定フォント Typeface
    private Typeface mSettingTypeface; // 現在設定中のフォント名の使用Typeface

    // Paintインスタンス
    private Paint mPaint = new Paint();

    // 調整計算用
    private float mBaseLine;
    /**
     * Counts passes of the shrink loop in upDate, which stops at FONT_REVISE_MAX_CONT.
     */
    private int mConter;
    /**
     * Candidate Paint text size; it starts at the requested size and only goes down.
     */
    private int mFontReviseSize;
    /**
     * Metrics of the last size tried, read after the loop to derive the baseline.
     */
    private Paint.FontMetrics mMetrics;

    /**
     * While false, upDate and upDateSettingFontName return at once, so the Typeface and both
     * tables stay as they were. fontLockStart clears it and fontLockEnd sets it.
     */
    private boolean mFontUpdateFlag = true;

    // ユーザ設定のデフォルトフォント名
    private String mPrefSettingFontName = "";

    /** フォント復号完了通知オブザーバー */
    private FontDecryptObservable mObservable = new FontDecryptObservable();
    /** パラメータ指定フォント名の復号スレッド */
    private FontDecryptThread mFontDecryptThread = null;

    /** フォント名と、フォントファイルのPathをセットで扱うクラスリスト */
    private class FontFileSetList {
        /**
         * Kept in insertion order; lookups scan from the front and take the first match, so a name
         * added twice always resolves to its earlier entry.
         */
        private ArrayList<FontFileSet> mList = new ArrayList<FontFileSet>();
        /**
         * size() and the lookup loop use this count, which add refreshes, rather than asking the
         * list.
         */
        private int mArraySize;

        /** 追加 */
        public void add(String fontName, String fontFilePath) {
            mList.add(new FontFileSet(fontName, fontFilePath));
            mArraySize = mList.size();
        }

        /** リストサイズ */
        public int size() {
            return mArraySize;
        }

        /** リストの中から、名前に対応するフォントを取得 */
        public Typeface getTypefaceFromList(String targetFontName) {

            // An unknown name, or a set whose file cannot be loaded, yields Typeface.DEFAULT,
            // which isReadyUseFont treats as not ready.
            if (isContainsFontName(targetFontName)) { return (getFontFileSetByName(targetFontName))
                    .getTypeface(); }

            return Typeface.DEFAULT;

        }

        /** 存在判定 */
        public boolean isContainsFontName(String targetFontName) {

            int idxNum = getIdxByFontName(targetFontName);

            if (idxNum == -1) { return false; }

            return true;

        }

        /** 名前からインデックスを取得 */
        public int getIdxByFontName(String targetFontName) {

            // -1 means no match, and is also returned for a null name.
            int ret = -1;

            if (targetFontName == null) { return ret; }

            for (int i = 0; i < mArraySize; i++) {
                // Exact, case-sensitive comparison.
                if (targetFontName.equals(mList.get(i).mFontName)) {
                    ret = i;
                    break;
                }
            }

            return ret;
        }

        /** 名前からFontFileSetオブジェクトを取得 */
        private FontFileSet getFontFileSetByName(String targetFontName) {

            int idxNum = getIdxByFontName(targetFontName);

            return ((idxNum != -1) ? (mList.get(idxNum)) : (null));
        }

        /** 全クリアする */
        public void releaseMemory() {

            if (mList != null) {
                mList.clear();
            }
            mList = null;
        }

    }

    /** 1フォント名とフォントファイルの1セット */
    private class FontFileSet {
        /** フォント名 */
        private String mFontName = "";
        /** フォントファイルパス */
        private String mFontFilePath = "";
        /** Typefaceオブジェクト */
        private Typeface mTypeface;

        /** コンストラクタ */
        private FontFileSet(String fontName, String fontFilePath) {

            mFontName = fontName;
            mFontFilePath = fontFilePath;
        }

        /** Typefaceオブジェクトを取得する */
        private Typeface getTypeface() {

            // The Typeface is built on first use and then cached. While the file is missing or
            // empty of path, nothing is cached, so each call tries again and picks the font up
            // once decryption has produced the file.
            if (mTypeface == null) {

                // フォントファイルパスがセットされているかどうか
                if (!TextUtils.isEmpty(mFontFilePath)) {

                    File fontFile = new File(mFontFilePath);
                    if (fontFile.exists()) {
                        mTypeface = Typeface.createFromFile(fontFile);
                        if (mTypeface != null) { return mTypeface; }
                    }

                }

                // Covers an empty path, a missing file and a null result from createFromFile
                // alike.
                return Typeface.DEFAULT;

            } else {

                return mTypeface;

            }

        }

    }

    /** 復号処理結果 **/
    public enum FontDecryptResult {
        /**
         * EMPTYSPACE is reported when the free-space check fails; OTHER when the encrypted source
         * is missing or any caught exception occurs.
         */
        RESULT_COMPLETE, RESULT_FAILED_EMPTYSPACE, RESULT_FAILED_OTHER,
    }

    /** 復号状態ステータス **/
    public enum FontDecryptStatus {
        /**
         * Values as computed by isReadyUseFont.
         */
        NOREADY, DECRYPTING, READY,
    }

    /**
     * 復号処理結果通知用クラス
     */
    public class FontDecryptResultNotify {
        /**
         * Passed to each observer's update as its argument.
         */
        public String mFontName;
        public FontDecryptResult mFontDecryptResult;

        public FontDecryptResultNotify(String fontName,
                FontDecryptResult fontDecryptResult) {
            mFontName = fontName;
            mFontDecryptResult = fontDecryptResult;
        }
    }

    /**
     * オブザーバー定義
     */
    class FontDecryptObservable extends Observable {
        public void decryptComplete(String fontName,
                FontDecryptResult fontDecryptResult) {
            // Loading the Typeface here fills the FontFileSet cache, so isReadyUseFont reports
            // READY for this font once observers are told.
            if (fontDecryptResult == FontDecryptResult.RESULT_COMPLETE) {
                // 復号済みフォントのTypefaceを生成しておく
                mFontFileSetList.getTypefaceFromList(fontName);
            }

            // Observable sends nothing unless setChanged comes first. Observers run on the
            // decryption thread while it holds the lock on the outer instance.
            setChanged();
            notifyObservers(new FontDecryptResultNotify(fontName,
                    fontDecryptResult));
        }
    }

    /** FontDecryptThread デフォルトアルゴリズムを使ってAES(CTR)でフォントの復号 */
    private class FontDecryptThread extends Thread {
        /** 復号時の転送バッファのサイズ */
        private static final int DECRYPT_BUFF_SIZE = 8192;

        /** ハッシュ化のアルゴリズム */
        private static final String ALGORITHMNAME = "SHA-256";

        /** Key用生文字列 */
        private static final String RAWKEY =
                "RAW_KEY_PLACEHOLDER";

        /** AESブロックサイズ */
        private static final int AES_BLOCK_SIZE = 16;

        /** KeyByte, iv */
        private byte[] mKeyByte = new byte[AES_BLOCK_SIZE];
        /**
         * Key and IV are each 16 bytes taken from the 32-byte SHA-256 digest, so AES runs with a
         * 128-bit key.
         */
        private byte[] mIv = new byte[AES_BLOCK_SIZE];

        private Key mKey;

        /** コンストラクタ */
        private FontDecryptThread() {
            // 暗号化キーの生成
            MessageDigest messagedigest = null;
            try {
                messagedigest = MessageDigest.getInstance(ALGORITHMNAME);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            // getBytes uses the platform default charset, so the derived key depends on it for
            // non-ASCII text.
            messagedigest.update(RAWKEY.getBytes());

            byte[] temp = messagedigest.digest();

            // ハッシュ値の前半をキー、後半をIVとする
            System.arraycopy(temp, 0, mKeyByte, 0, AES_BLOCK_SIZE);
            System.arraycopy(temp, AES_BLOCK_SIZE, mIv, 0, AES_BLOCK_SIZE);

            // Both fonts are decrypted with this one key and the same IV.
            mKey = new SecretKeySpec(mKeyByte, "AES");

        }

        @Override
        public void run() {

            // The preferred font is handled first, so its notification arrives first.
            if (mPrefSettingFontName.equals(GOTHIC_FONTNAME)) {
                decryptGothic();
                decryptMincho();
            } else {
                decryptMincho();
                decryptGothic();
            }

            // Clearing the field lets requestDecryptFont start a new thread and makes
            // isReadyUseFont stop reporting DECRYPTING.
            mFontDecryptThread = null;
        }

        private void decryptMincho() {
            // No notification is sent for a font that is skipped because its decrypted file
            // already exists.
            File file = new File(MINCHO_DEC_FONTPATH);
            if (!file.exists()) {
                execDecrypt(MINCHO_FONTNAME, MINCHO_FONTPATH);
            }
        }

        private void decryptGothic() {
            File file = new File(GOTHIC_DEC_FONTPATH);
            if (!file.exists()) {
                execDecrypt(GOTHIC_FONTNAME, GOTHIC_FONTPATH);
            }

        }

        private void execDecrypt(String fontName, String encFontPath) {
            BufferedInputStream bis = null;
            BufferedOutputStream bos = null;
            FontDecryptResult resultCode = FontDecryptResult.RESULT_FAILED_OTHER;
            // Gothic goes to the Gothic path; any other name goes to the Mincho path.
            String decFontPath = MINCHO_DEC_FONTPATH;
            if (fontName.equals(GOTHIC_FONTNAME)) {
                decFontPath = GOTHIC_DEC_FONTPATH;
            }

            File fileIn = new File(encFontPath);
            File fileOut = null;
            // With no encrypted source, failure is reported and no output file is created.
            if (!fileIn.exists()) {
                synchronized (XmdfFontInfo.this) {
                    mObservable.decryptComplete(fontName,
                            FontDecryptResult.RESULT_FAILED_OTHER);
                }
                return;
            }

            // 空き容量をチェック
            long dataSize = fileIn.length();
            // CTR with NoPadding gives output of the same length as its input, so the encrypted
            // size also stands for the space the decrypted font needs.
            if (!MGFileManager.checkDataFreeSize(dataSize)) {
                synchronized (XmdfFontInfo.this) {
                    mObservable.decryptComplete(fontName,
                            FontDecryptResult.RESULT_FAILED_EMPTYSPACE);
                }
                return;
            }

            try {
                // 一時ファイルに作成し、成功したらリネームする。失敗したら削除。
                fileOut = new File(decFontPath + "_tmp");
                /* 復号の実行 */
                Cipher cipher =
                        Cipher.getInstance("AES/CTR/NoPadding");
                // The IV is the initial counter block for CTR mode.
                AlgorithmParameterSpec algo = new IvParameterSpec(mIv);
                cipher.init(Cipher.DECRYPT_MODE, mKey, algo);

                bis = new BufferedInputStream(new FileInputStream(fileIn),
                        DECRYPT_BUFF_SIZE);
                bos = new BufferedOutputStream(new FileOutputStream(fileOut));

                byte[] buff = new byte[DECRYPT_BUFF_SIZE];
                byte[] outbuff;
                int len = 0;
                // Each chunk of up to 8192 bytes is decrypted and written as it is read, so the
                // whole font is never held in memory.
                while ((len = bis.read(buff)) != -1) {
                    outbuff = cipher.update(buff, 0, len);
                    bos.write(outbuff, 0, len);
                }
                bos.write(cipher.doFinal());
                bos.flush();
                // Only reached after every write and the flush succeed; any caught exception
                // leaves RESULT_FAILED_OTHER.
                resultCode = FontDecryptResult.RESULT_COMPLETE;
                System.gc();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            } catch (BadPaddingException e) {
                e.printStackTrace();
            } finally {
                // Both streams are closed whatever the outcome, before the temporary file is
                // renamed or deleted below.
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Rename or delete plus notification happen under the same lock that isReadyUseFont
            // and removeDecryptFont take, so those calls see either the old file state or the
            // finished one.
            synchronized (XmdfFontInfo.this) {
                if (resultCode != FontDecryptResult.RESULT_COMPLETE) {
                    // 復号に失敗したため、作成した一時ファイルを削除
                    if (fileOut.exists()) {
                        fileOut.delete();
                    }
                } else {
                    // Renaming publishes the font under the path the list loads from and the skip
                    // check tests, so a partly written file never sits at the final path.
                    fileOut.renameTo(new File(decFontPath));
                }

                mObservable.decryptComplete(fontName, resultCode);
            }

        }

    }

    /** コンストラクタ */
    private XmdfFontInfo() {
        // Tables start at -1 and the Typeface at null. Mincho and Gothic are registered at their
        // decrypted paths, so lookups by those names work before decryption and return DEFAULT
        // until the files exist.
        initSizeArray();
        clearTypeface();

        // フォント名をリストに登録
        mFontFileSetList.add(MINCHO_FONTNAME, MINCHO_DEC_FONTPATH);
        mFontFileSetList.add(GOTHIC_FONTNAME, GOTHIC_DEC_FONTPATH);
    }

    /**
     * 初期化。<br>
     */
    public static void init() {
        if (null == instace) {
            // コンストラクタを呼ぶと、フォント情報初期化も含む
            instace = new XmdfFontInfo();
        } else {
            // Re-initialising keeps the registered fonts and the preferred name and only drops
            // cached sizes and the current Typeface.
            instace.initSizeArray();
            instace.clearTypeface();
        }
    }

    /**
     * インスタンス取得。<br>
     * コンストラクタでインスタンス生成時フォント初期化実施。
     */
    public static XmdfFontInfo getInstace() {
        return instace;
    }

    /**
     * 調整フォントサイズを返す。
     */
    public int getReviseSize(String fontName, int size) {

        // The font comes from setFontName, not from the fontName argument. The size is clamped to
        // 8..256 only for the table index; upDate fits the unclamped size.
        upDate(fontName, size);

        return getReviseFontSizeFromList(size);

    }

    /**
     * 設定フォントの基準ベースライン値を返す。
     * 
     * @param fontName
     *            指定フォント名
     * @param size
     *            フォントサイズ
     * @return 補正後の基準ベースライン値
     */
    public float getBaseLine(String fontName, int size) {

        // With Android metrics, where ascent and top are negative, the stored value is the larger
        // of the two. For example, ascent -28 and top -30 give -28.
        upDate(fontName, size);

        return getBaseLineFromList(size);

    }

    /**
     * 設定フォントの属性情報を返す。
     * 
     * @param fontName
     *            指定フォント名
     * @return Typeface 設定フォントの属性情報
     */
    public Typeface getTypeface(String fontName) {

        // While locked, this returns the Typeface resolved before the lock.
        upDateSettingFontName(fontName);

        return mSettingTypeface;

    }

    /**
     * 使用可能なフォント名をリターンする。
     * 
     * @param fontName
     *            (検査したい)要求フォント名 カンマ区切りで複数指定可
     * @return 使用可能な判定されたフォント名
     */
    public String getUsableFontName(String fontName) {
        String toRet = null;

        // Null or empty input returns null.
        if (TextUtils.isEmpty(fontName)) { return toRet; }

        // Names are not trimmed: "Foo,Gothic" returns "Gothic", but "Foo, Gothic" returns null
        // because " Gothic" does not match.
        String[] fontNameArry = fontName.split(",");

        for (int i = 0; i < fontNameArry.length; i++) {

            if (fontNameArry[i] != null) {
                if (mFontFileSetList.isContainsFontName(fontNameArry[i])) {
                    toRet = fontNameArry[i];
                    break;
                }
            }

        }

        return toRet;
    }

    /**
     * 指定フォントは等幅フォントか否か。
     * 
     * @param fontName
     *            指定フォント名
     * @return 等幅ならtrue, 等幅でないならfalse
     */
    public boolean getFontPitchFlag(String fontName) {
        // 等幅判定は行わず常にtrueを返す
        return true;
    }


    /**
     * フォント情報設定完了check用interface 登録フラグのgetter
     */
    public boolean isAlreadySet() {

        // The constructor registers two fonts and the count never goes down, so any constructed
        // instance returns true.
        if (mFontFileSetList.size() == 0) { return false; }

        return true;
    }

    /** リストに登録 */
    public void addFontFileSetList(String fontName, String fontFilePath) {
        // If the name is already registered, lookups keep finding the earlier entry.
        mFontFileSetList.add(fontName, fontFilePath);
    }

    /** フォント切り替え保護開始 サイズとフォント情報の取得を固定化 */
    public void fontLockStart(String fontName, int size) {

        // The entry for this size is computed before locking, so later calls reuse it with no
        // recalculation, even if setFontName changes the preference in between.
        upDate(fontName, size);
        mFontUpdateFlag = false;
    }

    /** フォント切り替え保護開始 フォント情報の取得を固定化 */
    public void fontLockStart(String fontName) {

        upDateSettingFontName(fontName);
        mFontUpdateFlag = false;
    }

    /** フォント切り替え保護終了 */
    public void fontLockEnd() {
        mFontUpdateFlag = true;
    }

    /** フォント設定更新 更新見極めによっては変更可 */
    private void upDate(String fontName, int size) {

        // 更新フラグによるロック判定
        if (!mFontUpdateFlag) { return; }

        // フォント情報の更新
        upDateSettingFontName(fontName);

        // Both tables are checked at the clamped index; a hit skips all measuring.
        if (getReviseFontSizeFromList(size) != FONT_SIZE_LIST_INIT
                && getBaseLineFromList(size) != FONT_SIZE_LIST_INIT) { return; }

        // 利用可能なら更新であり保有しているフォント情報である場合にはそのフォント情報を設定
        if (mPaint.getTypeface() != mSettingTypeface) {
            mPaint.setTypeface(mSettingTypeface);
        }
        mPaint.setAntiAlias(true);

        // Example: requesting 20 with a font whose ascent is -18.5, descent 4.9 and leading 0
        // gives a height of 23.4. That exceeds 20, so 19 is tried next, and so on until the height
        // is 20 or less.
        mFontReviseSize = size; // 補正開始サイズは当然ePubアプリ設定サイズ
        float calcMaxHeight = 0; // 算出用の変数(やはり初期化)
        mConter = 0; // カウンター初期化
        while (mConter < FONT_REVISE_MAX_CONT)
        {
            mPaint.setTextSize(mFontReviseSize);
            mMetrics = mPaint.getFontMetrics();
            calcMaxHeight =
                    mMetrics.descent - mMetrics.ascent - mMetrics.leading;
            if (calcMaxHeight <= size) {
                break;
            }

            // 計算値が求めているサイズの外に出たら発散しきれないフォントサイズと判断し、強制
            mFontReviseSize--;
            // A size that reaches 0 is stored as 1, the smallest size this loop allows.
            if (mFontReviseSize <= 0) {
                mFontReviseSize = 1; // 極限サイズ(これ以上小さくはさせない)
                break;
            }

            mConter++; // カウンタ進め
        }

        // Baselineはascentとtopのうち大きい方を使用
        mBaseLine =
                mMetrics.ascent < mMetrics.top ? mMetrics.top : mMetrics.ascent;

        // Both values are stored at the clamped index, for example 300 at index 256.
        setReviseFontSizeToList(size, mFontReviseSize); // 調整後フォントサイズ値
        setBaseLineToList(size, mBaseLine); // フォントサイズ調整後の基準ベースライン値セット
    }

    /**
     * 設定フォントセット 要求パラメータフォント名セット
     * 
     * @param fontName 指定フォント名(固定値)
     */
    public void setFontName(String fontName) {

        // fontName must not be null. Only "Gothic" and "Mincho" are kept; any other name,
        // including DEFAULT_USER_FONTNAME, becomes Mincho.
        if (fontName.equals(GOTHIC_FONTNAME)
                || fontName.equals(MINCHO_FONTNAME)) {
            mPrefSettingFontName = fontName;
            return;
        }

        // 未設定の際には明朝フォントをデフォルトとする
        mPrefSettingFontName = MINCHO_FONTNAME;
    }

    /**
     * The preferred font name as setFontName took it: Mincho or Gothic, the names decryption
     * notifies with.
     */
    public String getFontName() {
        return mPrefSettingFontName;
    }

    /**
     * 復号済みフォントファイルの削除
     */
    public void removeDecryptFont() {
        // Takes the lock the decryption thread uses for its rename. A Typeface already built stays
        // cached in its FontFileSet, so deleting the files does not change what getTypeface or
        // isReadyUseFont return in this process.
        synchronized (this) {
        	// 明朝フォントソース削除
            File fontFileMincho = new File(MINCHO_DEC_FONTPATH);
            if (fontFileMincho.exists()) {
                fontFileMincho.delete(); // ファイルの削除
            }
            // ゴシックフォントソース削除
            File fontFileGothic = new File(GOTHIC_DEC_FONTPATH);
            if (fontFileGothic.exists()) {
                fontFileGothic.delete(); // ファイルの削除
            }
        }
    }

    /**
     * 指定名のフォントが利用可能であるかを返す
     * 
     * @param fontName
     *            指定フォント名(固定)
     * @return 復号ステータス
     */
    public FontDecryptStatus isReadyUseFont(String fontName) {
        // READY means the list yields a Typeface other than DEFAULT. Any name other than Gothic is
        // checked as Mincho.
        FontDecryptStatus decryptStatus = FontDecryptStatus.NOREADY;
        synchronized (this) {
            if (fontName.equals(GOTHIC_FONTNAME)) {
                if (mFontFileSetList.getTypefaceFromList(GOTHIC_FONTNAME) != Typeface.DEFAULT) {
                    decryptStatus = FontDecryptStatus.READY;
                }
            } else {
                if (mFontFileSetList.getTypefaceFromList(MINCHO_FONTNAME) != Typeface.DEFAULT) {
                    decryptStatus = FontDecryptStatus.READY;
                }
            }
            // A non-ready font reports DECRYPTING while a decryption thread exists, even if that
            // thread skips or has already failed on it.
            if (decryptStatus != FontDecryptStatus.READY
                    && mFontDecryptThread != null) {
                // 復号はreadyじゃないけど復号スレッドのインスタンス化が無い場合は復号未スタート
                // インスタンス化がある場合は復号中とする
                decryptStatus = FontDecryptStatus.DECRYPTING;
            }
        }
        return decryptStatus;
    }

    /**
     * 指定名のフォントを復号するため、フォントファイル保存パスを返す
     * 
     * @param fontName
     *            指定フォント名(固定)
     * @return フォントファイル保存パス
     */
    public String getFontDataPath(String fontName) {
        // Returns the encrypted source path; any name other than Gothic maps to Mincho.
        String path = MINCHO_FONTPATH;
        if (fontName.equals(GOTHIC_FONTNAME)) {
            path = GOTHIC_FONTPATH;
        }

        return path;
    }

    /**
     * パラメータ指定されたフォントを復号する。
     */
    public void requestDecryptFont() {
        // At most one decryption thread runs; while the field is non-null, a call does nothing.
        if (mFontDecryptThread == null) {
            mFontDecryptThread = new FontDecryptThread();
            mFontDecryptThread.start();
        }
    }

    /**
     * 復号通知用のオブザーバーを登録する
     * 
     * @param context
     *            通知を受け取るオブザーバー
     */
    public void registDecryptFontObserver(Observer context) {
        // Observers are called on the decryption thread, not the caller's.
        mObservable.addObserver(context);
    }

    /**
     * 復号通知用のオブザーバーを登録解除する
     * 
     * @param context
     *            通知を受け取るオブザーバー
     */
    public void unregistDecryptFontObserver(Observer context) {
        mObservable.deleteObserver(context);
    }

    /** フォント設定更新 */
    private void upDateSettingFontName(String fontName) {
        // 更新フラグによるロック判定
        if (!mFontUpdateFlag) { return; }

        // 使用可能フォント名の再抽出
        if ((mPrefSettingFontName != null)
                && mPrefSettingFontName.equals(mSettingFontName)
                && mSettingTypeface != null) { return; }

        // Falls back to Mincho when the preferred name is not in the list.
        if (mFontFileSetList.isContainsFontName(mPrefSettingFontName)) {
            // ＃ユーザ設定フォント名がリストにある場合
            mUsableFontName = mPrefSettingFontName;
        } else {
            // ＃ユーザ設定フォント名がリストに無かった場合
            mUsableFontName = MINCHO_FONTNAME;
        }

        // The tables are cleared only when the resolved font actually changes, so switching back
        // and forth recomputes every size each time.
        if (!mUsableFontName.equals(mSettingFontName)) {
            // 設定変更があった時のみサイズ調整テーブルなど
            // 一通りのアレイリセット
            mSettingFontName = mUsableFontName;
            initSizeArray();
        }

        // Typefaceセット この部分に記述を入れてgetterからとる
        mSettingTypeface = mFontFileSetList.getTypefaceFromList(mSettingFontName);

    }

    /** 補正対象フォントサイズを格納する配列を初期値でclear 最大サイズ + フォント０サイズもあるため＋１ */
    private void initSizeArray() {
        // Fills all 257 entries of both tables with -1.
        int index = 0;
        while (index < FONT_SIZE_LIST_NUM)
        {
            mReviseFontSizeList[index] = FONT_SIZE_LIST_INIT;
            mBaseLineList[index] = FONT_SIZE_LIST_INIT;
            ++index;
        }
    }

    /** 設定中のフォント情報を格納する変数(上で示した変数)類をnull代入でclear */
    private void clearTypeface() {
        // A null Typeface makes the next upDateSettingFontName resolve the font again instead of
        // returning early.
        mSettingTypeface = null;
    }

    /**
     * 補正マップに要素セット この補正マップはフォントサイズごとの補正後フォントサイズを保持する。
     */
    private void setReviseFontSizeToList(int fontSize, int TargetSize) {
        fontSize = checkFontIdxBounds(fontSize);
        mReviseFontSizeList[fontSize] = TargetSize;
    }

    /**
     * セットされたフォント(XMDFフォント)サイズに対応するAndroidのText描画フォントサイズを返す
     */
    private int getReviseFontSizeFromList(int fontSize) {
        fontSize = checkFontIdxBounds(fontSize);
        return mReviseFontSizeList[fontSize];
    }

    /** 対基準ライン値要素セット */
    private void setBaseLineToList(int fontSize, float TargetBaseLine) {
        fontSize = checkFontIdxBounds(fontSize);
        mBaseLineList[fontSize] = TargetBaseLine;
    }

    /** 基準ライン値取得 */
    private float getBaseLineFromList(int fontSize) {
        fontSize = checkFontIdxBounds(fontSize);
        return mBaseLineList[fontSize];
    }

    /** フォントサイズ(リストの添え数桁の範囲内か確認し、その範囲内の値を返す) */
    private int checkFontIdxBounds(int size) {
        // Example: 5 becomes 8, 300 becomes 256, and 12 stays 12.
        if (size > MAX_FONT_SIZE) {
            size = MAX_FONT_SIZE;
        } else if (size < MIN_FONT_SIZE){
            size = MIN_FONT_SIZE;
        }
        return size;
    }
}
