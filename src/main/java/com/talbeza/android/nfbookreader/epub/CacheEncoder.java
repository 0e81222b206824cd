/*
 * Turns the two layout-dependent parts of a Cache, the rendering cache and the page side cache,
 * into one JSON text, and reads such text back into a Cache. encode walks each cache's entries and
 * converts each into a compact JSON object that leaves out fields equal to the DEFAULT_ constants,
 * dropping entries it cannot store. decode parses the text and rebuilds parameter and value
 * objects, filling missing fields with those same defaults and skipping any entry whose required
 * field is missing or unrecognised, then hands the remaining entries to outCache. Document URLs
 * are absolute in the cache and relative in the JSON, and the shared URIConverter converts them in
 * both directions. The KEY_ and VALUE_ strings and the defaults together form the stored format,
 * so the writing and reading sides must change together.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.Rect;

import com.talbeza.android.nfbookreader.rendering.LogicalPageSide;
import com.talbeza.android.nflifebrowser.webkit.WebView;
import com.talbeza.util.epub.SpreadLayoutSpec;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 画面サイズや画面の向きといった画面レイアウトに関連するパラメータの変化によって無効化されうる Cache のエントリを JSON 形式のテキストにエンコードする。
 * 逆に、JSON 形式のテキストからデコードしてキャッシュに戻す処理機能も併せ持つ。
 *
 */
/* package */ final class CacheEncoder {

    /**
     * Each default works in both directions: the encoder leaves a field out when it equals its
     * default, and the decoder substitutes the same default when the key is missing, so changing a
     * default changes the meaning of text already stored.
     */
    private static final float  DEFAULT_VIEWPORT_DENSITY_DPI = -1.0F;
    private static final int    DEFAULT_VIEWPORT_WIDTH                      = -1;
    private static final int    DEFAULT_VIEWPORT_HEIGHT                     = -1;
    private static final float  DEFAULT_VIEWPORT_INITIAL_SCALE              = 0.0F;
    private static final float  DEFAULT_VIEWPORT_MINIMUM_SCALE              = 0.0F;
    private static final float  DEFAULT_VIEWPORT_MAXIMUM_SCALE              = 0.0F;
    private static final boolean DEFAULT_VIEWPORT_USER_SCALABLE = true;
    private static final int    DEFAULT_BACKGROUND_COLOR = -1;
    private static final boolean    DEFAULT_IS_HORIZONTAL = true;
    private static final int    DEFAULT_LEFT = 0;
    private static final int    DEFAULT_TOP = 0;
    private static final int    DEFAULT_RIGHT = 0;
    private static final int    DEFAULT_BOTTOM = 0;
    private static final BookEPUB.FontFace DEFAULT_FONT_FACE = BookEPUB.FontFace.AUTHOR;
    private static final PaginationType DEFAULT_PAGINATION_TYPE = PaginationType.NONE;
    private static final int    DEFAULT_FONT_SIZE = 100;
    private static final BookEPUB.LayoutMode    DEFAULT_LAYOUT_MODE = BookEPUB.LayoutMode.REFLOWABLE;
    private static final boolean DEFAULT_DISABLE_LANDSCAPE_SYNTHETIC_SPREAD = false;
    private static final SpreadLayoutSpec.PageSide DEFAULT_PAGE_SIDE = SpreadLayoutSpec.PageSide.DEFAULT;
    /**
     * A null OMF type is the default, so entries without one carry no omf key and decode back to
     * null.
     */
    private static final BookEPUB.OMFPageViewType DEFAULT_OMF = null;
    private static final boolean DEFAULT_MARGIN_DISPLAYED = true;

    /**
     * Key strings stored in the JSON text; the same constant is used to write and to read a field,
     * so changing a value here makes previously saved text lose that field on decode.
     */
    private static final String KEY_NAME_RENDER_CACHE = "rendercache";
    private static final String KEY_NAME_PATH = "path";
    /**
     * w and h are also used inside the viewport object; that is a separate JSON object, so they do
     * not clash with the entry's own size keys.
     */
    private static final String KEY_NAME_WIDTH = "w";
    private static final String KEY_NAME_HEIGHT = "h";
    private static final String KEY_NAME_FONT_SIZE = "fs";
    private static final String KEY_NAME_DENSITY_DPI = "densityDpi";  // 互換性保持のためこのキー名称を使用したいので camel ケースを使用。
    private static final String KEY_NAME_FONT_FACE = "ff";
    private static final String KEY_NAME_PAGINATION_TYPE = "pt";
    private static final String KEY_NAME_INFO = "info";
    private static final String KEY_NAME_WRITING_MODE = "wm";
    private static final String KEY_NAME_BACKGROUND_COLOR = "bg";
    private static final String KEY_NAME_DOCUMENT_RECT = "dr";
    private static final String KEY_NAME_VIEWPORT = "vp";
    private static final String KEY_NAME_DEFAULT_PAGE_SIDE = "dps";
    private static final String KEY_NAME_LEFT = "l";
    private static final String KEY_NAME_TOP = "t";
    private static final String KEY_NAME_RIGHT = "r";
    private static final String KEY_NAME_BOTTOM = "b";
    private static final String KEY_NAME_PAGE_TYPE_CACHE = "pagetypecache";
    private static final String KEY_NAME_DEVICE_ORIENTATION = "do";
    private static final String KEY_NAME_LAYOUT_MODE = "lm";
    private static final String KEY_NAME_PAGE_TYPES = "pts";
    private static final String KEY_NAME_DISABLE_LANDSCAPE_SYNTHETIC_SPREAD = "dlss";
    /** JSON の値として使用する文字列定数定義。JSON の key に使用する文字列とは区別する。 */
    private static final String VALUE_NAME_AUTHOR = "author";
    private static final String VALUE_NAME_SERIF = "serif";
    private static final String VALUE_NAME_SANS_SERIF = "sans";
    private static final String VALUE_NAME_TOP_TO_BOTTOM = "ttb";
    private static final String VALUE_NAME_RIGHT_TO_LEFT = "rtl";
    private static final String VALUE_NAME_NONE = "none";
    private static final String VALUE_NAME_SINGLE = "s";
    private static final String VALUE_NAME_DOUBLE = "d";
    private static final String VALUE_NAME_PORTRAIT = "port";
    private static final String VALUE_NAME_LANDSCAPE = "land";
    private static final String VALUE_NAME_REFLOWABLE = "reflow";
    private static final String VALUE_NAME_PREPAGINATED_ADJOINED = "prep-adj";
    private static final String VALUE_NAME_PREPAGINATED_SEPARATE = "prep-sep";
    /**
     * l and r also appear as rectangle key names; key lookups and value comparisons happen in
     * separate places, so the two are never compared with each other.
     */
    private static final String VALUE_NAME_LEFT = "l";
    private static final String VALUE_NAME_RIGHT = "r";
    private static final String VALUE_NAME_CENTER = "c";
    private static final String VALUE_NAME_FORWARD = "f";
    private static final String VALUE_NAME_BACKWARD = "b";
    private static final String VALUE_NAME_HORIZONTAL = "horiz";
    private static final String VALUE_NAME_VERTICAL_RL = "vert-rl";
    private static final String VALUE_NAME_SPREAD = "s";    // VALUE_NAME_SINGLE と同一
    private static final String VALUE_NAME_DEFAULT = "d";   // VALUE_NAME_DOUBLE と同一
    private static final String KEY_NAME_OMF = "omf";
    private static final String KEY_NAME_MARGIN_DISPLAYED = "md";

    /**
     * Viewport keys are written and read only through these constants, so their exact spelling, as
     * it stands, is part of the stored format.
     */
    private static final String KEY_NAME_USER_SCALABLE = "userScalable";
    private static final String KEY_NAME_INITIAL_SCALE = "initialScale";
    private static final String KEY_NAME_MINIMUM_SCALE = "mininumScale";
    private static final String KEY_NAME_MAXIMUM_SCALE = "maxinumScale";

    /**
     * Maps between the absolute URLs held in RenderingParameter.url and the relative paths stored
     * in the JSON; a null result in either direction causes that entry to be dropped.
     */
    private final OCFContentProvider.URIConverter mURIConverter;

    public CacheEncoder(OCFContentProvider.URIConverter uriConverter) {
        mURIConverter = uriConverter;
    }

    /**
     * キャッシュを JSON 形式テキストにエンコードする。
     * @param cache キャッシュ
     * @return JSON 形式テキスト
     */
    public String encode(Cache cache) {
        // JSONObject.put can throw JSONException, for example for a NaN or infinite number; encode
        // rethrows it as an Error instead of returning partial text.
        try {
            return toJSJsonObject(cache).toString();
        } catch (JSONException e) {
            throw new Error(e);
        }
    }

    private JSONObject toJSJsonObject(Cache cache) throws JSONException {
        JSONObject result = new JSONObject();
        // The result holds two arrays, rendercache and pagetypecache; decode accepts text in which
        // either one is absent.
        result.put(KEY_NAME_RENDER_CACHE, renderingCacheToJSONArray(cache.renderingCache()));
        result.put(KEY_NAME_PAGE_TYPE_CACHE, pageSideCacheToJSONArray(cache.pageSideCache()));
        return result;
    }

    // region rendering cache to JSON

    private JSONArray renderingCacheToJSONArray(Iterable<Map.Entry<RenderingParameter, WebViewController.RenderingSummary>> renderingCache)  throws JSONException {
        JSONArray mapEntries = new JSONArray();
        // Entries whose conversion returns null are left out, so the array can be shorter than the
        // cache.
        for (Map.Entry<RenderingParameter, WebViewController.RenderingSummary> entry : renderingCache) {
            JSONObject entryObj = renderingCacheEntryToJSONObject(entry);
            if (entryObj != null)
                mapEntries.put(entryObj);
        }
        return mapEntries;
    }

    private JSONObject renderingCacheEntryToJSONObject(Map.Entry<RenderingParameter, WebViewController.RenderingSummary> entry) throws JSONException {
        RenderingParameter param = entry.getKey();
        WebViewController.RenderingSummary info = entry.getValue();
        /* param.url として格納されている絶対パスを相対パスに変換 */
        String absoluteUriString = param.url;
        // URI.create throws IllegalArgumentException for a malformed URL; it is not caught here
        // and propagates out of encode.
        URI absoluteUri = URI.create(absoluteUriString);
        URI relativeUri = mURIConverter.relativize(absoluteUri);
        if (relativeUri == null)
            return null;    // 変換できない場合はこのエントリは破棄する
        JSONObject obj = new JSONObject();
        // path, w and h are written unconditionally because the decoder rejects entries without a
        // non-empty path and a positive size.
        obj.put(KEY_NAME_PATH, relativeUri.toString());
        obj.put(KEY_NAME_WIDTH, param.width);
        obj.put(KEY_NAME_HEIGHT, param.height);
        // A font size of 100 is omitted, and toRenderingCache restores it as 100; for example,
        // textSize 120 is stored as fs 120.
        if (param.textSize != DEFAULT_FONT_SIZE) {
            obj.put(KEY_NAME_FONT_SIZE, param.textSize);
        }
        if (param.fontFace != DEFAULT_FONT_FACE) {
            obj.put(KEY_NAME_FONT_FACE, toStringValue(param.fontFace));
        }
        // On decode, the stored pagination type only decides whether the entry is pre-paginated;
        // the summary's own type is recomputed from that flag and the writing mode.
        if (info.paginationType != DEFAULT_PAGINATION_TYPE) {
            obj.put(KEY_NAME_PAGINATION_TYPE, toStringValue(info.paginationType));
        }
        // info is written for every stored entry because toRenderingCache drops entries that lack
        // it.
        obj.put(KEY_NAME_INFO, toJSONObject(info));
        return obj;
    }

    /**
     * Each listed constant maps to a short string; any other constant falls through to the throw,
     * which makes encode fail with an Error.
     */
    private String toStringValue(BookEPUB.FontFace fontFace) {
        switch (fontFace) {
            case AUTHOR:   return VALUE_NAME_AUTHOR;
            case SERIF:    return VALUE_NAME_SERIF;
            case SANS_SERIF:   return VALUE_NAME_SANS_SERIF;
            default:
                break;
        }
        throw new Error();
    }

    /**
     * Uses the same scheme as the font face mapping; an unlisted pagination type throws an Error.
     */
    private String toStringValue(PaginationType paginationType) {
        switch (paginationType) {
            case NONE:
                return VALUE_NAME_NONE;
            case TOP_TO_BOTTOM:
                return VALUE_NAME_TOP_TO_BOTTOM;
            case RIGHT_TO_LEFT:
                return VALUE_NAME_RIGHT_TO_LEFT;
            default:
                break;
        }
        throw new Error();
    }

    private JSONObject toJSONObject(WebViewController.RenderingSummary info) throws JSONException {
        JSONObject obj = new JSONObject();
        // Only vertical writing is ever written, so the stored value is always vert-rl; a missing
        // wm key decodes as horizontal through DEFAULT_IS_HORIZONTAL.
        if (!info.isHorizontal)
            obj.put(KEY_NAME_WRITING_MODE, info.isHorizontal ? VALUE_NAME_HORIZONTAL : VALUE_NAME_VERTICAL_RL);
        // -1 is the default colour, so a summary with backgroundColor -1 stores no bg key and
        // reads back as -1.
        if (info.backgroundColor != DEFAULT_BACKGROUND_COLOR)
            obj.put(KEY_NAME_BACKGROUND_COLOR, info.backgroundColor);
        // dr is written even when every coordinate is zero, which gives an empty object, because
        // toRenderingSummary returns null when the key is missing.
        obj.put(KEY_NAME_DOCUMENT_RECT, toJSONObject(info.documentRect));
        // A null viewport writes no vp key; on decode, toViewport then builds a ViewportData from
        // all defaults rather than returning null.
        if (info.viewportData != null)
            obj.put(KEY_NAME_VIEWPORT, toJSONObject(info.viewportData));
        return obj;
    }

    /**
     * Zero coordinates are left out; for example, Rect(0, 0, 800, 1200) becomes
     * {"r":800,"b":1200}, and toRect fills left and top back in with 0.
     */
    private JSONObject toJSONObject(Rect rect) throws JSONException {
        JSONObject obj = new JSONObject();
        if (rect.left != DEFAULT_LEFT)
            obj.put(KEY_NAME_LEFT, rect.left);
        if (rect.top != DEFAULT_TOP)
            obj.put(KEY_NAME_TOP, rect.top);
        if (rect.right != DEFAULT_RIGHT)
            obj.put(KEY_NAME_RIGHT, rect.right);
        if (rect.bottom != DEFAULT_BOTTOM)
            obj.put(KEY_NAME_BOTTOM, rect.bottom);
        return obj;
    }

    private JSONObject toJSONObject(WebView.ViewportData viewport) throws JSONException {
        JSONObject obj = new JSONObject();

        /* 既定値と異なる値のみ書き出す */
        if (viewport.width != DEFAULT_VIEWPORT_WIDTH)
            obj.put(KEY_NAME_WIDTH, viewport.width);
        if (viewport.height != DEFAULT_VIEWPORT_HEIGHT)
            obj.put(KEY_NAME_HEIGHT, viewport.height);

        // Scales equal to 0 count as unset and are omitted, matching the 0 fallback used in
        // toViewport.
        if (viewport.initialScale != DEFAULT_VIEWPORT_INITIAL_SCALE)
            obj.put(KEY_NAME_INITIAL_SCALE, viewport.initialScale);
        if (viewport.minimumScale != DEFAULT_VIEWPORT_MINIMUM_SCALE)
            obj.put(KEY_NAME_MINIMUM_SCALE, viewport.minimumScale);
        if (viewport.maximumScale != DEFAULT_VIEWPORT_MAXIMUM_SCALE)
            obj.put(KEY_NAME_MAXIMUM_SCALE, viewport.maximumScale);

        // Because the default is true, a userScalable key is only stored when it is false.
        if (viewport.userScalable != DEFAULT_VIEWPORT_USER_SCALABLE)
            obj.put(KEY_NAME_USER_SCALABLE, viewport.userScalable);

        // A density of -1 is the default and is omitted; toViewport falls back to -1 when the key
        // is missing.
        if (viewport.densityDpi != DEFAULT_VIEWPORT_DENSITY_DPI)
            obj.put(KEY_NAME_DENSITY_DPI, viewport.densityDpi);

        return obj;
    }

    // endregion rendering cache to JSON
    // region page side cache to JSON

    private JSONArray pageSideCacheToJSONArray(Iterable<Map.Entry<PaginationParameter, LogicalPageSide[]>> pageSideCache) throws JSONException {
        JSONArray mapEntries = new JSONArray();
        for (Map.Entry<PaginationParameter, LogicalPageSide[]> entry : pageSideCache) {
            JSONObject entryObj = pageSideCacheEntryToJSONObject(entry);
            if (entryObj != null)
                mapEntries.put(entryObj);
        }
        return mapEntries;
    }

    private JSONObject pageSideCacheEntryToJSONObject(Map.Entry<PaginationParameter, LogicalPageSide[]> entry) throws JSONException {
        PaginationParameter param = entry.getKey();
        // Portrait entries are never stored, so only landscape page side results survive encoding
        // and come back on decode.
        if (param.isPortrait)
            return null;
        LogicalPageSide[] pageSides = entry.getValue();
        JSONObject obj = new JSONObject();
        obj.put(KEY_NAME_WIDTH, param.width);
        obj.put(KEY_NAME_HEIGHT, param.height);
        // At this point isPortrait is false, so do is written as land; parseDeviceOrientation has
        // no default and rejects entries that lack this key.
        obj.put(KEY_NAME_DEVICE_ORIENTATION, param.isPortrait ? VALUE_NAME_PORTRAIT : VALUE_NAME_LANDSCAPE);
        if (param.textSize != DEFAULT_FONT_SIZE) {
            obj.put(KEY_NAME_FONT_SIZE, param.textSize);
        }
        if (param.fontFace != DEFAULT_FONT_FACE) {
            obj.put(KEY_NAME_FONT_FACE, toStringValue(param.fontFace));
        }
        // Reflowable layout, a displayed margin, a synthetic spread that is not disabled and the
        // DEFAULT page side are all omitted, and each is restored from its DEFAULT_ constant on
        // decode.
        if (param.layoutMode != DEFAULT_LAYOUT_MODE) {
            obj.put(KEY_NAME_LAYOUT_MODE, toStringValue(param.layoutMode));
        }
        if (param.disableLandscapeSyntheticSpread != DEFAULT_DISABLE_LANDSCAPE_SYNTHETIC_SPREAD) {
            obj.put(KEY_NAME_DISABLE_LANDSCAPE_SYNTHETIC_SPREAD, param.disableLandscapeSyntheticSpread);
        }
        if (param.marginDisplayed != DEFAULT_MARGIN_DISPLAYED) {
            obj.put(KEY_NAME_MARGIN_DISPLAYED, param.marginDisplayed);
        }
        if (param.defaultPageSide != DEFAULT_PAGE_SIDE) {
            obj.put(KEY_NAME_DEFAULT_PAGE_SIDE, toStringValue(param.defaultPageSide));
        }
        // The OMF type is written only when it is non-null: d for a synthetic spread and s
        // otherwise.
        if (param.omfPageViewType != DEFAULT_OMF) {
            obj.put(KEY_NAME_OMF, toJSONValue(param.omfPageViewType));
        }
        // pts is written for every stored entry; toPageSideCache drops entries without it but
        // keeps an empty array.
        obj.put(KEY_NAME_PAGE_TYPES, toJSONArray(pageSides));
        return obj;
    }

    /**
     * As with the other enum mappings, an unlisted layout mode throws an Error.
     */
    private String toStringValue(BookEPUB.LayoutMode layoutMode) {
        switch (layoutMode) {
            case REFLOWABLE:
                return VALUE_NAME_REFLOWABLE;
            case PREPAGINATED_ADJOINED:
                return VALUE_NAME_PREPAGINATED_ADJOINED;
            case PREPAGINATED_SEPARATE:
                return VALUE_NAME_PREPAGINATED_SEPARATE;
            default:
                break;
        }
        throw new Error();
    }

    /**
     * DEFAULT maps to d even though the caller omits that value; toPageSide accepts both d and a
     * missing key as DEFAULT.
     */
    private String toStringValue(SpreadLayoutSpec.PageSide pageSide) {
        switch (pageSide) {
            case LEFT:  return VALUE_NAME_LEFT;
            case RIGHT:   return VALUE_NAME_RIGHT;
            case CENTER:   return VALUE_NAME_CENTER;
            case DEFAULT:   return VALUE_NAME_DEFAULT;
            default:
                break;
        }
        throw new Error();
    }

    /**
     * The portrait flag is not stored here; decoding passes the entry's own isPortrait to
     * OMFPageViewType.valueOf together with the spread flag read back from d or s.
     */
    private Object toJSONValue(BookEPUB.OMFPageViewType omfPageViewType) {
        if (omfPageViewType == null)
            return JSONObject.NULL;
        return omfPageViewType.isSyntheticSpread ? VALUE_NAME_DEFAULT : VALUE_NAME_SINGLE;
    }

    /**
     * Positions are kept one to one, null elements included, so the decoded array has the same
     * length and order.
     */
    private JSONArray toJSONArray(LogicalPageSide[] pageSides) {
        JSONArray list = new JSONArray();
        for (int i = 0; i < pageSides.length; ++i) {
            LogicalPageSide pageSide = pageSides[i];
            list.put(toJSONValue(pageSide));
        }
        return list;
    }

    /**
     * Null and any unlisted side become JSON null, so f, b and s are the only strings this method
     * produces.
     */
    private Object toJSONValue(LogicalPageSide pageSide) {
        if (pageSide == null)
            return JSONObject.NULL;
        switch (pageSide) {
            case RECTO:     return VALUE_NAME_FORWARD;
            case VERSO:  return VALUE_NAME_BACKWARD;
            case SPREAD: return VALUE_NAME_SPREAD;
            default:
                break;
        }
        return JSONObject.NULL;
    }

    // endregion page side cache to JSON
    // region JSON to cache

    /**
     * JSON 形式テキストをデコードしてキャッシュに追加する。
     * JSON として解析でエラーが発生した場合は何もしない。デコードの途中で問題が発生した要素については値を読み取らない。
     * @param jsonString デコード前の JSON 形式テキスト
     * @param outCache 出力先キャッシュ
     */
    public void decode(String jsonString, Cache outCache) {
        // Malformed text leaves outCache unchanged; inside a parsed document, the readers use opt
        // accessors, which return fallbacks instead of throwing, so a bad field only drops its own
        // entry.
        try {
            JSONObject json = new JSONObject(jsonString);
            decode(json, outCache);
        } catch (JSONException e) {
            /* 解析失敗は無視する */
        }
    }

    private void decode(JSONObject json, Cache outCache) {
        // Each cache is decoded into its own map first and then added entry by entry; this method
        // never removes anything already in outCache.
        Map<RenderingParameter, WebViewController.RenderingSummary> renderingCache = toRenderingCache(json.optJSONArray(KEY_NAME_RENDER_CACHE));
        for (Map.Entry<RenderingParameter, WebViewController.RenderingSummary> entry : renderingCache.entrySet())
            outCache.addRenderingCacheEntry(entry.getKey(), entry.getValue());
        Map<PaginationParameter, LogicalPageSide[]> pageSideCache = toPageSideCache(json.optJSONArray(KEY_NAME_PAGE_TYPE_CACHE));
        for (Map.Entry<PaginationParameter, LogicalPageSide[]> entry : pageSideCache.entrySet())
            outCache.addPageSideCacheEntry(entry.getKey(), entry.getValue());
    }

    // region JSON to rendering cache

    private Map<RenderingParameter, WebViewController.RenderingSummary> toRenderingCache(JSONArray mapEntries) {
        // A missing or non-array rendercache yields an empty map, so text without this key adds no
        // rendering entries.
        if (mapEntries == null)
            return Collections.emptyMap();
        Map<RenderingParameter, WebViewController.RenderingSummary> result = new HashMap<RenderingParameter, WebViewController.RenderingSummary>();
        int len = mapEntries.length();
        for (int i = 0; i < len; ++i) {
            // Elements that are not JSON objects are skipped.
            JSONObject entry = mapEntries.optJSONObject(i);
            if (entry == null)
                continue;
            // optString returns an empty string for a missing key, which the length check rejects,
            // together with a missing or non-positive w or h, since those read as 0.
            String path = entry.optString(KEY_NAME_PATH, "");   // 相対パス
            int width = entry.optInt(KEY_NAME_WIDTH, 0);
            int height = entry.optInt(KEY_NAME_HEIGHT, 0);
            if (path.length() == 0 || width <= 0 || height <= 0)
                continue;
            /* 相対パスを絶対パスに変換する */
            URI relativeUri;
            try {
                relativeUri = new URI(path);
            } catch (URISyntaxException e) {
                continue;
            }
            // If the converter cannot resolve the path and returns null, the entry is dropped.
            URI absoluteUri = mURIConverter.absolutize(relativeUri);
            if (absoluteUri == null)
                continue;
            // A missing fs means 100, while a stored zero or negative size rejects the entry.
            int textSize = entry.optInt(KEY_NAME_FONT_SIZE, DEFAULT_FONT_SIZE);
            if (textSize <= 0)
                continue;
            // A missing ff or pt gives the default, but an unrecognised string gives null and
            // rejects the entry.
            BookEPUB.FontFace fontFace = toFontFace(entry.optString(KEY_NAME_FONT_FACE));
            if (fontFace == null)
                continue;
            PaginationType paginationType = toPaginationType(entry.optString(KEY_NAME_PAGINATION_TYPE));
            if (paginationType == null)
                continue;

            // Only whether the type is NONE matters here; for example, pt rtl and pt ttb both give
            // isPrePaginated true.
            boolean isPrePaginated = (paginationType != PaginationType.NONE);
            // The parameter is built before the info check, but it is only stored if the summary
            // also decodes.
            RenderingParameter param = new RenderingParameter(absoluteUri.toString(), width, height, isPrePaginated, textSize, fontFace);

            JSONObject infoObj = entry.optJSONObject(KEY_NAME_INFO);
            if (infoObj == null)
                continue;
            WebViewController.RenderingSummary info = toRenderingSummary(infoObj, isPrePaginated);
            if (info == null)
                continue;

            // When two elements decode to equal parameters, HashMap.put keeps the later one.
            result.put(param, info);
        }
        return result;
    }

    /**
     * contentEquals compares characters exactly, so a value that differs only in case does not
     * match and yields null.
     */
    private BookEPUB.FontFace toFontFace(String str) {
        return str.length() == 0 ? DEFAULT_FONT_FACE :
                str.contentEquals(VALUE_NAME_AUTHOR) ? BookEPUB.FontFace.AUTHOR :
                        str.contentEquals(VALUE_NAME_SERIF) ? BookEPUB.FontFace.SERIF :
                                str.contentEquals(VALUE_NAME_SANS_SERIF) ? BookEPUB.FontFace.SANS_SERIF :
                                        null;
    }

    private PaginationType toPaginationType(String str) {
        return str.length() == 0 ? DEFAULT_PAGINATION_TYPE :
                str.contentEquals(VALUE_NAME_NONE) ? PaginationType.NONE :
                        str.contentEquals(VALUE_NAME_TOP_TO_BOTTOM) ? PaginationType.TOP_TO_BOTTOM :
                                str.contentEquals(VALUE_NAME_RIGHT_TO_LEFT) ? PaginationType.RIGHT_TO_LEFT :
                                        null;
    }

    private WebViewController.RenderingSummary toRenderingSummary(JSONObject obj, boolean isPrePaginated) {
        // An unrecognised wm string rejects the summary, and through it the whole entry; a missing
        // wm means horizontal.
        Boolean isHorizontal = parseWritingMode(obj.optString(KEY_NAME_WRITING_MODE));
        if (isHorizontal == null)
            return null;
        // The summary's pagination type is recomputed from the pre-paginated flag and the decoded
        // writing mode by PaginationType.toPaginationType, not taken from pt.
        PaginationType paginationType = PaginationType.toPaginationType(isPrePaginated, isHorizontal);
        int backgroundColor = obj.optInt(KEY_NAME_BACKGROUND_COLOR, DEFAULT_BACKGROUND_COLOR);
        // A missing dr rejects the summary; an empty object is accepted and gives Rect(0, 0, 0,
        // 0).
        JSONObject rectObj = obj.optJSONObject(KEY_NAME_DOCUMENT_RECT);
        if (rectObj == null)
            return null;
        Rect documentRect = toRect(rectObj);
        // optJSONObject returns null for a missing vp, and toViewport turns that null into default
        // values.
        WebView.ViewportData viewportData = toViewport(obj.optJSONObject(KEY_NAME_VIEWPORT));
        return new WebViewController.RenderingSummary(isHorizontal, paginationType, backgroundColor,
                                                      documentRect, viewportData);
    }

    private Boolean parseWritingMode(String writingMode) {
        return writingMode.length() == 0 ? Boolean.valueOf(DEFAULT_IS_HORIZONTAL) :
                writingMode.contentEquals(VALUE_NAME_HORIZONTAL) ? Boolean.TRUE :
                        writingMode.contentEquals(VALUE_NAME_VERTICAL_RL) ? Boolean.FALSE : null;
    }

    /**
     * Each missing coordinate falls back to 0, the same value the encoder leaves out.
     */
    private Rect toRect(JSONObject obj) {
        int left = obj.optInt(KEY_NAME_LEFT, DEFAULT_LEFT);
        int top = obj.optInt(KEY_NAME_TOP, DEFAULT_TOP);
        int right = obj.optInt(KEY_NAME_RIGHT, DEFAULT_RIGHT);
        int bottom = obj.optInt(KEY_NAME_BOTTOM, DEFAULT_BOTTOM);
        return new Rect(left, top, right, bottom);
    }

    /**
     * Starts from the defaults and overrides only the keys that are present, so the result is
     * never null, even when obj is null.
     */
    private WebView.ViewportData toViewport(JSONObject obj) {
        float density = DEFAULT_VIEWPORT_DENSITY_DPI;
        int width = DEFAULT_VIEWPORT_WIDTH;
        int height = DEFAULT_VIEWPORT_HEIGHT;
        float initialScale = DEFAULT_VIEWPORT_INITIAL_SCALE;
        float minimumScale = DEFAULT_VIEWPORT_MINIMUM_SCALE;
        float maximumScale = DEFAULT_VIEWPORT_MAXIMUM_SCALE;
        boolean userScalable = DEFAULT_VIEWPORT_USER_SCALABLE;
        if (obj != null) {
            /* widthとheightが存在しない場合はdefault値(=unspecified値)が設定される */
            width = obj.optInt(KEY_NAME_WIDTH, width);
            height = obj.optInt(KEY_NAME_HEIGHT, height);

            /* obj.optDouble は double を返すので float にキャストする */
            initialScale = (float) obj.optDouble(KEY_NAME_INITIAL_SCALE, initialScale);
            minimumScale = (float) obj.optDouble(KEY_NAME_MINIMUM_SCALE, minimumScale);
            maximumScale = (float) obj.optDouble(KEY_NAME_MAXIMUM_SCALE, maximumScale);

            userScalable = obj.optBoolean(KEY_NAME_USER_SCALABLE, userScalable);
            density = (float) obj.optDouble(KEY_NAME_DENSITY_DPI, density);
        }
        // The constructor receives int values, so the decoded scales and density are cast; for
        // example, a stored initialScale of 1.5 is passed as 1.
        return new WebView.ViewportData(width, height, (int) initialScale, (int) minimumScale, (int) maximumScale,
                userScalable, (int) density);
    }

    // endregion JSON to rendering cache
    // region JSON to page side cache

    private Map<PaginationParameter, LogicalPageSide[]> toPageSideCache(JSONArray mapEntries) {
        // A missing pagetypecache array decodes to no entries.
        if (mapEntries == null)
            return Collections.emptyMap();
        Map<PaginationParameter, LogicalPageSide[]> result = new HashMap<PaginationParameter, LogicalPageSide[]>();
        int count = mapEntries.length();
        for (int i = 0; i < count; ++i) {
            JSONObject entry = mapEntries.optJSONObject(i);
            if (entry == null)
                continue;
            PaginationParameter.Builder builder = new PaginationParameter.Builder();
            // w and h fall back to 0, so a missing size fails the positive check below.
            builder.width = entry.optInt(KEY_NAME_WIDTH, 0);
            builder.height = entry.optInt(KEY_NAME_HEIGHT, 0);
            if (builder.width <= 0 || builder.height <= 0)
                continue;
            // Orientation has no default: a missing or unknown do value rejects the entry.
            Boolean deviceOrientation = parseDeviceOrientation(entry.optString(KEY_NAME_DEVICE_ORIENTATION));
            if (deviceOrientation == null)
                continue;
            builder.isPortrait = deviceOrientation;
            // A missing fs means 100, while zero or a negative size rejects the entry, the same as
            // for rendering entries.
            builder.textSize = entry.optInt(KEY_NAME_FONT_SIZE, DEFAULT_FONT_SIZE);
            if (builder.textSize <= 0)
                continue;
            builder.fontFace = toFontFace(entry.optString(KEY_NAME_FONT_FACE));
            if (builder.fontFace == null)
                continue;
            builder.layoutMode = toLayoutMode(entry.optString(KEY_NAME_LAYOUT_MODE));
            if (builder.layoutMode == null)
                continue;
            // Boolean fields never reject an entry; when the key is missing, each falls back to
            // its DEFAULT_ constant.
            builder.disableLandscapeSyntheticSpread = entry.optBoolean(KEY_NAME_DISABLE_LANDSCAPE_SYNTHETIC_SPREAD, DEFAULT_DISABLE_LANDSCAPE_SYNTHETIC_SPREAD);
            builder.defaultPageSide = toPageSide(entry.optString(KEY_NAME_DEFAULT_PAGE_SIDE));
            if (builder.defaultPageSide == null)
                continue;
            builder.marginDisplayed = entry.optBoolean(KEY_NAME_MARGIN_DISPLAYED, DEFAULT_MARGIN_DISPLAYED);
            // Unlike the other string fields, an unrecognised omf value does not reject the entry;
            // it leaves omfPageViewType null, the same as a missing key.
            builder.omfPageViewType = toOMFPageViewType(entry.optString(KEY_NAME_OMF), builder.isPortrait);
            PaginationParameter param = builder.build();
            // A missing pts array drops the entry, while unknown elements inside it only become
            // null sides.
            LogicalPageSide[] pageTypes = toLogicalPageSides(entry.optJSONArray(KEY_NAME_PAGE_TYPES));
            if (pageTypes == null)
                continue;
            result.put(param, pageTypes);
        }
        return result;
    }

    private BookEPUB.LayoutMode toLayoutMode(String str) {
        return str.length() == 0 ?  DEFAULT_LAYOUT_MODE :
                str.contentEquals(VALUE_NAME_REFLOWABLE) ? BookEPUB.LayoutMode.REFLOWABLE :
                        str.contentEquals(VALUE_NAME_PREPAGINATED_ADJOINED) ? BookEPUB.LayoutMode.PREPAGINATED_ADJOINED :
                                str.contentEquals(VALUE_NAME_PREPAGINATED_SEPARATE) ? BookEPUB.LayoutMode.PREPAGINATED_SEPARATE :
                                        null;
    }

    /**
     * Both an empty string and d give DEFAULT.
     */
    private SpreadLayoutSpec.PageSide toPageSide(String str) {
        return str.length() == 0 ? DEFAULT_PAGE_SIDE :
                str.contentEquals(VALUE_NAME_DEFAULT) ? SpreadLayoutSpec.PageSide.DEFAULT :
                        str.contentEquals(VALUE_NAME_LEFT) ? SpreadLayoutSpec.PageSide.LEFT :
                                str.contentEquals(VALUE_NAME_RIGHT) ? SpreadLayoutSpec.PageSide.RIGHT :
                                        str.contentEquals(VALUE_NAME_CENTER) ? SpreadLayoutSpec.PageSide.CENTER :
                                                null;
    }

    /**
     * isPortrait comes from the decoded do value, which the encoder only writes as land, so stored
     * entries rebuild landscape OMF types.
     */
    private BookEPUB.OMFPageViewType toOMFPageViewType(String str, boolean isPortrait) {
        return str.length() == 0 ? DEFAULT_OMF :
                str.equals(VALUE_NAME_SINGLE) ?   BookEPUB.OMFPageViewType.valueOf(isPortrait, false) :
                        str.equals(VALUE_NAME_DEFAULT) ? BookEPUB.OMFPageViewType.valueOf(isPortrait, true) :
                                null;
    }

    private Boolean parseDeviceOrientation(String deviceOrientation) {
        return  deviceOrientation.contentEquals(VALUE_NAME_PORTRAIT) ? Boolean.TRUE :
                deviceOrientation.contentEquals(VALUE_NAME_LANDSCAPE) ? Boolean.FALSE :
                null;
    }

    /**
     * Returns null only when the array is absent; otherwise the result has exactly the stored
     * array's length.
     */
    private LogicalPageSide[] toLogicalPageSides(JSONArray json) {
        if (json == null)
            return null;
        int count = json.length();
        LogicalPageSide[] result = new LogicalPageSide[count];
        for (int i = 0; i < count; ++i) {
            // optString yields a string for every position; anything other than f, b or s,
            // including a JSON null element, becomes a null side.
            String elemType = json.optString(i);
            result[i] = toLogicalPageSide(elemType);
        }
        return result;
    }

    /**
     * s is also VALUE_NAME_SINGLE, but that value is only read from the omf key, so the two
     * meanings never meet in one lookup.
     */
    private LogicalPageSide toLogicalPageSide(String elemType) {
        return elemType.contentEquals(VALUE_NAME_FORWARD) ? LogicalPageSide.RECTO :
                        elemType.contentEquals(VALUE_NAME_BACKWARD) ? LogicalPageSide.VERSO :
                        elemType.contentEquals(VALUE_NAME_SPREAD) ? LogicalPageSide.SPREAD :
                                null;
    }

    // endregion JSON to page side cache
    // endregion JSON to cache

}
