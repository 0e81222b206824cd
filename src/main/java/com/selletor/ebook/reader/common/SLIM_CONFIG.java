/*
 * Holds the reader's build-time settings as static constants and works out a few values when the
 * class loads. Static initializers run from top to bottom. The first finds the native library
 * directory by looking for libmgv.so on the file system. The second sets the store domains from
 * CONFIG_SERVER_CONNECTION, and the URL constants after it are built from those domains, so they
 * must stay below that block. A later block builds the tag group list from the enabled content
 * formats, and the enums at the end supply the tag group and server type values used here.
 */
package com.selletor.ebook.reader.common;

import android.os.Build;

import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.util.DidUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public final class SLIM_CONFIG {
    public static final String CONFIG_APPLICATION_ID = "TSBA01A";
    public static final String CONFIG_APPLICATION_VERSION = "1.3.5";

    /**
     * Path before 6.0
     */
    private static final String CONFIG_NORMAL_APP_LIB_DIR_ABS_PATH = "/data/data/com.selletor.ebook.reader/lib/";
    /**
     * Fallback directory, used whenever libmgv.so is not found in the per-app path; both branches
     * of the static block below can end on it.
     */
    private static final String CONFIG_SYSTEM_APP_LIB_DIR_ABS_PATH = "/system/lib/";

    /**
     * Path for 6.0
     */
    private static final String CONFIG_USER_PATH = "/data/user/";
    private static final String CONFIG_LIB_PATH = "/com.selletor.ebook.reader/lib/";

    /**
     * Upper bound for the user directory probe below, so on API 23 and above at most 1000
     * directories, serials 0 to 999, are checked before falling back.
     */
    private static final int MAX_USER_SERIAL_NUM = 1000;
    /**
     * Rewritten on each probe step; when no directory matches it keeps the last path tried,
     * /data/user/999/com.selletor.ebook.reader/lib/, but that value is not chosen as the default.
     */
    private static String CONFIG_NORMAL_APP_LIB_DIR_ABS_PATH_ANDROID_6 = "";
    /**
     * Set once by the static block right below, to either the per-app lib directory found there or
     * /system/lib/.
     */
    public static String CONFIG_DEFAULT_LIB_DIR_ABS_PATH;
    static {
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        // VERSION_CODES.M is API level 23; older releases check only the fixed /data/data path in
        // the else branch.
        if (currentapiVersion >= android.os.Build.VERSION_CODES.M) {
            // 6.0 change the directory path.
            int userSerialNum = 0;
            boolean isNormalApp = false;
            // Serial numbers are tried from 0 upward, and the loop stops at the first directory
            // holding libmgv.so. For user 0 that is /data/user/0/com.selletor.ebook.reader/lib/.
            // Where no user directory holds it, the system path is used, as below 6.0.
            while (!isNormalApp && userSerialNum < MAX_USER_SERIAL_NUM) {
                CONFIG_NORMAL_APP_LIB_DIR_ABS_PATH_ANDROID_6 = CONFIG_USER_PATH + userSerialNum + CONFIG_LIB_PATH;
                File file = new File(CONFIG_NORMAL_APP_LIB_DIR_ABS_PATH_ANDROID_6, "libmgv.so");
                isNormalApp = checkFileExisted(file);
                if (isNormalApp) {
                    break;
                }
                userSerialNum++;
            }
            CONFIG_DEFAULT_LIB_DIR_ABS_PATH = isNormalApp ?
                    CONFIG_NORMAL_APP_LIB_DIR_ABS_PATH_ANDROID_6 : CONFIG_SYSTEM_APP_LIB_DIR_ABS_PATH;
        } else {
            // Below API 23 a single existence check picks between
            // /data/data/com.selletor.ebook.reader/lib/ and /system/lib/.
            File file = new File(CONFIG_NORMAL_APP_LIB_DIR_ABS_PATH, "libmgv.so");
            CONFIG_DEFAULT_LIB_DIR_ABS_PATH = (checkFileExisted(file)) ?
                    CONFIG_NORMAL_APP_LIB_DIR_ABS_PATH : CONFIG_SYSTEM_APP_LIB_DIR_ABS_PATH;
        }
    }

    /**
     * True only when the path exists and is a regular file, so a directory named libmgv.so does
     * not count as found; a null argument returns false.
     */
    private static boolean checkFileExisted(File file) {
        return (null != file && file.exists() && file.isFile());
    }

    public static final String CONFIG_LOG_TAG = "PUBLIS";
    public static final boolean CONFIG_DEBUG = false;
    public static final boolean CONFIG_FORCE_UNREGISTER_DEVICE = true;
    public static final boolean CONFIG_USE_AUTO_CONTENTS_UPDATE = false;
    public static final boolean CONFIG_CONTENT_DIRECT_START = false;
    public static final String CONFIG_MOCK_TIME = null; // 時計補正機能
    public static final String DIRECT_START_CONTENT_ID = "";
    public static final String[] CONFIG_URIACTION_WRAP_SCHEME = new String[] {
            "com-tsba-tsba01a",
            "com-tsba-TSBA01a-17"
    };
    public static final DidUtils.DidType DID_TYPE = DidUtils.DidType.DID_EXTEND;
    public static final DidUtils.DidType OLD_DID_TYPE = null;
    public static final boolean CONFIG_USE_V1_CONTENTS = false;
    public static final boolean CONFIG_RAW_CONTENT_MODE = false;

    public static final boolean CONFIG_USE_SEARCH_RESULT_COVER = false;
    public static final int CONFIG_CONTENTS_ITEM_CACHE_SIZE_MAX = 3000;
    public static final boolean CONFIG_USE_APPLY_ONLINE_CONTENTS_LIST_ITEM_CACHE_BY_PAGE = false;
    public static final int CONFIG_CAN_START_VIEWER_DOWNLOADING_NUM = 6;
    public static final int CONFIG_LOOKINISDE_CONTENTS_STORE_MAX = 3;
    public static final boolean CONFIG_SHOW_DETAIL_VIEW_DURING_DOWNLOADING_FOR_COM_ACCESS_VIEW = false;

    public static final String CONFIG_CONTENTS_AUTHOR_STRING_SEPARATOR = "/";
    public static final boolean CONFIG_AVAILABLE_PURCHASE_BONUS = false;

    public static final boolean CONFIG_ENABLE_BILLING_DEBUG = false;
    public static final boolean CONFIG_USE_IN_APP_BILLING = false;

    public static final boolean CONFIG_ONLY_WIFI_CONNECTION = false;

    public static final boolean CONFIG_IBUNKO_CONTENT_LOCATION_INTERNAL_MEMORY = true;
    public static final boolean CONFIG_USE_TWITTER = false;
    public static final boolean CONFIG_USE_MULTILANGUAGE = false;
    public static final boolean CONFIG_ADD_RESPONSE_CODE_DIALOG_MESSAGE = false;

    public static final boolean CONFIG_MGV_VIEWER_CONFIG_USE_CTRL_IMAGEBAR = false;

    public static final String GCM_SENDER_ID = "";
    public static final boolean CONFIG_USE_NOTIFICATION = false;

    public static final boolean CONFIG_USE_GCM = false;
    public static final boolean CONFIG_USE_CONTENT_CHECK_DELAY_EVALUATION = true;

    public static final boolean CONFIG_USE_EMULATOR = false;

    /**
     * Read by the tag group block further down, which runs after this array is assigned; removing
     * xmdf or pdf here drops the BASELINE or PDF_SETTINGS group there.
     */
    public static final String[] CONFIG_USE_CONTENT_FORMAT_LIST = {
            SLIM.ContentFormat.epub.toString(),
            SLIM.ContentFormat.epub_fixedlayout.toString(),
            SLIM.ContentFormat.epub_omf.toString(),
            SLIM.ContentFormat.xmdf.toString(),
            SLIM.ContentFormat.pdf.toString(),
            SLIM.ContentFormat.video.toString(),
            SLIM.ContentFormat.sound.toString(),
            SLIM.ContentFormat.wallpaper.toString()
    };

    public static final boolean CONFIG_USE_SHOW_PAGE_NUMBER = true;

    public static final String URL_NETAD_SERVER ="staging-ads.example";
    public static final String URL_NETAD_HOST = "";
    public static final String URL_CONTENTS_HOST = "mf1";

    public static final boolean CONFIG_SKIP_RETRIEVING_ALL_ONLINE_CONTENTS = true;

    public static final boolean CONFIG_USE_SHOW_AMIAMI = true;

    /**
     * Chooses the domains in the static block below; with REAL_SERVER the default branch applies.
     */
    public static final SERVER_CONNECTION_TYPE CONFIG_SERVER_CONNECTION = SERVER_CONNECTION_TYPE.REAL_SERVER;

    public static String URL_DOMAIN;
    public static String STORE_UNEXT_URL;
    public static String STATIC_DOMAIN;
    public static String STATIC_UNEXT_DOMAIN;

    static {
        // Each server type gets its own store domain, while STORE_UNEXT_URL is the same in all
        // three cases. For REAL_SERVER, URL_DOMAIN becomes store.example.
        switch (CONFIG_SERVER_CONNECTION) {
        case STAGING_SERVER:
            URL_DOMAIN = "stg.store.example";
            STORE_UNEXT_URL = "partner.store.example";
            break;
        case DEV_SERVER:
            URL_DOMAIN = "dev.store.example";
            STORE_UNEXT_URL = "partner.store.example";
            break;
        default:
            URL_DOMAIN = "store.example";
            STORE_UNEXT_URL = "partner.store.example";
            break;
        }

        // DEV_SERVER takes its static pages from the staging domain rather than its own; the other
        // types reuse URL_DOMAIN, so with REAL_SERVER STATIC_DOMAIN is store.example.
        if (CONFIG_SERVER_CONNECTION == SERVER_CONNECTION_TYPE.DEV_SERVER) {
            STATIC_DOMAIN = "stg.store.example";
            STATIC_UNEXT_DOMAIN = STORE_UNEXT_URL;
        } else {
            STATIC_DOMAIN = URL_DOMAIN;
            STATIC_UNEXT_DOMAIN = STORE_UNEXT_URL;
        }
    }

    public static final String URL_SERVER = URL_DOMAIN + "/api4int";
    public static final String AM_UNEXT_URL = "http://partner.store.example/magazine/";
    public static final String HELP_URL = "http://ebcp." + STATIC_DOMAIN + "/native/help/android/index.html";

    public static final boolean CONFIG_MODE_SHELF_APP = true;
    public static final boolean CONFIG_MODE_COMPULSORY_SIGNIN = true;

    public static final TagGroupType[] mAvailableTagGroupList;
    static {
        // The six base groups are always present, BASELINE and PDF_SETTINGS depend on the format
        // list, and TEXTTOSPEECH is appended last. The current format list holds both xmdf and
        // pdf, so the result has nine entries in this order.
        ArrayList<TagGroupType> tagGroupType = new ArrayList<TagGroupType>();
        tagGroupType.add(TagGroupType.STORE_FRONT);
        tagGroupType.add(TagGroupType.CONTENT_TYPE);
        tagGroupType.add(TagGroupType.SERIAL);
        tagGroupType.add(TagGroupType.GENRE);
        tagGroupType.add(TagGroupType.SORT50ON);
        tagGroupType.add(TagGroupType.TRADE_PAPER);

        // ベースライン
        if (Arrays.asList(CONFIG_USE_CONTENT_FORMAT_LIST).contains(SLIM.ContentFormat.xmdf.toString())) {
            tagGroupType.add(TagGroupType.BASELINE);
        }

        // PDF設定
        if (Arrays.asList(CONFIG_USE_CONTENT_FORMAT_LIST).contains(SLIM.ContentFormat.pdf.toString())) {
            tagGroupType.add(TagGroupType.PDF_SETTINGS);
        }

        tagGroupType.add(TagGroupType.TEXTTOSPEECH);

        mAvailableTagGroupList = tagGroupType.toArray(new TagGroupType[0]);
    }

    public static final TagGroupType HIGH_PRIORITY_GET_TAG_GROUP = null;
    public static final String[] HIGH_PRIORITY_GET_TAGS = {};
    static {
        // Orders the tags ignoring case, so B, a would become a, B; the array is currently empty,
        // so the sort leaves it as it is.
        Arrays.sort(HIGH_PRIORITY_GET_TAGS, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareToIgnoreCase(rhs);
            }
        });
    }

    public static final boolean CONFIG_USE_DECORATED_TITLE = false;
    public static final int RESOURCE_ID_DECORATED_TITLE_IMAGE = R.drawable.hoshi;

    public static final String STORE_DETAIL_PAGE_URL = "https://" + URL_DOMAIN + "/ebook/detail/";

    public static final String STORE_UNEXT_DETAIL_PAGE_URL = "https://" + STORE_UNEXT_URL + "/ebook/detail/";

    public static final int CONFIG_MAGAZINE_TITLE_LENGTH = 1;
    public static final String CONFIG_COMBINED_PASSWORD = "YOUR_COMBINED_PASSWORD";

    public static final String MAGAZINE_UUID = "00000000-0000-0000-0000-000000000001";

    public static final boolean CONFIG_USE_TOS = true;

    public static final boolean CONFIG_USE_MULTIPLE_MAGAZINE = false;
    public static final boolean CONFIG_USE_WITH_TAG_SORT_CODE = true;
    public static final boolean CONFIG_USE_WITH_TAG_SEARCH_LIST_ITEMS = false;

    public static final String CONFIG_ALLOW_EXPIRE = "AllowExpire";
    public static final String CONFIG_ALLOW_EXPIRE_OFF = "OFF";
    public static final String CONFIG_ALLOW_EXPIRE_ON = "ON";
    public static final String CONFIG_ALLOW_EXPIRE_DEFAULT_DATE = "2999-12-31T23:59:59+09:00";

    public static final boolean CONFIG_MOUNTPOINT_NOTIFY_ENABLE = true;
    public static final boolean CONFIG_USE_SCREENSHOT_PROTECTOR = false;

    public static final boolean CONFIG_USE_SHOW_YUBI_ICON = true;

    public static final boolean CONFIG_USE_SCREEN_ROTATE_LOCK = true;

    public static final boolean CONFIG_USE_NEWS_TEXT_TELOP = false;

    public static final boolean CONFIG_USE_PUBLIS_BACKGROUND_NOTIFICATION_SERVICE = false;

    public static enum TagGroupType {
        NONE,
        STORE_FRONT, CONTENT_TYPE, SERIAL, GENRE, SORT50ON, BASELINE, PDF_SETTINGS,
        REQUIRED_CONTENTS, SEARCH_LIST_ITEMS, SERIES_SHELF, TEXTTOSPEECH, TRADE_PAPER;
        /**
         * Maps a name to a constant after upper-casing it, so genre gives GENRE; null gives NONE,
         * and a name with no matching constant makes valueOf throw IllegalArgumentException.
         */
        public static TagGroupType normalyzeValueOf(String value) {
            return null != value ? valueOf(value.toUpperCase()) : NONE;
        }
    }

    public static enum SERVER_CONNECTION_TYPE {
        REAL_SERVER, STAGING_SERVER, DEV_SERVER;
    }
}
