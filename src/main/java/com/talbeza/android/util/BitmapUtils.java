/*
 * Decodes images from files, zip entries, raw resources and assets into downsampled RGB_565
 * bitmaps, and rescales existing bitmaps. Each decode needs two separate streams over the same
 * data. The first is read with inJustDecodeBounds to learn the size; the second is decoded with an
 * inSampleSize derived from that size. The createBitmap entries fit the longer side to a reference
 * size and close their streams in finally blocks. The loadBitmap entries cap both sides near a
 * maximum using power-of-two factors, and the stream-taking loadBitmap closes both streams it
 * receives.
 */
package com.talbeza.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

/**
 * Bitmap操作に関連するユーティリティ
 */
public final class BitmapUtils {

	/**
	 * 指定されたサイズのBitmapを返す
	 * 
	 * @param fileName
	 *            ファイル名
	 * @param width
	 *            幅
	 * @param height
	 *            高さ
	 * @return 指定されたサイズのBitmap
	 */
	public static Bitmap createBitmap(String fileName, int width, int height) throws IOException {

		Bitmap bitmap = null;
		// A null name returns null. A file that cannot be opened throws FileNotFoundException from
		// the constructors below instead.
		if (fileName == null) {
			return bitmap; // ファイル名が不正
		}

		File file = new File(fileName);
		InputStream checkIs = null;
		InputStream decodeIs = null;

		try {
			// Two streams are needed because the bounds pass consumes the first one, and the
			// decode pass must start again at byte zero.
			checkIs = new FileInputStream(file);
			decodeIs = new FileInputStream(file);
			bitmap = createBitmap(checkIs, decodeIs, width, height);

		} finally {
			// Both streams are closed whether decoding returned or threw; a close failure is
			// printed, not rethrown.
			if (checkIs != null) {
				try {
					checkIs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (decodeIs != null) {
				try {
					decodeIs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return bitmap;
	}

	public static Bitmap createBitmap(ZipFile zipFile, ZipEntry entry, int width, int height) throws IOException {
		Bitmap bitmap = null;

		if (zipFile == null || entry == null) {
			return bitmap; // ファイル名が不正
		}

		InputStream checkIs = null;
		InputStream decodeIs = null;

		try {
			// Each getInputStream call gives its own stream from the start of the entry's data, so
			// the same two-pass split works for zip entries.
			checkIs = zipFile.getInputStream(entry);
			decodeIs = zipFile.getInputStream(entry);
			bitmap = createBitmap(checkIs, decodeIs, width, height);

		} finally {
			if (checkIs != null) {
				try {
					checkIs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (decodeIs != null) {
				try {
					decodeIs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return bitmap;
	}
	/**
	 * 指定されたサイズのBitmapを返す
	 * 
	 * @param checkIs
	 *            サイズ取得用InputStream
	 * @param decodeIs
	 *            デコード用InputStream
	 * @param refWidth
	 *            幅
	 * @param refHeight
	 *            高さ
	 * @return 指定されたサイズのBitmap
	 */
	private static Bitmap createBitmap(InputStream checkIs, InputStream decodeIs, int refWidth, int refHeight) {

		if (checkIs == null || decodeIs == null) {
			return null; // ファイル名が不正
		}

		// 画像をオリジナルサイズでデコード
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(checkIs, null, options);
		// outWidth and outHeight stay -1 when the header cannot be parsed. An unsupported or
		// corrupt image therefore returns null here instead of being decoded.
		if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
			return null; // ロードできない画像フォーマット
		}

		// ベース画像の比率を計算し、目標サイズに合わせるためのスケール値を計算
		float widthRatio = (options.outWidth > options.outHeight) ? ((float)options.outWidth / (float)refWidth)
				: ((float)options.outHeight / (float)refHeight);
		// The ratio compares the longer side with its matching target. For example, 2000x1000 with
		// refWidth 500 gives 4.0 and scale 4; a square image uses height/refHeight. Ratios below 1
		// keep scale 1, so small images are never enlarged, and Math.round turns 2.4 into 2 and
		// 2.6 into 3.
		int scale = 1;
		if (widthRatio >= 1.0f) {
			scale = Math.round(widthRatio);
		}

		// スケール値に合わせて画像をデコード
		options = new BitmapFactory.Options();
        // The decoder applies inSampleSize as a power of two and rounds other values down, so a
        // scale of 3 decodes at half size per side.
        options.inSampleSize = scale;
        // inScaled false stops density scaling. RGB_565 uses 2 bytes per pixel and has no alpha
        // channel.
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;

		return BitmapFactory.decodeStream(decodeIs, null, options);
	}

    /**
     * リソースからロード
     * @param context
     * @param resorceId
     * @param imageMaxSize ロードする際に制限をかける最大サイズ
     * @return
     */
    public static Bitmap loadBitmap(Context context, int resorceId, int imageMaxSize){
        // Opens two independent raw-resource streams; the stream-taking overload below closes
        // both.
        InputStream checkIs = context.getResources().openRawResource(resorceId);
        InputStream decodeIs = context.getResources().openRawResource(resorceId);
        return loadBitmap(checkIs, decodeIs, imageMaxSize);
    }

    /**
     * Fileからロード
     * @param fname
     * @param imageMaxSize ロードする際に制限をかける最大サイズ
     * @return
     */
    public static Bitmap loadBitmap(String fname, int imageMaxSize){
        InputStream checkIs = null;
        InputStream decodeIs = null;
        // If the second open fails, the first stream, already open, is closed in the catch before
        // null is returned.
        try {
                checkIs = new FileInputStream(fname);
                decodeIs = new FileInputStream(fname);
        } catch (FileNotFoundException e) {
                e.printStackTrace();
                if(checkIs != null){
                        try {
                                checkIs.close();
                        } catch (IOException e1) {
                                e1.printStackTrace();
                        }
                }
                if(decodeIs != null){
                        try {
                                decodeIs.close();
                        } catch (IOException e1) {
                                e1.printStackTrace();
                        }
                }
                return null;
        }

        return loadBitmap(checkIs, decodeIs, imageMaxSize);
    }

    /**
     * 指定されたリサイズ上限値より大きい場合リサイズされたBitmapを返す
     * @param checkIs InputStream
     * @param decodeIs InputStream
     * @param imageMaxSize リサイズ上限値
     * @return
     */
    public static Bitmap loadBitmap(InputStream checkIs, InputStream decodeIs, int imageMaxSize){

        BitmapFactory.Options options = new BitmapFactory.Options();

        // -1 selects a 1024-pixel cap; any other value, including 0, is used as given.
        imageMaxSize = (imageMaxSize != -1) ? imageMaxSize : 1024;

        //画像のサイズを取得
        PatchInputStream pis = new PatchInputStream(checkIs);

        options.inJustDecodeBounds = true;
        options.inScaled = false;
        // The bounds pass reads through PatchInputStream, whose skip keeps going until the
        // requested count is reached or the stream stops advancing.
        BitmapFactory.decodeStream(pis, null, options);

        int scale = 1;
        // Only images with a side above the cap are reduced. The exponent is log2(longer side /
        // cap), rounded to the nearest integer. For example, 4000x3000 with cap 1024 gives 1.97,
        // rounded to 2, scale 4, about 1000x750. A side of 2800 gives 1.45, rounded to 1, scale 2,
        // so the result can still be 1400 wide.
        if( options.outHeight > imageMaxSize || options.outWidth > imageMaxSize ) {

            //大きい方の縮小率で揃える
            double h = options.outHeight;
            double w = options.outWidth;

            //縮小率を2の累乗にするための指数
            double back = Math.round(
                    ( Math.log( imageMaxSize / Math.max(h, w) ) / Math.log(0.5d) )
            );

            //最大サイズに合わせる縮小率
            scale = (int) Math.pow( 2d, back );
        }

        //縮小率のオプションを追加
        options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;


        //リソースからBitmap
        Bitmap bmp = BitmapFactory.decodeStream(decodeIs, null, options);

        try {
            // Closing pis also closes the checkIs beneath it, so both caller streams end up closed
            // even when decoding returned null.
            pis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            decodeIs.close();
        } catch (IOException e) {
            e.printStackTrace();
        }


        return bmp;
    }

    /**
     * Assetsからロード
     * @param context
     * @param assetsName
     * @param imageMaxSize ロードする際に制限をかける最大サイズ
     * @return
     */
    public static Bitmap loadBitmapAssets(Context context, String assetsName, int imageMaxSize){
        InputStream checkIs = null;
        InputStream decodeIs = null;
        // Same two-stream pattern for assets. A failed second open closes the first stream before
        // null is returned.
        try {
                checkIs = context.getAssets().open(assetsName);
                decodeIs = context.getAssets().open(assetsName);
        } catch (IOException e) {
                e.printStackTrace();
                if(checkIs != null){
                        try {
                                checkIs.close();
                        } catch (IOException e1) {
                                e1.printStackTrace();
                        }
                }
                if(decodeIs != null){
                        try {
                                decodeIs.close();
                        } catch (IOException e1) {
                                e1.printStackTrace();
                        }
                }
                return null;
        }

        return loadBitmap(checkIs, decodeIs, imageMaxSize);
    }

	/**
	 * skipが要求量に満たない場合でも、進まなくなるまで繰り返しskipするInputStream
	 * 
	 */
	public static class PatchInputStream extends FilterInputStream {
		public PatchInputStream(InputStream in) {
			super(in);
		}

		@Override
		public long skip(long n) throws IOException {
			long skipped = 0;
			// One underlying skip may move less than asked; looping lets the decoder skip the full
			// distance. A zero result ends the loop so a stalled stream cannot spin, and the total
			// returned may be less than n.
			while (skipped < n) {
				long r = in.skip(n - skipped);
				if (r == 0)
					break;
				skipped += r;
			}
			return skipped;
		}
	}

	public enum ScaleType {
		FIT_XY, SCALE_MATCH
	}

	/**
	 * Bitmapをスケーリングします。 自分が表示したい大きさを指定して縦横比も追加で指定します。 伸縮のさせかたを選択して使用してください。 FIT_XY 指定の width ×
	 * height に伸縮。 SCALE_MATCH 縦横比を変えず, width or height のどちらか一方を指定サイズに伸縮。
	 * 
	 * @param st
	 *            伸縮のさせかた
	 * @param baseBitmap
	 *            伸縮させたいBitmap
	 * @param w
	 *            width
	 * @param h
	 *            height
	 * @return Bitmap
	 */
	public static Bitmap scaleBitmap(ScaleType st, Bitmap baseBitmap, int w, int h, boolean filter) {
		int dstWidth = w;
		int dstHeight = h;

		switch (st) {
		case SCALE_MATCH:
		default: {
			// The default label also covers SCALE_MATCH. Comparing the two aspects picks the
			// limiting side. For example, 800x400 into 300x300 gives target 1.0 ≤ source 2.0, so
			// width 300, rate 0.375, height 150; a taller source fits the height instead. Casting
			// to int truncates, which can lose a pixel.
			final float DstAspect = (float)w / (float)h;
			final float sourceAspect = (float)baseBitmap.getWidth() / baseBitmap.getHeight();

			if (DstAspect <= sourceAspect) {
				dstWidth = w;

				float rate = (float)w / baseBitmap.getWidth();
				dstHeight = (int)(baseBitmap.getHeight() * rate);

			} else {
				dstHeight = h;

				float rate = (float)h / baseBitmap.getHeight();
				dstWidth = (int)(baseBitmap.getWidth() * rate);

			}

			break;
		}
		case FIT_XY: {
			// 指定されたサイズへ
			dstWidth = w;
			dstHeight = h;
			break;
		}
		}

		// filter selects bilinear filtering when the pixels are resampled.
		return Bitmap.createScaledBitmap(baseBitmap, dstWidth, dstHeight, filter);
	}

}
