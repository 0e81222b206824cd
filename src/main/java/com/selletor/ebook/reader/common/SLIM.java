/*
 * Collects app-wide constants: data directory paths, URL prefixes, request codes, activity result
 * and request codes, viewer modes, content format codes, category names and limits. Two static
 * helpers build server URLs by joining the https prefix, a host and a path. One helper maps
 * Android key codes to the internal VK_ key codes. Apart from those methods, the class holds only
 * static values.
 */
package com.selletor.ebook.reader.common;

import android.app.Activity;
import android.os.Environment;
import android.view.KeyEvent;

/**
 * SLIMクラス
 *	定数
 */
public final class SLIM {
	/** application data directory */
    public static final String APPLICATION_DATA_DIR = Environment.getDataDirectory().getAbsolutePath()+ "/data/com.selletor.ebook.reader/";

	/** http or https flag **/
	public static final String URL_HTTPS_STRING = "https://";
	/**
	 * Both URL builders below always start with the https prefix, not this one.
	 */
	public static final String URL_HTTP_STRING = "http://";


	// for Android 6 main user
	public static final String APPLICATION_PACKAGE_NAME = "com.selletor.ebook.reader";
	/**
	 * With the usual "/data" data directory this gives "/data/user/0/com.selletor.ebook.reader/",
	 * against "/data/data/com.selletor.ebook.reader/" above. Both end in "/" so file names can be
	 * appended directly. The package name is repeated as a literal and must match
	 * APPLICATION_PACKAGE_NAME.
	 */
	public static final String APPLICATION_DATA_DIR_ANDROID_6_MAIN_USER = Environment.getDataDirectory().getAbsolutePath()+ "/user/0/com.selletor.ebook.reader/";


	/**　tin rss */
	public static final String NEWS_RSS_URL = makeUrlString("articles/feed.rss");

	/**
	 * Shares the value 1 with other groups, such as MGV_ACTIVITY_CODE_INLINEVIDEO, so a receiver
	 * must know which group a code belongs to.
	 */
	public static final int ANDROID_REQUEST_DOPROGRESS = 1;
	/**
	 *	ビュー受付ハードウェアキーコード
	 */
	public static final int E_OK							= 0;
 	/**
 	 * getNF3KeyCode returns only these values; VK_UNDEFINED is the result for any key it does not
 	 * map.
 	 */
 	public static final int VK_ENTER 						= 0x1000A;
	public static final int VK_DOWN							= 0x10028;
	public static final int VK_UP 							= 0x10026;
	public static final int VK_LEFT 						= 0x10025;
	public static final int VK_RIGHT						= 0x10027;
	public static final int VK_UNDEFINED 					= 0x10000;

	/**
	 * Ordinals follow declaration order, so inserting or reordering entries changes ordinal() and
	 * compareTo results.
	 */
	public enum ContentFormat {
		epub_fixedlayout,
		epub_secured,
		epub_pdf,
		epub_omf,
		epub,
		pdf,
		jpg,
		ibunko,
		aozora,
		wallpaper,
		video,
		sound,
		xmdf
	}



	//Java Signal
	public static final int ANDROID_REQUEST_MOUSEDOWN						= 0x0002;
	public static final int ANDROID_REQUEST_MOUSEMOVE						= 0x0003;
	public static final int	ANDROID_REQUEST_MOUSEUP							= 0x0004;
	public static final int ANDROID_REQUEST_KEYUP							= 0x0006;
	public static final int ANDROID_REQUEST_CLICK							= 0x0007;
	public static final int ANDROID_REQUEST_DOUBLECLICK						= 0x0008;
	public static final int ANDROID_REQUEST_REPAINT							= 0x0009;
	public static final int ANDROID_REQUEST_CHANGEVIEWMODE					= 0x000D;
	public static final int	ANDROID_REQUEST_SETCONTENT						= 0x000E;
	public static final int ANDROID_REQUEST_STARTRESIZEDISPLAY				= 0x0012;
	public static final int	ANDROID_REQUEST_ENDRESIZEDISPLAY				= 0x0013;
	public static final int ANDROID_REQUEST_INITAPPLICATION					= 0x0010;
	public static final int ANDROID_REQUEST_UPDATECONTENTSLIST				= 0x0015;
	public static final int ANDROID_REQUEST_STARTWIDEPANESCALING            = 0x0017;
	public static final int ANDROID_REQUEST_SETWIDEPANESCALING              = 0x0018;
	public static final int ANDROID_REQUEST_FINISHWIDEPANESCALING           = 0x0019;
	public static final int ANDROID_REQUEST_SIMPLEVIEWSCROLLLEFT            = 0x001A;
	public static final int ANDROID_REQUEST_SIMPLEVIEWSCROLLRIGHT           = 0x001B;
    public static final int ANDROID_REQUEST_CLEANUPALLPANE                  = 0x001C;
	public static final int ANDROID_REQUEST_SHOW_VIDEO						= 0x001D;
	public static final int ANDROID_REQUEST_BROWSERSETLOCATION				= 0x001E;
	public static final int ANDROID_REQUEST_SETSLIDECONTENT					= 0x001F;
	public static final int	ANDROID_REQUEST_MGVPAUSE						= 0x0020;
	public static final int	ANDROID_REQUEST_SHOW_MAP						= 0x0021;
	public static final int ANDROID_REQUEST_DIAL							= 0x0022;
	public static final int ANDROID_REQUEST_FINISHINITAPPLICATION	        = 0x0023;
    public static final int ANDROID_REQUEST_DISPATCHSINGLETAP_LAYERVIEW   	= 0x0027;
    public static final int ANDROID_REQUEST_SHOWENDFUNCTIONDIALOG 			= 0x0028;
    public static final int ANDROID_REQUEST_SHOWFIRSTFUNCTIONDIALOG			= 0x0029;
    public static final int ANDROID_REQUEST_SHOWPREFERENCE			        = 0x0026;
    public static final int ANDROID_REQUEST_SHOW_CONTENT_BUY_DIALOG			= 0x0032;

	public static final int ANDROID_REQUEST_LOADCONTENT						= 0x002C;
	public static final int ANDROID_REQUEST_STARTSTORE						= 0x002D;
	public static final int ANDROID_REQUEST_STARTTWEET						= 0x002E;
	public static final int ANDROID_REQUEST_GOTOSPECIFICPAGE				= 0x002F;
	public static final int ANDROID_REQUEST_MGV_RESTART					= 0x0030;

    /**
     * Activity.RESULT_OK is -1 and RESULT_FIRST_USER is 1, so MOVEPAGE is 1, DISPATCHTOUCHEVENT is
     * 2, and NG_BADCONTENT continues the sequence at 3 as a plain literal.
     */
    public static final int MGV_ACTIVITY_RESULT_OK                          = Activity.RESULT_OK;
    public static final int MGV_ACTIVITY_RESULT_MOVEPAGE                    = Activity.RESULT_FIRST_USER;
    public static final int MGV_ACTIVITY_RESULT_DISPATCHTOUCHEVENT          = Activity.RESULT_FIRST_USER + 1;
    public static final int MGV_ACTIVITY_RESULT_NG_BADCONTENT               = 3;
 	/**
 	 * Request codes for starting activities, numbered 1 to 5. They are a separate range from the
 	 * result codes above, which they overlap in value.
 	 */
 	public static final int MGV_ACTIVITY_CODE_INLINEVIDEO					= 1;
 	public static final int MGV_ACTIVITY_CODE_VIDEO							= 2;
  	public static final int MGV_ACTIVITY_CODE_PREFERENCE					= 3;
  	public static final int MGV_ACTIVITY_CODE_MAP							= 4;
    public static final int MGV_ACTIVITY_CODE_BOOKMARK     		        	= 5;
    public static final int MGV_COMMONPAGETYPE_LOADING                      = 0;
    public static final int MGV_COMMONPAGETYPE_DUMMY                        = 1;
    /**
     * Plain view modes sit next to transition modes such as SIMPLE2WIDE (4) and WIDE2SIMPLE (5).
     * The values run from 0 to 12 with no gaps.
     */
    public static final int MGV_VIEWMODE_SIMPLE								= 0;
    public static final int MGV_VIEWMODE_WIDE								= 1;
    public static final int MGV_VIEWMODE_SIMPLESELECTOR						= 2;
    public static final int	MGV_VIEWMODE_THUMBNAIL							= 3;
    public static final int MGV_VIEWMODE_SIMPLE2WIDE			            = 4;
    public static final int MGV_VIEWMODE_WIDE2SIMPLE			            = 5;
    public static final int MGV_VIEWMODE_IDLING								= 6;
    public static final int MGV_VIEWMODE_SLIDESHOW							= 7;
    public static final int MGV_VIEWMODE_CLOSINGSLIDESHOW                   = 8;
    public static final int MGV_VIEWMODE_STARTSLIDESHOW                     = 9;
    public static final int MGV_VIEWMODE_INDEX					            = 10;
    public static final int MGV_VIEWMODE_SCATTEREDINDEX                     = 11;
    public static final int MGV_VIEWMODE_STARTINDEX                         = 12;
    public static final int MGV_SCROLLMODE_LEFT_TO_RIGHT                    = 0;
    public static final int MGV_SCROLLMODE_RIGHT_TO_LEFT                    = 1;
    public static final int MGV_INDEXTITLETYPE_COVER			            = 0;
    public static final int MGV_INDEXTITLETYPE_TITLE				        = 1;
    public static final int MGV_DISPLAYMODE_PORTRAIT						= 0;
    public static final int MGV_DISPLAYMODE_LANDSCAPE						= 1;
    /**
     * Format codes run from 0 to 10 without gaps, and they are ints separate from the
     * ContentFormat enum, whose ordinals do not line up with them.
     */
    public static final int MGV_CONTENTS_FORMAT_AOZORA						= 0;
    public static final int MGV_CONTENTS_FORMAT_ACCESS						= 1;
    public static final int MGV_CONTENTS_FORMAT_WALLPAPER					= 2;
    public static final int MGV_CONTENTS_FORMAT_MUSIC						= 3;
    public static final int MGV_CONTENTS_FORMAT_VIDEO						= 4;
    public static final int MGV_CONTENTS_FORMAT_EPUB_NOVEL					= 5;
    public static final int MGV_CONTENTS_FORMAT_EPUB_COMIC					= 6;
    public static final int MGV_CONTENTS_FORMAT_XMDF                        = 7;
    public static final int MGV_CONTENTS_FORMAT_EPUB_EACH_ENC               = 8;
    public static final int MGV_CONTENTS_FORMAT_EPUB_OMF                    = 9;
    public static final int MGV_CONTENTS_FORMAT_PDF                         = 10;
    public static final int MGV_RESOURCE_PAGETYPE_LARGE						= 1;
    public static final int MGV_RESOURCE_PAGETYPE_MEDIUM					= 2;
    public static final int MGV_RESOURCE_PAGETYPE_THUMBNAIL					= 3;
    public static final int MGV_RESOURCE_PAGETYPE_HTML                      = 4;
    public static final int MGV_RESOURCE_PAGETYPE_LAYER                     = 5;
    /**
     * Streaming variants are not a fixed offset from the plain ones. INDEXPANE is 4 and
     * INDEXTITLEPANE is 5, but INDEXTITLEPANE_STREAMING is 9 and INDEXPANE_STREAMING is 10.
     */
    public static final int MGV_LOADRESOURCE_SIMPLEPANE						= 0;
    public static final int MGV_LOADRESOURCE_WIDEPANE						= 1;
    public static final int MGV_LOADRESOURCE_COMMONPANE						= 2;
    public static final int MGV_LOADRESOURCE_SLIDEPANE						= 3;
    public static final int MGV_LOADRESOURCE_INDEXPANE						= 4;
    public static final int MGV_LOADRESOURCE_INDEXTITLEPANE                 = 5;
    public static final int MGV_LOADRESOURCE_SIMPLEPANE_STREAMING           = 6;
    public static final int MGV_LOADRESOURCE_WIDEPANE_STREAMING             = 7;
    public static final int MGV_LOADRESOURCE_SLIDEPANE_STREAMING            = 8;
    public static final int MGV_LOADRESOURCE_INDEXTITLEPANE_STREAMING       = 9;
    public static final int MGV_LOADRESOURCE_INDEXPANE_STREAMING            = 10;
    public static final int MGV_CONTENTS_ORIENTATION_SENSOR                 = 0;
    public static final int MGV_CONTENTS_ORIENTATION_LANDSCAPE              = 1;
    public static final int MGV_CONTENTS_ORIENTATION_PORTRAIT               = 2;
    public static final int MGV_CONTENTS_COVERTYPE_NONE                     = 0;
    public static final int MGV_CONTENTS_COVERTYPE_FRONTONLY                = 1;
    public static final int MGV_CONTENTS_COVERTYPE_BACKONLY                 = 2;
    public static final int MGV_CONTENTS_COVERTYPE_BOTH                     = 3;
    public static final int MGV_LOOKINSIDE_TOTALPAGE				        = 0;
    public static final int MGV_LOOKINSIDE_HEADPAGE						    = 1;
    public static final int MGV_LOOKINSIDE_TAILPAGE						    = 2;
    public static final int MGV_CURRENCYTYPE_JPY                            = 0;
    public static final int MGV_CURRENCYTYPE_USD                            = 1;
    /**
     * Its value equals the number of currency type constants above it: JPY is 0 and USD is 1.
     */
    public static final int MGV_CURRENCYTYPS								= 2;

    /** nf3キーコードから内部定義キーコードへの変換関数.*/
    public static int getNF3KeyCode(int key){
        int retKey = VK_UNDEFINED;
        // Example: KEYCODE_DPAD_LEFT gives VK_LEFT, and a key with no case, such as KEYCODE_BACK,
        // keeps the initial VK_UNDEFINED.
        switch(key){
        // This case has no body and falls through into the ENTER case, so both keys yield
        // VK_ENTER.
        case KeyEvent.KEYCODE_DPAD_CENTER:

        case KeyEvent.KEYCODE_ENTER:retKey = VK_ENTER;
                                    break;
        case KeyEvent.KEYCODE_DPAD_UP:retKey = VK_UP;
                                    break;
        case KeyEvent.KEYCODE_DPAD_DOWN:retKey = VK_DOWN;
                                    break;
        case KeyEvent.KEYCODE_DPAD_LEFT:retKey = VK_LEFT;
                                    break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:retKey = VK_RIGHT;
                                    break;
        }
        return retKey;
    }
    /**
     * スクリーンのページに関する定義
     * */
    public static final int MGV_WIDE_MAX_SIZE = 4;
    public static final int SD_FREE_SIZE_THRESHOLD = 500000;
    /**
     * 10*60*1000 evaluates to 600000 in int arithmetic.
     */
    public static final int PROHIBIT_UPDATE_LIST_TIME = 10*60*1000; // 10 minutes

    /**
     * カテゴリーネーム
     */
    public static final String CONTENTS_CATEGORY_STRING_NOVEL 		= "NOVEL";
    public static final String CONTENTS_CATEGORY_STRING_MAGAZINE 	= "MAGAZINE";
    public static final String CONTENTS_CATEGORY_STRING_AOZORA 		= "AOZORA";
    /**
     * Two different spellings are kept as separate strings; an equals check against one does not
     * match the other.
     */
    public static final String CONTENTS_CATEGORY_STRING_RANOBE_KANA	= "ラノベ";
    public static final String CONTENTS_CATEGORY_STRING_RANOBE_HIRA	= "らのべ";

    static final String TAG_GROUP_DB_PREFIX = "TAG_GROUP_";

    public static String makeUrlString(final String in_url)
    {
		StringBuilder out_url = new StringBuilder(URL_HTTPS_STRING);
		out_url.append(SLIM_CONFIG.URL_SERVER);
		out_url.append("/");
		out_url.append(in_url);
		return out_url.toString();
    }
    
    public static String makeNetADUrlString(final String in_url)
    {
    	// Host and optional path segment are local, fixed values, so the result never depends on
    	// SLIM_CONFIG.
    	String netad_url = "ad-rating-staging.example";
    	String netad_path = "";
		StringBuilder out_url = new StringBuilder(SLIM.URL_HTTPS_STRING);
		out_url.append(netad_url);
		out_url.append("/");
		if (netad_path.length() != 0)
		{
			out_url.append(netad_path);
			out_url.append("/");
		}
		out_url.append(in_url);
		return out_url.toString();
    }

}
