/*
 * Acts as a process-wide store for reader settings, keyed by string resource IDs, and tells
 * registered observers which key changed. init must run before getInstance, and it builds the
 * instance in a fixed order. The constructor loads the saved CustomConfig, chooses a file mode
 * from its font path and fills the FontSetting lists. It then copies the saved values into the
 * shared Config, reads the download target and per-key defaults, and finds the selected indices.
 * setPreferenceValue and getPreferenceValue convert between UI values and stored values, and hand
 * unhandled keys to CustomPreferenceManager. commit writes the Config, the FontSetting, the
 * SharedPreferences entry and the custom manager to storage.
 */
package com.selletor.ebook.reader.preference;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.talbeza.android.ibunko.BookColorInfo;
import com.talbeza.android.ibunko.BookFontInfo;
import com.talbeza.android.ibunko.BookInfo;
import com.talbeza.android.ibunko.Config;
import com.talbeza.android.ibunko.ConvertColorTbl;
import com.talbeza.android.ibunko.CustomConfig;
import com.talbeza.android.ibunko.FontSetting;
import com.talbeza.android.ibunko.ReaderSettingsDlg;
import com.talbeza.android.util.ScreenUtils;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.viewer.ibunko.ReaderActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;

public class PublisPreferenceManager extends Observable {

    private static final String DEBUG_TAG = "PUBLIS";

    private static PublisPreferenceManager mInstance = null;

    /**
     * Replaces any earlier instance on every call. Because `new` never yields null, this returns
     * true whenever it returns at all; a missing font or size resource makes the constructor throw
     * instead.
     */
    public static boolean init(Context context) {
        mInstance = new PublisPreferenceManager(context);
        return mInstance != null;
    }

    /**
     * Throws IllegalStateException until init has built the instance.
     */
    public static PublisPreferenceManager getInstance() {
        if (mInstance == null) {
            throw new IllegalStateException("PublisPrefenceManager is not initialized");
        }
        return mInstance;
    }

    private final Context mContext;
    private FontSetting mFontSetting;
    private CustomConfig mSysCfg;
    /**
     * A weak reference lets the book be collected while this singleton outlives it, so callers
     * must expect get() to return null.
     */
    private WeakReference<BookInfo> mBookInfo;

    private final Config mConfig;
    /**
     * File mode whose font and size lists are loaded in mFontSetting; switchFontInfo compares
     * against it to skip reloading.
     */
    private BookInfo.FileMode mLastFileMode;
    /**
     * Set by setFontSize, setFont, setTextDirection and setFontColor with a positive position;
     * commit saves mFontSetting only when it is true.
     */
    private boolean mSaveFontSetting;
    /**
     * Held in memory and written to SharedPreferences only by commit.
     */
    private int mDownloadTarget;

    /**
     * Default value for each preference key, filled by setInitializeValue and used both as the
     * fallback for Config reads and as the target of a reset.
     */
    private HashMap<Integer, Integer> mInitValue;

    private ReaderActivity mReaderActivity;
    private Window mWindow;

    private final CustomPreferenceManager mCustomPrefManager;

    /**
     * Both EPUB modes share the EPUB font setting, and every other mode falls back to the AOZORA
     * one.
     */
    private void setFontSetting(BookInfo.FileMode filemode) {
        if (filemode == BookInfo.FileMode.FILEMODE_EPUB
                || filemode == BookInfo.FileMode.FILEMODE_EPUB_EACH_ENC) {
            mFontSetting = new FontSetting(mContext, BookInfo.FileMode.FILEMODE_EPUB);
        } else {
            mFontSetting = new FontSetting(mContext, BookInfo.FileMode.FILEMODE_AOZORA);
        }
    }

    /**
     * Needs mFontSetting and its size list already loaded, because the default size is read from
     * that list.
     */
    private void setDefaultFontValue(BookInfo.FileMode filemode) {
        if (mSysCfg == null || mConfig == null) {
            return;
        }
        mConfig.PBool("usedefaultcolor", true);
        if (filemode == BookInfo.FileMode.FILEMODE_EPUB
                || filemode == BookInfo.FileMode.FILEMODE_EPUB_EACH_ENC) {
            mSysCfg.setDefaultValue(mContext, BookInfo.FileMode.FILEMODE_EPUB);
        } else {
            mSysCfg.setDefaultValue(mContext, BookInfo.FileMode.FILEMODE_AOZORA);
        }
        mConfig.iput("syscfg", mSysCfg);

        // Index 2 of the size list serves as the default size, so the list needs at least three
        // entries or get throws.
        int defaultFontSize = convertFontSizeByFileMode(
                mFontSetting.getFontSizeArray().get(2),
                filemode);
        mSysCfg.setFontSize(defaultFontSize, BookInfo.getFontUnitType(filemode));
    }

    /**
     * Does nothing when the mode matches the loaded one. Otherwise it replaces the font list and
     * applies the currently selected font's path, then replaces the size list and applies the
     * selected size converted for the new mode. The selected indices kept in mFontSetting must be
     * valid positions in the new lists.
     */
    public void switchFontInfo(BookInfo.FileMode filemode) {
        if (filemode != mLastFileMode) {
            setFontNameAndPathArray(filemode);
            int fontpos = mFontSetting.getSelectedFontIndex();
            String path = mFontSetting.getFontInfoArray().get(fontpos).getFontPath();

            mConfig.PString("fontname", path);
            mSysCfg.setFontPath(path);

            setFontSizeArray(filemode);
            int sizepos = mFontSetting.getSelectedFontSizeIndex();
            int size = convertFontSizeByFileMode(
                    mFontSetting.getFontSizeArray().get(sizepos),
                    filemode);

            mSysCfg.setFontSize(size, BookInfo.getFontUnitType(filemode));
            mLastFileMode = filemode;
        }
    }

    /**
     * Parses each resource string with Float.valueOf, so a non-numeric entry throws
     * NumberFormatException, and an empty resource throws IndexOutOfBoundsException.
     */
    private void setFontSizeArray(BookInfo.FileMode filemode) {
        ArrayList<Float> sizeArrList = new ArrayList<Float>();
        String[] sizeArr = getFontSizeSettingStringArray(filemode);

        for (String size : sizeArr) {
            sizeArrList.add(Float.valueOf(size));
        }

        if (sizeArrList.size() > 0) {
            mFontSetting.setFontSizeArray(sizeArrList);
        } else {
            throw new IndexOutOfBoundsException(
                    "PublisPreferenceManager#setFontSizeArray inappropriate index number");
        }
    }

    /**
     * Chooses a size list by the screen diagonal in inches. Example: 1080x1920 at 480 dpi gives
     * sqrt(2.25² + 4²) ≈ 4.59, so the smartphone array is used; 1200x1920 at 240 dpi gives sqrt(5²
     * + 8²) ≈ 9.43, so the tablet array is used. The 10-inch and 7-inch branches pick the same
     * resource.
     */
    private String[] getFontSizeSettingStringArray(BookInfo.FileMode filemode) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay()
                .getMetrics(outMetrics);
        // Dividing the int pixel count by the float dpi is done in floating point, so fractional
        // inches are kept.
        double inch = Math.sqrt(Math.pow(outMetrics.widthPixels / outMetrics.xdpi, 2)
                + Math.pow(outMetrics.heightPixels / outMetrics.ydpi, 2));
        int resId;
        if (filemode == BookInfo.FileMode.FILEMODE_EPUB
                || filemode == BookInfo.FileMode.FILEMODE_EPUB_EACH_ENC) {
            if (inch >= 10.0) { //tablet 10-inch
                resId = R.array.tablet_epub_fontsize_setting;
            } else if (inch >= 6.8) { //tablet 7-inch
                resId = R.array.tablet_epub_fontsize_setting;
            } else { //smartphone
                resId = R.array.epub_fontsize_setting;
            }
        } else {
            if (inch >= 10.0) { //tablet 10-inch
                resId = R.array.tablet_fontsize_setting;
            } else if (inch >= 6.8) { //tablet 7-inch
                resId = R.array.tablet_fontsize_setting;
            } else { //smartphone
                resId = R.array.default_fontsize_setting;
            }
        }
        return mContext.getResources().getStringArray(resId);
    }

    /**
     * Pairs names and paths by position, with the count taken from the names array, so the paths
     * array must be at least as long. If either array is null, the list stays empty and the method
     * throws.
     */
    private void setFontNameAndPathArray(BookInfo.FileMode filemode) {
        ArrayList<BookFontInfo> fontInfoList = new ArrayList<BookFontInfo>();
        Resources res = mContext.getResources();
        String[] fontNames = FontSetting.getFontList(res, filemode);
        String[] fontPaths = FontSetting.getFontPaths(res, filemode);

        if (fontNames != null && fontPaths != null) {
            int count = fontNames.length;
            for (int i = 0; i < count; ++i) {
                BookFontInfo fontInfo = new BookFontInfo(fontNames[i], fontPaths[i]);
                fontInfoList.add(fontInfo);
            }
        }

        if (fontInfoList.size() > 0) {
            mFontSetting.setFontInfoArray(fontInfoList);
        } else {
            throw new IndexOutOfBoundsException(
                    "PublisPreferenceManager#setFontInfoArray inappropriate index number");
        }
    }

    /**
     * The order matters. mSysCfg must be read before getInitialFileMode, and mFontSetting must
     * exist before its lists are filled. The size list must be loaded before setDefaultFontValue
     * reads index 2, and Config must hold the copied values before initFontSelectionIndex reads
     * them.
     */
    PublisPreferenceManager(Context context) {
        mContext = context;
        mSaveFontSetting = false;
        mBookInfo = null;

        mConfig = Config.getInstance();
        // A null result means no saved system config, in which case a fresh CustomConfig gets the
        // mode's defaults below.
        mSysCfg = (CustomConfig) mConfig.iget("syscfg", null);

        mLastFileMode = getInitialFileMode();

        setFontSetting(mLastFileMode);
        setFontSizeArray(mLastFileMode);
        setFontNameAndPathArray(mLastFileMode);

        if (mSysCfg == null) {
            mSysCfg = new CustomConfig();
            setDefaultFontValue(mLastFileMode);
        }

        initConfigParam(mConfig, mSysCfg);

        // The same string works as both the SharedPreferences file name and its entry key; the
        // integer resource supplies the value when nothing is saved.
        final String downloadTargetKey = context.getString(R.string.setting_key_download_target);
        SharedPreferences pref = context.getSharedPreferences(
                downloadTargetKey, Context.MODE_PRIVATE);
        mDownloadTarget = pref.getInt(downloadTargetKey,
                context.getResources().getInteger(R.integer.contents_storage_initial));

        initFontSelectionIndex();

        setInitializeValue(context);

        mCustomPrefManager = new CustomPreferenceManager(context);
    }

    /**
     * Returns EPUB only when a saved config exists and its font path equals one of the EPUB font
     * paths. In every other case, including a null path, it returns AOZORA.
     */
    private BookInfo.FileMode getInitialFileMode() {
        BookInfo.FileMode filemode = BookInfo.FileMode.FILEMODE_AOZORA;
        if (mSysCfg != null) {
            Resources res = mContext.getResources();
            String[] fontPaths = FontSetting.getFontPaths(res, BookInfo.FileMode.FILEMODE_EPUB);
            String prevFontPath = mSysCfg.getFontPath();
            if (fontPaths != null && prevFontPath != null) {
                int count = fontPaths.length;
                for (int i = 0; i < count; ++i) {
                    if (fontPaths[i].equals(prevFontPath)) {
                        filemode = BookInfo.FileMode.FILEMODE_EPUB;
                        break;
                    }
                }
            }
        }
        return filemode;
    }

    /**
     * Reads two parallel typed arrays: the order array gives each preference key and the value
     * array holds its default at the same index. Entries with no key resource (-1) are skipped.
     */
    private void setInitializeValue(Context context) {
        TypedArray aryInitValue      = context.getResources().obtainTypedArray(
                R.array.preference_initvalue_array);
        TypedArray aryInitValueOrder = context.getResources().obtainTypedArray(
                R.array.preference_initvalue_order_array);

        if (aryInitValue == null || aryInitValueOrder == null) {
            throw new Resources.NotFoundException(
                    "The value to initialize preference is missing.");
        }

        mInitValue = new HashMap<Integer, Integer>();
        int numValue = aryInitValueOrder.length();

        for (int i = 0; i < numValue; i++) {
            int prefkey = aryInitValueOrder.getResourceId(i, -1);
            if (prefkey != -1) {
                // For these two keys the default is the resource ID of the value item, not an
                // integer.
                if (prefkey == R.string.setting_key_pagedirection_by_tap
                        || prefkey == R.string.setting_key_page_animation) {
                    mInitValue.put(prefkey, aryInitValue.getResourceId(i, -1));
                } else if (prefkey == R.string.setting_key_novel_tap_page_move_area) {
                    // Tap-area defaults depend on screen width, so they are computed at runtime
                    // instead of read from the array.
                    mInitValue.put(prefkey, computeDefaultValueOfTapArea());
                } else if (prefkey == R.string.setting_key_comic_tap_page_move_area) {
                    mInitValue.put(prefkey, computeDefaultValueOfTapArea());
                } else {
                    // A missing integer at this index is stored as -1.
                    mInitValue.put(prefkey, aryInitValue.getInteger(i, -1));
                }
            }
        }
        // Typed arrays are recycled once read; they must not be used after this.
        aryInitValue.recycle();
        aryInitValueOrder.recycle();
    }

    /**
     * Copies the system config into the named Config entries, so later Config reads and the
     * selection lookups see the saved values.
     */
    private void initConfigParam(Config config, CustomConfig customConfig) {
        config.PString("fontname", customConfig.getFontPath());
        config.PFloat("fontsize", customConfig.getRawFontSize());
        config.PInt("colorfore", customConfig.getForeColor());
        config.PInt("colorback", customConfig.getBackColor());
        config.PInt("background", customConfig.getBackground());
        config.PInt("background_index", customConfig.getBackgroundIdx());
        config.PString("bgfile", customConfig.getBackgroundFile());
    }

    /**
     * Restores three selections. The font index is the first entry whose path equals the saved
     * path; with no match the index stays unchanged.
     */
    private void initFontSelectionIndex() {
        ArrayList<BookFontInfo> fontInfoArray = mFontSetting.getFontInfoArray();
        for (int i = 0; i < fontInfoArray.size(); i++) {
            BookFontInfo info = fontInfoArray.get(i);
            if (info.getFontPath().equals(mSysCfg.getFontPath())) {
                mFontSetting.setSelectedFontIndex(i);
                break;
            }
        }

        // The first color entry supplies the fallback fore and back colors when Config has none.
        BookColorInfo initialBookColor = mFontSetting.getColorInfoArray().get(0);

        int colorFore = mConfig.GInt("colorfore",
                ConvertColorTbl.convertTo256Color(initialBookColor.mFore));
        int colorBack = mConfig.GInt("colorback",
                ConvertColorTbl.convertTo256Color(initialBookColor.mBack));

        // Both colors are compared after conversion to 256-color values. With no matching pair,
        // index 0 is selected.
        int num = mFontSetting.getColorInfoArray().size();
        int selectedColorIndex = 0;
        for (int i = 0; i < num; i++) {
            BookColorInfo bookColor = mFontSetting.getColorInfoArray().get(i);
            if (colorFore == ConvertColorTbl.convertTo256Color(bookColor.mFore)
                    && colorBack == ConvertColorTbl.convertTo256Color(bookColor.mBack)) {
                selectedColorIndex = i;
                break;
            }
        }
        mFontSetting.setSelectedColorIndex(selectedColorIndex);

        ArrayList<Float> aryFontSize = mFontSetting.getFontSizeArray();
        // Each list size is converted to stored units before comparison with the Config value. For
        // example, an EPUB size that converts to 150 matches a stored 150.0. With no match, the
        // size index stays unchanged.
        float currentFontSize = mConfig.GFloat("fontsize", aryFontSize.get(2));
        for (int i = 0; i < aryFontSize.size(); i++) {
            float size = convertFontSizeByFileMode(
                    aryFontSize.get(i),
                    mLastFileMode);
            if (size == currentFontSize) {
                mFontSetting.setSelectedFontSizeIndex(i);
                break;
            }
        }
    }

    /**
     * Set a BookInfo to be used for specifying page direction of the current book.
     * When the user changes the page direction in settings, its value in BookInfo will also be
     * updated.
     * @param bookinfo A BookInfo object to be updated in tandem with the preference.
     */
    public void setBookInfo(BookInfo bookinfo) {
        // A null argument is ignored, so the previously set book stays attached.
        if (bookinfo != null) {
            mBookInfo = new WeakReference<BookInfo>(bookinfo);
        }
    }

    /**
     * Returns null when no book is set or the referenced book has been collected.
     */
    public BookInfo getBookInfo() {
        return mBookInfo != null ? mBookInfo.get() : null;
    }

    /**
     * Drops the reference entirely, so setTextDirection stops updating any book.
     */
    public void clearBookInfo() {
        if (mBookInfo != null) {
            mBookInfo.clear();
        }
        mBookInfo = null;
    }

    /**
     * Keeps the activity only if it is a ReaderActivity; otherwise clears it.
     * @param activity The activity to keep.
     */
    public void setReaderActivity(Activity activity) {
        if (activity instanceof ReaderActivity) {
            mReaderActivity = (ReaderActivity) activity;
        } else {
            mReaderActivity = null;
        }
    }

    /**
     * Set window to be used for specifying brightness of the current book.
     * When the user changes the brightness in settings, its value in Window will also be
     * updated.
     * @param win Window object to be updated in tandem with the preference.
     */
    public void setWindow(Window win){
        mWindow = win;
    }

    /**
     * Resets every key listed in the order resource; entries of -1 are filtered out by the
     * positive-key check in initPreferenceValue.
     */
    public void initAllPreferenceValue() {
        TypedArray aryInitValueOrder = mContext.getResources().obtainTypedArray(
                                           R.array.preference_initvalue_order_array);
        int numValue = aryInitValueOrder.length();
        for (int i = 0; i < numValue; i++) {
            initPreferenceValue(aryInitValueOrder.getResourceId(i, -1));
        }
        aryInitValueOrder.recycle();
    }

    /**
     * Initialize the value of the given preference in case it's necessary.
     * @param prefkey ID of the String for preference key.
     */
    public void initPreferenceValue(int prefkey) {
        // The key must be in mInitValue, and its current value must print as an integer, or this
        // throws. Only a value that differs from its default is rewritten and announced.
        if (0 < prefkey) {
            Object val = getPreferenceValue(prefkey);
            if (Integer.parseInt(val.toString())
                    != mInitValue.get(prefkey).intValue()) {
                if (prefkey == R.string.setting_key_line_space) {
                    // Subtracts 10 because setPreferenceValue adds 10 before storing, so "lsratio"
                    // ends up equal to the default.
                    setPreferenceValue(prefkey, mInitValue.get(prefkey).intValue() - 10);
                } else {
                    setPreferenceValue(prefkey, mInitValue.get(prefkey));
                }

                // Notify to observers that value has been changed
                setChanged();
                notifyObservers(prefkey);
                clearChanged();
            }
        }
    }

    /**
     * Compute default width for tap area from screen size.
     */
    public int computeDefaultValueOfTapArea() {
        // Example: a portrait width of 1080 px gives a default of 324 px.
        return (int)(ScreenUtils.getScreenWidthPortrait(mContext) * 0.3f);
    }

    /**
     * Compute maximum width for tap area from screen size.
     */
    public int computeMaxValueOfTapArea() {
        // Example: a portrait width of 1080 px gives a maximum of 540 px.
        return (int)(ScreenUtils.getScreenWidthPortrait(mContext) * 0.5f);
    }

    /**
     * Compute the top value for the range of tap area from the screen size.
     */
    public int computeTapAreaTop() {
        // Example: a portrait width of 1080 px gives 432 px.
        return (int)(ScreenUtils.getScreenWidthPortrait(mContext) * 0.4f);
    }

    /**
     * Set value to given preference.
     * @param key The key to manage preference as human readable format
     *            (value is the ID defined by resource file).
     * @param value Object for setting.
     */
    public void setPreferenceValue(int key, Object value) {
        // The value must be a String or an Integer; any other type makes the cast below throw
        // ClassCastException. Each handled key is written to its Config entry, and the key is then
        // sent to observers.
        String valString     = null;
        int    valInteger    = -1;
        int    prefKey       = -1;
        if (value instanceof String) {
                // With a String value, valInteger stays -1, which sends a background change down
                // the image-file branch.
                valString = (String)value;
        } else {
            valInteger = ((Integer)value).intValue();
        }

        switch(key) {
            case R.string.setting_key_download_target:
                mDownloadTarget = valInteger;
                prefKey = R.string.setting_key_download_target;
                break;

            case R.string.setting_key_binding:
                mConfig.PInt("binding", valInteger);
                prefKey = R.string.setting_key_binding;
                break;

            case R.string.setting_key_slide_speed:
                mConfig.PInt("slideanimspeed", valInteger);
                prefKey = R.string.setting_key_slide_speed;
                break;

            // Brightness also applies to the attached window right away. prefKey stays -1, so no
            // observer is notified.
            case R.string.setting_key_novel_brightness:
                mConfig.PInt("nobel_brightness", valInteger);
                tryBrightnessChanging(valInteger);
                break;

            case R.string.setting_key_comic_brightness:
                mConfig.PInt("comic_brightness", valInteger);
                tryBrightnessChanging(valInteger);
                break;

            case R.string.setting_key_background:
                setBackgroundImage(valString, valInteger);
                prefKey = R.string.setting_key_background;
                break;

            case R.string.setting_key_fontcolor_and_backgroundcolor:
                setFontColor(valInteger);
                prefKey = R.string.setting_key_fontcolor_and_backgroundcolor;
                break;

            case R.string.setting_key_font:
                setFont(valInteger);
                prefKey = R.string.setting_key_font;
                break;

            case R.string.setting_key_text_direction:
                setTextDirection(valInteger);
                prefKey = R.string.setting_key_text_direction;
                break;

            case R.string.setting_key_fontsize:
                setFontSize(valInteger);
                prefKey = R.string.setting_key_fontsize;
                break;

            case R.string.setting_key_rubi_size:
                mConfig.PInt("rubratio", valInteger);
                prefKey = R.string.setting_key_rubi_size;
                break;

            case R.string.setting_key_line_space:
                // Stored with an offset of 10, so a UI value of 0 becomes 10; getPreferenceValue
                // subtracts it again.
                mConfig.PInt("lsratio", valInteger + 10);
                prefKey = R.string.setting_key_line_space;
                break;

            case R.string.setting_key_sound:
                mConfig.PInt("sound", valInteger);
                prefKey = R.string.setting_key_sound;
                break;

            case R.string.setting_key_gcm:
                mConfig.PInt("gcm", valInteger);
                prefKey = R.string.setting_key_gcm;
                break;

            case R.string.setting_key_pagedirection_by_tap:
                mConfig.PInt("tapflip", valInteger);
                prefKey = R.string.setting_key_pagedirection_by_tap;
                break;

            case R.string.setting_key_touchavailable_area_range:
                // Stored with an offset of 16, for example a UI value of 4 becomes 20.
                mConfig.PInt("taparea", valInteger + 16);
                prefKey = R.string.setting_key_touchavailable_area_range;
                break;

            case R.string.setting_key_page_animation:
                ReaderSettingsDlg readerSettingsDlg = new ReaderSettingsDlg();
                // The UI hands over a button ID, which the dialog maps to the animation type kept
                // in Config.
                int updateAnimType = readerSettingsDlg.getAnimationTypeByButtonId(valInteger);
                mConfig.PInt("pageanim", updateAnimType);
                prefKey = R.string.setting_key_page_animation;
                break;

            case R.string.setting_key_novel_tap_page_move_area:
                mConfig.PInt("novel_tap_page_move_area", valInteger);
                prefKey = R.string.setting_key_novel_tap_page_move_area;
                break;

            case R.string.setting_key_comic_tap_page_move_area:
                mConfig.PInt("comic_tap_page_move_area", valInteger);
                prefKey = R.string.setting_key_comic_tap_page_move_area;
                break;
    case R.string.setting_key_doublespread:
        mConfig.PInt("doublespread", valInteger);
        prefKey = R.string.setting_key_doublespread;
        break;

    default:
        // Unhandled keys go to the custom manager, which returns the key to announce or a negative
        // value for no notification.
        prefKey = mCustomPrefManager.setPreferenceValue(key, value);
        break;
        }

        // Observers receive the key resource ID as the argument.
        if (prefKey >= 0) {
            // Notify to observers that value has been changed
            setChanged();
            notifyObservers(prefKey);
            clearChanged();
        }
    }

    /**
     * Obtain value to specify preference.
     * @param key The key to manage preference as human readable format
     *            (value is the ID defined by resource file)
     */
    public Object getPreferenceValue(int key) {
        // Every handled key yields an Integer; Config reads fall back to the key's entry in
        // mInitValue.
        Object preference = null;

        switch (key) {
            case R.string.setting_key_download_target:
                preference = mDownloadTarget;
                break;

            case R.string.setting_key_binding:
                preference = mConfig.GInt("binding", mInitValue.get(key));
                break;

            case R.string.setting_key_slide_speed:
                preference = mConfig.GInt("slideanimspeed", mInitValue.get(key));
                break;

            case R.string.setting_key_novel_brightness:
                preference = mConfig.GInt("nobel_brightness", mInitValue.get(key));
                break;

            case R.string.setting_key_comic_brightness:
                preference = mConfig.GInt("comic_brightness", mInitValue.get(key));
                break;

            case R.string.setting_key_background:
                preference = getBackgroundImageIndex();
                break;

            case R.string.setting_key_font:
                preference = mFontSetting.getSelectedFontIndex();
                break;

            case R.string.setting_key_fontcolor_and_backgroundcolor:
                preference = getFontColor();
                break;

            case R.string.setting_key_fontsize:
                preference = mFontSetting.getSelectedFontSizeIndex();
                break;

            case R.string.setting_key_rubi_size:
                preference = mConfig.GInt("rubratio", mInitValue.get(key));
                break;

            case R.string.setting_key_line_space:
                // Reverses the +10 offset applied when the line space is stored.
                preference = (int) (mConfig.GInt("lsratio", mInitValue.get(key)) - 10);
                break;

            case R.string.setting_key_sound:
                preference = mConfig.GInt("sound", mInitValue.get(key));
                break;

            case R.string.setting_key_gcm:
                preference = mConfig.GInt("gcm", mInitValue.get(key));
                break;

            case R.string.setting_key_text_direction:
                preference = mConfig.GInt("directionindex", mInitValue.get(key));
                break;

            case R.string.setting_key_pagedirection_by_tap:
                preference = mConfig.GInt("tapflip", mInitValue.get(key));
                break;

            case R.string.setting_key_page_animation:
                ReaderSettingsDlg readerSettingsDlg = new ReaderSettingsDlg();
                // The animation is reported as a button ID taken from the dialog, the reverse of
                // the mapping used when setting.
                int resId = readerSettingsDlg.getButtonSetOperPaIdByAnimationType();
                preference = resId;
                break;

            case R.string.setting_key_novel_tap_page_move_area:
                preference = mConfig.GInt("novel_tap_page_move_area", mInitValue.get(key));
                break;

            case R.string.setting_key_comic_tap_page_move_area:
                preference = mConfig.GInt("comic_tap_page_move_area", mInitValue.get(key));
                break;
    case R.string.setting_key_doublespread:
        preference = mConfig.GInt("doublespread", mInitValue.get(key));
        break;

    default:
        // A null from the custom manager means no manager knows the key, which is reported as
        // NotFoundException.
        preference = mCustomPrefManager.getPreferenceValue(key);
        if(preference == null) {
            throw new Resources.NotFoundException("Not found specified key Id");
        }
        break;
        }
        return preference;
    }

    public void commit() {
        // The system config is put back into Config before PWrite, so the written file includes
        // the latest font and color changes.
        mConfig.iput("syscfg", mSysCfg);

        if (mSaveFontSetting) {
            mFontSetting.save();
        }

        // A write failure is only logged, so the download target and custom preferences are still
        // saved.
        try {
            mConfig.PWrite();
        } catch (Exception e) {
            Log.e(DEBUG_TAG, e.getClass() + ":"
                    + ((e.getMessage() != null) ? e.getMessage() : ""));
        }

        final String downloadTargetKey = mContext.getString(R.string.setting_key_download_target);
        SharedPreferences pref = mContext.getSharedPreferences(
                downloadTargetKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(downloadTargetKey, mDownloadTarget);
        // commit blocks until the SharedPreferences entry is written.
        editor.commit();

        mCustomPrefManager.commit();
    }

    /**
     * Does nothing when the position is already selected. Otherwise the list size in points is
     * converted once and stored in both CustomConfig and Config.
     */
    private void setFontSize(int position) {
        if (mFontSetting.getSelectedFontSizeIndex() != position) {
            mFontSetting.setSelectedFontSizeIndex(position);
            int size = convertFontSizeByFileMode(
                    mFontSetting.getFontSizeArray().get(position),
                    mLastFileMode);
            mSysCfg.setFontSize(size, BookInfo.getFontUnitType(mLastFileMode));
            mConfig.PFloat("fontsize", size);
            mSaveFontSetting = true;
        }
    }

    /**
     * EPUB and HTML sizes are expressed as a percentage of 16 px, and other modes as whole pixels.
     * Example: 24 px gives round(24/16*100) = 150 for EPUB and 24 for AOZORA.
     */
    private int convertFontSizeByFileMode(float pointFontSize, BookInfo.FileMode filemode) {
        float px = ScreenUtils.convertFontSizePointToPixel(mContext, pointFontSize);
        int convertsize;
        switch (filemode) {
            case FILEMODE_EPUB:
            case FILEMODE_EPUB_EACH_ENC:
            case FILEMODE_HTML:
                convertsize = Math.round(px/16f*100);
                break;
            default:
                convertsize =  Math.round(px);
                break;
        }
        return convertsize;
    }

    /**
     * Ignores a position that is already selected, and writes the chosen font's path to both
     * Config and CustomConfig.
     */
    private void setFont(int position) {
        if (mFontSetting.getSelectedFontIndex() != position) {
            mFontSetting.setSelectedFontIndex(position);
            mConfig.PString("fontname", mFontSetting.getFontInfoArray().get(position).getFontPath());
            mSysCfg.setFontPath(mFontSetting.getFontInfoArray().get(position).getFontPath());
            mSaveFontSetting = true;
        }
    }

    /**
     * Position 0 or below means use default colors; position n selects color entry n-1, which
     * getFontColor reverses. Example: position 3 applies entry 2. The selected entry's colors go
     * to both Config and CustomConfig.
     */
    private void setFontColor(int position) {
        if (position > 0) {
            mConfig.PBool("usedefaultcolor", false);
            int i = position - 1;
            mFontSetting.setSelectedColorIndex(i);

            BookColorInfo bookColor = mFontSetting.getColorInfoArray().get(i);
            mConfig.PInt("colorfore", ConvertColorTbl.convertTo256Color(bookColor.mFore));
            mConfig.PInt("colorback", ConvertColorTbl.convertTo256Color(bookColor.mBack));
            mSysCfg.setForeColor(ConvertColorTbl.convertTo256Color(bookColor.mFore));
            mSysCfg.setBackColor(ConvertColorTbl.convertTo256Color(bookColor.mBack));
            mSaveFontSetting = true;
        } else {
            mConfig.PBool("usedefaultcolor", true);
        }
    }

    /**
     * Always stores the index and marks the font setting for saving, even when unchanged. On an
     * attached book, index 0 sets TO_RIGHT and 1 sets TO_LEFT; other indices only update Config.
     */
    private void setTextDirection(int position) {
        mFontSetting.setSelectedDirIndex(position);
        Log.d(DEBUG_TAG, "KEY_DIR_INDEX :" + Integer.toString(position));
        mConfig.PInt("directionindex", position);
        if (mBookInfo != null) {
            BookInfo bi = mBookInfo.get();
            if (bi != null) {
                if (position == 0) {
                    bi.setPageDirection(BookInfo.PageDirection.TO_RIGHT);
                }
                if (position == 1) {
                    bi.setPageDirection(BookInfo.PageDirection.TO_LEFT);
                }
            }
        }
        mSaveFontSetting = true;
    }

    /**
     * Position 0 stores mode 0, and a positive position stores mode 2 with that index. A negative
     * position with a file path stores mode 1 with the file. A negative position with no path
     * changes nothing.
     */
    private void setBackgroundImage(String background, int position) {
        if (position == 0) {
            mConfig.PInt("background", 0);
            mSysCfg.setBackground(0);
        } else if (position > 0) {
            mConfig.PInt("background", 2);
            mConfig.PInt("background_index", position);
            mSysCfg.setBackground(2);
            mSysCfg.setBackgroundIdx(position);
        } else if (background != null) {
            mConfig.PInt("background", 1);
            mConfig.PString("bgfile", background);
            mSysCfg.setBackground(1);
            mSysCfg.setBackgroundFile(background);
        }
    }

    /**
     * In mode 2 this returns the stored image index; otherwise it returns the mode value itself, 0
     * or 1.
     */
    private int getBackgroundImageIndex() {
        int idx = mConfig.GInt("background", 0);
        if (idx == 2) {
            idx = mConfig.GInt("background_index", 0);
        }
        return idx;
    }

    /**
     * Returns 0 while default colors are in use; otherwise it returns the selected color index
     * plus one, matching the positions that setFontColor accepts.
     */
    private int getFontColor() {
        int result = 0;

        if (!mConfig.GBool("usedefaultcolor", true)) {
            result = mFontSetting.getSelectedColorIndex() + 1;
        }

        return result;
    }

    /**
     * Turns a 0–100 amount into the window's 0–1 brightness, for example 50 gives 0.5. Zero or
     * negative results are raised to 0.01. Without a window, only the Config value changes.
     */
    private void tryBrightnessChanging(int amount) {
        if (mWindow != null) {
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        lp.screenBrightness = amount / 100.0f;
            if ( lp.screenBrightness <= 0.0f ) {
                lp.screenBrightness = 0.01f;
            }
        mWindow.setAttributes(lp);
        }
    }
}
