/*
 * Holds one ad parsed from a JSON response and manages its image. The data kept is the ad type,
 * owning app, click URL, publisher, image reference, two text lines and the request URL. An image
 * comes either from an app asset named by a file URI or from a per-ad cache file named by the MD5
 * hex of the cache id, or of the request URL if there is no cache id. setBitmap writes that file,
 * and getBitmap decodes it and memoizes results per max size. All image work locks Ad.class, and
 * custom serialization writes the data fields and rebuilds the transient cache.
 */
package com.talbeza.netad;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.talbeza.android.util.BitmapUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Ad implements Serializable {
	/**
	 * Small decode size used only by hasBitmap, so checking for an image costs little memory.
	 */
	private static final int HAS_CHECK_BITMAP_SIZE = 30;
	public static final int COMPARE_BITMAP_MAX_SIZE = 100;
	public enum AdType {
		NONE, STANDARD, BANNER, HTML;
		public static AdType normalyzeValueOf(String value) {
			// null maps to NONE; other text is upper-cased first, so "banner" gives BANNER, while
			// an unknown name makes valueOf throw IllegalArgumentException.
			return value != null ? AdType.valueOf(value.toUpperCase()):NONE;
		}
	}
	public AdType mAdType;
	protected String mApplication;
	protected String mUrl;
	protected String mPublisher;
	protected String mImage;
	protected String mLine1;
	protected String mLine2;
	protected String mRequestUrl;
	/**
	 * When set, this id names the cache file instead of the request URL; volatile so a value set
	 * on one thread is seen by image work on another.
	 */
	private volatile String mBitmapCachedId = null;// bitmap用キャッシュID
	/**
	 * Keyed by the imageMaxSize passed to getBitmap, so each decode size is cached separately;
	 * transient, so readObject has to recreate it.
	 */
	private transient WeakHashMap<Integer, Bitmap> mBitmapWeakCache = new WeakHashMap<Integer, Bitmap>();
	
	/**
	 * 広告をクリックしたときのURLを返す
	 * @return 広告をクリックしたときのURL
	 */
	public String getUrl() {
		return mUrl;
	}
	
	/**
	 * 広告をクリックしたときのURLを設定する
	 * @param url 広告をクリックしたときのURL
	 */
	public void setUrl(String url) {
		mUrl = url;
	}
	
	/**
	 * 広告発行サーバーへのリクエストに用いたURLを返す
	 * @return 広告発行サーバーへのリクエストに用いたURL
	 */
	public String getRequestUrl() {
		return mRequestUrl;
	}
	
	/**
	 * applicationキーの値が、ローカルのアプリ名と一致するかどうかを検査する
	 * 一致しない場合はログを出力するのみで、結果は true のままとなる
	 * @param context 現在の Activity 
	 * @return アプリ名が取得できなければ false、それ以外は true
	 */
	public boolean isRegisteredApplication(Context context) {
		boolean ret = true;
		String localAppName = AdManager.getApplicationPackageName(context);
		if (localAppName == null) {
			Log.e("PUBLIS", "Can not get application name from package manager.");
			ret = false;
		} else {
			if (!mApplication.equals(localAppName)) {
				Log.e("PUBLIS", "Unknown package " + localAppName);
			}
		}
		return ret;
	}
	
	/**
	 * 拡張用オブジェクトのインターフェース
	 */
	public static interface EnhancedCreateJsonAd {
		/**
		 * 拡張用オブジェクトの関数
		 * @param context メインスレッドのコンテキスト
		 * @param requestUrl リクエストするURL
		 * @param response 解析するJSONデータ
		 * @return 解析して作成したAdクラスのインスタンス
		 */
		public Ad createJsonAd(Context context, String requestUrl, final String response);
	}
	
	/**
	 * JSONデータを解析して Ad クラスのインスタンスを作成する
	 * @param context メインスレッドのコンテキスト
	 * @param requestUrl リクエストするURL
	 * @param response 解析するJSONデータ
	 * @param enhancedParser 任意のJSONデータを解析する処理を追加するオブジェクト
	 * @return 解析して作成したAdクラスのインスタンス
	 */
	public static Ad createJsonAd(Context context, String requestUrl, final String response, EnhancedCreateJsonAd enhancedParser) {
		Ad ret = null;
		
		// Without both a response and a request URL, no parsing happens and null is returned.
		if (response != null && requestUrl != null) {
			if (enhancedParser != null) {
				// A supplied parser replaces the built-in JSON handling entirely, and its result
				// is returned as is.
				ret = enhancedParser.createJsonAd(context, requestUrl, response);
			} else {
				JSONObject contents = null;
				
				try {
					contents = new JSONObject(response);
					if (contents == null) {
						return ret;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return ret;
				}
				
				AdType adType = AdType.NONE;
				String application = null;
				String url = null;
				String publisher = null;
				String image_url = null;
				String line1 = null;
				String line2 = null;
				
				try {
					// A response with no "type" key is treated as a standard ad.
					String typeOfAd = "standard";
					if (contents.has("type")) {
						typeOfAd = contents.getString("type");
					}
					
					if (typeOfAd == null) {
						Log.e("PUBLIS", "Can not get adtype.");
						return ret;
					}
					
					try {
						// "none" parses to NONE but then falls into the final else and is
						// rejected, so only standard, banner and html ads are built.
						adType = AdType.normalyzeValueOf(typeOfAd);
					} catch (IllegalArgumentException ie) {
						Log.e("PUBLIS", "Unknown adtype.");
						return ret;
					} catch (NullPointerException ex) {
						ex.printStackTrace();
						return ret;
					}
					
					if(adType == AdType.STANDARD){
						// getString throws JSONException when a key is missing, which the outer
						// catch turns into a null result; standard ads need url, line1 and line2,
						// while image_url is optional.
						url = contents.getString("url");
						if (contents.has("image_url")) {
							image_url = contents.getString("image_url");
						}
						line1 = contents.getString("line1");
						line2 = contents.getString("line2");
					} else if(adType == AdType.BANNER){
						url =  contents.getString("url");
						image_url =  contents.getString("image_url");
					} else if(adType == AdType.HTML){
						url =  contents.getString("url");
					} else {
						Log.e("PUBLIS", "Unknown adtype.");
						return ret;
					}
					
					// application and publisher are required for every type.
					application = contents.getString("application");
					publisher = contents.getString("publisher");
					if (NetAd.isDebuggable()) {
						Log.d("PUBLIS", "--JSON contents--");
						Log.d("PUBLIS", "adtype = " + adType);
						Log.d("PUBLIS", "application = " + application);
						Log.d("PUBLIS", "publisher = " + publisher);
						Log.d("PUBLIS", "url = " + url);
						Log.d("PUBLIS", "image_url = " + image_url);
						Log.d("PUBLIS", "line1 = " + line1);
						Log.d("PUBLIS", "line2 = " + line2);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
					return ret;
				}
				
				if (application == null) {
					Log.e("PUBLIS", "Can not get application name from NetAd.");
				} else {
					ret = new Ad();
					// The context is kept so readBitmap can open asset images later.
					ret.mContext = context;
					ret.mRequestUrl = requestUrl;
					ret.mAdType = adType;
					ret.mApplication = application;
					ret.mPublisher = publisher;
					ret.mUrl = url;
					ret.mImage = image_url;
					ret.mLine1 = line1;
					ret.mLine2 = line2;
				}
			}
		}
		return ret;
	}
	
	/**
	 * XMLデータから New Ad クラスのインスタンスを作成する(未実装)
	 * @param response 解析するXMLデータ
	 * @return 解析して作成したAdクラスのインスタンス（ただし、未実装のため実際には null）
	 */
	public static Ad createXmlAd(final String response) {
		// XML Parser is not ready.
		return null;
	}
	
	protected transient Context mContext;// assets 読み込みに使うコンテキスト

	/**
	 * 広告画像が存在するかどうかをチェックする
	 * @return 広告画像が存在する場合 trueを、存在しない場合 false を返す
	 */
	public boolean hasBitmap() {
		return getBitmap(HAS_CHECK_BITMAP_SIZE) != null;
	}
	
	/**
	 * 広告画像を取得する
	 * @return 広告画像
	 */
	public Bitmap getBitmap() {
		return getBitmap(-1);
	}

	/**
	 * 広告画像を取得する
	 * 読み込んだ画像はサイズごとに弱参照でキャッシュされる
	 * @param imageMaxSize 読み込む画像サイズ
	 * @return 広告画像
	 */
	public Bitmap getBitmap(int imageMaxSize) {
		// The lock is the class, not the instance, so cache lookups and file I/O of all ads are
		// serialized against each other.
		synchronized (Ad.class) {
			if (mBitmapWeakCache.containsKey(imageMaxSize)) {
				Bitmap bmp = mBitmapWeakCache.get(imageMaxSize);
				if (bmp != null) {
					return bmp;
				} else {
					// An entry holding null (a failed earlier read) is dropped so the image is
					// read again.
					mBitmapWeakCache.remove(imageMaxSize);
				}
			}
			
			Bitmap bmp = readBitmap(imageMaxSize);
			// The result is stored even when null; the next call then removes it and retries.
			mBitmapWeakCache.put(imageMaxSize, bmp);
			return bmp;
		}
	}
	
	/**
	 * Bitmap を設定する
	 * 設定した Bitmap は、その Bitmap が設定され続けている間または再設定するまでは
	 * getBitmap() で取得できる
	 * @param bmp 設定する Bitmap
	 */
	public void setBitmap(Bitmap bmp) {
		synchronized (Ad.class) {
			try {
				writeBitmap(bmp);
				// The cache is cleared only after a successful write, so later getBitmap calls
				// decode the new file at every size.
				mBitmapWeakCache.clear();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Bitmap を設定する
	 * 設定したストリームは、そのストリームが設定され続けている間または再設定するまでは
	 * getBitmap() で取得できる
	 * @param in 画像データのストリーム
	 * @return 画像の保存に成功した場合 true
	 */
	public boolean setBitmap(InputStream in) {
		boolean ret = true;
		synchronized (Ad.class) {
			// The path comes from the cache id or request URL; with neither set there is nowhere
			// to store the image.
			String fname = generateBitmapFilePath();
			if (fname == null) {
				return false;
			}
			FileOutputStream fos = null;
			byte[] data = new byte[1024 * 50];
			try {
				fos = new FileOutputStream(fname);
				//ファイルに書き込む
				int size = 0;
				// Copies in 50 KB chunks until read returns 0 or -1 at end of stream.
				while ((size = in.read(data)) > 0) {
					fos.write(data, 0, size);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				ret = false;
			} catch (IOException e) {
				e.printStackTrace();
				ret = false;
			} finally {
				//閉じる
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Always runs: the cache is cleared and the new file is checked by decoding it
				// through hasBitmap; if that fails, the file is deleted and false returned.
				// hasBitmap returns false when mImage is null, so in that case the file is always
				// deleted.
				mBitmapWeakCache.clear();
				if (!hasBitmap()) {
					ret = false;
					Boolean isDir = false;
					File file = new File(fname);
					isDir = file.isDirectory();
					if (!isDir && file.exists()) {
						file.delete();
					}
				}
			}
		}
		return ret;
	}

	private String ByteArrayToHexString(byte[] bytes){
    	// Each byte goes through Integer.toHexString of its signed value without padding, so 0x0A
    	// gives "a" and (byte)0xF0 gives "fffffff0"; the name length therefore varies.
    	StringBuilder strBuilder = new StringBuilder(bytes.length * 2);
        for (byte i : bytes) {
        	strBuilder.append(Integer.toHexString(i));
        }
        return strBuilder.toString();
    }
	/**
	 * キャッシュに使う文字列を生成する
	 * なければ生成する
	 * @return キャッシュID または null
	 */
	private String createBitmapName() {
		String ret = null;
		// The cache id takes precedence over the request URL; with both null the result is null.
		if (mBitmapCachedId != null || mRequestUrl != null) {
			byte[] digest = null;
			try {
				MessageDigest digester = MessageDigest.getInstance("MD5");
				if (mBitmapCachedId == null) {
					// getBytes() uses the platform default charset.
					digest = digester.digest(mRequestUrl.getBytes());
				} else {
					digest = digester.digest(mBitmapCachedId.getBytes());
				}
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				return ret;
			}
			ret = ByteArrayToHexString(digest);
		}
		return ret;
	}

	private String generateBitmapFilePath() {
		String fileName = createBitmapName();
		if (fileName == null) {
			return null;
		}
		// Cache files go into a fixed app data directory, whatever the running package is.
		String root = "/data/data/com.selletor.ebook.reader";
		return root + File.separatorChar + fileName;
	}

	private void writeBitmap(Bitmap bmp) throws IOException {
		if (bmp == null) {
			return;
		}
		String filename = generateBitmapFilePath();
		if (filename != null) {
			File file = new File(filename);
			// Any earlier file is removed before writing; PNG is lossless, so the quality argument
			// 0 has no effect.
			file.delete();
			
			OutputStream os = new FileOutputStream(filename);
			bmp.compress(Bitmap.CompressFormat.PNG, 0, os);
			os.close();
		}
	}
	
	/**
	 * アプリ内 assets 以下、またはキャッシュファイルから画像を読み込んで Bitmap を作成する
	 * @return 読み込んだ Bitmap、読み込めない場合は null
	 */
	private Bitmap readBitmap(int imageMaxSize) {
		if (mImage == null) {
			return null;
		}
		Uri imgUri = Uri.parse(mImage);
		// No scheme or any non-file scheme (for example http) means the image was downloaded into
		// the cache file; file URIs are read from assets, and other file paths fall through to
		// null.
		if (imgUri == null || imgUri.getScheme() == null || !imgUri.getScheme().equals("file")) {
			//ファイルからの読み込みを行う
			String filename = generateBitmapFilePath();
			if (filename == null) {
				return null;
			}
			return BitmapUtils.loadBitmap(filename, imageMaxSize);
		} else {
			String path = imgUri.getPath();
			//アプリ内 assets 以下にあるファイルかチェック
			final String androidAssetsHead = "/android_assets/";
			if (path.startsWith(androidAssetsHead)) {
				//アプリ内のファイルを読み込む
				InputStream is2 = null;
				InputStream is1 = null;
				try {
					String assetFName = path.substring(androidAssetsHead.length());
					// The same asset is opened twice, and both streams are passed to
					// BitmapUtils.loadBitmap.
					is1 = mContext.getAssets().open(assetFName);
					is2 = mContext.getAssets().open(assetFName);
				} catch (IOException ex) {
					ex.printStackTrace();
					return null;
				}
				return BitmapUtils.loadBitmap(is1, is2, imageMaxSize);
			}
		}
		//よく判らない URI のため読み込み失敗
		return null;
	}

	/**
	 * この広告(Ad)とパラメータ広告(Ad)が等しいかどうかを検査する
	 * 広告種別、アプリ名、リクエストURL、広告発行元、広告のクリックによってリダイレクトされるURL、
	 * 広告のテキスト2行が全て等しく、キャッシュIDが異なる場合は広告画像も等しいときに、
	 * このメソッドは「等しい」を表す true を返す
	 * @param ad 比較対象の広告
	 * @return 等しい場合 true、等しくない場合 false
	 */
	public boolean equals(Ad ad) {
		// Overloads equals(Ad) rather than overriding equals(Object), so collections that call
		// equals(Object) do not use it. Each field pair must match or both be null; for example,
		// ad.mUrl null with mUrl "x" fails the first test of that pair. mImage is not compared.
		if (ad.mAdType == mAdType && (ad.mApplication != null || mApplication == null) && (ad.mApplication == null || ad.mApplication.equals(mApplication)) &&
				(ad.mRequestUrl != null || mRequestUrl == null) && (ad.mRequestUrl == null || ad.mRequestUrl.equals(mRequestUrl)) &&
				(ad.mPublisher != null || mPublisher == null) && (ad.mPublisher == null || ad.mPublisher.equals(mPublisher)) &&
				(ad.mUrl != null || mUrl == null) && (ad.mUrl == null || ad.mUrl.equals(mUrl)) &&
				(ad.mLine1 != null || mLine1 == null) && (ad.mLine1 == null || ad.mLine1.equals(mLine1)) &&
				(ad.mLine2 != null || mLine2 == null) && (ad.mLine2 == null || ad.mLine2.equals(mLine2))) {
			// Images are compared only when both cache ids are set and differ; otherwise matching
			// fields alone mean equal.
			if (ad.mBitmapCachedId != null && mBitmapCachedId != null) {// キャッシュIDがあるなら
				if (!ad.mBitmapCachedId.equals(mBitmapCachedId)) {// それが異なるなら
					// bitmap
					Bitmap dstBmp = ad.getBitmap(COMPARE_BITMAP_MAX_SIZE);
					Bitmap srcBmp = getBitmap(COMPARE_BITMAP_MAX_SIZE);
					// Decoded at size 100 and compared with sameAs; two null images count as
					// equal, but one null and one present do not.
					if ((dstBmp == null && srcBmp != null) || (dstBmp != null && !dstBmp.sameAs(srcBmp))) {
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * この広告(Ad)に画像キャッシュ用のIDを設定する
	 * @param cacheIdentifier キャッシュID
	 */
	public void setAdCacheIdentifier(String cacheIdentifier) {
		mBitmapCachedId = cacheIdentifier;
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		// defaultWriteObject already writes the non-transient fields; they are then written again
		// explicitly, and readObject must read them back in exactly this order.
		out.defaultWriteObject();//通常のシリアライズ化
		
		out.writeObject(mAdType);
		out.writeObject(mApplication);
		out.writeObject(mUrl);
		out.writeObject(mPublisher);
		out.writeObject(mImage);
		out.writeObject(mLine1);
		out.writeObject(mLine2);
		out.writeObject(mRequestUrl);
		out.writeObject(mBitmapCachedId);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();//通常のデシリアライズ化
		
		mAdType = (AdType) in.readObject();
		mApplication = (String) in.readObject();
		mUrl = (String) in.readObject();
		mPublisher = (String) in.readObject();
		mImage = (String) in.readObject();
		mLine1 = (String) in.readObject();
		mLine2 = (String) in.readObject();
		mRequestUrl = (String) in.readObject();
		mBitmapCachedId = (String) in.readObject();
		// mContext is transient and is not restored, so it is null after deserialization.
		mBitmapWeakCache = new WeakHashMap<Integer, Bitmap>();// マップに関しては、復元時に作成するようにする
	}

	private static final int BUFFER_SIZE = 1024*50;
	private static final long serialVersionUID = -984873595967800210L;// シリアライズ化の共通部分
}
