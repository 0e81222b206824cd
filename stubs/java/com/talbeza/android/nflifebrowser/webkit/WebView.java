/*
 * Keeps one loaded document as shared state that each loadUrl rebuilds in order: load clears the
 * previous document's data, read and decode turn the content URI into a string, parse fills the
 * text with its anchor and link offsets, layout turns that text into line tops in CSS pixels, and
 * loadImage runs last because it needs the finished text. Client notices are posted to the view's
 * Handler, so they run later on the looper of the thread that built the view.
 * sendAfterPendingInternalMessages posts through that same queue, so its message follows notices
 * already posted. The drawing, find, bookmark, anchor and link queries all map between text
 * offsets and mLineTops, so they use the page size and text zoom as they stood at the last load.
 */
package com.talbeza.android.nflifebrowser.webkit;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the forked web engine (a WebKit fork that lays EPUB documents out in pages and
 * draws them off screen). Ordinary calls (settings, loadUrl, title) are handed on to an
 * android.webkit.WebView. The engine's own work is done plainly: loadUrl reads the (X)HTML
 * document itself through the ContentResolver and keeps its text (block elements as line breaks,
 * head, scripts and ruby readings left out), title, anchors, links, viewport meta and first image;
 * it lays the text out in one column of the page width, in the standard font family at the text
 * zoom, moving any line that a page boundary would cut onto the next page, and then reports
 * onPageFinished. Drawing shows that text (a document with no text shows its first image); the
 * find, bookmark, anchor, link and text queries answer from the same layout. Style sheets are not
 * applied, every document counts as horizontal, and images are not descrambled.
 */
public class WebView extends View {

    /** A position in the document: the text node (always 0 here) and the offset in its text. */
    public static class BookmarkData {
        public int nodeIndex;
        public int offset;
        public String caption;

        public BookmarkData(int nodeIndex, int offset, String caption) {
            this.nodeIndex = nodeIndex;
            this.offset = offset;
            this.caption = caption;
        }
    }

    /** The document's viewport meta. */
    public static class ViewportData {
        public final int width;
        public final int height;
        public final int initialScale;
        public final int minimumScale;
        public final int maximumScale;
        public final boolean userScalable;
        public final int densityDpi;

        public ViewportData(int width, int height, int initialScale, int minimumScale,
                int maximumScale, boolean userScalable, int densityDpi) {
            this.width = width;
            this.height = height;
            this.initialScale = initialScale;
            this.minimumScale = minimumScale;
            this.maximumScale = maximumScale;
            this.userScalable = userScalable;
            this.densityDpi = densityDpi;
        }
    }

    private static final int ERROR_FILE_NOT_FOUND = android.webkit.WebViewClient.ERROR_FILE_NOT_FOUND;
    private static final String ABOUT_BLANK = "about:blank";
    private static final float DEFAULT_FONT_SIZE = 16f;
    /** Body margin, in CSS pixels. */
    private static final int MARGIN = 8;

    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern META_VIEWPORT = Pattern.compile(
            "<meta[^>]*name\\s*=\\s*[\"']viewport[\"'][^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ENCODING = Pattern.compile(
            "(?:encoding|charset)\\s*=\\s*[\"']?([\\w-]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile(
            "([\\w:.-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");
    private static final String BLOCKS = " p div br h1 h2 h3 h4 h5 h6 li tr section article blockquote"
            + " hr dt dd pre table ul ol header footer nav aside figure figcaption body ";
    private static final String SKIPPED = " head script style rt rp ";

    private final android.webkit.WebView mWebView;
    private final WebSettings mSettings;
    private final Handler mHandler = new Handler();
    private WebViewClient mClient;

    private String mUrl;
    private String mTitle;
    private String mText = "";
    private final Map<String, Integer> mAnchors = new HashMap<String, Integer>();
    /** Links as {start, end}, with their hrefs. */
    private final List<int[]> mLinks = new ArrayList<int[]>();
    private final List<String> mHrefs = new ArrayList<String>();
    private String mImageSrc;
    private ViewportData mViewport;

    private TextPaint mPaint;
    private StaticLayout mLayout;
    private int[] mLineTops = new int[0];
    private int mDocWidth = 1;
    private int mDocHeight = 1;
    private Bitmap mImage;

    private boolean mFindIsUp;
    private final List<Integer> mMatches = new ArrayList<Integer>();
    private int mMatchLength;
    private int mMatchIndex = -1;

    public WebView(Context context) {
        super(context);
        mWebView = new android.webkit.WebView(context);
        mSettings = new WebSettings(mWebView.getSettings());
    }

    public WebSettings getSettings() {
        return mSettings;
    }

    public void setWebViewClient(WebViewClient client) {
        mClient = client;
    }

    public String getTitle() {
        return (mTitle != null) ? mTitle : mWebView.getTitle();
    }

    /** Images are not descrambled here. */
    public void setJpegScrambleKey(int key) {
    }

    /** Loads and lays out the document, then reports the load to the client. */
    public void loadUrl(final String url) {
        mWebView.loadUrl(url);
        final boolean loaded = load(url);
        final String failedImage = loadImage();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mClient == null) {
                    return;
                }
                if (!loaded) {
                    mClient.onReceivedError(WebView.this, ERROR_FILE_NOT_FOUND, "cannot read " + url, url);
                }
                if (failedImage != null) {
                    mClient.onReceivedLoadError(WebView.this, failedImage, url);
                }
                mClient.onPageFinished(WebView.this, url);
            }
        });
    }

    /** Sends {@code msg} after the notices this view has already posted. */
    public void sendAfterPendingInternalMessages(final Message msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                msg.sendToTarget();
            }
        });
    }

    private boolean load(String url) {
        mUrl = url;
        mTitle = null;
        mText = "";
        mAnchors.clear();
        mLinks.clear();
        mHrefs.clear();
        mImageSrc = null;
        mViewport = null;
        mImage = null;
        mMatches.clear();
        mMatchIndex = -1;
        boolean loaded = true;
        if (!ABOUT_BLANK.equals(url)) {
            try {
                parse(decode(read(url)));
            } catch (IOException e) {
                loaded = false;
            } catch (RuntimeException e) {
                loaded = false;
            }
        }
        layout();
        return loaded;
    }

    /**
     * Reads a document up to the length its provider declares: the book's provider hands it over
     * through a pipe that its own thread fills, and a pipe that reads as ended before that length
     * is read again until it is filled, as a device's pipe blocks until its writer writes (it gives
     * up only when no byte comes for thirty seconds, when that thread has failed).
     */
    private byte[] read(String url) throws IOException {
        AssetFileDescriptor afd = getContext().getContentResolver().openAssetFileDescriptor(Uri.parse(url), "r");
        if (afd == null) {
            throw new IOException(url);
        }
        long length = afd.getLength();
        InputStream in = afd.createInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n, waits = 0; (n = in.read(buf)) != 0; ) {
                if (n > 0) {
                    out.write(buf, 0, n);
                    waits = 0;
                } else if (out.size() < length && waits++ < 3000) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                } else {
                    break;
                }
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** UTF-8 unless the XML declaration or a meta tag names another encoding. */
    private static String decode(byte[] bytes) {
        String head = new String(bytes, 0, Math.min(bytes.length, 1024), Charset.forName("ISO-8859-1"));
        Matcher m = ENCODING.matcher(head);
        Charset cs = Charset.forName("UTF-8");
        if (m.find() && Charset.isSupported(m.group(1))) {
            cs = Charset.forName(m.group(1));
        }
        String s = new String(bytes, cs);
        return s.startsWith("\uFEFF") ? s.substring(1) : s;
    }

    private void parse(String html) {
        Matcher m = TITLE.matcher(html);
        if (m.find()) {
            mTitle = entities(m.group(1)).trim();
        }
        m = META_VIEWPORT.matcher(html);
        if (m.find()) {
            mViewport = parseViewport(attributes(m.group()).get("content"));
        }
        StringBuilder text = new StringBuilder();
        List<Integer> openLinks = new ArrayList<Integer>();
        int skip = 0;
        int i = 0;
        int n = html.length();
        while (i < n) {
            char c = html.charAt(i);
            if (c == '<') {
                if (html.startsWith("<!--", i)) {
                    int end = html.indexOf("-->", i);
                    i = (end < 0) ? n : end + 3;
                    continue;
                }
                int end = html.indexOf('>', i);
                if (end < 0) {
                    break;
                }
                String tag = html.substring(i + 1, end);
                i = end + 1;
                if (tag.startsWith("!") || tag.startsWith("?")) {
                    continue;
                }
                boolean closing = tag.startsWith("/");
                boolean empty = tag.endsWith("/");
                String name = tag.replaceFirst("^/?\\s*([^\\s/>]*).*$", "$1").toLowerCase(Locale.US);
                name = name.substring(name.indexOf(':') + 1);
                if (SKIPPED.contains(" " + name + " ")) {
                    if (!empty) {
                        skip += closing ? -1 : 1;
                    }
                    continue;
                }
                if (skip > 0) {
                    continue;
                }
                if (BLOCKS.contains(" " + name + " ")) {
                    newLine(text, name.equals("br"));
                }
                if (closing) {
                    if (name.equals("a") && !openLinks.isEmpty()) {
                        int link = openLinks.remove(openLinks.size() - 1);
                        mLinks.get(link)[1] = text.length();
                    }
                    continue;
                }
                Map<String, String> attrs = attributes(tag);
                String id = attrs.containsKey("id") ? attrs.get("id") : attrs.get("name");
                if (id != null && !mAnchors.containsKey(id)) {
                    mAnchors.put(id, text.length());
                }
                if (name.equals("a") && attrs.containsKey("href") && !empty) {
                    openLinks.add(mLinks.size());
                    mLinks.add(new int[]{text.length(), text.length()});
                    mHrefs.add(attrs.get("href"));
                }
                if (mImageSrc == null && (name.equals("img") || name.equals("image"))) {
                    mImageSrc = attrs.containsKey("src") ? attrs.get("src")
                            : (attrs.containsKey("xlink:href") ? attrs.get("xlink:href") : attrs.get("href"));
                }
                continue;
            }
            int end = html.indexOf('<', i);
            if (end < 0) {
                end = n;
            }
            if (skip == 0) {
                appendText(text, entities(html.substring(i, end)));
            }
            i = end;
        }
        while (text.length() > 0 && Character.isWhitespace(text.charAt(text.length() - 1))) {
            text.setLength(text.length() - 1);
        }
        mText = text.toString();
        for (int[] link : mLinks) {
            link[0] = Math.min(link[0], mText.length());
            link[1] = Math.min(link[1], mText.length());
        }
        for (Map.Entry<String, Integer> e : mAnchors.entrySet()) {
            e.setValue(Math.min(e.getValue(), mText.length()));
        }
    }

    private static void newLine(StringBuilder text, boolean always) {
        while (text.length() > 0 && text.charAt(text.length() - 1) == ' ') {
            text.setLength(text.length() - 1);
        }
        if (always || (text.length() > 0 && text.charAt(text.length() - 1) != '\n')) {
            text.append('\n');
        }
    }

    /** Collapses white space as HTML does. */
    private static void appendText(StringBuilder text, String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c) && c != '\u3000') {
                int len = text.length();
                if (len > 0 && text.charAt(len - 1) != ' ' && text.charAt(len - 1) != '\n') {
                    text.append(' ');
                }
            } else {
                text.append(c);
            }
        }
    }

    private static Map<String, String> attributes(String tag) {
        Map<String, String> attrs = new HashMap<String, String>();
        Matcher m = ATTRIBUTE.matcher(tag);
        while (m.find()) {
            String value = (m.group(2) != null) ? m.group(2) : m.group(3);
            attrs.put(m.group(1).toLowerCase(Locale.US), entities(value));
        }
        return attrs;
    }

    private static String entities(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder b = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = s.indexOf(';', i);
            if (c == '&' && semi > i && semi - i <= 10) {
                String e = s.substring(i + 1, semi);
                String r = null;
                if (e.startsWith("#x") || e.startsWith("#X")) {
                    r = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
                } else if (e.startsWith("#")) {
                    r = new String(Character.toChars(Integer.parseInt(e.substring(1))));
                } else if (e.equals("amp")) {
                    r = "&";
                } else if (e.equals("lt")) {
                    r = "<";
                } else if (e.equals("gt")) {
                    r = ">";
                } else if (e.equals("quot")) {
                    r = "\"";
                } else if (e.equals("apos")) {
                    r = "'";
                } else if (e.equals("nbsp")) {
                    r = "\u00A0";
                }
                if (r != null) {
                    b.append(r);
                    i = semi + 1;
                    continue;
                }
            }
            b.append(c);
            i++;
        }
        return b.toString();
    }

    private static ViewportData parseViewport(String content) {
        if (content == null) {
            return null;
        }
        int width = 0;
        int height = 0;
        for (String part : content.split("[,;]")) {
            String[] kv = part.split("=");
            if (kv.length == 2 && kv[1].trim().matches("\\d+")) {
                if (kv[0].trim().equalsIgnoreCase("width")) {
                    width = Integer.parseInt(kv[1].trim());
                } else if (kv[0].trim().equalsIgnoreCase("height")) {
                    height = Integer.parseInt(kv[1].trim());
                }
            }
        }
        return (width > 0 && height > 0) ? new ViewportData(width, height, 0, 0, 0, false, 0) : null;
    }

    /** Lays the text out in CSS pixels. */
    private void layout() {
        int pageWidth = mSettings.getPageWidth();
        int pageHeight = mSettings.getPageHeight();
        float density = getResources().getDisplayMetrics().density;
        if (pageWidth > 0) {
            mDocWidth = pageWidth;
        } else if (mViewport != null) {
            mDocWidth = mViewport.width;
        } else {
            mDocWidth = Math.max(1, Math.round(getWidth() / density));
        }
        mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.BLACK);
        mPaint.setTextSize(DEFAULT_FONT_SIZE * mSettings.getTextZoom() / 100f);
        mPaint.setTypeface(Typeface.create(mSettings.getStandardFontFamily(), Typeface.NORMAL));
        int width = Math.max(1, mDocWidth - 2 * MARGIN);
        mLayout = StaticLayout.Builder.obtain(mText, 0, mText.length(), mPaint, width).build();
        int lines = mText.isEmpty() ? 0 : mLayout.getLineCount();
        mLineTops = new int[lines];
        int y = MARGIN;
        for (int l = 0; l < lines; l++) {
            int h = lineHeight(l);
            if (pageHeight > 0 && h <= pageHeight && y / pageHeight != (y + h - 1) / pageHeight) {
                y = (y / pageHeight + 1) * pageHeight;
            }
            mLineTops[l] = y;
            y += h;
        }
        if (lines > 0) {
            mDocHeight = y + MARGIN;
        } else if (mViewport != null) {
            mDocHeight = mViewport.height;
        } else {
            mDocHeight = Math.max(1, pageHeight);
        }
    }

    private int lineHeight(int line) {
        return mLayout.getLineBottom(line) - mLayout.getLineTop(line);
    }

    /** @return the line drawn at y, or -1 */
    private int lineAt(int y) {
        for (int l = 0; l < mLineTops.length; l++) {
            if (y >= mLineTops[l] && y < mLineTops[l] + lineHeight(l)) {
                return l;
            }
        }
        return -1;
    }

    /** @return the text offset at a point, or -1 */
    private int offsetAt(int x, int y) {
        int line = lineAt(y);
        if (line < 0 || x < MARGIN + mLayout.getLineLeft(line) || x > MARGIN + mLayout.getLineRight(line)) {
            return -1;
        }
        return mLayout.getOffsetForHorizontal(line, x - MARGIN);
    }

    private int lineOf(int offset) {
        return mLayout.getLineForOffset(Math.max(0, Math.min(offset, mText.length())));
    }

    /** @return the bounds of the text from start to end on one line */
    private Rect spanRect(int line, int start, int end) {
        int ls = Math.max(start, mLayout.getLineStart(line));
        int le = Math.min(end, mLayout.getLineEnd(line));
        float x1 = mLayout.getPrimaryHorizontal(ls);
        float x2 = (le >= mLayout.getLineEnd(line)) ? mLayout.getLineRight(line) : mLayout.getPrimaryHorizontal(le);
        return new Rect(MARGIN + (int) x1, mLineTops[line], MARGIN + (int) Math.ceil(x2),
                mLineTops[line] + lineHeight(line));
    }

    public boolean isHorizontalDocument() {
        return true;
    }

    public int getContentBackgroundColor() {
        return Color.WHITE;
    }

    public Rect getDocumentRect() {
        return new Rect(0, 0, mDocWidth, mDocHeight);
    }

    public ViewportData getViewportData() {
        return mViewport;
    }

    /** Draws the document at the canvas origin, scaled from CSS pixels by {@code density}. */
    public void drawPageWithExtras(Canvas canvas, float density, boolean extras) {
        int save = canvas.save();
        canvas.scale(density, density);
        canvas.drawColor(getContentBackgroundColor());
        if (mLineTops.length == 0) {
            drawImage(canvas);
        }
        if (extras && mFindIsUp) {
            Paint mark = new Paint();
            for (int i = 0; i < mMatches.size(); i++) {
                mark.setColor((i == mMatchIndex) ? 0xFFFF9632 : 0xFFFFFF00);
                int start = mMatches.get(i);
                for (int l = lineOf(start); l <= lineOf(start + mMatchLength - 1); l++) {
                    canvas.drawRect(spanRect(l, start, start + mMatchLength), mark);
                }
            }
        }
        for (int l = 0; l < mLineTops.length; l++) {
            canvas.drawText(mText, mLayout.getLineStart(l), mLayout.getLineEnd(l),
                    MARGIN + mLayout.getLineLeft(l),
                    mLineTops[l] + mLayout.getLineBaseline(l) - mLayout.getLineTop(l), mPaint);
        }
        canvas.restoreToCount(save);
    }

    /**
     * Reads the first image of a document that has no text.
     * @return the image's URL when it cannot be read, else null
     */
    private String loadImage() {
        if (!mText.isEmpty() || mImageSrc == null) {
            return null;
        }
        String src;
        try {
            src = URI.create(mUrl).resolve(mImageSrc).toString();
        } catch (IllegalArgumentException e) {
            return null;
        }
        try {
            byte[] bytes = read(src);
            mImage = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IOException e) {
            return src;
        }
        return null;
    }

    /** Fits the image into the first page. */
    private void drawImage(Canvas canvas) {
        if (mImage == null) {
            return;
        }
        int pageHeight = (mSettings.getPageHeight() > 0) ? mSettings.getPageHeight() : mDocHeight;
        float scale = Math.min((float) mDocWidth / mImage.getWidth(), (float) pageHeight / mImage.getHeight());
        float w = mImage.getWidth() * scale;
        float h = mImage.getHeight() * scale;
        float left = (mDocWidth - w) / 2;
        float top = (pageHeight - h) / 2;
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        canvas.drawBitmap(mImage, null, new RectF(left, top, left + w, top + h), paint);
    }

    public void setFindIsUp(boolean isUp) {
        mFindIsUp = isUp;
        if (!isUp) {
            mMatches.clear();
            mMatchIndex = -1;
        }
    }

    /** Finds every place of either keyword. @return how many there are */
    public int findAll(String keyword1, String keyword2) {
        mMatches.clear();
        mMatchLength = Math.max(1, keyword1.length());
        for (String k : new String[]{keyword1, keyword2}) {
            if (k == null || k.isEmpty()) {
                continue;
            }
            String text = mText.toLowerCase(Locale.ROOT);
            String key = k.toLowerCase(Locale.ROOT);
            for (int i = text.indexOf(key); i >= 0; i = text.indexOf(key, i + 1)) {
                if (!mMatches.contains(i)) {
                    mMatches.add(i);
                }
            }
        }
        java.util.Collections.sort(mMatches);
        mMatchIndex = mMatches.isEmpty() ? -1 : 0;
        return mMatches.size();
    }

    public int findIndex() {
        return mMatchIndex;
    }

    public void findNext(boolean forward) {
        if (!mMatches.isEmpty()) {
            int n = mMatches.size();
            mMatchIndex = (mMatchIndex + (forward ? 1 : n - 1)) % n;
        }
    }

    /**
     * Replies with the Rect of the line holding the anchor, or null when the document has none of
     * that name. The reader passes the bare anchor name; a URI's fragment is taken as the name.
     */
    public void getFragmentPosition(String uriString, Message response) {
        Integer offset = mAnchors.get(Uri.decode(uriString.substring(uriString.indexOf('#') + 1)));
        Rect rect = null;
        if (offset != null) {
            if (mLineTops.length == 0) {
                rect = new Rect(0, 0, mDocWidth, 0);
            } else {
                int line = lineOf(offset);
                rect = new Rect(0, mLineTops[line], mDocWidth, mLineTops[line] + lineHeight(line));
            }
        }
        response.obj = rect;
        response.sendToTarget();
    }

    /** Replies with the first line whose top lies in {@code rect}, or null. */
    public void requestBookmarkData(Rect rect, Message response) {
        BookmarkData data = null;
        for (int l = 0; l < mLineTops.length; l++) {
            if (mLineTops[l] >= rect.top && mLineTops[l] < rect.bottom) {
                int start = mLayout.getLineStart(l);
                data = new BookmarkData(0, start, mText.substring(start, mLayout.getLineEnd(l)).trim());
                break;
            }
        }
        response.obj = data;
        response.sendToTarget();
    }

    /** Replies with the Point where the text at {@code offset} is drawn. */
    public void requestBookmarkPoint(int nodeIndex, int offset, Message response) {
        Point point = new Point(MARGIN, MARGIN);
        if (mLineTops.length > 0) {
            point.y = mLineTops[lineOf(offset)];
        }
        response.obj = point;
        response.sendToTarget();
    }

    /** @return the absolute href of the link at the point, or null */
    public String retrieveHrefByContentPosition(Rect bounds, int x, int y) {
        int link = linkAt(x, y);
        if (link < 0) {
            return null;
        }
        try {
            return URI.create(mUrl).resolve(mHrefs.get(link)).toString();
        } catch (IllegalArgumentException e) {
            return mHrefs.get(link);
        }
    }

    /**
     * @param bounds set to the union of the rects when given
     * @return the rects of the link at the point, one a line, or null
     */
    public Rect[] retrieveAnchorRects(Rect bounds, int x, int y) {
        int link = linkAt(x, y);
        if (link < 0) {
            return null;
        }
        int[] span = mLinks.get(link);
        List<Rect> rects = new ArrayList<Rect>();
        for (int l = lineOf(span[0]); l <= lineOf(span[1] - 1); l++) {
            Rect r = spanRect(l, span[0], span[1]);
            rects.add(r);
            if (bounds != null) {
                if (rects.size() == 1) {
                    bounds.set(r);
                } else {
                    bounds.union(r);
                }
            }
        }
        return rects.toArray(new Rect[rects.size()]);
    }

    private int linkAt(int x, int y) {
        int offset = offsetAt(x, y);
        for (int i = 0; offset >= 0 && i < mLinks.size(); i++) {
            if (offset >= mLinks.get(i)[0] && offset < mLinks.get(i)[1]) {
                return i;
            }
        }
        return -1;
    }

    /** @return the text of the lines whose tops lie in {@code rect} */
    public String getAllText(Rect rect) {
        StringBuilder b = new StringBuilder();
        for (int l = 0; l < mLineTops.length; l++) {
            if (mLineTops[l] >= rect.top && mLineTops[l] < rect.bottom) {
                b.append(mText, mLayout.getLineStart(l), mLayout.getLineEnd(l));
            }
        }
        return b.toString();
    }
}
