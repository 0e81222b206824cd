/*
 * Turns each page's layer JSON into tap, double-tap, long-press and onload actions for the
 * magazine viewer, and hands them to the activity's managers and GL view handler. changeState
 * clears the current items and starts an MGLayerLoader thread that reads, checks, decrypts and
 * parses the page's layer file. The loader's result comes back through mHandler, which installs it
 * in layeritems only if that page is still current. Parsing runs each JSON entry through the first
 * LayerParser in mParserList that accepts its action name; that parser fills the item's str_params
 * and int_params in a fixed order, and the doAction methods read them back by index. On a logical
 * head or tail page, groups of onload or delegate items become start or end dialogs instead.
 * prepareNextContent resolves the next content id in advance, and shared volatile flags defer the
 * end dialog until that lookup finishes.
 */
package com.selletor.ebook.reader.viewer.magazine;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;

import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.ContentsInfo;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGDialogManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGNativeManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.viewer.common.EndFunction;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Not an Android View: it extends nothing, holds the layer state of the loaded page and receives
 * MotionEvents through its on* methods.
 */
public class MGLayerView
{
    // Activity
    private final MGViewerActivity act;

    // 表示フラグ
    private boolean isShow = false;

    // アクション有効フラグ
    private boolean useLayer;

    //***************************************************************************
    // ゾーン情報管理
    //***************************************************************************

    // 種別
    public static final int LAYERVIEW_EVENTTYPE_CLICK = 1;
    public static final int LAYERVIEW_EVENTTYPE_DOUBLETAP = 2;
    public static final int LAYERVIEW_EVENTTYPE_LONGTAP = 3;
    public static final int LAYERVIEW_EVENTTYPE_ONLOAD = 4;
    public static final int LAYERVIEW_EVENTTYPE_DELEGATE = 5;
    /**
     * One more than the largest event type value above.
     */
    public static final int LAYERVIEW_EVENTTYPES = 6;

    /**
     * Action codes stored in MGLayerItem.action; each LayerParser returns one from getAction and
     * onEvent dispatches on it.
     */
    public static final int LAYERVIEW_ACTIONTYPE_LOG = 1;
    public static final int LAYERVIEW_ACTIONTYPE_SHOWTEXT = 2;
    public static final int LAYERVIEW_ACTIONTYPE_MOVEPAGE = 3;
    public static final int LAYERVIEW_ACTIONTYPE_PLAYINLINEVIDEO = 4;
    public static final int LAYERVIEW_ACTIONTYPE_PLAYVIDEO = 5;
    public static final int LAYERVIEW_ACTIONTYPE_PLAYSOUND = 6;
    public static final int LAYERVIEW_ACTIONTYPE_PLAYBGM = 7;
    public static final int LAYERVIEW_ACTIONTYPE_SLIDESHOW = 8;
    public static final int LAYERVIEW_ACTIONTYPE_WEBTO = 9;
    public static final int LAYERVIEW_ACTIONTYPE_MAPTO = 10;
    public static final int LAYERVIEW_ACTIONTYPE_TELTO = 11;
    public static final int LAYERVIEW_ACTIONTYPE_TWEET = 12;
    public static final int LAYERVIEW_ACTIONTYPE_CONTENTTO = 13;
    public static final int LAYERVIEW_ACTIONTYPE_STORETO = 14;
    /**
     * One more than the largest action code above.
     */
    public static final int LAYERVIEW_ACTIONTYPES = 15;

    /**
     * Message what codes that MGLayerLoader posts to mHandler, with the loader itself as msg.obj.
     */
    public static final int LAYERVIEW_REQUEST_LOADLAYERJSON_DONE = 0;
    public static final int LAYERVIEW_REQUEST_LOADLAYERJSON_FAILED = 1;

    /**
     * Used by the slide show parser when the JSON omits duration or interval.
     */
    public static final int LAYERVIEW_SLIDESHOW_DURATION_DEFAULT = 500;
    public static final int LAYERVIEW_SLIDESHOW_INTERVAL_DEFAULT = 3000;

    /**
     * The parser maps "push" to push right, "fade" to fade right, and any unknown effect name to
     * manual.
     */
    public static final int LAYERVIEW_SLIDESHOW_EFFECTTYPE_MANUAL = 0;
    public static final int LAYERVIEW_SLIDESHOW_EFFECTTYPE_PUSH_L = 1;
    public static final int LAYERVIEW_SLIDESHOW_EFFECTTYPE_PUSH_R = 2;
    public static final int LAYERVIEW_SLIDESHOW_EFFECTTYPE_FADE_L = 3;
    public static final int LAYERVIEW_SLIDESHOW_EFFECTTYPE_FADE_R = 4;

    /**
     * Only the exact string black selects black, which doActionStartSlideShow turns into a
     * full-screen request; any other value, or none, gives translucence.
     */
    public static final int LAYERVIEW_SLIDESHOW_BACKGROUND_BLACK = 0;
    public static final int LAYERVIEW_SLIDESHOW_BACKGROUND_TRANSLUCENCE = 1;

    /**
     * The slide show and video play mode constants give solo and solo-autofinish opposite values,
     * so they can't be swapped between the two families; both parsers default to solo-autofinish.
     */
    public static final int LAYERVIEW_SLIDESHOW_PLAYMODE_SOLO_AUTOFINISH = 0;
    public static final int LAYERVIEW_SLIDESHOW_PLAYMODE_SOLO = 1;
    public static final int LAYERVIEW_SLIDESHOW_PLAYMODE_REPEAT = 2;

    public static final int LAYERVIEW_SLIDESHOW_ORDER_ASCENDING = 0;
    public static final int LAYERVIEW_SLIDESHOW_ORDER_DESCENDING = 1;

    public static final int LAYERVIEW_VIDEO_PLAYMODE_SOLO = 0;
    public static final int LAYERVIEW_VIDEO_PLAYMODE_SOLO_AUTOFINISH = 1;
    public static final int LAYERVIEW_VIDEO_PLAYMODE_REPEAT = 2;

    public static final int LAYERVIEW_VIDEO_CONTROLLABLE_FALSE = 0;
    public static final int LAYERVIEW_VIDEO_CONTROLLABLE_TRUE = 1;

    /**
     * Stored in int_params[0] of webto items and passed unchanged to requestBrowserSetLocation.
     */
    public static final int LAYERVIEW_WEBTO_BROWSERTYPE_INTERNAL = 0;
    public static final int LAYERVIEW_WEBTO_BROWSERTYPE_EXTERNAL = 1;
    public static final int LAYERVIEW_WEBTO_BROWSERTYPE_INLINE = 2;
    
    /**
     * Searched in insertion order by parseLayerJson; the first parser whose checkTargetAction
     * accepts the action name handles the entry.
     */
    private static final ArrayList<LayerParser> mParserList = new ArrayList<LayerParser>();

    //テキストレイヤーパーサー
    private static final LayerParser mTextLayerParer = new LayerParser() {

        @Override
        public boolean parseLayerItem(JSONObject jparam, int page, MGLayerItem item) throws JSONException
        {
            boolean ret = true;
            item.action = getAction();            
            // file is required: if it is absent, getString throws, and the JSONException aborts
            // the parse of the whole page, not just this entry.
            String file = jparam.getString("file");
            item.str_params.add(file);
            
            return ret;
        }

        @Override
        public int getAction()
        {
            return LAYERVIEW_ACTIONTYPE_SHOWTEXT;
        }

        @Override
        public boolean checkTargetAction(String jevent)
        {
            return jevent.equals("text");
        }
    };
    
    //スライドショーレイヤーパーサー
    private static final LayerParser mSlideShowLayerParser = new LayerParser()
    {
        @Override
        public boolean parseLayerItem(JSONObject jparam, int page, MGLayerItem item) throws JSONException
        {
            // int_params layout read back by index in doActionStartSlideShow: 0 number_of_slide, 1
            // effect, 2 start offset, 3 background, 4 order, 5 interval, 6 duration, 7 play mode;
            // str_params[0] is slide_prefix. Every optional key appends a default, so all eight
            // slots always exist.
            item.action = getAction();

            item.int_params.add(jparam.getInt("number_of_slide"));
            item.str_params.add(jparam.getString("slide_prefix"));

            if (jparam.has("slide_effect")) {
                final String effect_type = jparam.getString("slide_effect");

                if (effect_type.equals("push_right") || effect_type.equals("push"))
                {
                    item.int_params.add(LAYERVIEW_SLIDESHOW_EFFECTTYPE_PUSH_R);
                }
                else if (effect_type.equals("push_left"))
                {
                    item.int_params.add(LAYERVIEW_SLIDESHOW_EFFECTTYPE_PUSH_L);
                }
                else if (effect_type.equals("fade_left"))
                {
                    item.int_params.add(LAYERVIEW_SLIDESHOW_EFFECTTYPE_FADE_L);
                }
                else if (effect_type.equals("fade_right") || effect_type.equals("fade"))
                {
                    item.int_params.add(LAYERVIEW_SLIDESHOW_EFFECTTYPE_FADE_R);
                }
                else if (effect_type.equals("manual"))
                {
                    item.int_params.add(LAYERVIEW_SLIDESHOW_EFFECTTYPE_MANUAL);
                } else
                {
                    item.int_params.add(LAYERVIEW_SLIDESHOW_EFFECTTYPE_MANUAL);
                }
            } else
            {
                item.int_params.add(LAYERVIEW_SLIDESHOW_EFFECTTYPE_MANUAL);
            }

            if (jparam.has("start_page"))
            {
                // start_page is 1-based in the JSON and stored 0-based, so 3 becomes 2; -1 means
                // no start page was given.
                item.int_params.add((jparam.getInt("start_page") - 1));
            } else
            {
                item.int_params.add(-1);
            }
            if (jparam.has("slide_back"))
            {
                if (jparam.getString("slide_back").equals("black"))
                {
                    item.int_params.add(LAYERVIEW_SLIDESHOW_BACKGROUND_BLACK);
                } else
                {
                    item.int_params.add(LAYERVIEW_SLIDESHOW_BACKGROUND_TRANSLUCENCE);
                }
            } else
            {
                item.int_params.add(LAYERVIEW_SLIDESHOW_BACKGROUND_TRANSLUCENCE);
            }
            if (jparam.has("slide_order"))
            {
                if (jparam.getString("slide_order").equals("descending"))
                {
                    item.int_params.add(LAYERVIEW_SLIDESHOW_ORDER_DESCENDING);
                } else
                {
                    item.int_params.add(LAYERVIEW_SLIDESHOW_ORDER_ASCENDING);
                }
            } else
            {
                item.int_params.add(LAYERVIEW_SLIDESHOW_ORDER_ASCENDING);
            }
            if (jparam.has("interval"))
            {
                item.int_params.add(jparam.getInt("interval"));
            } else
            {
                item.int_params.add(LAYERVIEW_SLIDESHOW_INTERVAL_DEFAULT);
            }
            if (jparam.has("duration"))
            {
                item.int_params.add(jparam.getInt("duration"));
            } else
            {
                item.int_params.add(LAYERVIEW_SLIDESHOW_DURATION_DEFAULT);
            }
            if (jparam.has("play_mode"))
            {
                final String mode = jparam.getString("play_mode");
                // solo and repeat are recognised; any other string falls back to solo-autofinish,
                // like an absent key.
                if (mode.equals("solo"))
                {
                    item.int_params.add(LAYERVIEW_SLIDESHOW_PLAYMODE_SOLO);
                } else if (mode.equals("repeat"))
                {
                    item.int_params.add(LAYERVIEW_SLIDESHOW_PLAYMODE_REPEAT);
                } else
                {
                    item.int_params.add(LAYERVIEW_SLIDESHOW_PLAYMODE_SOLO_AUTOFINISH);
                }
            } else
            {
                item.int_params.add(LAYERVIEW_SLIDESHOW_PLAYMODE_SOLO_AUTOFINISH);
            }
            
            return true;
        }

        @Override
        public int getAction()
        {
            return LAYERVIEW_ACTIONTYPE_SLIDESHOW;
        }

        @Override
        public boolean checkTargetAction(String jevent)
        {
            return jevent.equals("slide_show");
        }
    };

    //ページめくりレイヤーパーサー
    private static final LayerParser mMovePageLayerParser= new LayerParser()
    {
        @Override
        public boolean parseLayerItem(JSONObject jparam, int page, MGLayerItem item) throws JSONException
        {
            item.action = getAction();

            // Stored 1-based as in the JSON; doActionMovePage subtracts one when jumping.
            item.int_params.add(jparam.getInt("page"));
            
            return true;
        }

        @Override
        public int getAction()
        {
            return LAYERVIEW_ACTIONTYPE_MOVEPAGE;
        }

        @Override
        public boolean checkTargetAction(String jevent)
        {
            return jevent.equals("move_page");
        }
    };

    //動画レイヤーパーサー
    private static final LayerParser mVideoLayerParser = new LayerParser()
    {
        @Override
        public boolean parseLayerItem(JSONObject jparam, int page, MGLayerItem item) throws JSONException
        {
            // The item is dropped (false) when neither a non-empty url nor a non-empty file is
            // present; url wins when both are set.
            boolean ret = false;

            item.action = getAction();
            // The position block is optional, so int_params is either [x, y, w, h, play mode,
            // controllable] or just [play mode, controllable], and readers must allow for that
            // shift. Once x_pos exists, y_pos, width and height must also exist or getInt throws.
            if (jparam.has("x_pos")) {
                item.int_params.add(jparam.getInt("x_pos"));
                item.int_params.add(jparam.getInt("y_pos"));
                item.int_params.add(jparam.getInt("width"));
                item.int_params.add(jparam.getInt("height"));
            }

            if (jparam.has("url") && 0 != jparam.getString("url").length()) {
                item.str_params.add(jparam.getString("url"));
            } else if (jparam.has("file") && 0 != jparam.getString("file").length()) {
                item.str_params.add(jparam.getString("file"));
            } else {
                return ret;
            }

            // str_params always ends as [source, subtitle file or null, suffix]; an empty
            // subtitle_file counts as no subtitle.
            if (jparam.has("subtitle_file")) {
                final String subtitle = jparam.getString("subtitle_file");
                if (0 == subtitle.length()) {
                    item.str_params.add(null);
                } else {
                    item.str_params.add(jparam.getString("subtitle_file"));
                }
            }
            else {
                item.str_params.add(null);
            }

            if (jparam.has("subtitle_suffix") && 0 != jparam.getString("subtitle_suffix").length()) {
                item.str_params.add(jparam.getString("subtitle_suffix"));
            } else {
                item.str_params.add(".srt");
            }
            if (jparam.has("play_mode"))
            {
                final String play_mode = jparam.getString("play_mode");
                if (play_mode.equals("solo")) {
                    item.int_params.add(LAYERVIEW_VIDEO_PLAYMODE_SOLO);
                } else if (play_mode.equals("repeat")) {
                    item.int_params.add(LAYERVIEW_VIDEO_PLAYMODE_REPEAT);
                } else {
                    item.int_params.add(LAYERVIEW_VIDEO_PLAYMODE_SOLO_AUTOFINISH);
                }
            }
            else
            {
                item.int_params.add(LAYERVIEW_VIDEO_PLAYMODE_SOLO_AUTOFINISH);
            }

            if (jparam.has("controllable"))
            {
                boolean controllable = jparam.getBoolean("controllable");

                if (controllable) {
                    item.int_params.add(LAYERVIEW_VIDEO_CONTROLLABLE_TRUE);
                } else {
                    item.int_params.add(LAYERVIEW_VIDEO_CONTROLLABLE_FALSE);
                }
            }
            else
            {
                item.int_params.add(LAYERVIEW_VIDEO_CONTROLLABLE_FALSE);
            }

            ret = true;
            
            return ret;
        }

        @Override
        public int getAction()
        {
            return LAYERVIEW_ACTIONTYPE_PLAYVIDEO;
        }

        @Override
        public boolean checkTargetAction(String jevent)
        {
            return jevent.equals("video");
        }
    };

    //インライン動画レイヤーパーサー
    private static final LayerParser mInlineVideoLayerParser = new LayerParser()
    {
        @Override
        public boolean parseLayerItem(JSONObject jparam, int page, MGLayerItem item) throws JSONException
        {
            // Reuses the video layout. The action must be overridden afterwards, because the video
            // parser sets its own. Without x_pos the video has no place on the page, so the item is
            // dropped.
            final boolean ret = jparam.has("x_pos") && mVideoLayerParser.parseLayerItem(jparam, page, item);
            item.action = getAction();
            
            // && short-circuits, so without x_pos the video parser never runs, int_params stays
            // empty and the item is discarded.
            return ret;
        }

        @Override
        public int getAction()
        {
            return LAYERVIEW_ACTIONTYPE_PLAYINLINEVIDEO;
        }

        @Override
        public boolean checkTargetAction(String jevent)
        {
            return jevent.equals("inline_video");
        }
    };

    //音声レイヤーパーサー
    private static final LayerParser mSoundLayerParser = new LayerParser()
    {
        @Override
        public boolean parseLayerItem(JSONObject jparam, int page, MGLayerItem item) throws JSONException
        {
            // int_params layout: 0 play count (default 1), 1 lowest page, 2 highest page; when no
            // range is given both bounds default to the event's own page.
            boolean result = true;

            item.action = getAction();
            if (jparam.has("url") && 0 != jparam.getString("url").length()) {
                item.str_params.add(jparam.getString("url"));
            } else if (jparam.has("file") && 0 != jparam.getString("file").length()) {
                item.str_params.add(jparam.getString("file"));
            } else {
                result = false;
            }

            if (!result) {
                return result;
            }

            if (jparam.has("count")) {
                item.int_params.add(jparam.getInt("count"));
            } else {
                item.int_params.add(1);
            }

            if (jparam.has("snd_range_of_min")) {
                // Range bounds are 1-based in the JSON and stored 0-based, clamped at 0: both 1
                // and 0 become 0, while 5 becomes 4.
                int rangeMin = jparam.getInt("snd_range_of_min") - 1;
                if (rangeMin < 0) {
                    rangeMin = 0;
                }
                item.int_params.add(rangeMin);
            }
            else {
                item.int_params.add(page);
            }

            if (jparam.has("snd_range_of_max")) {
                int rangeMax = jparam.getInt("snd_range_of_max") - 1;
                if (rangeMax < 0) {
                    rangeMax = 0;
                }
                item.int_params.add(rangeMax);
            }
            else {
                item.int_params.add(page);
            }
            
            return result;
        }

        @Override
        public int getAction()
        {
            return LAYERVIEW_ACTIONTYPE_PLAYSOUND;
        }

        @Override
        public boolean checkTargetAction(String jevent)
        {
            return jevent.equals("sound");
        }
    };

    //BGMレイヤーパーサー
    private static final LayerParser mBgmLayerParser = new LayerParser()
    {
        @Override
        public boolean parseLayerItem(JSONObject jparam, int page, MGLayerItem item) throws JSONException
        {
            // Reuses the sound parser and then overrides only the action, so BGM and sound items
            // share one layout and doActionPlaySound and doActionPlayBgm read them identically.
            final boolean ret = mSoundLayerParser.parseLayerItem(jparam, page, item);
            item.action = getAction();
            
            return ret;
        }

        @Override
        public int getAction()
        {
            return LAYERVIEW_ACTIONTYPE_PLAYBGM;
        }

        @Override
        public boolean checkTargetAction(String jevent)
        {
            return jevent.equals("bgm");
        }
    };

    //ログレイヤーパーサー
    private static final LayerParser mLogLayerParser = new LayerParser()
    {
        @Override
        public boolean parseLayerItem(JSONObject jparam, int page, MGLayerItem item) throws JSONException
        {
            item.action = getAction();
            // text is required; its absence throws and aborts the whole page parse.
            item.str_params.add(jparam.getString("text"));

            return true;
        }

        @Override
        public int getAction()
        {
            return LAYERVIEW_ACTIONTYPE_LOG;
        }

        @Override
        public boolean checkTargetAction(String jevent)
        {
            return jevent.equals("log");
        }
    };
    
    //ウェブページ表示レイヤーパーサー
    private static final LayerParser mWebToLayerParser = new LayerParser()
    {
        @Override
        public boolean parseLayerItem(JSONObject jparam, int page, MGLayerItem item) throws JSONException
        {
            boolean result = true;

            item.action = getAction();
            // Both url and type are needed, otherwise the item is dropped; any type other than
            // internal or inline becomes external. The URL scheme is checked later, in
            // doActionShowBrowser.
            if (jparam.has("url"))
            {
                item.str_params.add(jparam.getString("url"));
                if (jparam.has("type")) {
                    final String browser_type = jparam.getString("type");
                    if (browser_type.equals("internal")) {
                        item.int_params.add(LAYERVIEW_WEBTO_BROWSERTYPE_INTERNAL);
                    } else if (browser_type.equals("inline")) {
                        item.int_params.add(LAYERVIEW_WEBTO_BROWSERTYPE_INLINE);
                    } else {
                        item.int_params.add(LAYERVIEW_WEBTO_BROWSERTYPE_EXTERNAL);
                    }
                } else {
                    result = false;
                }
            }
            else
            {
                result = false;
            }

            return result;
        }

        @Override
        public int getAction()
        {
            return LAYERVIEW_ACTIONTYPE_WEBTO;
        }

        @Override
        public boolean checkTargetAction(String jevent)
        {
            return jevent.equals("webto");
        }
    };
    
    //地図表示レイヤーパーサー
    private static final LayerParser mMapToLayerParser = new LayerParser()
    {
        @Override
        public boolean parseLayerItem(JSONObject jparam, int page, MGLayerItem item) throws JSONException
        {
            boolean result = false;

            item.action = getAction();

            // Only the integer id is kept; without it the item is dropped.
            if (jparam.has("id"))
            {
                result = true;
                item.int_params.add(jparam.getInt("id"));
            }

            return result;
        }

        @Override
        public int getAction()
        {
            return LAYERVIEW_ACTIONTYPE_MAPTO;
        }

        @Override
        public boolean checkTargetAction(String jevent)
        {
            return jevent.equals("mapto");
        }
    };

    //電話レイヤーパーサー
    private static final LayerParser mTelToLayerParser = new LayerParser()
    {
        @Override
        public boolean parseLayerItem(JSONObject jparam, int page, MGLayerItem item) throws JSONException
        {
            boolean result = false;
            item.action = getAction();
            // tel_url is kept verbatim; doActionDial checks it for a plus sign before dialling.
            if (jparam.has("tel_url"))
            {
                item.str_params.add(jparam.getString("tel_url"));
                result = true;
            }
            
            return result;
        }

        @Override
        public int getAction()
        {
            return LAYERVIEW_ACTIONTYPE_TELTO;
        }

        @Override
        public boolean checkTargetAction(String jevent)
        {
            return jevent.equals("telto");
        }
    };

    //TWEETレイヤーパーサー
    private static final LayerParser mTweetLayerParser = new LayerParser()
    {
        @Override
        public boolean parseLayerItem(JSONObject jparam, int page, MGLayerItem item) throws JSONException
        {
            item.action = getAction();
            // message is required; its absence throws and aborts the whole page parse.
            item.str_params.add(jparam.getString("message"));
            
            return true;
        }

        @Override
        public int getAction()
        {
            return LAYERVIEW_ACTIONTYPE_TWEET;
        }

        @Override
        public boolean checkTargetAction(String jevent)
        {
            return jevent.equals("tweet");
        }
    };
    
    //コンテンツ移動レイヤーパーサー
    private static final LayerParser mContentToLayerParser = new LayerParser()
    {
        @Override
        public boolean parseLayerItem(JSONObject jparam, int page, MGLayerItem item) throws JSONException
        {
            boolean result = false;
            item.action = getAction();
            // Layout: str_params[0] is content_id, followed by exactly one of: int_params[0] =
            // move_page (-1 if it isn't an integer), str_params[1] = move_index (null if
            // unreadable), or int_params[0] = -1 when neither key exists. move_page wins over
            // move_index. With move_index, int_params stays empty, which doActionContentTo and
            // generateEndPageInfo test by size.
            if (jparam.has("content_id"))
            {
                item.str_params.add(jparam.getString("content_id"));
                if (jparam.has("move_page")) {
                    try {
                        item.int_params.add(jparam.getInt("move_page"));
                    } catch (JSONException e) {
                        // 数値として取得できない場合はページ指定なし
                        item.int_params.add(new Integer(-1));
                    }
                } else if (jparam.has("move_index")) {
                    try {
                        item.str_params.add(jparam.getString("move_index"));
                    } catch (JSONException e) {
                        item.str_params.add(null);
                    }
                } else {
                    item.int_params.add(-1);
                }
                result = true;
            }

            return result;
        }

        @Override
        public int getAction()
        {
            return LAYERVIEW_ACTIONTYPE_CONTENTTO;
        }

        @Override
        public boolean checkTargetAction(String jevent)
        {
            return jevent.equals("contentto");
        }
    };
    
    //ストア起動レイヤーパーサー
    private static final LayerParser mStoreToLayerParser = new LayerParser()
    {
        @Override
        public boolean parseLayerItem(JSONObject jparam, int page, MGLayerItem item) throws JSONException
        {
            item.action = getAction();
            
            // Always appends two str_params, each null when its key is absent; doActionStoreTo
            // tries detail before search.
            if (jparam.has("detail")) {
                item.str_params.add(jparam.getString("detail"));
            } else {
                item.str_params.add(null);
            }
            
            if (jparam.has("search")) {
                item.str_params.add(jparam.getString("search"));
            } else {
                item.str_params.add(null);
            }
            
            return true;
        }

        @Override
        public int getAction()
        {
            return LAYERVIEW_ACTIONTYPE_STORETO;
        }

        @Override
        public boolean checkTargetAction(String jevent)
        {
            return jevent.equals("storeto");
        }
    };

    static {
        // Static initializers run in textual order, so this block must stay after the parser
        // fields; placed above them it would add nulls.
        mParserList.add(mTextLayerParer);
        mParserList.add(mSlideShowLayerParser);
        mParserList.add(mMovePageLayerParser);
        mParserList.add(mVideoLayerParser);
        mParserList.add(mInlineVideoLayerParser);
        mParserList.add(mSoundLayerParser);
        mParserList.add(mBgmLayerParser);
        mParserList.add(mLogLayerParser);
        mParserList.add(mWebToLayerParser);
        mParserList.add(mMapToLayerParser);
        mParserList.add(mTelToLayerParser);
        mParserList.add(mTweetLayerParser);
        mParserList.add(mContentToLayerParser);
        mParserList.add(mStoreToLayerParser);
    }
        
    /**
     * Plain record filled by parseLayerJson and one LayerParser. event_page is the page whose
     * layer file produced it. The area fields stay 0 when the JSON has no area_x. enable is
     * cleared once the item fires or is consumed by a dialog.
     */
    public static class MGLayerItem {
        int event_page;
        boolean enable;

        int event_type;

        int area_x;
        int area_y;
        int area_w;
        int area_h;

        /**
         * Positional parameters whose meaning depends on action; see each parser for the slot
         * order.
         */
        int action;
        ArrayList<String> str_params;
        ArrayList<Integer> int_params;
    }

    /**
     * parseLayerItem sets item.action and appends to the item's lists, returning false to drop the
     * item; getAction is the code it writes, and checkTargetAction tests the JSON action name.
     */
    private static interface LayerParser
    {
        boolean parseLayerItem(JSONObject jparam, int page, MGLayerItem item) throws JSONException;
        int getAction();
        boolean checkTargetAction(String jevent);
    }

    //***************************************************************************
    // イベント実行
    //***************************************************************************
    // アイテムリスト
    private ArrayList<MGLayerItem> layeritems = null;

    /**
     * Page and display mode the current items were requested for, -1 before any load. changeState
     * compares against them to decide whether onload must rerun, and mHandler uses current_page to
     * discard stale loads.
     */
    private int current_page = -1;
    private int current_disp = -1;

    // 実行中のイベント
    private int activeOnloadEvent = -1;

    // onloadイベント完了フラグ
    private boolean compOnload = false;

    /**
     * Set by finishLayerViewWake and reset by clearLayerItems, so it only lasts for the currently
     * loaded page.
     */
    public boolean alreadyLayerViewWake() {
        return mAlreadyLayerViewWake;
    }

    public void finishLayerViewWake() {
        mAlreadyLayerViewWake = true;
    }

    private volatile boolean mAlreadyLayerViewWake = false;

    // JSON読み込みスレッド数
    private volatile int loadingNum = 0;

    /*
     * 次のコンテンツID
     * 次のコンテンツが無い場合は""を格納
     * 値が入っていない場合はnull
     *  */
    private volatile String mNextContentId = null;
    /*
     * 前準備終了フラグ
     */
    private volatile boolean mIsPrepareFinish = false;
    /*
     * 終了ダイアログ表示要求フラグ
     */
    private volatile boolean mRequestShowEndFunctionDlg = false;
    /*
     * 前準備用タスク
     */
    private volatile PrepareNextContentTask mPrepareNextContentTask = null;

    /**
     * レイヤーアクション処理完了後に再登録をする場合に使用する
     * @param reqCode
     */
    public void finishActiveEvent(int reqCode) {
        // Matches by action code rather than by item, so a completion reported by a different
        // action type leaves the active onload slot occupied.
        if (-1 != activeOnloadEvent) {
            final MGLayerItem item = layeritems.get(activeOnloadEvent);
            if (item.action == reqCode) {
                if (LAYERVIEW_EVENTTYPE_ONLOAD == item.event_type) {
                    item.enable = false;
                }
                activeOnloadEvent = -1;
            }
        }
    }

    /**
     * 初期化
     * @param c
     * @param purchaseContentsManager 
     * @param databaseManager 
     */
    public MGLayerView(Context c, MGPurchaseContentsManager purchaseContentsManager, MGDatabaseManager databaseManager) {
        // The cast requires the context to be an MGViewerActivity; any other context throws
        // ClassCastException here.
        act = (MGViewerActivity)c;

        useLayer = false;
        layeritems = new ArrayList<MGLayerView.MGLayerItem>();
        mPurchaseContentsManager = purchaseContentsManager;
        this.mDatabaseManager = databaseManager;

        // Starts shown but with no items and layer events off until mHandler installs a non-empty
        // list.
        setVisible();
    }

    /**
     * 表示
     */
    public void setVisible() {
        this.isShow = true;
    }

    /**
     * 非表示
     */
    public void setInvisible() {
        this.isShow = false;
    }

    /**
     * 表示中
     * @return 表示時:true, 非表示時:false
     */
    public boolean isShown() {
        return isShow;
    }

    /**
     * onload完了済み
     * @return 完了時:true
     */
    public boolean isCompletedOnload() {
        return compOnload;
    }
    
    /**
     * onload完了
     */
    public void finishOnloadEvent() {
        compOnload = true;
    }

    /**
     * イベントが有効
     * @return true:有効、false:無効
     */
    public boolean useLayerEvent() {
        return useLayer;
    }
    
    /**
     * layer.json解析
     * @param data
     * @param page
     * @param resultList
     * @throws JSONException
     */
    public static void parseLayerJson(byte[] data, int page, ArrayList<MGLayerItem> resultList, boolean useAllOnload) throws JSONException {

        // Decoded with the platform default charset; the content must be a JSON array of event
        // objects or the constructor below throws.
        String str_data = new String(data);

        final JSONArray jlayerdata = new JSONArray(str_data);

        for (int i = 0 ; i < jlayerdata.length() ; ++i ) {
            final JSONObject jevent = jlayerdata.getJSONObject(i);
            MGLayerItem item = new MGLayerItem();
            item.enable = true;
            item.event_page = page;
            // event_type is required; unknown values are skipped, while a missing key throws and
            // aborts the whole array.
            String event_type = jevent.getString("event_type");
            if (event_type.equals("click")) {
                item.event_type = LAYERVIEW_EVENTTYPE_CLICK;
            } else if (event_type.equals("double_tap")) {
                item.event_type = LAYERVIEW_EVENTTYPE_DOUBLETAP;
            } else if (event_type.equals("long_tap")) {
                item.event_type = LAYERVIEW_EVENTTYPE_LONGTAP;
            } else if (event_type.equals("onload")) {
                item.event_type = LAYERVIEW_EVENTTYPE_ONLOAD;
            } else if (event_type.equals("delegate")) {
                item.event_type = LAYERVIEW_EVENTTYPE_DELEGATE;
            } else {
                continue;
            }

            // Created only after the event type is accepted, so every item added to resultList has
            // non-null lists.
            item.str_params = new ArrayList<String>();
            item.int_params = new ArrayList<Integer>();

            // If area_x is present, the other three keys must be too. Without it the area is
            // 0,0,0,0, which matchingLayerItem only hits for a tap at native point (0,0).
            if (jevent.has("area_x")) {
                item.area_x = jevent.getInt("area_x");
                item.area_y = jevent.getInt("area_y");
                item.area_w = jevent.getInt("area_w");
                item.area_h = jevent.getInt("area_h");
            }

            String action_type = jevent.getString("action");
            
            LayerParser parser = null;
            
            // First match wins; an action name no parser accepts leaves parser null and the entry
            // is dropped.
            for (LayerParser p : mParserList)
            {
                if (p.checkTargetAction(action_type)) {
                    parser = p;
                    break;
                }
            }
            
            // Touch items always pass. Onload items pass only when useAllOnload is set or their
            // action is video, inline video, BGM or sound. For example, an onload webto is kept on
            // a tail page but dropped on a middle page.
            if (parser != null
                && ((LAYERVIEW_EVENTTYPE_ONLOAD != item.event_type) || useAllOnload || filterOnLoadEvent(parser.getAction()))
            ) {
                // getJSONObject throws when action_params is missing, so such an entry fails the
                // whole parse rather than being skipped.
                final JSONObject jparam = jevent.getJSONObject("action_params");
                if (null != jparam)
                {
                    // A false return discards this partly filled item. A JSONException from a
                    // parser propagates instead and ends the parse, with earlier items already in
                    // resultList.
                    boolean ret = parser.parseLayerItem(jparam, page, item);
                    if (!ret) {
                        continue;
                    }
                    resultList.add(item);
                }
            }
        }
    }

    /**
     * These are the only onload actions that onEvent actually runs; other onload items are kept
     * just so the start and end dialogs can read them.
     */
    private static boolean filterOnLoadEvent(int action) {
        return ((LAYERVIEW_ACTIONTYPE_PLAYVIDEO == action) || (LAYERVIEW_ACTIONTYPE_PLAYINLINEVIDEO == action)
            || (LAYERVIEW_ACTIONTYPE_PLAYBGM == action) || (LAYERVIEW_ACTIONTYPE_PLAYSOUND == action));
    }
    
    /**
     * Convenience overload that collects into a fresh list.
     */
    public static ArrayList<MGLayerItem> parseLayerJson(byte[] data, int page, boolean useAllOnload) throws JSONException {
        ArrayList<MGLayerItem> resultList = new ArrayList<MGLayerView.MGLayerItem>();
        parseLayerJson(data, page, resultList, useAllOnload);
        return resultList;
    }

    /**
     * イベント閉鎖(onload完了フラグも解除)
     */
    public void clearLayerItemsAll() {
        // Unlike clearLayerItems, this also forgets onload completion, so onload actions run again
        // and touch items wait until they have.
        compOnload = false;
        clearLayerItems();
    }
    
    /**
     * イベント閉鎖
     */
    public void clearLayerItems() {
        // Turns layer events off until mHandler installs a new list, and tells the native side to
        // drop its copy.
        useLayer = false;
        activeOnloadEvent = -1;
        // Empties the list object in place; since mHandler adopts a loader's own list, this also
        // empties that loader's list.
        layeritems.clear();

        mAlreadyLayerViewWake = false;

        act.ntvmgr.nativeLayerViewClearLayerItems();
    }

    /**
     * Passes the last page items were requested for, not necessarily a page just passed to
     * changeState.
     */
    private void changeStateDelayed() {
        act.sndmgr.changeState(current_page);
    }

    /**
     * イベントの使用状態の変更
     * @param currentPage 表示するcontentsのページ
     */
    public void changeState(int currentPage)
    {
        final int dispMode = act.mGLView.nativeGetDisplayMode();

        // A new page in the same display mode counts as a fresh visit, so onload completion is
        // reset; switching display mode, or reloading the same page, keeps compOnload. For
        // example, moving from page 3 to 4 resets it, while a mode change on page 3 does not.
        if (currentPage != current_page && current_disp == dispMode) {
            // 表示モードが同じままページが変わった場合はonloadもやり直す
            clearLayerItemsAll();
        } else {
            clearLayerItems();
        }

        // In view mode 6 no layer file is loaded: the items stay cleared, and current_page and
        // current_disp keep their previous values.
        if(act.ntvmgr.nativeGetViewMode() == 6){
            changeStateDelayed();
        }else{
            current_page = currentPage;
            current_disp = dispMode;

            MGLayerLoader loader = new MGLayerLoader(current_page);
            // loadingNum is raised before start() so that waitLoadingDone can't read 0 while this
            // loader is pending; the loader lowers it under the same lock.
            synchronized (this) {
                loadingNum++;
            }
            loader.start();
        }
    }


    public void waitLoadingDone() {
        // Busy-waits, yielding, until every loader started by changeState has finished. loadingNum
        // is volatile, so the loop sees the loaders' decrements. It does not wait for mHandler to
        // install their results.
        while(loadingNum > 0) {
            Thread.yield();
        }
    }

    /**
     * ロングイベント発生
     * @param e イベント情報
     * @return true:処理実行済み、false:未処理
     */
    public boolean onLongPress(MotionEvent e) {
        // Returns false without matching while no items are installed.
        return !useLayer? false : onEvent(LAYERVIEW_EVENTTYPE_LONGTAP, e);
    }

    /**
     * ダブルタップイベント発生
     * @param e イベント情報
     * @return true:処理実行済み、false:未処理
     */
    public boolean onDoubleTap(MotionEvent e) {
        return !useLayer? false : onEvent(LAYERVIEW_EVENTTYPE_DOUBLETAP, e);
    }

    /**
     * イベント発生対象判定
     * @param item 
     * @param event_type
     * @param ex
     * @param ey
     * @param ep
     * @return
     */
    private boolean matchingLayerItem(MGLayerItem item, int event_type, int ex, int ey, int ep) {
        // A touch item needs three things: onload already complete, the tap on the item's page,
        // and the point inside the inclusive rectangle. With area_x 100 and area_w 50, ex from 100
        // to 150 matches, and ep -1 (no MotionEvent) never does. enable is ignored for touch
        // items, which can therefore fire again; onload items ignore position and match only while
        // enabled.
        boolean result = false;
        if (event_type == item.event_type) {
            if (LAYERVIEW_EVENTTYPE_ONLOAD != event_type) {
                if (compOnload &&
                        ep != -1 && ep == item.event_page &&        // ページ指定(onloadは指定なし)
                        ex >= item.area_x && item.area_x + item.area_w >= ex &&
                        ey >= item.area_y && item.area_y + item.area_h >= ey) {
                    result = true;
                }
            }
            else {
                result = item.enable;
            }
        }
        return result;
    }

    /**
     * シングルタップイベント(プレス＆リリース)発生
     * @param e イベント情報
     * @return true:処理実行済み、false:未処理
     */
    public boolean onSingleTapConfirmed(MotionEvent e) {
        Log.d("PUBLIS", "MGLayerView#onSingleTapConfirmed()");
        return !useLayer? false : onEvent(LAYERVIEW_EVENTTYPE_CLICK, e);
    }

    /**
     * イベント起動
     * @param event_type
     * @param e
     * @return
     */
    public boolean onEvent(int event_type, MotionEvent e) {
        Log.d("PUBLIS", "MGLayerView#onEvent() event_type="+event_type);

        // Returns true only when an action ran; it returns false on a miss, on a repeat of the
        // active onload slot, or for onload items kept only for dialogs.
        boolean isFirstPage = false;
        boolean isEndPage = false;
    	final ContentsInfo info = act.ctmgr.getContentInfo();

        if (useLayer) {

            MGLayerItem item = null;
            boolean hit = false;

            int ep = -1;
            int ex = -1;
            int ey = -1;

            if(null != e){
                // The target page is derived from the x coordinate alone; both coordinates are
                // converted into the native space the item areas use.
                ep = act.ntvmgr.nativeGetEventTargetPage((int) e.getX());
                ex = act.ntvmgr.nativeTransformXCoordinateDisplay2Native((int) e.getX());
                ey = act.ntvmgr.nativeTransformYCoordinateDisplay2Native((int) e.getY());

                Log.v("PUBLIS", String.format("LayerView:click[%d %d]", ex, ey));
            }

            // In look-inside mode no page counts as head or tail. In scroll mode 1 the page
            // manager decides the head page; in mode 0 any current page up to 1 counts as first.
            // Both modes use the same tail-page test.
            if (!act.mIsLookInside && info.mScrollMode == 1
            		&& act.pagemgr.isLogicalHeadPage(MGNativeManager.getCurrentPage(), act.mGLView.nativeGetDisplayMode())) {
                isFirstPage = true;
            }
            else if (!act.mIsLookInside && info.mScrollMode == 0
            		&& MGNativeManager.getCurrentPage() <= 1) {
                isFirstPage = true;
            }
            if (!act.mIsLookInside && info.mScrollMode == 1
            		&& act.pagemgr.isLogicalTailPage(MGNativeManager.getCurrentPage(), act.mGLView.nativeGetDisplayMode())) {
                isEndPage = true;
            }
            else if (!act.mIsLookInside && info.mScrollMode == 0
            		&& act.pagemgr.isLogicalTailPage(MGNativeManager.getCurrentPage(), act.mGLView.nativeGetDisplayMode())) {
                isEndPage = true;
            }
            // Tried only on an onload call before onload has completed. Running it before the
            // matching loop matters: a successful dialog build disables its items, so the loop
            // below can't also fire them as ordinary onload actions.
            if (!compOnload && LAYERVIEW_EVENTTYPE_ONLOAD == event_type) {
                if(isFirstPage) {
                    checkAndDoActionFirstFunctionDialog(layeritems);
                }
                else if(isEndPage) {
                    checkAndDoActionEndFunctionDialog(layeritems);
                }
            }

            int i;
            // Picks the first matching item in list order and disables it. Repeated onload calls
            // therefore step through the enabled onload items one per call, and the call that
            // finds none sets compOnload at the end.
            for (i = 0 ; i < layeritems.size() ; ++i) {
                item = layeritems.get(i);
                if (matchingLayerItem(item, event_type, ex, ey, ep)) {
                    hit = true;
                    item.enable = false;    // 排他は、非活性化で同一項目の再実行を抑止
                    break;
                }
            }

            if (hit) {
                if (LAYERVIEW_EVENTTYPE_ONLOAD == event_type) {
                    // activeOnloadEvent is the index of the onload item last started;
                    // finishActiveEvent resets it when that action reports back.
                    if (i == activeOnloadEvent) {
                        return false;
                    }
                    activeOnloadEvent = i;

                    // An onload item with another action is consumed silently: it stays disabled,
                    // occupies the active slot, and the call returns false without completing
                    // onload.
                    if (!filterOnLoadEvent(item.action)) {
                        return false;
                    }
                } else {
                    // A touch hit first tells the native layer to end its icon display.
                    act.ntvmgr.nativeLayerViewFinishShowIcon();
                }

                if (LAYERVIEW_ACTIONTYPE_SHOWTEXT == item.action) {
                    // テキスト表示
                    doActionShowText(item);
                    return true;
                }
                else if (LAYERVIEW_ACTIONTYPE_SLIDESHOW == item.action)
                {
                    // スライドショー
                    doActionStartSlideShow(item);
                    return true;
                }
                else if (LAYERVIEW_ACTIONTYPE_MOVEPAGE == item.action)
                {
                    // ページ移動
                    doActionMovePage(item);
                    return true;
                }
                else if (LAYERVIEW_ACTIONTYPE_PLAYVIDEO == item.action)
                {
                    // 動画再生(フルスクリーン)
                    doActionVideo(item);
                    return true;
                }
                else if (LAYERVIEW_ACTIONTYPE_PLAYINLINEVIDEO == item.action)
                {
                    // 動画再生(ページ内)
                    doActionInlineVideo(item);
                    return true;
                }
                else if (LAYERVIEW_ACTIONTYPE_WEBTO == item.action)
                {
                    // ウェブページ表示
                    doActionShowBrowser(item);
                    return true;
                }
                else if (LAYERVIEW_ACTIONTYPE_TELTO == item.action)
                {
                    // お問い合わせ
                    doActionDial(item);
                    return true;
                }
                else if (LAYERVIEW_ACTIONTYPE_MAPTO == item.action)
                {
                    // 地図表示
                    doActionShowMap(item);
                    return true;
                }
                else if (LAYERVIEW_ACTIONTYPE_PLAYSOUND == item.action)
                {
                    // SE再生
                    doActionPlaySound(item);
                    return true;
                }
                else if (LAYERVIEW_ACTIONTYPE_PLAYBGM == item.action)
                {
                    // BGM再生
                    doActionPlayBgm(item);
                    return true;
                }
                else if (LAYERVIEW_ACTIONTYPE_LOG == item.action)
                {
                    // ログ
                    doActionLog(item);
                    return true;
                }
        		else if (LAYERVIEW_ACTIONTYPE_CONTENTTO == item.action)
        		{
        			doActionContentTo(item);
        			return true;
        		}
        		else if (LAYERVIEW_ACTIONTYPE_STORETO == item.action)
        		{
        			doActionStoreTo(item);
        			return true;
        		}
        		else if (LAYERVIEW_ACTIONTYPE_TWEET == item.action)
        		{
        			doActionTweet(item);
        			return true;
        		}
            } else {
                // On a miss, the sound manager is updated for the loaded page.
                changeStateDelayed();
            }

            // Only reached when nothing matched, because every action code has a return branch
            // above; for an onload call this completes onload and from then on lets touch items
            // match.
            if (LAYERVIEW_EVENTTYPE_ONLOAD == event_type) {
                    compOnload = true;
            }

        }
        return false;
    }

    /**
     * 検証用ログ
     * @param item
     */
    private void doActionLog(MGLayerItem item) {
        Log.v("PUBLIS", String.format("layer action[log]:%s",
                item.str_params.get(0)));
    }


    /**
     * テキスト表示
     * @param item
     */
    private void doActionShowText(MGLayerItem item) {

        Log.v("PUBLIS", String.format("layer action[show text]:%s",
                item.str_params.get(0)));

        // The file name is resolved inside the content folder, loaded into the web view that
        // getWebViewR returns, and that view is then made visible.
        act.vwmgr.getWebViewR().setLocation(act.ctmgr.getContentsFileFullPath(item.str_params.get(0), false));
        act.vwmgr.getWebViewR().setVisible(true);
    }

    /**
     * ページ移動
     * @param item
     */
    private void doActionMovePage(MGLayerItem item) {
        Log.v("PUBLIS", String.format("layer action[move page]:%d",
                item.int_params.get(0)));
        
        // Records the item's own page in the link history before the jump.
        act.ctmgr.addLinkHistoryByPage(item.event_page);

        // The stored page is 1-based and the handler takes 0-based, so page 5 is sent as 4.
        act.mGLView.mHandler.requestGotoSpecificPage(item.int_params.get(0) -1, false);

        act.vwmgr.requestHideMenu();
        act.mGLView.mHandler.requestDoProgress(0, false);
    }

    /**
     * インライン動画再生
     * @param item
     */
    private void doActionInlineVideo(MGLayerItem item) {
        Log.v("PUBLIS", String.format("layer action[inline_video]:%s",
                item.str_params.get(0)));

        final int vx = item.int_params.get(0);
        final int vy = item.int_params.get(1);
        final int vw = item.int_params.get(2);
        final int vh = item.int_params.get(3);
        // False for items that came from the following page, which the loader also reads when the
        // display is wider than tall.
        final boolean isCurrentPage = (current_page == item.event_page);
        // Read from the last slot so that it is correct whether or not the four position ints are
        // present.
        final boolean isControllable = (item.int_params.get(item.int_params.size() - 1) == LAYERVIEW_VIDEO_CONTROLLABLE_TRUE);
        final String video = item.str_params.get(0);

        if (-1 != video.indexOf("http://") || -1 != video.indexOf("https://")) {
        	act.mGLView.mHandler.requestShowVideo(vx, vy, vw, vh, isCurrentPage, isControllable, video);
        	return;
        }

        act.mGLView.mHandler.requestShowVideo(vx, vy, vw, vh, isCurrentPage, isControllable, act.ctmgr.getContentsFileFullPath(video, false));
    }

    /**
     * 動画再生(フルスクリーン)
     * @param item
     */
    private void doActionVideo(MGLayerItem item) {
        Log.v("PUBLIS", String.format("layer action[video]:%s",
                item.str_params.get(0)));

        String video = item.str_params.get(0);
        String subtitle_fname = item.str_params.get(1);
        String subtitle_suffix = item.str_params.get(2);
        final int play_mode = item.int_params.get(0);

        // Subtitle path = content path of subtitle_file + language code + suffix; subtitle_file
        // "movie_", language code "en" and suffix ".srt" give ".../movie_en.srt". If that file
        // doesn't exist, null is passed instead.
        if(subtitle_fname != null) {
            StringBuilder st_fname = new StringBuilder(act.ctmgr.getContentsFileFullPath(subtitle_fname, false));
            st_fname.append(act.ctmgr.getLanguageCode());
            st_fname.append(subtitle_suffix);
            subtitle_fname = st_fname.toString();

            if(!act.flmgr.existFile(subtitle_fname)) {
                subtitle_fname = null;
            }
        }

        if (-1 == video.indexOf("http://") && -1 == video.indexOf("https://")) {
            video = act.ctmgr.getContentsFileFullPath(video, false);
        }

        act.mGLView.mHandler.requestShowVideo(video, subtitle_fname, play_mode);
    }

    /**
     * 効果音再生
     * @param item
     */
    private void doActionPlaySound(MGLayerItem item) {
        Log.v("PUBLIS", String.format("layer action[sound]:%s",
                item.str_params.get(0)));

        String url = item.str_params.get(0);
        if (-1 == url.indexOf("http://") && -1 == url.indexOf("https://")) {
            url = "file://" + act.ctmgr.getContentsFileFullPath(url, false);
        }

        final int count = item.int_params.get(0);
        final int rangeMin = item.int_params.get(1);
        final int rangeMax = item.int_params.get(2);

        // count and the 0-based page range come straight from the sound parser's slots 0 to 2.
        act.sndmgr.requestPlaySound(url, count, rangeMin, rangeMax);
    }

    /**
     * BGM再生
     * @param item
     */
    private void doActionPlayBgm(MGLayerItem item) {
        Log.v("PUBLIS", String.format("layer action[sound]:%s",
                item.str_params.get(0)));

        String url = item.str_params.get(0);
        if (-1 == url.indexOf("http://") && -1 == url.indexOf("https://")) {
            url = "file://" + act.ctmgr.getContentsFileFullPath(url, false);
        }

        final int count = item.int_params.get(0);
        final int rangeMin = item.int_params.get(1);
        final int rangeMax = item.int_params.get(2);

        act.sndmgr.requestPlayBgm(url, count, rangeMin, rangeMax);
    }

    /**
     * スライドショー開始
     * @param item
     */
    private void doActionStartSlideShow(MGLayerItem item) {
        Log.v("PUBLIS", String.format("layer action[slide_show]:%s", item.str_params.get(0)));

        boolean useFullscreen = false;

        // Only a black background requests full screen.
        if (item.int_params.get(3) == LAYERVIEW_SLIDESHOW_BACKGROUND_BLACK) {
            useFullscreen = true;
        }

        act.ctmgr.setSlideShow(item.str_params.get(0), item.event_page, item.int_params.get(0), item.int_params.get(4));
        // The argument order differs from the storage order: start offset is slot 2 and effect is
        // slot 1.
        act.mGLView.mHandler.requestSetSlideContent(
                        item.int_params.get(0),     // number_of_slide,
                        item.int_params.get(2),     // start_offset,
                        item.int_params.get(1),     // effect_type,
                        useFullscreen,
                        item.int_params.get(4),     // order
                        item.int_params.get(5),     // interval
                        item.int_params.get(6),     // duration
                        item.int_params.get(7)      // play_mode
                );
    }

    /**
     * ブラウザ表示
     * @param item
     */
    private void doActionShowBrowser(MGLayerItem item) {
        Log.v("PUBLIS", String.format("layer action[show browser]:%s",item.str_params.get(0)));

        final String url = item.str_params.get(0);
        final int browser_type = item.int_params.get(0);

        if (-1 == url.indexOf("http://") && -1 == url.indexOf("https://")) {
            return;
        }

    	act.mGLView.mHandler.requestBrowserSetLocation(url, browser_type);
    }

    /**
     * 地図表示
     * @param item
     */
    private void doActionShowMap(MGLayerItem item) {
        Log.v("PUBLIS", String.format("layer action[map]:%d",
                item.int_params.get(0)));
        
        // Records the item's page in the link history before showing the map.
        act.ctmgr.addLinkHistoryByPage(item.event_page);
        
        final int id = item.int_params.get(0);

        act.mGLView.mHandler.requestShowMap(id);
    }


    /**
     * Any plus sign anywhere counts, whether it follows tel: directly or appears later in the
     * string.
     */
    public boolean isInternationalCall(String dial) {
    	return -1 != dial.indexOf("+");
    }

    /**
     * ダイアル起動
     * @param item
     */
    private void doActionDial(MGLayerItem item) {
        Log.v("PUBLIS", String.format("layer action[tel]:%s",
                item.str_params.get(0)));

        final String tel_url = item.str_params.get(0);

        // International numbers dial only after the user taps OK in the warning dialog; other
        // numbers dial at once.
        if (isInternationalCall(tel_url)) {

            MGDialogManager.showTwinBtnAlertDlg(act, act.getString(R.string.MGV_DLG_MSG_WARNING_INTERNATIONALCALL),
                    act.getString(R.string.MGV_DLG_LABEL_OK), act.getString(R.string.MGV_DLG_LABEL_CANCEL), new MGDialogManager.TwinBtnAlertDlgListener() {

                @Override
                public void OnClick(boolean isOk) {
                    if (isOk) {
                        act.mGLView.mHandler.requestDial(tel_url);
                    }
                }
            });
        } else {
            act.mGLView.mHandler.requestDial(tel_url);
        }
    }

    // レイヤーの初回ダイアログ表示処理(オンロード中にcheck)
    private boolean checkAndDoActionFirstFunctionDialog(ArrayList<MGLayerItem> itemList) {
        // Shows nothing and returns false unless the list yields the webto, webto, tweet trio
        // checked by generateStartPageInfo; on success that trio is already disabled when the
        // dialog request is posted.
        EndFunction.EnqueteDlgInfo enqInfo = new EndFunction.EnqueteDlgInfo();

        if (!generateStartPageInfo(itemList, enqInfo)) {
        	return false;
        } else {
    	    act.mGLView.mHandler.requestShowFirstFunctionDialog(enqInfo);
        }

        return true;
    }

    // レイヤーのエンドページイベント表示処理
    private boolean checkAndDoActionEndFunctionDialog(ArrayList<MGLayerItem> itemList) {
        // Called from onEvent with layeritems and from doShowRequest with the list parsed by
        // prepareNextContent.
        EndFunction.EndFunctionDlgInfo endInfo = new EndFunction.EndFunctionDlgInfo();
        EndFunction.EnqueteDlgInfo enqInfo = new EndFunction.EnqueteDlgInfo();

        if (!generateEndPageInfo(itemList, endInfo, enqInfo)) {
        	return false;
        } else {
	        //次のコンテンツ情報の確認が終了していない場合は
	        //ダイアログ表示フラグをたて、抜ける
	        if (!mIsPrepareFinish) {
	        	mRequestShowEndFunctionDlg = true;
	        	return true;
	        }
	
	        //次コンテンツのcontent_idが変更されていた場合は
	        //mNextContentIdを利用
	        if (mIsPrepareFinish && mNextContentId != null) {
	            endInfo.mNextContentId = mNextContentId;
	        }
	        // When preparation finished without a lookup, mNextContentId is still null and the
	        // content_id parsed from the layer is shown unchanged; an empty mNextContentId
	        // replaces it and means no next content.
	        act.mGLView.mHandler.requestShowEndFunctionDialog(endInfo, enqInfo);
        }

        return true;
    }

    /**
     * Only delegate and onload items can supply dialog values.
     */
    private static boolean isEnableStartEndDlgItemEvent(MGLayerItem item) {
		// delegateまたはonloadのイベントのみ有効
		return ((item.event_type == LAYERVIEW_EVENTTYPE_DELEGATE) || (item.event_type == LAYERVIEW_EVENTTYPE_ONLOAD)) ? true : false;
	}

    private static boolean isEnableStartEndDlgItem(MGLayerItem item) {
    	// Also requires str_params[0] to be neither the literal string null nor empty. get(0) is
    	// called directly, so callers must make sure the list isn't empty.
    	return (isEnableStartEndDlgItemEvent(item) && !(item.str_params.get(0).equals("null")) && !(item.str_params.get(0).equals("")) ? true : false);
    }

    // エンドページイベントのアイテム無効化
    private static void setDisableItems(ArrayList<MGLayerItem> itemList) {
    	// イベントの無効化
    	for(MGLayerItem item :itemList) {
    		// Disabled onload items no longer match in onEvent.
    		item.enable = false;
    	}
    }

	// 開始・終了ダイアログ用のイベントリストの存在確認
	private static boolean checkDelegateMode(ArrayList<MGLayerItem> itemList) {
		// A single delegate item switches the whole list to delegate mode, in which only delegate
		// items are considered.
		for(MGLayerItem item :itemList) {
			if((item.event_type == LAYERVIEW_EVENTTYPE_DELEGATE)) {
				return true;
			}
		}
		return false;
	}

    /**
     * レイヤーの処理を終了ダイアログ表示に変えるための処理
     * @param itemList 処理に必要なレイヤーリスト
     * @param resultEndInf 終了リース用ダイアログ情報
     * @param resultEnqInf アンケートリンク用ダイアログ情報
     * @return
     */
    public static boolean generateEndPageInfo(ArrayList<MGLayerItem> itemList, 
    		EndFunction.EndFunctionDlgInfo resultEndInf, EndFunction.EnqueteDlgInfo resultEnqInf) {
    	// itemList内容を確認
    	ArrayList<MGLayerItem> outItemList = new ArrayList<MGLayerItem>();
        // Accepts 3 items (webto, webto, tweet) or 4 with a leading contentto; failure leaves both
        // result objects untouched.
        if (!checkAndGenerateEndPageInfoList(itemList, outItemList)) {
            return false;
        }
        // 必要な情報の抽出
        if(outItemList.size() == 4) {
	        int index = 0;
	        // 次選行のIDを保持
	        {
	        	// The contentto item supplies three values. The next content id is null when the
	        	// item is disabled, "null" or empty. The start page comes from int_params[0],
	        	// copied as is, -1 included; it stays at its default with move_index, which leaves
	        	// int_params empty. The start index comes from a non-empty str_params[1].
	        	MGLayerItem item = outItemList.get(index++);
	        	if(item.str_params.size() >= 1) {
	        		// 無効な項目の場合はnull
	        		resultEndInf.mNextContentId = !isEnableStartEndDlgItem(item) ? null : item.str_params.get(0);
	        	}
	        	if(item.int_params.size() >= 1) {
	        		resultEndInf.mStartPos = item.int_params.get(0);
	        	}
	        	if(item.str_params.size() >= 2) {
	        		if(item.str_params.get(1) != null && item.str_params.get(1).length() != 0) {
	        			resultEndInf.mStartIndex = item.str_params.get(1);
	        		}
	        	}
	        }
        }
        // アンケートボタンのURLを保持
        {
            ArrayList<MGLayerItem> enqItemList = new ArrayList<MGLayerItem>();

        	// The survey items are the last three of four, or all three; subList is copied into a
        	// new list.
        	if(outItemList.size() == 4) {
                enqItemList.addAll(outItemList.subList(1, 4));
        	} else {
        		enqItemList.addAll(outItemList);
        	}
        	if (!generateStartPageInfo(enqItemList, resultEnqInf)) {
        		return false;
        	}
        }
        // エンドページ用イベントの登録無効化
        setDisableItems(outItemList);

		return true;
    }

    /**
     * The order is fixed as [contentto,] webto, webto, tweet. For example contentto, webto, webto,
     * tweet passes, while webto, webto, tweet, contentto fails.
     */
    private static boolean checkActionForEndPageInfoList(ArrayList<MGLayerItem> itemList) {
        // 4件の場合は先頭がコンテンツ移動
        if(itemList.size() == 4) {
	        if(itemList.get(0).action != LAYERVIEW_ACTIONTYPE_CONTENTTO) {
	        	return false;
	        }
        }
        final ArrayList<MGLayerItem> startPageInfoList = new ArrayList<MGLayerItem>();
        if(itemList.size() == 4) {
        	startPageInfoList.addAll(itemList.subList(1, 4));
        } else {
        	startPageInfoList.addAll(itemList);
        }
        return checkActionForStartPageInfoList(startPageInfoList);
    }

    /**
     * Collects delegate items in list order. Three or four are required, so a fifth delegate item
     * makes the page fail instead of being cut off.
     */
    private static boolean checkAndGenerateEndPageInfoListForDelegate(ArrayList<MGLayerItem> itemList, 
    		ArrayList<MGLayerItem> outItemList) {
		for(MGLayerItem item :itemList) {
			if((item.event_type == LAYERVIEW_EVENTTYPE_DELEGATE)) {
				// delegateモードのイベントをリストに保持
				outItemList.add(item);
			}
		}
		// itemList内容を確認
		if((outItemList.size() < 3) || (outItemList.size() > 4)) {
			return false;
		}
		return checkActionForEndPageInfoList(outItemList);
	}

	/**
	 * Without delegates, the entire list must consist of 3 or 4 onload items; any other item on
	 * the page rules old mode out.
	 */
	private static boolean checkAndGenerateEndPageInfoListForOld(ArrayList<MGLayerItem> itemList, 
			ArrayList<MGLayerItem> outItemList) {
		// itemList内容を確認
		if((itemList.size() >= 3) && (itemList.size() <= 4)) {
			// 旧モードの場合は全てonloadイベントであること
			for(MGLayerItem item :itemList) {
				if(item.event_type != LAYERVIEW_EVENTTYPE_ONLOAD) {
					return false;
				}
			}
			outItemList.addAll(itemList);
			return checkActionForEndPageInfoList(outItemList);
		} else {
			return false;
		}
    }

    /**
     * 引数のレイヤーリスト(itemList)からエンドページ情報を
     * 抽出して,(outItemList)に格納する
     */
    private static boolean checkAndGenerateEndPageInfoList(ArrayList<MGLayerItem> itemList,
    								ArrayList<MGLayerItem> outItemList) {
        // Fewer than three items can never form a dialog.
        if(itemList.size() < 3) {
        	return false;
        } else {
            if (checkDelegateMode(itemList)) {
            	return checkAndGenerateEndPageInfoListForDelegate(itemList, outItemList);
            }
            else {
            	return checkAndGenerateEndPageInfoListForOld(itemList, outItemList);
            }
        }
    }

	/**
	 * Assumes at least three items, which every caller guarantees; only the first three are
	 * checked.
	 */
	private static boolean checkActionForStartPageInfoList(ArrayList<MGLayerItem> itemList) {
		int index = 0;
		{
            if(itemList.get(index++).action != LAYERVIEW_ACTIONTYPE_WEBTO) {
    			return false;
            }
            if(itemList.get(index++).action != LAYERVIEW_ACTIONTYPE_WEBTO) {
    			return false;
            }
            if(itemList.get(index++).action != LAYERVIEW_ACTIONTYPE_TWEET) {
    			return false;
            }
		}
		return true;
	}

	/**
	 * In delegate mode the start dialog needs exactly three delegate items, unlike the end
	 * dialog's three or four.
	 */
	private static boolean checkAndGenerateStartPageInfoListForDelegate(ArrayList<MGLayerItem> itemList, 
			ArrayList<MGLayerItem> outItemList) {
		for(MGLayerItem item :itemList) {
			if((item.event_type == LAYERVIEW_EVENTTYPE_DELEGATE)) {
				// delegateモードのイベントをリストに保持
				outItemList.add(item);
			}
		}
		// itemList内容を確認
		if(outItemList.size() != 3) {
			return false;
		} else {
			return checkActionForStartPageInfoList(outItemList);
		}
	}

	/**
	 * Old mode needs exactly three items, all onload.
	 */
	private static boolean checkAndGenerateStartPageInfoListForOld(ArrayList<MGLayerItem> itemList, 
			ArrayList<MGLayerItem> outItemList) {
		// itemList内容を確認
		if(itemList.size() != 3) {
			return false;
		} else {
			// 旧モードの場合は全てonloadイベントであること
			for(MGLayerItem item :itemList) {
				if(item.event_type != LAYERVIEW_EVENTTYPE_ONLOAD) {
					return false;
				}
			}
			outItemList.addAll(itemList);
			return checkActionForStartPageInfoList(outItemList);
		}		
	}

    /**
     * 引数のレイヤーリスト(itemList)から開始ページ情報を
     * 抽出して,(outItemList)に格納する
     */
    private static boolean checkAndGenerateStartPageInfoList(ArrayList<MGLayerItem> itemList,
			ArrayList<MGLayerItem> outItemList) {
        if(itemList.size() < 3) {
        	return false;
        } else {
            if (checkDelegateMode(itemList)) {
            	return checkAndGenerateStartPageInfoListForDelegate(itemList, outItemList);
            }
            else {
            	return checkAndGenerateStartPageInfoListForOld(itemList, outItemList);
            }
        }
    }

    /**
     * On success fills the enquete URL from the first webto, the mail URL from the second and the
     * Twitter message from the tweet, then disables the three items.
     */
    public static boolean generateStartPageInfo(ArrayList<MGLayerItem> itemList, 
    						EndFunction.EnqueteDlgInfo resultEnqInf) {
    	// itemList内容を確認
    	ArrayList<MGLayerItem> outItemList = new ArrayList<MGLayerItem>();
        if (!checkAndGenerateStartPageInfoList(itemList, outItemList)) {
            return false;
        }
        // 必要な情報の抽出
        final int index = 0;
        // アンケートボタンのURLを保持
        {
        	{
	            MGLayerItem item = outItemList.get(index + 0);
	            // Each size check guards the get(0) inside isEnableStartEndDlgItem.
	            if(item.str_params.size() < 1) return false;
	            // 無効な項目の場合はnull
	            resultEnqInf.mEnqueteUrl = !isEnableStartEndDlgItem(item) ? null : item.str_params.get(0);
	            item = outItemList.get(index + 1);
	            if(item.str_params.size() < 1) return false;
	            // 無効な項目の場合はnull
	            resultEnqInf.mMailUrl = !isEnableStartEndDlgItem(item) ? null : item.str_params.get(0);
	            // Unlike the URLs, an empty message is kept; only the literal null, or a
	            // non-dialog event, clears it.
	            item = outItemList.get(index + 2);
	            if(item.str_params.size() < 1) return false;
	            // 無効なイベントまたは"null"の場合はnull
	            resultEnqInf.mTwitterMessage = !isEnableStartEndDlgItemEvent(item) || item.str_params.get(0).equals("null") ? null : item.str_params.get(0);
        	}
        	// スタートページ用イベントの登録無効化
        	setDisableItems(outItemList);
        }

		return true;
    }

    /**
     * The position is sent as a string. A move_page of 12 becomes "12", with no 1-based adjustment
     * here. Otherwise a non-empty move_index is used, and otherwise null.
     */
    private void doActionContentTo(MGLayerItem item) {
    	if (item.str_params.size() >= 1) {
	    	String contentId = item.str_params.get(0);
	    	String pos = null;
	    	if (item.int_params.size() >= 1 && item.int_params.get(0) != -1) {
	    		pos = Integer.toString(item.int_params.get(0));
	    	} else if (item.str_params.size() >= 2 && item.str_params.get(1) != null && item.str_params.get(1).length() != 0) {
	    		pos = item.str_params.get(1);
	    	}
	    	act.mGLView.mHandler.requestLoadContent(contentId, pos);
    	}
	}

    private void doActionStoreTo(MGLayerItem item) {
    	// Detail takes precedence over search; when both are null, the NONE request is sent with a
    	// null argument.
    	int requestType = act.mGLView.mHandler.STORE_REQUEST_TYPE_NONE;
    	String requestArg = null;
		if (item.str_params.get(0) != null) {
			requestType = act.mGLView.mHandler.STORE_REQUEST_TYPE_DETAIL;
			requestArg = item.str_params.get(0);
		} else if (item.str_params.get(1) != null) {
			requestType = act.mGLView.mHandler.STORE_REQUEST_TYPE_SERACH;
			requestArg = item.str_params.get(1);
		}
		act.mGLView.mHandler.requestStartStore(requestType, requestArg);
	}

    private void doActionTweet(MGLayerItem item) {
    	String message = null;
    	// The tweet parser always stores one message, so null is only passed for an item with
    	// empty str_params.
    	if (item.str_params.size() > 0) {
    		message = item.str_params.get(0);
    	}
    	act.mGLView.mHandler.requestStartTweet(message);
	}

    /**
     * Used only to build PrepareNextContentTask in prepareNextContent.
     */
    private final MGPurchaseContentsManager mPurchaseContentsManager;
    private MGDatabaseManager mDatabaseManager;

    /**
     * 
     * 次コンテンツ情報取得タスク
     *
     */
    public static class PrepareNextContentTask extends EndFunction.NextContentTaskBase {

        public interface OnResultListener {
            void onResult(int ret, String contendId);
        }

        /**
         * The context, managers and device id go to the base class unchanged; the listener may be
         * null, in which case results are dropped.
         */
        public PrepareNextContentTask(Context c, MGPurchaseContentsManager purchaseContentsManager, MGDatabaseManager databaseManager, String mDevId, OnResultListener listener) {
            super(c, purchaseContentsManager, databaseManager, mDevId);
            this.mOnResultLisneter = listener;
        }

        /**
         * Forwards the base class's result code and its mNextId; ret must be non-null because
         * intValue is called on it.
         */
        @Override
        protected void onPostExecute(Long ret) {
            if (mOnResultLisneter != null) {
                mOnResultLisneter.onResult(ret.intValue(), mNextId);
            }
        }

        private final OnResultListener mOnResultLisneter;

    }

    /**
     * One thread per changeState call. It parses into its own list without touching layeritems and
     * hands that list to mHandler in a message.
     */
    class MGLayerLoader extends Thread {

        ArrayList<MGLayerItem> mItems = new ArrayList<MGLayerItem>();
        int mLoadingPage;

        public MGLayerLoader(int page) {
            mLoadingPage = page;
            // Low priority keeps parsing from competing with drawing and touch handling on equal
            // terms.
            setPriority(Thread.MIN_PRIORITY);
        }

        public ArrayList<MGLayerItem> getItemList() {
            return mItems;
        }

        /**
         * Removes pending messages of the same kind first, so if loaders finish close together
         * only the latest DONE or FAILED is still queued.
         */
        private void notify(int what) {
            mHandler.removeMessages(what);
            mHandler.sendMessage(mHandler.obtainMessage(what, this));
        }

        @Override
        public void run() {
            setName("MGLayerItemLoader - " + mLoadingPage);
            try {
                // When the display is wider than tall, the following page's file is loaded first
                // into the same list, so the items of two pages end up together, told apart by
                // event_page.
                if (act.getDisplayHeight() < act.getDisplayWidth()) {
                    loadLayerJson(mLoadingPage + 1);
                }
                loadLayerJson(mLoadingPage);
                notify(MGLayerView.LAYERVIEW_REQUEST_LOADLAYERJSON_DONE);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                notify(MGLayerView.LAYERVIEW_REQUEST_LOADLAYERJSON_FAILED);
            }
            // Runs on both paths and matches the increment in changeState under the same lock.
            synchronized (MGLayerView.this) {
                loadingNum--;
            }
        }

        private void loadLayerJson(int page) throws JSONException, IOException {
            String fname = act.ctmgr.getContentFileNamefromPageNum(page, 5);
            // A page without a layer file simply has no layers; DONE is still posted, with an
            // empty list.
            if (act.flmgr.existFile(fname)) {
                // A file that fails checkSumWithError is skipped here without throwing.
                if (act.checkSumWithError(fname)) {

                    byte[] encryped_buf = MGFileManager.loadStorage(fname);

                    byte[] json_buf = MGNativeManager.DecryptContentData(encryped_buf);

                    boolean useAllOnload = false;
                    // Head and tail pages keep every onload item, so the start and end dialogs can
                    // find their webto, tweet and contentto entries.
                    if (act.pagemgr.isLogicalTailPage(page, act.mGLView.nativeGetDisplayMode())
                            || act.pagemgr.isLogicalHeadPage(page, act.mGLView.nativeGetDisplayMode())) {
                        useAllOnload = true;
                    }

                    parseLayerJson(json_buf, page, mItems, useAllOnload);
                }
            }
        }
    }

    /**
     * Uses the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates this object, and layeritems is replaced on that thread.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {
          MGLayerView.MGLayerLoader loader = (MGLayerView.MGLayerLoader)msg.obj;
            // Drops results for a page that is no longer current, or that arrive while the
            // activity is finishing.
            if(current_page != loader.mLoadingPage
                    || act.isFinishing()) {
                return;
            }
            switch(msg.what) {
                case MGLayerView.LAYERVIEW_REQUEST_LOADLAYERJSON_DONE:

                    // Adopts the loader's list directly instead of copying it.
                    layeritems = loader.getItemList();

                    if (layeritems.size() > 0) {
                        useLayer = true;
                        activeOnloadEvent = -1;

                        // The native side receives the items as an Object array together with
                        // their page; a true result leads to a progress request on the GL view
                        // handler.
                        boolean isExistIcon = act.ntvmgr.nativeLayerViewSetLayerItems(layeritems.toArray(), loader.mLoadingPage);
                        if (isExistIcon) {
                            act.mGLView.mHandler.requestDoProgress(0, false);
                        }
                    } else {
                        // No items: layer events stay off and only the sound manager is updated.
                        changeStateDelayed();
                    }
                    break;

                case MGLayerView.LAYERVIEW_REQUEST_LOADLAYERJSON_FAILED:
                    // A modal error dialog with only an OK button; the items stay cleared, so
                    // layer events remain off for this page.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(act);
                    dialog.setMessage(R.string.MGV_DLG_MSG_ERRORCONTENTS)
                        .setPositiveButton(android.R.string.ok, null);
                    dialog.setCancelable(false);
                    final AlertDialog alert = dialog.create();
                    MGDialogManager.setDialogDefaultSetting(alert);
                    MGDialogManager.registDialog(alert, act);
                    alert.show();
                    activeOnloadEvent = -1;
                    break;
                default:
                    break;
            }
        };
    };

    /**
     * 次コンテンツ前準備開始
     */
    public void prepareNextContent() {

        // Runs synchronously on the caller's thread apart from the optional async lookup, and
        // reads the tail page's layer file, whatever page is currently loaded.
        mIsPrepareFinish = false;
        int page = act.pagemgr.getLogicalTailPage(0);
        String fname = act.ctmgr.getContentFileNamefromPageNum(page, 5);

        // With no layer file there is nothing to prepare, so preparation counts as finished and
        // the end dialog won't be deferred.
        if (!act.flmgr.existFile(fname)) {
            mIsPrepareFinish = true;
            return;
        }

        if (!act.checkSumWithError(fname)) {
            return;
        }

        byte[] encryped_buf = null;

        try {
            encryped_buf = MGFileManager.loadStorage(fname);
        } catch (IOException e) {
            e.printStackTrace();
            mIsPrepareFinish = true;
            return;
        }

        byte[] bs = MGNativeManager.DecryptContentData(encryped_buf);

        ArrayList<MGLayerItem> items;
        try {
            // Parsed with every onload item kept, as for a tail page.
            items = parseLayerJson(bs, page, true);
        } catch (JSONException e) {
            e.printStackTrace();
            mIsPrepareFinish = true;
            return;
        }

        // 次コンテンツ情報を落とす対象のページを取得
        EndFunction.EndFunctionDlgInfo info = new EndFunction.EndFunctionDlgInfo();
        // Only the next content id is used here; the survey part is discarded, and the items of
        // this private list are disabled as a side effect.
        generateEndPageInfo(items, info, new EndFunction.EnqueteDlgInfo());
        // The literal next, in any case, asks the task to resolve the real following content for
        // act.mContentID.
        if (info.mNextContentId != null
                && info.mNextContentId.toLowerCase().equals("next")) {

            mPrepareNextContentTask = new PrepareNextContentTask(act, mPurchaseContentsManager, mDatabaseManager,
                            act.mDevId, new PrepareNextContentTask.OnResultListener() {

                        @Override
                        public void onResult(int ret, String contentId) {

                            // mNextContentId becomes the resolved id when the content manager
                            // knows it, or the empty string for no next content;
                            // checkAndDoActionEndFunctionDialog then uses it in place of next.
                            mIsPrepareFinish = true;
                            if (ret == 0) {
                                MGOnlineContentsListItem item = act.ctmgr.getContentsListItemByContentID(contentId);
                                if (item != null) {
                                    // コンテンツID変更
                                    mNextContentId = contentId;
                                } else {
                                    // 次コンテンツ未取得
                                    mNextContentId = "";
                                }
                            } else {
                                // 次コンテンツ未取得
                                mNextContentId = "";
                            }
                            // Shows an end dialog that onEvent deferred while this lookup was
                            // running.
                            doShowRequest(items);
                        }
                    });
            mPrepareNextContentTask.execute(act.mContentID);
        } else {
            // Any other id needs no lookup, so mNextContentId stays null and the layer's own id is
            // used.
            mIsPrepareFinish = true;
            doShowRequest(items);
        }
    }

    /*
     * 終了ダイアログ表示中だったら表示を再開する
     */
    private void doShowRequest(ArrayList<MGLayerItem> items) {

        // The flag is cleared first, so a deferred dialog is shown at most once. It is shown only
        // while the activity is alive and the reader is still on the logical tail page, using the
        // items parsed in prepareNextContent rather than layeritems.
        if (mRequestShowEndFunctionDlg) {
            mRequestShowEndFunctionDlg = false;

            if (act.isFinishing()) {
                return;
            }

            if (act.pagemgr.isLogicalTailPage(MGNativeManager.getCurrentPage(), act.mGLView.nativeGetDisplayMode())) {
                checkAndDoActionEndFunctionDialog(items);
            }
        }
    }
}
