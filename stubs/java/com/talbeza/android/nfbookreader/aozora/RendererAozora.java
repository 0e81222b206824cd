/*
 * Reads the book text from a plain file or, when the path is not a file, from the entry of that
 * name inside the parent zip, then decodes it and parses the notation into per-line display text,
 * indents, page breaks, headings and figure notes. analyze turns that into rows and page starts,
 * but only once the view has a positive size and a file has been loaded; it sizes the text with
 * the font settings read from Config and adds the headings to the index. render, getText,
 * getStartingText and getPageForLine all read those row and page lists under mInternalLock, so
 * their results depend on analyze having run first. Each figure row gets a page of its own, and
 * the text that follows it starts on the next page. Each time a figure's page is drawn, the image
 * is read again from beside the text file, and a read or decode failure leaves that page blank.
 */
package com.talbeza.android.nfbookreader.aozora;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;

import com.talbeza.android.ibunko.Config;
import com.talbeza.android.nfbookreader.ImageScrollDirectionType;
import com.talbeza.android.nfbookreader.Index;
import com.talbeza.android.nfbookreader.PageBitmap;
import com.talbeza.android.nfbookreader.Size2D;
import com.talbeza.android.nfbookreader.StaticConfig;
import com.talbeza.android.nfbookreader.TaskBroker;
import com.talbeza.android.nfbookreader.ibunko.PreanalyzingRenderer;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Aozora Bunko text renderer (an engine with its own font rasteriser, ruby,
 * tate-chu-yoko and gaiji tables). This plain renderer reads the text file (a file, or an entry of
 * a zip such as ".../book.zip/main.txt"), strips the Aozora notation (ruby, notes), takes the
 * headings as the index, wraps the lines into pages for the view size and the font settings in
 * Config, and draws each page's text with a system font, vertically (top to bottom, columns right
 * to left) or horizontally. A figure note puts the figure on a page of its own through
 * FigureLayout. Ruby, emphasis marks and gaiji images are not drawn.
 */
public final class RendererAozora extends PreanalyzingRenderer {

    /** Font of a figure caption. */
    public enum FontType {
        UNKNOWN,
        MINCHO,
        GOTHIC,
    }

    /** A heading: its 1-based page, its logical line and its caption. */
    public static class AozoraIndex extends Index {
        /** 論理行番号 */
        public int mLineNo;
        public boolean mVolid;

        public AozoraIndex(int pageNo, int lineNo, String title, boolean isVolid, int nestLevel) {
            super(pageNo, new int[]{lineNo, 0, 0}, title, nestLevel);
            mLineNo = lineNo;
            mVolid = isVolid;
        }
    }

    /** The attributes of the figure note being laid out, read by FigureLayout. */
    public static final class LineAnalyzer {
        private int mFigureWidth;
        private int mFigureHeight;
        private String mFigureCaption;

        public int getFigureWidth() { return mFigureWidth; }
        public int getFigureHeight() { return mFigureHeight; }
        public boolean getIsFigureNoSpread() { return true; }
        public FigureLayout.FigureAlign getFigureAlign() { return FigureLayout.FigureAlign.NORMAL; }
        ImageScrollType getFigureScrollType() { return ImageScrollType.NOT_SCROLL; }
        public ImageScrollDirectionType getFigureScrollDirectionType() { return ImageScrollDirectionType.NOT_SCROLL; }
        public String getFigureCaption() { return mFigureCaption; }
        public int getFigureCaptionSize() { return 65; }
        public int getFigureCaptionColor() { return Color.BLACK; }
        public FontType getFigureCaptionFontType() { return FontType.UNKNOWN; }
    }

    private static final float DEFAULT_FONT_SIZE_PT = 12f;
    /** Gap between lines, in percent of the font size. */
    private static final int LINE_SPACING = 50;

    private static final Pattern NOTE = Pattern.compile("［＃[^］]*］");
    private static final Pattern RUBY = Pattern.compile("《[^》]*》|｜");
    private static final Pattern HEADING = Pattern.compile("［＃「([^」]+)」は(大|中|小)見出し］");
    private static final Pattern HEADING_BLOCK = Pattern.compile("［＃(大|中|小)見出し］(.*?)［＃(?:大|中|小)見出し終わり］");
    private static final Pattern FIGURE = Pattern.compile(
            "［＃(?:「([^」]*)」のキャプション付きの)?[^（］]*（([^（）、］]+\\.(?:png|jpe?g|gif|PNG|JPE?G|GIF))(?:、横(\\d+)×縦(\\d+))?[^）］]*）入る］");
    private static final Pattern PAGE_BREAK = Pattern.compile("［＃改(?:ページ|丁|段|見開き)］");
    private static final Pattern INDENT_LINE = Pattern.compile("^［＃([0-9０-９]+)字下げ］");
    private static final Pattern INDENT_BLOCK = Pattern.compile("［＃ここから([0-9０-９]+)字下げ］");
    private static final Pattern INDENT_END = Pattern.compile("［＃ここで字下げ終わり］");
    private static final Pattern RULE = Pattern.compile("^-{10,}\\s*$");

    private final BookAozora mBook;
    private final Context mContext;
    private String mFilePath;
    private String mPreviewId;

    /** Display text of each logical line, the notation removed. */
    private final List<String> mLines = new ArrayList<String>();
    /** Indent of each logical line, in characters. */
    private final List<Integer> mIndents = new ArrayList<Integer>();
    /** Logical lines that start on a new page. */
    private final List<Integer> mBreaks = new ArrayList<Integer>();
    /** Headings as {logical line, nest level}, with their captions. */
    private final List<int[]> mHeadingLines = new ArrayList<int[]>();
    private final List<String> mHeadingCaptions = new ArrayList<String>();
    /** Figures as {logical line}, with their file names and analyzers. */
    private final List<Integer> mFigureLines = new ArrayList<Integer>();
    private final List<String> mFigurePaths = new ArrayList<String>();
    private final List<LineAnalyzer> mFigureAnalyzers = new ArrayList<LineAnalyzer>();

    /** Rows of the layout: {logical line, start, end}, or {logical line, -1, figure number}. */
    private final List<int[]> mRows = new ArrayList<int[]>();
    /** Index into mRows of each page's first row; a sentinel closes the last page. */
    private final List<Integer> mPageStarts = new ArrayList<Integer>();
    private final List<FigureLayout> mFigureLayouts = new ArrayList<FigureLayout>();

    private LineAnalyzer mLineAnalyzer = new LineAnalyzer();
    private Paint mPaint;
    private float mFontSize;
    private boolean mTBRL;
    private int mLinesPerPage;
    private int mCharsPerLine;
    private float mLineLength;
    private float mMargin;

    public RendererAozora(BookAozora book, Context context) {
        mBook = book;
        mContext = context;
    }

    public void setPreviewId(String id) {
        mPreviewId = id;
    }

    /**
     * Reads and parses the text file. A path whose parent is a zip file names an entry of that zip.
     * @return false when the file holds no text
     */
    public boolean loadAozoraFile(String path) throws IOException {
        synchronized (mInternalLock) {
            mFilePath = path;
            String text = decode(readFile(path, new File(path).getName()));
            parse(text);
            return !mLines.isEmpty();
        }
    }

    private static byte[] readFile(String path, String entryName) throws IOException {
        File file = new File(path);
        InputStream in;
        ZipFile zip = null;
        if (file.isFile()) {
            in = new FileInputStream(file);
        } else {
            zip = new ZipFile(file.getParentFile(), "shift_jis");
            ZipEntry entry = zip.getEntry(entryName);
            if (entry == null) {
                zip.close();
                throw new IOException("no entry " + entryName + " in " + file.getParent());
            }
            in = zip.getInputStream(entry);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
            if (zip != null) {
                zip.close();
            }
        }
    }

    /** UTF-8 when the bytes are valid UTF-8, else Shift_JIS (Aozora Bunko's own encoding). */
    private static String decode(byte[] bytes) {
        try {
            String s = Charset.forName("UTF-8").newDecoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(bytes)).toString();
            return s.startsWith("\uFEFF") ? s.substring(1) : s;
        } catch (CharacterCodingException e) {
            String sjis = Charset.isSupported("MS932") ? "MS932" : "Shift_JIS";
            return new String(bytes, Charset.forName(sjis));
        }
    }

    private void parse(String text) {
        mLines.clear();
        mIndents.clear();
        mBreaks.clear();
        mHeadingLines.clear();
        mHeadingCaptions.clear();
        mFigureLines.clear();
        mFigurePaths.clear();
        mFigureAnalyzers.clear();
        String[] src = text.split("\r\n|\n|\r", -1);
        // The explanation of the notation between the first two rules is left out.
        int skipFrom = -1, skipTo = -1;
        for (int i = 0; i < src.length; i++) {
            if (RULE.matcher(src[i]).matches()) {
                if (skipFrom < 0) {
                    skipFrom = i;
                } else {
                    skipTo = i;
                    break;
                }
            }
        }
        int blockIndent = 0;
        boolean pendingBreak = false;
        for (int i = 0; i < src.length; i++) {
            if (skipTo > 0 && i >= skipFrom && i <= skipTo) {
                continue;
            }
            String raw = src[i];
            int line = mLines.size();
            Matcher m = INDENT_BLOCK.matcher(raw);
            if (m.find()) {
                blockIndent = toInt(m.group(1));
            }
            int indent = blockIndent;
            m = INDENT_LINE.matcher(raw);
            if (m.find()) {
                indent = toInt(m.group(1));
            }
            if (INDENT_END.matcher(raw).find()) {
                blockIndent = 0;
            }
            m = HEADING.matcher(raw);
            while (m.find()) {
                addHeading(line, m.group(1), m.group(2));
            }
            m = HEADING_BLOCK.matcher(raw);
            while (m.find()) {
                addHeading(line, m.group(2), m.group(1));
            }
            m = FIGURE.matcher(raw);
            while (m.find()) {
                LineAnalyzer a = new LineAnalyzer();
                a.mFigureCaption = m.group(1);
                a.mFigureWidth = (m.group(3) == null) ? 0 : Integer.parseInt(m.group(3));
                a.mFigureHeight = (m.group(4) == null) ? 0 : Integer.parseInt(m.group(4));
                mFigureLines.add(line);
                mFigurePaths.add(m.group(2));
                mFigureAnalyzers.add(a);
            }
            boolean breakAfter = false;
            m = PAGE_BREAK.matcher(raw);
            if (m.find()) {
                // A break note alone on its line starts the next line on a new page.
                if (strip(raw).length() == 0) {
                    pendingBreak = true;
                    continue;
                }
                breakAfter = m.start() > 0;
                if (!breakAfter) {
                    pendingBreak = true;
                }
            }
            if (pendingBreak) {
                mBreaks.add(line);
                pendingBreak = false;
            }
            mLines.add(strip(raw));
            mIndents.add(indent);
            pendingBreak = breakAfter;
        }
        // Trailing empty lines take no page.
        while (!mLines.isEmpty() && mLines.get(mLines.size() - 1).length() == 0
                && !mFigureLines.contains(mLines.size() - 1)) {
            mLines.remove(mLines.size() - 1);
            mIndents.remove(mIndents.size() - 1);
        }
    }

    private void addHeading(int line, String caption, String size) {
        int level = "大".equals(size) ? 0 : ("中".equals(size) ? 1 : 2);
        mHeadingLines.add(new int[]{line, level});
        mHeadingCaptions.add(strip(caption));
    }

    private static String strip(String s) {
        return RUBY.matcher(NOTE.matcher(s).replaceAll("")).replaceAll("");
    }

    private static int toInt(String digits) {
        StringBuilder b = new StringBuilder();
        for (char c : digits.toCharArray()) {
            b.append((c >= '０' && c <= '９') ? (char) (c - '０' + '0') : c);
        }
        return Integer.parseInt(b.toString());
    }

    @Override
    public boolean analyze(TaskBroker<Serializable, ?> taskBroker) {
        synchronized (mInternalLock) {
            if (mWidth <= 0 || mHeight <= 0 || mFilePath == null) {
                return false;
            }
            layout();
            makeSpreadCheckCache(PageType.FORWARD);
            return true;
        }
    }

    /** Reads the settings and wraps the lines into rows and pages. */
    private void layout() {
        Config config = Config.getInstance();
        float pt = config.GFloat("fontsize", DEFAULT_FONT_SIZE_PT);
        mFontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, pt,
                mContext.getResources().getDisplayMetrics());
        mTBRL = config.GInt("directionindex", 0) == 0;
        mMargin = mFontSize;
        // The chosen font file picks the MPaint font type; it is drawn with the system face of
        // its kind.
        String font = config.GString("fontname", "");
        MPaint.FontType type = MPaint.FontType.SYSTEM;
        if (font != null && font.endsWith(StaticConfig.AOZORA_MINCHO_FONT_LIB)) {
            type = MPaint.FontType.MINCHO;
        } else if (font != null && font.endsWith(StaticConfig.AOZORA_GOTHIC_FONT_LIB)) {
            type = MPaint.FontType.GOTHIC;
        }
        mPaint = new Paint(MPaint.IsExistsFont(type) ? MPaint.getInstance(type)
                : MPaint.getInstance(MPaint.FontType.SYSTEM));
        mPaint.setAntiAlias(true);
        mPaint.setTypeface(type == MPaint.FontType.GOTHIC ? Typeface.SANS_SERIF : Typeface.SERIF);
        mPaint.setTextSize(mFontSize);
        mPaint.setColor(config.GBool("usedefaultcolor", true) ? Color.BLACK
                : (config.GInt("colorfore", Color.BLACK) | 0xFF000000));

        float blank = mFontSize * LINE_SPACING / 100f;
        float across = (mTBRL ? mWidth : mHeight) - 2 * mMargin;
        float along = (mTBRL ? mHeight : mWidth) - 2 * mMargin;
        mLinesPerPage = Math.max(1, (int) ((across + blank) / (mFontSize + blank)));
        mCharsPerLine = Math.max(1, (int) (along / mFontSize));
        mLineLength = mTBRL ? mCharsPerLine * mFontSize : along;

        mRows.clear();
        mPageStarts.clear();
        mFigureLayouts.clear();
        int figure = 0;
        boolean newPage = true;
        for (int line = 0; line < mLines.size(); line++) {
            if (mBreaks.contains(line)) {
                newPage = true;
            }
            for (; figure < mFigureLines.size() && mFigureLines.get(figure) == line; figure++) {
                mLineAnalyzer = mFigureAnalyzers.get(figure);
                mFigureLayouts.add(new FigureLayout(this, mFigurePaths.get(figure), line, 0));
                mPageStarts.add(mRows.size());
                mRows.add(new int[]{line, -1, mFigureLayouts.size() - 1});
                newPage = true;
            }
            String text = mLines.get(line);
            int indent = Math.min(mIndents.get(line), mCharsPerLine - 1);
            int start = 0;
            do {
                int end = start + fit(text, start, indent);
                if (newPage || (mRows.size() - mPageStarts.get(mPageStarts.size() - 1)) >= mLinesPerPage) {
                    mPageStarts.add(mRows.size());
                    newPage = false;
                }
                mRows.add(new int[]{line, start, end});
                start = end;
            } while (start < text.length());
        }
        if (mPageStarts.isEmpty()) {
            mPageStarts.add(0);
        }
        mPageCount = mPageStarts.size();
        mPageStarts.add(mRows.size());

        resetIndex();
        for (int i = 0; i < mHeadingLines.size(); i++) {
            int[] h = mHeadingLines.get(i);
            mIndexes.add(new AozoraIndex(getPageForLine(h[0], 0, 0), h[0], mHeadingCaptions.get(i), true, h[1]));
        }
    }

    /** @return how many characters from start fit on one row after the indent (at least one) */
    private int fit(String text, int start, int indent) {
        if (start >= text.length()) {
            return 0;
        }
        int n;
        if (mTBRL) {
            n = Math.min(text.length() - start, mCharsPerLine - indent);
        } else {
            n = mPaint.breakText(text, start, text.length(), true, mLineLength - indent * mFontSize, null);
        }
        if (n < 1) {
            n = 1;
        }
        // A surrogate pair stays on one row.
        if (start + n < text.length() && Character.isHighSurrogate(text.charAt(start + n - 1))) {
            n = (n > 1) ? n - 1 : n + 1;
        }
        return n;
    }

    @Override
    public boolean render(PageBitmap dstPageBitmap, int pageNo, PageSideType sideType, float scale,
            RectF viewportRect, Rect drawingRect, Align align) {
        synchronized (mInternalLock) {
            if (dstPageBitmap == null || dstPageBitmap.getBitmap().isRecycled()
                    || pageNo < 1 || pageNo > mPageCount) {
                return false;
            }
            Canvas canvas = new Canvas(dstPageBitmap.getBitmap());
            canvas.translate(calcHorizontalOffset(sideType, viewportRect), 0);
            if (scale != 1.0f && viewportRect != null) {
                canvas.translate(-viewportRect.left, -viewportRect.top);
                canvas.scale(scale, scale);
            }
            if (drawingRect != null) {
                drawingRect.set(0, 0, mWidth, mHeight);
            }
            drawPage(canvas, pageNo);
            return true;
        }
    }

    private void drawPage(Canvas canvas, int pageNo) {
        float blank = mFontSize * LINE_SPACING / 100f;
        float pitch = mFontSize + blank;
        float boxAcross = mFontSize * mLinesPerPage + (mLinesPerPage - 1) * blank;
        float boxW = mTBRL ? boxAcross : mLineLength;
        float boxH = mTBRL ? mLineLength : boxAcross;
        float left = getMarginLeft() + (mWidth - getMarginLeft() - getMarginRight() - boxW) / 2;
        float top = getMarginTop() + (mHeight - getMarginTop() - getMarginBottom() - boxH) / 2;
        float ascent = -mPaint.ascent();
        int first = mPageStarts.get(pageNo - 1);
        int last = mPageStarts.get(pageNo);
        for (int r = first; r < last; r++) {
            int[] row = mRows.get(r);
            if (row[1] < 0) {
                drawFigure(canvas, mFigureLayouts.get(row[2]));
                continue;
            }
            String text = mLines.get(row[0]);
            int indent = Math.min(mIndents.get(row[0]), mCharsPerLine - 1);
            if (mTBRL) {
                float x = left + boxW - (r - first) * pitch - mFontSize / 2;
                mPaint.setTextAlign(Paint.Align.CENTER);
                float y = top + indent * mFontSize;
                for (int i = row[1]; i < row[2]; ) {
                    int n = Character.charCount(text.codePointAt(i));
                    canvas.drawText(text, i, i + n, x, y + ascent, mPaint);
                    y += mFontSize;
                    i += n;
                }
            } else {
                mPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(text, row[1], row[2], left + indent * mFontSize,
                        top + (r - first) * pitch + ascent, mPaint);
            }
        }
    }

    private void drawFigure(Canvas canvas, FigureLayout figure) {
        Bitmap bitmap = null;
        try {
            byte[] bytes = readFigure(figure.getFigurePath());
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IOException e) {
            // a missing figure leaves its page blank
        }
        if (bitmap != null) {
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            canvas.drawBitmap(bitmap, null, figure.getScaledDrawRect(1.0f), paint);
            bitmap.recycle();
        }
    }

    /** Figures lie beside the text file, in its folder or its zip. */
    private byte[] readFigure(String name) throws IOException {
        File text = new File(mFilePath);
        File beside = new File(text.getParentFile(), name);
        return readFile(beside.getPath(), name);
    }

    public Size2D getBitmapSize(String path) throws IOException {
        byte[] bytes = readFigure(path);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("not an image: " + path);
        }
        return new Size2D(options.outWidth, options.outHeight);
    }

    /** @return {logical line, character offset, 0} where the page starts; {0, 0, 0} outside the book */
    public int[] getStartingText(int pageNo) {
        synchronized (mInternalLock) {
            if (pageNo < 1 || pageNo > mPageCount || mRows.isEmpty()) {
                return new int[]{0, 0, 0};
            }
            int[] row = mRows.get(Math.min(mPageStarts.get(pageNo - 1), mRows.size() - 1));
            return new int[]{row[0], Math.max(row[1], 0), 0};
        }
    }

    /**
     * @return the 1-based page holding that character of that logical line (the last page when it
     *         lies beyond the text), or -1 before the layout
     */
    public int getPageForLine(int lineNo, int charOffset, int imageNo) {
        synchronized (mInternalLock) {
            if (mPageCount <= 0) {
                return -1;
            }
            int page = 1;
            for (int p = 1; p <= mPageCount; p++) {
                int start = mPageStarts.get(p - 1);
                if (start >= mRows.size()) {
                    break;
                }
                int[] row = mRows.get(start);
                int rowStart = Math.max(row[1], 0);
                if (row[0] < lineNo || (row[0] == lineNo && rowStart <= charOffset)) {
                    page = p;
                } else {
                    break;
                }
            }
            return page;
        }
    }

    /** Plain text has no anchors. */
    public int getAnchorPage(String anchor) {
        return Integer.MIN_VALUE;
    }

    /** @return the text of a logical line, or null */
    public String getDisplayText(int lineNo) {
        synchronized (mInternalLock) {
            return (lineNo >= 0 && lineNo < mLines.size()) ? mLines.get(lineNo) : null;
        }
    }

    /**
     * @return {number of selectable characters at the point}; this renderer offers no text
     *         selection, so it is 0 and a tap goes on to the menu
     */
    public int[] getTextOnXY(int pageNo, int x, int y) {
        return new int[]{0};
    }

    @Override
    public String getText(int pageNo) {
        synchronized (mInternalLock) {
            if (pageNo < 1 || pageNo > mPageCount) {
                return null;
            }
            StringBuilder b = new StringBuilder();
            for (int r = mPageStarts.get(pageNo - 1); r < mPageStarts.get(pageNo); r++) {
                int[] row = mRows.get(r);
                if (row[1] >= 0) {
                    b.append(mLines.get(row[0]), row[1], row[2]);
                    if (row[2] == mLines.get(row[0]).length()) {
                        b.append('\n');
                    }
                }
            }
            return b.toString();
        }
    }

    @Override
    public int getBaseBackgroundColor(int pageNo) {
        Config config = Config.getInstance();
        return config.GBool("usedefaultcolor", true) ? Color.WHITE
                : (config.GInt("colorback", Color.WHITE) | 0xFF000000);
    }

    LineAnalyzer getLineAnalyzer() {
        return mLineAnalyzer;
    }

    public float getFontSize() {
        return mFontSize;
    }

    public int getLineSpacing() {
        return LINE_SPACING;
    }

    public float getLineLength() {
        return mLineLength;
    }

    public int getLinesPerPage() {
        return mLinesPerPage;
    }

    public boolean getWritingModeTBRL() {
        return mTBRL;
    }

    public float getMarginTop() {
        return mMargin;
    }

    public float getMarginBottom() {
        return mMargin;
    }

    public float getMarginLeft() {
        return mMargin;
    }

    public float getMarginRight() {
        return mMargin;
    }

    @Override
    public boolean isScrollablePage(int pageNo) {
        return false;
    }

    @Override
    public Size2D getScrollablePageSize(int pageNo) {
        return new Size2D(mWidth, mHeight);
    }

    @Override
    public Object getScrollablePageID(int pageNo) {
        return null;
    }

    @Override
    public ImageScrollDirectionType getScrollDirection(int pageNo) {
        return ImageScrollDirectionType.NOT_SCROLL;
    }

    @Override
    public boolean wantsScrollIndicatorShown() {
        return false;
    }
}
