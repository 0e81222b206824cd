/*
 * Shows a grid of wallpaper thumbnails, opens a full preview of the tapped one, and installs it as
 * the system wallpaper when the preview's button is pressed. Image data comes only from streams
 * handed out by the WallpaperViewInterface, so setWallpaperViewInterface and setWallpaperCount
 * must be called before the grid shows items or anything is tapped. An item tap stores mCurrentPos
 * and switches layouts through onChangeView. WallpaperSetTask later reads that same position,
 * scales the image off the UI thread, and returns to the grid. The adapter caches thumbnails in an
 * array guarded by lock, which its optional loader task shares with getView.
 */
package com.selletor.ebook.reader.wallpaper;

import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talbeza.android.util.BitmapUtils;
import com.talbeza.android.util.ImageViewUtil;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.MGDialogManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * 壁紙設定View
 *
 */
public class WallpaperView extends LinearLayout {
    /** 画像バッファ用ロック */
    private final Object lock = new Object();
    /** 壁紙セットタスク */
    private WallpaperSetTask mWallpaperSetTask = null;
    /** 壁紙データ用リスナー */
    private WallpaperViewInterface mWallpaperViewInterface = null;
    /** 壁紙一覧表示領域 */
    private View mWallpaperListLayout;
    /** 壁紙表示領域 */
    private View mWallpaperViewLayout;
    /** 壁紙表示ボタン領域 */
    private View mWallpaperViewButtonLayout;
    /** 壁紙一覧表示 */
    private GridView mWallpaperList;
    /** 壁紙表示 */
    private ImageView mWallpaperView;
    /** 壁紙アダプター */
    private ImageAdapter mWallpaperAdapter;
    /** 表示しているViewのid */
    private int mViewId;
    /** 画面幅 */
    private int mWidth;
    /** 画面縦 */
    private int mHeight;
    /** 現在の位置 */
    private int mCurrentPos;
    /** 画像表示時の最大サイズ */
    private int mImageMaxSize;
    /** アニメーション時間 */
    private static final int ANIMATION_DURATION = 250;
    /** 壁紙横幅 */
    private static final int WALLPAPER_WIDTH = 1200;
    /** 壁紙縦 */
    private static final int WALLPAPER_HEIGHT = 1024;

    /** 壁紙設定ボタンリスナー */
    private final View.OnClickListener mOnClickedListener =
        new View.OnClickListener() {
            // A new task is started only when none is pending; onPostExecute clears
            // mWallpaperSetTask, so taps made while a wallpaper is being set are ignored.
            @Override
            public void onClick(View v) {
                if (mWallpaperSetTask == null) {
                    mWallpaperSetTask = new WallpaperSetTask();
                    mWallpaperSetTask.execute();
                }
            }
        };

    /** リストの選択しリスナー */
    private final AdapterView.OnItemClickListener mOnItemClickListener =
        new AdapterView.OnItemClickListener() {
            // mCurrentPos is also the position WallpaperSetTask reads later, so the button
            // installs whichever wallpaper was last previewed.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 現在の位置の保持
                mCurrentPos = position;
                // 壁紙の取得
                InputStream is = mWallpaperViewInterface.getWallpaperInputStreamAt(mCurrentPos);
                // Two separately opened streams for the same position are passed to
                // BitmapUtils.loadBitmap, limited by the screen width.
                InputStream secondStream = mWallpaperViewInterface.getWallpaperInputStreamAt(mCurrentPos);
                // The preview is shown only when both streams opened; otherwise the view stays on
                // the grid and whichever stream did open is closed here.
                if ((is != null) && (secondStream != null)) {
                    // 壁紙の読み込み
                    Bitmap bmp = BitmapUtils.loadBitmap(is, secondStream, mWidth);
                    mWallpaperView.setImageBitmap(bmp);
                    mWallpaperView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    // 壁紙表示画面に切り替え
                    onChangeView(R.id.wallpaper_view_wallpaper_view_layout);
                } else {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (secondStream != null) {
                        try {
                            secondStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };

    /**
     * 壁紙データ取得IF
     */
    public interface WallpaperViewInterface {
        /**
         * ストリームの取得 <br /><br />
         * 壁紙本体のストリームを返す。
         * @param position 位置
         * @return ストリーム
         */
        public InputStream getWallpaperInputStreamAt(int position);

        /**
         * ストリームの取得 <br /><br />
         * サムネイル本体のストリームを返す。
         * @param position 位置
         * @return ストリーム
         */
        public InputStream getThumbnailInputStreamAt(int position);
    }

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param attrs 属性
     */
    public WallpaperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * コンストラクタ
     */
    public WallpaperView(Context context) {
        super(context);
        initView();
    }

    /** View初期化 */
    private void initView() {
        // レイアウトの初期化とViewの追加
        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflated layout fills this LinearLayout with weight 1, and every findViewById call
        // below depends on it having been added first.
        addView(inflater.inflate(R.layout.wallpaper_view, null),
                new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1f));

        // The screen width bounds the preview decode in onItemClick and sets the grid cell height
        // in getView.
        mWidth = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getWidth();
        mHeight = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
        .getDefaultDisplay().getHeight();
        // The thumbnail decode limit is two thirds of the screen width, e.g. 480 px wide gives
        // 480*2/3 = 320.
        mImageMaxSize = mWidth*2/3;

        mWallpaperListLayout = findViewById(R.id.wallpaper_view_list_layout);
        mWallpaperViewLayout = findViewById(R.id.wallpaper_view_wallpaper_view_layout);
        mWallpaperViewButtonLayout = findViewById(R.id.wallpaper_view_wallpaper_view_button_layout);

        mWallpaperList = (GridView) findViewById(R.id.wallpaper_view_list);
        // Passing false means mLoadTask is never started, so getView loads each thumbnail
        // synchronously the first time it is needed.
        mWallpaperAdapter = new ImageAdapter(getContext(), false);
        mWallpaperList.setAdapter(mWallpaperAdapter);
        mWallpaperList.setOnItemClickListener(mOnItemClickListener);
        // The grid layout is current at start; mViewId is what onKeyDown and onChangeView compare
        // against.
        mViewId = R.id.wallpaper_view_list_layout;

        mWallpaperView = (ImageView) findViewById(R.id.wallpaper_view_wallpaper_view_image);
        Button wallpaperViewButton =
            (Button) findViewById(R.id.wallpaper_view_wallpaper_view_button);
        wallpaperViewButton.setOnClickListener(mOnClickedListener);
   }

    /**
     * 壁紙数の設定
     * @param count 壁紙数
     */
    public void setWallpaperCount(int count) {
        // setCount allocates a fresh cache array, so any thumbnails cached earlier are dropped and
        // reloaded when the grid redraws.
        mWallpaperAdapter.setCount(count);
        mWallpaperAdapter.notifyDataSetChanged();
    }

    /**
     * 壁紙データのリスナ設定
     * @param wallpaperViewInterface 壁紙Interface
     */
    public void setWallpaperViewInterface(WallpaperViewInterface wallpaperViewInterface) {
        // Read without a null check by onItemClick, the adapter's loadBitmap and WallpaperSetTask,
        // so it must be set before the grid draws or anything is clicked.
        mWallpaperViewInterface = wallpaperViewInterface;
    }

    /**
     * Back on key-down while the preview is current returns to the grid and consumes the event;
     * every other key, and Back on the grid, goes to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        switch (event.getAction()) {
        case KeyEvent.ACTION_DOWN:
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (mViewId !=  R.id.wallpaper_view_list_layout) {
                    onChangeView(R.id.wallpaper_view_list_layout);
                    flag = true;
                }
            }
            break;
        }
        if (!flag) {
            // 上記以外のキーイベントはスーパークラスに渡す。
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    @Override
    public void onDetachedFromWindow() {
        // The grid layout, the preview layout and the preview ImageView are handed to
        // ImageViewUtil before the superclass detaches.
        ImageViewUtil.removeAllImageViewImage((ViewGroup)mWallpaperListLayout);
        ImageViewUtil.removeAllImageViewImage((ViewGroup)mWallpaperViewLayout);
        ImageViewUtil.removeImageViewImage(mWallpaperView);
        super.onDetachedFromWindow();
    }

    /**
     * View切り替え
     * @param Id View切り替え
     */
    private void onChangeView(int Id) {
        // Requesting the current layout does nothing, so repeated calls start no duplicate
        // animations.
        if (mViewId != Id) {
            // Going to the preview: the preview fades in over ANIMATION_DURATION while the button
            // panel stays hidden. When the fade ends, the grid is hidden and the panel plays
            // option_panel_enter.
            if (Id == R.id.wallpaper_view_wallpaper_view_layout) {
                // 壁紙一覧表示から壁紙表示画面に切り替え
                Animation anime = new AlphaAnimation(0, 1);
                anime.setDuration(ANIMATION_DURATION);
                anime.setAnimationListener(new Animation.AnimationListener(){
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mWallpaperViewButtonLayout.setVisibility(View.INVISIBLE);
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) { }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mWallpaperListLayout.setVisibility(View.INVISIBLE);
                        mWallpaperViewButtonLayout.setVisibility(View.VISIBLE);
                        Animation anime = AnimationUtils.loadAnimation(
                                getContext(), R.anim.option_panel_enter);
                        mWallpaperViewButtonLayout.startAnimation(anime);
                    }
                });
                mWallpaperViewLayout.setVisibility(View.VISIBLE);
                mWallpaperViewLayout.startAnimation(anime);
                // Here mViewId changes as soon as the fade starts, whereas the return branch
                // changes it only after the panel's exit animation ends.
                mViewId = R.id.wallpaper_view_wallpaper_view_layout;
            } else {
                // 壁紙表示画面から壁紙一覧表示へ切り替え
                Animation anime =
                    AnimationUtils.loadAnimation(getContext(), R.anim.option_panel_exit);
                // Going back: the button panel plays option_panel_exit first. At its end the grid
                // is made visible and the preview fades out, and the preview is made invisible
                // only once that fade finishes.
                anime.setAnimationListener(new Animation.AnimationListener(){
                    @Override
                    public void onAnimationStart(Animation animation) { }
                    @Override
                    public void onAnimationRepeat(Animation animation) { }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mWallpaperViewButtonLayout.setVisibility(View.INVISIBLE);
                        Animation anime = new AlphaAnimation(1, 0);
                        anime.setDuration(ANIMATION_DURATION);
                        anime.setAnimationListener(new Animation.AnimationListener(){
                            @Override
                            public void onAnimationStart(Animation animation) { }
                            @Override
                            public void onAnimationRepeat(Animation animation) { }
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                mWallpaperViewLayout.setVisibility(View.INVISIBLE);
                            }
                        });
                        mWallpaperListLayout.setVisibility(View.VISIBLE);
                        mWallpaperViewLayout.startAnimation(anime);
                        mViewId = R.id.wallpaper_view_list_layout;
                    }
                });
                mWallpaperViewButtonLayout.startAnimation(anime);
            }
        }
    }

    /** 壁紙セットタスク */
    private class WallpaperSetTask extends AsyncTask<Void, Void, Long> {
        /**
         * The spinner dialog cannot be cancelled and stays up from onPreExecute until
         * onPostExecute dismisses it.
         */
        private ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            mProgressDialog = MGDialogManager.createProgressDialog(getContext());
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(getContext().getString(R.string.wallpaper_setting_progress));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
         */
        @Override
        protected Long doInBackground(Void... params) {
            // Returns 0 on success and -1 for any failure (missing stream, close error, failed
            // decode, IOException from setBitmap, or OutOfMemoryError); onPostExecute treats any
            // nonzero value as failure.
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(getContext());
            InputStream is = mWallpaperViewInterface.getWallpaperInputStreamAt(mCurrentPos);
            if (is == null) {
                return (long)-1;
            }
            System.gc();
            // If the wallpaper manager reports no positive desired size, the target becomes twice
            // the display width by the display height, e.g. a 480x800 display gives 960x800.
            int wallpaper_width = wallpaperManager.getDesiredMinimumWidth();
            int wallpaper_height = wallpaperManager.getDesiredMinimumHeight();
            if (wallpaper_height <= 0  ||  wallpaper_width <= 0) {
                WindowManager wm = (WindowManager)getContext()
                    .getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                wallpaper_height = display.getHeight();
                wallpaper_width = display.getWidth() * 2;
            }

            // The first pass reads only the image dimensions, without scaling for density, so no
            // pixel memory is allocated.
            BitmapFactory.Options optionGetBounds = new BitmapFactory.Options();
            // 画像データを取得して画像の属性取得のみ
            optionGetBounds.inJustDecodeBounds = true;
            optionGetBounds.inScaled = false;
            BitmapFactory.decodeStream(is, null, optionGetBounds);
            // 画像ストリームを閉じてストリームを再取得する。
            try {
                // The bounds pass has already consumed this stream, so a new stream is requested
                // below for the real decode.
                is.close();
            } catch (IOException e1) {
                e1.printStackTrace();
                return (long)-1;
            }
            // 画像属性の展開
            int base_width = optionGetBounds.outWidth;
            int base_height = optionGetBounds.outHeight;

            try {
                // 画像データを取得して展開
                BitmapFactory.Options optionImgDecode = new BitmapFactory.Options();
                optionImgDecode.inScaled = false;
                // RGB_565 uses two bytes per pixel, which halves memory compared with ARGB_8888
                // for the full-size decode and the target bitmap.
                optionImgDecode.inPreferredConfig = Bitmap.Config.RGB_565;

                Bitmap bmp;
                // When the source already matches the target size exactly, it is decoded and used
                // directly with no extra canvas bitmap.
                if (base_width == wallpaper_width  &&  base_height == wallpaper_height) {
                    // サイズ合致しているのでそのまま読み込み
                    is = mWallpaperViewInterface.getWallpaperInputStreamAt(mCurrentPos);
                    if (is == null) {
                        return (long)-1;
                    }
                    bmp = BitmapFactory.decodeStream(is, null, optionImgDecode);
                    closeStream(is);
                    if (bmp == null) {
                        return (long)-1;
                    }
                } else {
                    is = mWallpaperViewInterface.getWallpaperInputStreamAt(mCurrentPos);
                    if (is == null) {
                        return (long)-1;
                    }
                    Bitmap baseBmp =
                        BitmapFactory.decodeStream(is, null, optionImgDecode);
                    closeStream(is);
                    if (baseBmp == null) {
                        return (long)-1;
                    }
                    // 該当する壁紙サイズのbitmap作成
                    bmp = Bitmap.createBitmap(wallpaper_width, wallpaper_height, Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas();
                    canvas.setBitmap(bmp);
                    canvas.drawColor(0);
                    Rect src = new Rect(0, 0, 0, 0);
                    Rect dst = new Rect(0, 0, 0, 0);
                    // FIT_END fills the whole target and crops the centre of the source to the
                    // target's aspect ratio, so no border is left.
                    caluculateWallpaperSize(
                            wallpaper_width, wallpaper_height, base_width, base_height, src, dst,
                            FIT_TYPE.FIT_END);
                    Paint p = new Paint();
                    p.setFilterBitmap(true);
                    canvas.drawBitmap(baseBmp, src, dst, p);
                    // The full-size source is recycled right after drawing, so only the target
                    // bitmap is held while the wallpaper manager reads it.
                    baseBmp.recycle();
                }

                try {
                    // 壁紙設定
                    wallpaperManager.setBitmap(bmp);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    return (long)-1;
                }
                finally {
                    // The target bitmap is recycled whether setBitmap succeeds or throws
                    // IOException.
                    bmp.recycle();
                }
            } catch (OutOfMemoryError e) {
                System.gc();
                e.printStackTrace();
                return (long)-1;
            }
            return (long)0;
        }

        /** ストリームを閉じる */
        private void closeStream(InputStream stream) {
            // IOExceptions on close are only printed, so a failed close does not change the task's
            // result.
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * 壁紙サイズに切り取るように算出
         * @param out_src 読み込み元
         * @param out_dst 書き込み先
         * @param wallpaper_width 壁紙の横幅
         * @param wallpaper_height 壁紙の縦幅
         * @param base_width リソース幅
         * @param base_height リソース縦幅
         * @param type 切り取り/表示タイプ
         */
        private void caluculateWallpaperSize(
                int wallpaper_width, int wallpaper_height, int base_width, int base_height,
                Rect out_src, Rect out_dst, FIT_TYPE type) {
            // 縦横比計算
            float wallpaper_as = (float)wallpaper_height/(float)wallpaper_width;
            // Aspect ratios are height divided by width, e.g. 800/960 ≈ 0.833 for a 960x800
            // wallpaper. Comparing them decides which axis gets cropped or letterboxed.
            float base_as = (float)base_height/(float)base_width;
            int last_w, last_h, start_w, start_h;
            // FIT_START draws the whole source into a centred destination scaled to fit. For
            // example, a 600x800 source on a 960x800 target gives ratio 1 and half_width 300, so
            // the destination spans x 180 to 780 across the full height.
            if (type == FIT_TYPE.FIT_START) {
                // 左上から表示するように調整
                out_src.top = 0;
                out_src.left = 0;
                out_src.bottom = base_height;
                out_src.right = base_width;
                if (wallpaper_as < base_as) {
                    // 左右切り取り
                    float retio = (float)wallpaper_height/(float)base_height;
                    int half_width = (int) (((float)base_width * retio)/2.0f);
                    start_w = wallpaper_width/2- half_width;
                    last_w = wallpaper_width/2+ half_width;
                    start_h = 0;
                    last_h = wallpaper_height;
                } else {
                    // 上下切り取り
                    float retio = (float)wallpaper_width/(float)base_width;
                    int half_height = (int) (((float)base_height * retio)/2.0f);
                    start_w = 0;
                    last_w = wallpaper_width;
                    start_h = wallpaper_height/2- half_height;
                    last_h = wallpaper_height/2+ half_height;
                }
                out_dst.top = start_h;
                out_dst.left = start_w;
                out_dst.bottom = last_h;
                out_dst.right = last_w;
            } else {
                // FIT_END draws into the whole target and crops the source around its centre; the
                // scale ratio maps target half-sizes back into source pixels.
                out_dst.top = 0;
                out_dst.left = 0;
                out_dst.bottom = wallpaper_height;
                out_dst.right = wallpaper_width;
                if (wallpaper_as > base_as) {
                    // 左右切り取り
                    float retio = (float)wallpaper_height/(float)base_height;
                    int half_width = (int) (((float)base_width * retio)/2.0f);
                    // Example: a 1200x800 source on a 960x800 target has ratio 1.0 and half_width
                    // 600, so the source spans x from (600-480)/1 = 120 to (480+600)/1 = 1080,
                    // which is 960 px wide.
                    start_w = (int) ((half_width- wallpaper_width/2)/retio);
                    last_w = (int) ((wallpaper_width/2+ half_width)/retio);
                    start_h = 0;
                    last_h = base_height;
                } else {
                    // 上下切り取り
                    float retio = (float)wallpaper_width/(float)base_width;
                    int half_height = (int) (((float)base_height * retio)/2.0f);
                    start_w = 0;
                    last_w = base_width;
                    // Example: a 600x800 source on a 960x800 target has ratio 1.6 and half_height
                    // 640, so the source spans y from (640-400)/1.6 = 150 to (400+640)/1.6 = 650.
                    // That 500 px band scales back up to 800.
                    start_h = (int) ((half_height- wallpaper_height/2)/retio);
                    last_h =  (int) ((wallpaper_height/2+ half_height)/retio);
                }
                out_src.top = start_h;
                out_src.left = start_w;
                out_src.bottom = last_h;
                out_src.right = last_w;
            }
        }

        @Override
        protected void onPostExecute(Long result) {
            // 設定終了
            mProgressDialog.dismiss();
            // Whatever the result, the view returns to the grid before a success or failure toast
            // is shown.
            onChangeView(R.id.wallpaper_view_list_layout);
            if (result.longValue() != 0) {
                Toast.makeText(getContext(), R.string.wallpaper_setting_done_fail, Toast.LENGTH_SHORT)
                    .show();
            } else {
                Toast.makeText(getContext(), R.string.wallpaper_setting_done_success, Toast.LENGTH_SHORT)
                    .show();
            }
            // Clearing the field lets the next button press start a new task.
            mWallpaperSetTask = null;
        }
    }

    /** 切り取り/表示タイプ */
    enum FIT_TYPE {
        /** 開始位置 */
        FIT_START,
        /** 終了位置 */
        FIT_END
    }

    /** ImageAdapter */
    private class ImageAdapter extends BaseAdapter {
        /** 壁紙数 */
        private int mWallpaperNum = 0;
        /** bitmap cache */
        private Bitmap[] mBitmapCache;
        /** Load Task */
        AsyncTask<Void, Void, Long> mLoadTask = new AsyncTask<Void, Void, Long>(){
            // Loads thumbnails one by one in position order, storing each under lock. It publishes
            // progress after every position, so the grid redraws as thumbnails arrive; a null load
            // leaves the loading image in place.
            @Override
            protected Long doInBackground(Void... params) {
                for (int pos = 0; pos < mWallpaperNum; pos++) {
                    Bitmap bmp = loadBitmap(pos);
                    if (bmp != null) {
                        synchronized (lock) {
                            mBitmapCache[pos] = bmp;
                        }
                    }
                    publishProgress();
                }
                return (long) 0;
            }

            @Override
            protected void onProgressUpdate(Void... params) {
                mWallpaperAdapter.notifyDataSetChanged();
            }

            @Override
            protected void onPostExecute(Long result) {
                mWallpaperAdapter.notifyDataSetChanged();
            }

        };
        /** コンテキスト */
        private final Context mContext;
        /** レイアウトインフレータ */
        private final LayoutInflater mInflater;
        /** サムネイル画像を非同期で読み取るかのタグ */
        private final boolean mIsAsync;

        /**
         * コンストラクタ
         * @param context コンテキスト
         * @param loadAsync 非同期読み込みの有無
         */
        public ImageAdapter(Context context, boolean loadAsync) {
            mContext = context;
            mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mIsAsync = loadAsync;
            // With loadAsync true, the loader starts immediately using whatever mWallpaperNum and
            // mBitmapCache hold at that moment.
            if (loadAsync) {
                mLoadTask.execute();
            }
        }

        /** 壁紙数の設定 */
        public void setCount(int count) {
            mWallpaperNum = count;
            // Every slot starts null, which getView treats as not yet loaded.
            mBitmapCache = new Bitmap[mWallpaperNum];
        }

        @Override
        public int getCount() {
            return mWallpaperNum;
        }

        @Override
        public Object getItem(int position) {
            // No item object is exposed; item clicks work from the position alone.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ImageView image;
            // A newly inflated cell gets a fixed height; a recycled convertView keeps the layout
            // it already has.
            if(view == null) {
                view = mInflater.inflate(R.layout.wallpaper_item, null);
                // The cell height is a third of the screen width scaled by 0.85333335, e.g. 480 px
                // gives (480/3)*0.85333335 = 136 after truncation.
                int height = (int)((float)(mWidth/3)*0.85333335f);
                view.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, height));
                image = (ImageView)view.findViewById(R.id.wallpaper_item_img);
            } else {
                image = (ImageView)view.findViewById(R.id.wallpaper_item_img);
            }

            Bitmap basebmp;
            synchronized (lock) {
                basebmp = mBitmapCache[position];
            }
            // In async mode an unloaded slot shows the loading drawable stretched to the cell
            // until the loader fills it.
            if (basebmp == null && mIsAsync) {
                image.setScaleType(ImageView.ScaleType.FIT_XY);
                image.setImageResource(R.drawable.loading);
            } else {
                // In synchronous mode a missing thumbnail is loaded and cached under lock, so each
                // position is decoded once unless the load returns null.
                if (basebmp == null) {
                    synchronized (lock) {
                        mBitmapCache[position] = loadBitmap(position);
                        basebmp = mBitmapCache[position];
                    }
                }
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setImageBitmap(basebmp);
            }
            return view;
        }

        private Bitmap loadBitmap(int pos){
            // Like onItemClick, this opens two streams for the same position and passes both to
            // BitmapUtils.loadBitmap with the thumbnail size limit. If either is missing, it
            // closes the other and returns null.
            InputStream is = mWallpaperViewInterface.getThumbnailInputStreamAt(pos);
            InputStream secondStream = mWallpaperViewInterface.getThumbnailInputStreamAt(pos);
            if ((is != null) && (secondStream != null)) {
                Bitmap bitmap = BitmapUtils.loadBitmap(is, secondStream, mImageMaxSize);
                return bitmap;
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (secondStream != null) {
                try {
                    secondStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }
}
