/*
 * Static helpers for the dictionary screens: decoding bitmaps down to a size limit, turning cursor
 * rows into ImageListAdapter.ImageInfo entries, copying search hit strings into an array, and
 * checking whether a file exists. Both public decodeLiteBitmap overloads funnel into one private
 * two-pass decoder, which getContentsImageInfoList uses when it is given a positive width and
 * height. The same method calls isExistsFile to filter rows of kind 1.
 */
package jp.co.welrirel.android.xmdf.app;

import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.xmdf.SearchAllListInfo;

/**
 * 辞書アプリ用ユーティリティクラス
 */
public class DictUtil {

    /**
     * 与えられたBitmapインスタンスのリソースを解放する.
     * @param thumb リソースを解放したいBitmapインスタンス
     */
    public static void releaseBitmap(Bitmap thumb) {
        // A null check lets callers release a bitmap that was never created; after recycle the
        // bitmap must not be drawn again.
        if (thumb != null) {
            thumb.recycle();
        }
    }

    /**
     * 縮小サイズを指定してBitmapを生成する.
     * @param res Resourcesインスタンス
     * @param id リソースID
     * @param maxSizeW 横の最大サイズ
     * @param maxSizeH 縦の最大サイズ
     * @return 生成したBitmap
     */
    public static Bitmap decodeLiteBitmap(Resources res, int id, int maxSizeW, int maxSizeH) {
        // A null byte array makes the private overload decode from the resource instead.
        return decodeLiteBitmap(null, res, id, maxSizeW, maxSizeH);
    }
    
    /**
     * 表示サイズを指定してBitmapを生成する.
     * @param res 画像データ
     * @param maxSizeW 横の最大サイズ
     * @param maxSizeH 縦の最大サイズ
     * @return 生成したBitmap
     */
    public static Bitmap decodeLiteBitmap(byte[] res, int maxSizeW, int maxSizeH) {
        return decodeLiteBitmap(res, null, 0, maxSizeW, maxSizeH);
    }

    /**
     * When both sources are given, the byte array wins; with neither, the result is null, and a
     * failed decode also gives null.
     */
    private static Bitmap decodeLiteBitmap(byte[] res, Resources resId, int id, int maxSizeW, int maxSizeH) {
        Bitmap returnImage = null;

        if (res != null || resId != null) {
            BitmapFactory.Options _option = new BitmapFactory.Options();
            // The bounds-only pass fills outWidth and outHeight without allocating pixels, so the
            // scale can be worked out cheaply.
            _option.inJustDecodeBounds = true;
    
            if(res != null) {
                BitmapFactory.decodeByteArray(res, 0, res.length, _option);
            } else {
                BitmapFactory.decodeResource(resId, id, _option);
            }
    
            // The +1 keeps the factor at least 1; for example, 1000 px wide with max 300 gives
            // 1000/300+1 = 4, about 250 px, and exactly 600 gives 3, or 200 px.
            int _scaleW = _option.outWidth / maxSizeW + 1;
            int _scaleH = _option.outHeight / maxSizeH + 1;
    
            // The larger factor is taken so that both dimensions fall within their limits.
            int _scale = Math.max(_scaleW, _scaleH);
            
            _option.inJustDecodeBounds = false;
            // The decoder may round inSampleSize down to a power of two, so the result can be
            // larger than the traced value.
            _option.inSampleSize = _scale;
            // RGB_565 uses two bytes per pixel and has no alpha.
            _option.inPreferredConfig = Bitmap.Config.RGB_565;

            if(res != null) {
                returnImage = BitmapFactory.decodeByteArray(res, 0, res.length, _option);
            } else {
                returnImage = BitmapFactory.decodeResource(resId, id, _option);
            }
        }

        return returnImage;
    }

    /**
     * Cursorからコンテント画像情報リストを取得する.
     * @param cursor Cursor
     * @param dataPath コンテントデータ保存フォルダ
     * @return コンテント画像情報リスト
     */
    public static List<ImageListAdapter.ImageInfo> getContentsImageInfoList(Cursor cursor, String dataPath) {
        // A width and height of 0 select full-size decoding.
        return getContentsImageInfoList(cursor, dataPath, 0, 0);
    }
    
    /**
     * Cursorからコンテント画像情報リストを取得する.
     * 
     * @param cursor Cursor
     * @param dataPath コンテントデータ保存フォルダ
     * @param w イメージの幅
     * @param h イメージの高さ
     * @return コンテント画像情報リスト(Cursorが空の場合はnull)
     */
    public static List<ImageListAdapter.ImageInfo> getContentsImageInfoList(
            Cursor cursor, String dataPath, int w, int h) {
        List<ImageListAdapter.ImageInfo> imageInfoList = new ArrayList<ImageListAdapter.ImageInfo>();

        int size = cursor.getCount();
        // An empty cursor returns null rather than an empty list, while a cursor whose rows are
        // all skipped returns an empty list.
        if (size <= 0) {
            return null;
        }

        cursor.moveToFirst();
        for (int i = 0; i < size; i = i + 1) {
            int kind = cursor.getInt(cursor.getColumnIndex("kind"));

            byte[] image = cursor.getBlob(cursor.getColumnIndex("icon"));
            Bitmap bitmap;

            // Scaling applies only when both sizes are positive.
            if (w > 0 && h > 0) {
                bitmap = decodeLiteBitmap(image, w, h);
            } else {
                bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
            }

            String name = cursor.getString(cursor.getColumnIndex("name"));
            // The _id text is appended straight to dataPath with no separator, so dataPath must
            // end with one.
            String filename = cursor.getString(cursor.getColumnIndex("_id"));
            // Rows whose icon does not decode are dropped.
            if (bitmap != null) {
                // 種別1はファイルが存在する場合のみ追加する
                if (kind == 1) {
                    if (filename != null && isExistsFile(dataPath + filename)) {
                        imageInfoList.add(new ImageListAdapter.ImageInfo(bitmap, name,
                                filename, kind));
                    }
                } else {
                    imageInfoList.add(new ImageListAdapter.ImageInfo(bitmap, name,
                            filename, kind));
                }
            }
            // The cursor advances for every row, skipped or not, so the loop stays aligned with
            // getCount.
            cursor.moveToNext();
        }

        return imageInfoList;
    }

    /**
     * SearchAllListInfoから結果リストを取得する.
     * @param info SearchAllListInfo
     * @return 結果リスト
     */
    public static String[] getResultString(SearchAllListInfo info) {
        // A null info or zero hits returns null; otherwise slot i holds hit i.
        String[] returnResult = null;

        if (info != null) {
            int _resultcount = info.getHitCount();

            if (_resultcount != 0) {
                returnResult = new String[_resultcount];

                for (int i = 0; i < _resultcount; i = i + 1) {
                    String _str = info.getHitDataResultString(i);
                    returnResult[i] = _str;
                }
            }
        }

        return returnResult;
    }

    /**
     * 引数のファイルパス存在判定.
     * @param _filePath ファイルパス
     * @return ファイルパスの存在判定(存在する=true、存在しない=false)
     */
    public static boolean isExistsFile(String _filePath) {
        File _file = new File(_filePath);
        
        // exists is also true for a directory at that path.
        return _file.exists();
    }

}
