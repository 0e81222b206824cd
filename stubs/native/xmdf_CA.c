/*
 * Stand-in for the native library "xmdf_CA" (libxmdf_CA.so), the closed XMDF book engine that
 * the classes of jp.co.welrirel.android.xmdf load. The engine (a renderer) cannot be had here and
 * is not rebuilt: this file implements every native method those classes declare with a plain
 * engine that lets the app's viewer run.
 *  - A book file is read as UTF-8 text and laid out in a grid of square cells, vertical (columns
 *    from right to left) or horizontal as the FontInfo direction says; '\n' ends a line. Pages
 *    are drawn through the Java draw class (XmdfDraw.drawFillRectXY2 / drawCharXY2 /
 *    drawLineXY2 into the canvas handed to open), between ImageUpdateListener.start() and
 *    completed(); every page move then reports IndicatorEventListener.updateIndicator with bit
 *    0x04 set while a previous page exists and bit 0x08 while a next page exists.
 *  - Bookmarks hold the character offset of a page's first character (charID and offset).
 *    Lines starting with '#' are the table of contents; without any, the first line is.
 *  - Words in the text starting with tel:, mailto:, http://, https:// are links, and words
 *    movie:FILE, sound:FILE, bgm:FILE, vibrate:MS and blink:ON,OFF,REPEAT are media and effect
 *    events; a relative FILE lies in the work folder handed to setActiveObject. A tap on one
 *    (getPointerStatus / releasePointer) calls the Java listeners back:
 *    KeyControlListener.enterKeyPressed, MediaControlCommandListener.playMovie / playSound,
 *    VibrationRequestListener.start, BackLightRequestListener.start. After startSelectMode two
 *    taps select a text range, which goes to enterKeyPressed as a copy (0x10000).
 *  - Every book is unprotected (protect type 1); comic, search-all, gaiji, timer and image
 *    decoder entries answer 0 / false / nothing.
 * Built by the Maven build with gcc into target/native/libxmdf_CA.so.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define PKG "jp/co/welrirel/android/xmdf/"

/* ---- engine state (one book at a time) ---- */

enum { EV_NONE, EV_TEL, EV_MAIL, EV_URL, EV_MOVIE, EV_SOUND, EV_BGM, EV_VIBRATE, EV_BLINK };

static jobject g_draw, g_imageUpdate, g_vibration, g_media, g_key, g_indicator, g_backLight;
static jobject g_fontInfo, g_canvas;

static jchar *g_text;            /* the book as UTF-16 */
static int g_len;
static int *g_pages;             /* offset of each page's first character */
static int g_pageCount, g_page;
static int g_status;             /* XmdfViewer.STATUS_* */
static int g_width = 320, g_height = 480;
static int g_cell = 25;
static int g_vertical = 1;
static int g_fg = (int) 0xFF000000, g_bg = (int) 0xFFFFFFFF;
static char g_fontName[64] = "Mincho";
static char g_tmpPath[512] = "";

static int g_selectStatus;       /* BookView.XE_SELSTR_MODE_* */
static int g_selectStart;
static int g_soundMode, g_soundMute, g_penKey, g_pageViewLevel;

#define HISTORY_MAX 32
static int g_history[HISTORY_MAX], g_historyCount, g_historyPos;

/* cells of the page on screen, for hit tests */
static int *g_cellOffset;
static int g_cellCount;

static int cols(void) { int n = (g_vertical ? g_width : g_height) - g_cell; return n / g_cell > 0 ? n / g_cell : 1; }
static int rows(void) { int n = (g_vertical ? g_height : g_width) - g_cell; return n / g_cell > 0 ? n / g_cell : 1; }

/* ---- small JNI helpers ---- */

static void set_ref(JNIEnv *env, jobject *slot, jobject value) {
    if (*slot != NULL) (*env)->DeleteGlobalRef(env, *slot);
    *slot = value != NULL ? (*env)->NewGlobalRef(env, value) : NULL;
}

static void throw_new(JNIEnv *env, const char *cls, const char *msg) {
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL) (*env)->ThrowNew(env, c, msg);
}

static int require_open(JNIEnv *env) {
    if (g_text != NULL) return 1;
    throw_new(env, "java/lang/IllegalStateException", "no book is open");
    return 0;
}

static jobject new_object(JNIEnv *env, const char *cls) {
    jclass c = (*env)->FindClass(env, cls);
    if (c == NULL) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, c, "<init>", "()V");
    return ctor == NULL ? NULL : (*env)->NewObject(env, c, ctor);
}

static jint call_int(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    if (obj == NULL) return -1;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
    if (m == NULL) return -1;
    va_list args;
    va_start(args, sig);
    jint r = (*env)->CallIntMethodV(env, obj, m, args);
    va_end(args);
    return r;
}

static void call_void(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    if (obj == NULL) return;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
    if (m == NULL) return;
    va_list args;
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, obj, m, args);
    va_end(args);
}

static jstring new_string(JNIEnv *env, int from, int to) {
    if (from < 0) from = 0;
    if (to > g_len) to = g_len;
    return (*env)->NewString(env, g_text + from, to > from ? to - from : 0);
}

/* ---- book text and layout ---- */

static void free_book(void) {
    free(g_text); g_text = NULL; g_len = 0;
    free(g_pages); g_pages = NULL; g_pageCount = 0; g_page = 0;
    free(g_cellOffset); g_cellOffset = NULL; g_cellCount = 0;
    g_selectStatus = 0; g_historyCount = 0; g_historyPos = 0;
}

static int load_text(const char *path) {
    FILE *f = fopen(path, "rb");
    if (f == NULL) return 0;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    unsigned char *bytes = malloc(size + 1);
    size = (long) fread(bytes, 1, size, f);
    fclose(f);
    free_book();
    g_text = malloc(sizeof(jchar) * (size + 1));
    long i = 0;
    if (size >= 3 && bytes[0] == 0xEF && bytes[1] == 0xBB && bytes[2] == 0xBF) i = 3;
    while (i < size) {
        unsigned c = bytes[i];
        int extra = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : c >= 0xC0 ? 1 : 0;
        unsigned code = extra == 3 ? c & 7 : extra == 2 ? c & 15 : extra == 1 ? c & 31 : c;
        i++;
        for (int k = 0; k < extra && i < size; k++, i++) code = (code << 6) | (bytes[i] & 63);
        if (c == '\r') continue;
        g_text[g_len++] = (jchar) (code > 0xFFFF || (c >= 0x80 && c < 0xC0) ? 0xFFFD : code);
    }
    free(bytes);
    return 1;
}

/* Lays the text out from the start: a page holds cols() lines of rows() cells. */
static void paginate(void) {
    int offset = g_pages != NULL && g_page < g_pageCount ? g_pages[g_page] : 0;
    free(g_pages);
    g_pages = malloc(sizeof(int) * (g_len + 1));
    g_pageCount = 0;
    int i = 0;
    do {
        g_pages[g_pageCount++] = i;
        for (int line = 0; line < cols() && i < g_len; line++) {
            for (int cell = 0; cell < rows() && i < g_len; cell++) {
                if (g_text[i++] == '\n') break;
                if (cell == rows() - 1 && i < g_len && g_text[i] == '\n') i++;
            }
        }
    } while (i < g_len);
    g_page = 0;
    while (g_page + 1 < g_pageCount && g_pages[g_page + 1] <= offset) g_page++;
}

static int page_of(int offset) {
    int p = 0;
    while (p + 1 < g_pageCount && g_pages[p + 1] <= offset) p++;
    return p;
}

static int is_space(jchar c) { return c == ' ' || c == '\n' || c == '\t' || c == 0x3000; }

static int starts_with(int at, const char *prefix) {
    int n = (int) strlen(prefix);
    if (at + n > g_len) return 0;
    for (int k = 0; k < n; k++) if (g_text[at + k] != (jchar) prefix[k]) return 0;
    return 1;
}

/* The event word around offset: its kind, and [*from, *to). */
static int event_at(int offset, int *from, int *to) {
    if (offset < 0 || offset >= g_len || is_space(g_text[offset])) return EV_NONE;
    int a = offset, b = offset;
    while (a > 0 && !is_space(g_text[a - 1])) a--;
    while (b < g_len && !is_space(g_text[b])) b++;
    *from = a; *to = b;
    if (starts_with(a, "tel:")) return EV_TEL;
    if (starts_with(a, "mailto:")) return EV_MAIL;
    if (starts_with(a, "http://") || starts_with(a, "https://")) return EV_URL;
    if (starts_with(a, "movie:")) return EV_MOVIE;
    if (starts_with(a, "sound:")) return EV_SOUND;
    if (starts_with(a, "bgm:")) return EV_BGM;
    if (starts_with(a, "vibrate:")) return EV_VIBRATE;
    if (starts_with(a, "blink:")) return EV_BLINK;
    return EV_NONE;
}

/* ---- drawing and notification ---- */

static void read_font_info(JNIEnv *env) {
    if (g_fontInfo == NULL) return;
    jclass c = (*env)->GetObjectClass(env, g_fontInfo);
    jint size = (*env)->CallIntMethod(env, g_fontInfo, (*env)->GetMethodID(env, c, "getCharSizeIndex", "()I"));
    g_cell = size >= 10 && size <= 255 ? size : 25;
    g_vertical = (*env)->CallBooleanMethod(env, g_fontInfo, (*env)->GetMethodID(env, c, "getDirection", "()Z"));
    jint fg = (*env)->CallIntMethod(env, g_fontInfo, (*env)->GetMethodID(env, c, "getForegroundColor", "()I"));
    jint bg = (*env)->CallIntMethod(env, g_fontInfo, (*env)->GetMethodID(env, c, "getBackgroundColor", "()I"));
    g_fg = fg != bg ? fg : (int) 0xFF000000;
    g_bg = fg != bg ? bg : (int) 0xFFFFFFFF;
    jstring name = (*env)->CallObjectMethod(env, g_fontInfo, (*env)->GetMethodID(env, c, "getFontName", "()Ljava/lang/String;"));
    jclass layout = (*env)->FindClass(env, PKG "depend/XmdfLayout");
    jmethodID usable = (*env)->GetStaticMethodID(env, layout, "getUsableFontName", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring found = (*env)->CallStaticObjectMethod(env, layout, usable, name);
    if (found == NULL) found = (*env)->CallStaticObjectMethod(env, layout, usable, (*env)->NewStringUTF(env, "Mincho"));
    if (found != NULL) {
        const char *s = (*env)->GetStringUTFChars(env, found, NULL);
        snprintf(g_fontName, sizeof g_fontName, "%s", s);
        (*env)->ReleaseStringUTFChars(env, found, s);
    }
}

static void cell_origin(int line, int cell, int *x, int *y) {
    int margin = g_cell / 2;
    if (g_vertical) {
        *x = g_width - margin - (line + 1) * g_cell;
        *y = margin + cell * g_cell;
    } else {
        *x = margin + cell * g_cell;
        *y = margin + line * g_cell;
    }
}

static void notify_indicator(JNIEnv *env) {
    if (g_indicator == NULL || g_text == NULL) return;
    int percent = g_pageCount > 1 ? g_page * 100 / (g_pageCount - 1) : 100;
    int status = (g_page > 0 ? 0x04 : 0) | (g_page + 1 < g_pageCount ? 0x08 : 0);
    call_void(env, g_indicator, "updateIndicator", "(IIII)V", percent, g_page, g_pageCount, status);
}

/* Draws the current page into the open canvas and reports it. */
static void draw_page(JNIEnv *env) {
    if (g_text == NULL || g_canvas == NULL || g_draw == NULL) return;
    call_int(env, g_imageUpdate, "start", "()I");
    if ((*env)->ExceptionCheck(env)) return;
    jclass c = (*env)->GetObjectClass(env, g_draw);
    jmethodID fill = (*env)->GetMethodID(env, c, "drawFillRectXY2", "(IIIIILandroid/graphics/Canvas;)V");
    jmethodID ch = (*env)->GetMethodID(env, c, "drawCharXY2", "(IIIIIIIICIIIIZZZZLjava/lang/String;Landroid/graphics/Canvas;)V");
    jmethodID line = (*env)->GetMethodID(env, c, "drawLineXY2", "(IIIIILandroid/graphics/Canvas;)V");
    if (fill == NULL || ch == NULL || line == NULL) return;
    jstring font = (*env)->NewStringUTF(env, g_fontName);
    (*env)->CallVoidMethod(env, g_draw, fill, 0, 0, g_height, g_width, g_bg, g_canvas);

    free(g_cellOffset);
    g_cellCount = cols() * rows();
    g_cellOffset = malloc(sizeof(int) * g_cellCount);
    for (int k = 0; k < g_cellCount; k++) g_cellOffset[k] = -1;
    int i = g_pages[g_page];
    int end = g_page + 1 < g_pageCount ? g_pages[g_page + 1] : g_len;
    for (int l = 0; l < cols() && i < end; l++) {
        for (int cell = 0; cell < rows() && i < end; cell++) {
            jchar t = g_text[i];
            int from, to, x, y;
            g_cellOffset[l * rows() + cell] = i;
            i++;
            if (t == '\n') break;
            cell_origin(l, cell, &x, &y);
            int selected = g_selectStatus == 2 && i - 1 >= g_selectStart;
            int color = selected ? (int) 0xFF1E5AC8 : g_fg;
            int half = t < 0x80;
            (*env)->CallVoidMethod(env, g_draw, ch, x, y, g_cell, g_cell, x, y, x + g_cell, y + g_cell,
                t, color, g_bg, g_vertical && half ? 90 : 0, 0,
                JNI_FALSE, JNI_TRUE, JNI_FALSE, JNI_FALSE, font, g_canvas);
            if (event_at(i - 1, &from, &to) != EV_NONE) {
                if (g_vertical) (*env)->CallVoidMethod(env, g_draw, line, x - 2, y, x - 2, y + g_cell - 1, color, g_canvas);
                else (*env)->CallVoidMethod(env, g_draw, line, x, y + g_cell, x + g_cell - 1, y + g_cell, color, g_canvas);
            }
            if ((*env)->ExceptionCheck(env)) return;
            if (cell == rows() - 1 && i < end && g_text[i] == '\n') i++;
        }
    }
    call_int(env, g_imageUpdate, "completed", "()I");
    if ((*env)->ExceptionCheck(env)) return;
    notify_indicator(env);
}

static void go_to_page(JNIEnv *env, int page, int remember) {
    if (page < 0) page = 0;
    if (page >= g_pageCount) page = g_pageCount - 1;
    if (remember && page != g_page) {
        if (g_historyPos == HISTORY_MAX) {
            memmove(g_history, g_history + 1, sizeof(int) * (HISTORY_MAX - 1));
            g_historyPos--;
        }
        g_history[g_historyPos++] = g_pages[g_page];
        g_historyCount = g_historyPos;
    }
    g_page = page;
    draw_page(env);
}

static int step_page(JNIEnv *env, int delta) {
    if (!require_open(env)) return 0;
    int target = g_page + delta;
    if (target < 0 || target >= g_pageCount) return 0;
    go_to_page(env, target, 0);
    return 1;
}

/* ---- table of contents ---- */

static int toc_entry(int index) {   /* index is 0-based; answers the line's offset or -1 */
    int n = 0;
    for (int i = 0; i < g_len; i++) {
        if ((i == 0 || g_text[i - 1] == '\n') && g_text[i] == '#') {
            if (n++ == index) return i;
        }
    }
    return n == 0 && index == 0 ? 0 : -1;
}

static int toc_count(void) {
    int n = 0;
    while (toc_entry(n) >= 0) n++;
    return n;
}

static jobject new_bookmark(JNIEnv *env, int offset, int lineEnd) {
    jobject bm = new_object(env, PKG "BookMark");
    if (bm == NULL) return NULL;
    jclass c = (*env)->GetObjectClass(env, bm);
    (*env)->CallVoidMethod(env, bm, (*env)->GetMethodID(env, c, "setCharID", "(J)V"), (jlong) offset);
    (*env)->CallVoidMethod(env, bm, (*env)->GetMethodID(env, c, "setOffset", "(J)V"), (jlong) offset);
    if (lineEnd > offset) {
        (*env)->CallVoidMethod(env, bm, (*env)->GetMethodID(env, c, "setTopString", "(Ljava/lang/String;)V"),
            new_string(env, offset, lineEnd));
    }
    return bm;
}

static int line_end(int offset, int max) {
    int e = offset;
    while (e < g_len && g_text[e] != '\n' && e - offset < max) e++;
    return e;
}

static int bookmark_offset(JNIEnv *env, jobject bm) {
    jclass c = (*env)->GetObjectClass(env, bm);
    jlong id = (*env)->CallLongMethod(env, bm, (*env)->GetMethodID(env, c, "getCharID", "()J"));
    return id < 0 ? 0 : id > g_len ? g_len : (int) id;
}

/* ---- listeners called back on a tap ---- */

static jobject new_event(JNIEnv *env, jlong type, jstring contents) {
    jclass c = (*env)->FindClass(env, PKG "EventExecInfo");
    jmethodID ctor = (*env)->GetMethodID(env, c, "<init>", "(JLjava/lang/String;SLjava/lang/String;)V");
    return (*env)->NewObject(env, c, ctor, type, contents, (jshort) 0, contents);
}

static int cell_at(int x, int y) {
    for (int k = 0; k < g_cellCount; k++) {
        int cx, cy;
        cell_origin(k / rows(), k % rows(), &cx, &cy);
        if (g_cellOffset[k] >= 0 && x >= cx && x < cx + g_cell && y >= cy && y < cy + g_cell) return g_cellOffset[k];
    }
    return -1;
}

/* A media file named in the book, found in the engine's work folder unless the name is absolute. */
static jstring media_path(JNIEnv *env, int from, int to) {
    jstring name = new_string(env, from, to);
    if ((from < to && g_text[from] == '/') || g_tmpPath[0] == 0) return name;
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    char *path = malloc(strlen(g_tmpPath) + strlen(n) + 2);
    sprintf(path, "%s/%s", g_tmpPath, n);
    (*env)->ReleaseStringUTFChars(env, name, n);
    jstring result = (*env)->NewStringUTF(env, path);
    free(path);
    return result;
}

static int parse_int(int from, int to, int *next) {
    int v = 0;
    while (from < to && g_text[from] >= '0' && g_text[from] <= '9') v = v * 10 + (g_text[from++] - '0');
    if (next != NULL) *next = from < to ? from + 1 : to;
    return v;
}

static jobject run_event(JNIEnv *env, int offset) {
    int from, to;
    int kind = event_at(offset, &from, &to);
    jobject event = NULL;
    switch (kind) {
    case EV_TEL: case EV_MAIL: case EV_URL: {
        jlong type = kind == EV_TEL ? 0x800 : kind == EV_MAIL ? 0x1000 : 0x400;
        event = new_event(env, type, new_string(env, from, to));
        if (event != NULL) call_int(env, g_key, "enterKeyPressed", "(L" PKG "EventExecInfo;)I", event);
        break;
    }
    case EV_MOVIE:
        event = new_event(env, 0x40, new_string(env, from + 6, to));
        call_int(env, g_media, "playMovie", "(Ljava/lang/String;JIL" PKG "MovieControlCommandInfo;)I",
            media_path(env, from + 6, to), (jlong) 0, 0, new_object(env, PKG "MovieControlCommandInfo"));
        break;
    case EV_SOUND: case EV_BGM: {
        int skip = kind == EV_SOUND ? 6 : 4;
        event = new_event(env, 0x20, new_string(env, from + skip, to));
        if (!g_soundMute) {
            call_int(env, g_media, "playSound", "(Ljava/lang/String;JIL" PKG "SoundControlCommandInfo;)I",
                media_path(env, from + skip, to), (jlong) 0, kind == EV_SOUND ? 0 : 5,
                new_object(env, PKG "SoundControlCommandInfo"));
        }
        break;
    }
    case EV_VIBRATE:
        event = new_event(env, 0x1, new_string(env, from, to));
        call_int(env, g_vibration, "start", "(IL" PKG "VibrationRequestInfo;)I",
            parse_int(from + 8, to, NULL), new_object(env, PKG "VibrationRequestInfo"));
        break;
    case EV_BLINK: {
        int next;
        int lighting = parse_int(from + 6, to, &next);
        int extinction = parse_int(next, to, &next);
        int repeat = parse_int(next, to, NULL);
        event = new_event(env, 0x1, new_string(env, from, to));
        call_int(env, g_backLight, "start", "(IIIL" PKG "BackLightRequestInfo;)I",
            lighting, extinction, repeat, new_object(env, PKG "BackLightRequestInfo"));
        break;
    }
    default:
        break;
    }
    return event;
}

/* ---- XmdfApp ---- */

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_XmdfApp_JNI_1InitializeAll(JNIEnv *env, jclass cls, jint num) {}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_XmdfApp_JNI_1finalizeAll(JNIEnv *env, jclass cls) {
    free_book();
    g_status = 0;
}

/* ---- XmdfViewer (inherited by BookView and SearchListView) ---- */

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1setActiveObject(JNIEnv *env, jclass cls,
        jobject draw, jobject decoder, jobject timer, jobject imageUpdate, jobject vibration, jobject mediaUpdate,
        jobject key, jobject indicator, jobject closeRequest, jobject backLight, jobject mediaControl,
        jobject scrollUpdate, jstring tmpPath) {
    set_ref(env, &g_draw, draw);
    set_ref(env, &g_imageUpdate, imageUpdate);
    set_ref(env, &g_vibration, vibration);
    set_ref(env, &g_key, key);
    set_ref(env, &g_indicator, indicator);
    set_ref(env, &g_backLight, backLight);
    set_ref(env, &g_media, mediaControl);
    g_tmpPath[0] = 0;
    if (tmpPath != NULL) {
        const char *t = (*env)->GetStringUTFChars(env, tmpPath, NULL);
        snprintf(g_tmpPath, sizeof g_tmpPath, "%s", t);
        (*env)->ReleaseStringUTFChars(env, tmpPath, t);
    }
}

JNIEXPORT jobject JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1getFontInfo(JNIEnv *env, jobject self) {
    return g_fontInfo != NULL ? (*env)->NewLocalRef(env, g_fontInfo) : new_object(env, PKG "FontInfo");
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1setFontInfo(JNIEnv *env, jobject self, jobject value) {
    if (value == NULL) {
        throw_new(env, "java/lang/IllegalArgumentException", "font info is null");
        return;
    }
    set_ref(env, &g_fontInfo, value);
    read_font_info(env);
    if (g_text != NULL) {
        paginate();
        draw_page(env);
    }
}

JNIEXPORT jobject JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1getWindowRect(JNIEnv *env, jobject self) {
    jclass c = (*env)->FindClass(env, "android/graphics/Rect");
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(IIII)V"), 0, 0, g_width, g_height);
}

static void set_rect(JNIEnv *env, jobject rect) {
    jclass c = (*env)->GetObjectClass(env, rect);
    int w = (*env)->GetIntField(env, rect, (*env)->GetFieldID(env, c, "right", "I"))
          - (*env)->GetIntField(env, rect, (*env)->GetFieldID(env, c, "left", "I"));
    int h = (*env)->GetIntField(env, rect, (*env)->GetFieldID(env, c, "bottom", "I"))
          - (*env)->GetIntField(env, rect, (*env)->GetFieldID(env, c, "top", "I"));
    if (w > 0 && h > 0) { g_width = w; g_height = h; }
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1setWindowRect(JNIEnv *env, jobject self, jobject rect) {
    if (rect == NULL) {
        throw_new(env, "java/lang/IllegalArgumentException", "rect is null");
        return;
    }
    set_rect(env, rect);
    if (g_text != NULL) {
        paginate();
        draw_page(env);
    }
}

JNIEXPORT jobject JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1getSimpleBookInfo(JNIEnv *env, jobject self, jstring path) {
    if (path == NULL) {
        throw_new(env, "java/lang/IllegalArgumentException", "path is null");
        return NULL;
    }
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "rb");
    char title[256] = "";
    if (f != NULL) {
        if (fgets(title, sizeof title, f) == NULL) title[0] = 0;
        fclose(f);
    }
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (f == NULL) {
        throw_new(env, "java/lang/IllegalArgumentException", "no such book");
        return NULL;
    }
    title[strcspn(title, "\r\n")] = 0;
    const char *t = title;
    if (strncmp(t, "\xEF\xBB\xBF", 3) == 0) t += 3;
    while (*t == '#' || *t == ' ') t++;
    jstring empty = (*env)->NewStringUTF(env, "");
    jclass c = (*env)->FindClass(env, PKG "SimpleBookInfo");
    jmethodID ctor = (*env)->GetMethodID(env, c, "<init>",
        "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
        "Ljava/lang/String;SLjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
        "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
        "SSJJ[BZZZZZS[S[J[S[Ljava/lang/String;[Ljava/lang/String;)V");
    return (*env)->NewObject(env, c, ctor, empty, empty, (*env)->NewStringUTF(env, t), empty, empty,
        empty, (jshort) 1, empty, empty, empty, empty,
        empty, empty, empty, empty, empty,
        (jshort) 0, (jshort) 0, (jlong) 0, (jlong) 0, NULL, JNI_TRUE, JNI_FALSE, JNI_FALSE, JNI_FALSE, JNI_FALSE,
        (jshort) 0, NULL, NULL, NULL, NULL, NULL);
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1getStatus(JNIEnv *env, jobject self) {
    return g_status;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1getActiveContentsInfo(JNIEnv *env, jobject self) {
    return g_text != NULL ? 0x0001 : 0;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1getActiveStatus(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1checkTurnForward(JNIEnv *env, jobject self) {
    return g_text != NULL && g_page + 1 < g_pageCount;
}

JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1checkTurnBackward(JNIEnv *env, jobject self) {
    return g_text != NULL && g_page > 0;
}

JNIEXPORT jobject JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1getScrollBarInfo(JNIEnv *env, jobject self) {
    jclass c = (*env)->FindClass(env, PKG "ScrollBarInfo");
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(IIII)V"), g_page, 1, g_pageCount, g_page);
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1redraw(JNIEnv *env, jobject self) {
    draw_page(env);
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1pause(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1resume(JNIEnv *env, jobject self) {}
JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1pauseCheck(JNIEnv *env, jobject self) { return JNI_FALSE; }
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1interrupt(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1stopDecodeImage(JNIEnv *env, jobject self) {}

/* ---- BookView ---- */

JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1initialize(JNIEnv *env, jobject self) {
    return 1;
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1finalize(JNIEnv *env, jobject self) {
    free_book();
    g_status = 0;
    set_ref(env, &g_canvas, NULL);
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1open(JNIEnv *env, jobject self, jstring bookName,
        jstring password, jobject bookMark, jobject fontInfo, jobject canvas, jobject windowRect, jint startMode) {
    if (bookName == NULL || fontInfo == NULL || canvas == NULL || windowRect == NULL) {
        throw_new(env, "java/lang/IllegalArgumentException", "missing argument");
        return;
    }
    const char *path = (*env)->GetStringUTFChars(env, bookName, NULL);
    int loaded = load_text(path);
    (*env)->ReleaseStringUTFChars(env, bookName, path);
    if (!loaded) {
        throw_new(env, "java/lang/RuntimeException", "cannot open the book");
        return;
    }
    set_ref(env, &g_canvas, canvas);
    set_ref(env, &g_fontInfo, fontInfo);
    set_rect(env, windowRect);
    read_font_info(env);
    g_status = 1;
    paginate();
    g_page = bookMark != NULL ? page_of(bookmark_offset(env, bookMark)) : 0;
    draw_page(env);
}

JNIEXPORT jobject JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1close(JNIEnv *env, jobject self) {
    if (!require_open(env)) return NULL;
    jobject bm = new_bookmark(env, g_pages[g_page], line_end(g_pages[g_page], 40));
    free_book();
    g_status = 0;
    return bm;
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1openTableOfContents(JNIEnv *env, jobject self, jobject rect) {
    if (!require_open(env)) return;
    go_to_page(env, page_of(toc_entry(0)), 1);
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1openBookInfo(JNIEnv *env, jobject self, jobject rect) {
    if (!require_open(env)) return;
    go_to_page(env, 0, 1);
}

JNIEXPORT jobject JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1getTableOfContents(JNIEnv *env, jobject self, jint index) {
    if (!require_open(env)) return NULL;
    int offset = toc_entry(index - 1);
    if (offset < 0) {
        throw_new(env, "java/lang/IllegalArgumentException", "no such entry");
        return NULL;
    }
    int from = offset;
    while (from < g_len && (g_text[from] == '#' || g_text[from] == ' ')) from++;
    jobject bm = new_bookmark(env, offset, 0);
    jclass c = (*env)->GetObjectClass(env, bm);
    (*env)->CallVoidMethod(env, bm, (*env)->GetMethodID(env, c, "setTopString", "(Ljava/lang/String;)V"),
        new_string(env, from, line_end(from, 80)));
    return bm;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1getTableOfContentsNum(JNIEnv *env, jobject self) {
    return g_text != NULL ? toc_count() : 0;
}

JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1searchIndex(JNIEnv *env, jobject self, jstring key, jint range) {
    if (!require_open(env)) return JNI_FALSE;
    if (key == NULL) {
        throw_new(env, "java/lang/IllegalArgumentException", "key is null");
        return JNI_FALSE;
    }
    int n = (*env)->GetStringLength(env, key);
    const jchar *k = (*env)->GetStringChars(env, key, NULL);
    int found = -1;
    for (int i = g_pages[g_page]; n > 0 && i + n <= g_len && found < 0; i++) {
        if (memcmp(g_text + i, k, sizeof(jchar) * n) == 0) found = i;
    }
    (*env)->ReleaseStringChars(env, key, k);
    if (found < 0) return JNI_FALSE;
    go_to_page(env, page_of(found), 1);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1setSearchListRect(JNIEnv *env, jobject self, jint id) {}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1startSelectMode(JNIEnv *env, jobject self, jint max, jint type) {
    if (!require_open(env)) return;
    g_status = 6;
    g_selectStatus = 1;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1getCharSleMode(JNIEnv *env, jobject self) {
    return g_selectStatus;
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1moveNextWord(JNIEnv *env, jobject self) {}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1getFocusedEventKind(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT jobject JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1getBookMark(JNIEnv *env, jobject self) {
    if (!require_open(env)) return NULL;
    return new_bookmark(env, g_pages[g_page], line_end(g_pages[g_page], 40));
}

JNIEXPORT jobject JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1getBookConfig(JNIEnv *env, jobject self) {
    static const char *available[] = { "indexAvailable", "bookInfoAvailable", "historyBackwardAvailable",
        "historyForwardAvailable", "topOfBookAvailable", "endOfBookAvailable", "directionAvailable",
        "fontSizeAvailable", "fontBoldAvailable", "fontNameAvailable", "fgColorAvailable", "bgColorAvailable" };
    jobject config = new_object(env, PKG "BookConfig");
    if (config == NULL) return NULL;
    jclass c = (*env)->GetObjectClass(env, config);
    for (size_t k = 0; k < sizeof available / sizeof available[0]; k++) {
        (*env)->SetBooleanField(env, config, (*env)->GetFieldID(env, c, available[k], "Z"), g_text != NULL);
    }
    return config;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1getAllCellCount(JNIEnv *env, jobject self) {
    return g_pageCount;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1getCurrentCellNumber(JNIEnv *env, jobject self) {
    return g_page;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1getCurrentRate(JNIEnv *env, jobject self) {
    if (g_text == NULL) return 0;
    return g_pageCount > 1 ? g_page * 100 / (g_pageCount - 1) : 100;
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1getFileData(JNIEnv *env, jobject self, jstring bodyId, jint offset) {}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1getDrawableDotsInfo(JNIEnv *env, jobject self,
        jint maxBack, jint maxForward, jintArray dots, jbooleanArray moves) {
    return 0;
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1drawCacheOutput(JNIEnv *env, jobject self,
        jobject canvas, jint dots, jint srcX, jint srcY, jint orgX, jint orgY) {}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1jumpDots(JNIEnv *env, jobject self, jint dots) {}

/* ---- ComicControllerImpl: a text book has no comic page view ---- */

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_ComicControllerImpl_JNI_1openPageView(JNIEnv *env, jobject self) {}
JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_ComicControllerImpl_JNI_1getPageViewLevelNum(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_ComicControllerImpl_JNI_1getPageViewLevel(JNIEnv *env, jobject self) { return g_pageViewLevel; }
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_ComicControllerImpl_JNI_1setPageViewLevel(JNIEnv *env, jobject self, jint level) { g_pageViewLevel = level; }

/* ---- KeyControllerImpl ---- */

JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_KeyControllerImpl_JNI_1checkDirectionKey(JNIEnv *env, jobject self) {
    return 0;
}

/* Vertical books advance to the left, horizontal ones to the right and down. */
JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_KeyControllerImpl_JNI_1pressUpKey(JNIEnv *env, jobject self, jboolean repeat, jboolean out, jint amount) {
    return step_page(env, -1);
}
JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_KeyControllerImpl_JNI_1pressDownKey(JNIEnv *env, jobject self, jboolean repeat, jboolean out, jint amount) {
    return step_page(env, 1);
}
JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_KeyControllerImpl_JNI_1pressLeftKey(JNIEnv *env, jobject self, jboolean repeat, jboolean out, jint amount) {
    return step_page(env, g_vertical ? 1 : -1);
}
JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_KeyControllerImpl_JNI_1pressRigthKey(JNIEnv *env, jobject self, jboolean repeat, jboolean out, jint amount) {
    return step_page(env, g_vertical ? -1 : 1);
}
JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_KeyControllerImpl_JNI_1pressPageUpKey(JNIEnv *env, jobject self, jboolean repeat, jboolean out) {
    return step_page(env, -1);
}
JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_KeyControllerImpl_JNI_1pressPageDownKey(JNIEnv *env, jobject self, jboolean repeat, jboolean out) {
    return step_page(env, 1);
}
JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_KeyControllerImpl_JNI_1pressLineUpKey(JNIEnv *env, jobject self, jboolean repeat, jboolean out) {
    return step_page(env, -1);
}
JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_KeyControllerImpl_JNI_1pressLineDownKey(JNIEnv *env, jobject self, jboolean repeat, jboolean out) {
    return step_page(env, 1);
}
JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_KeyControllerImpl_JNI_1pressSlideUpKey(JNIEnv *env, jobject self, jboolean repeat, jboolean out) {
    return step_page(env, -1);
}
JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_KeyControllerImpl_JNI_1pressSlideDownKey(JNIEnv *env, jobject self, jboolean repeat, jboolean out) {
    return step_page(env, 1);
}

static jboolean jump_index(JNIEnv *env, int forward) {
    if (!require_open(env)) return JNI_FALSE;
    int here = g_pages[g_page], target = -1;
    for (int k = 0, o; (o = toc_entry(k)) >= 0; k++) {
        if (forward ? page_of(o) > g_page && target < 0 : o < here) target = o;
    }
    if (target < 0) return JNI_FALSE;
    go_to_page(env, page_of(target), 1);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_KeyControllerImpl_JNI_1pressPrevIndexKey(JNIEnv *env, jobject self, jboolean repeat, jboolean out) {
    return jump_index(env, 0);
}
JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_KeyControllerImpl_JNI_1pressNextIndexKey(JNIEnv *env, jobject self, jboolean repeat, jboolean out) {
    return jump_index(env, 1);
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_KeyControllerImpl_JNI_1pressEnterKey(JNIEnv *env, jobject self) {}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_KeyControllerImpl_JNI_1pressClearKey(JNIEnv *env, jobject self) {
    if (g_selectStatus != 0) {
        g_selectStatus = 0;
        g_status = g_text != NULL ? 1 : 0;
        draw_page(env);
    }
}

/* ---- PageControllerImpl ---- */

JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_PageControllerImpl_JNI_1checkTurnBackward(JNIEnv *env, jobject self) {
    return g_text != NULL && g_page > 0;
}
JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_PageControllerImpl_JNI_1checkTurnForward(JNIEnv *env, jobject self) {
    return g_text != NULL && g_page + 1 < g_pageCount;
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_PageControllerImpl_JNI_1jumpToTop(JNIEnv *env, jobject self) {
    if (require_open(env)) go_to_page(env, 0, 1);
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_PageControllerImpl_JNI_1jumpToEnd(JNIEnv *env, jobject self) {
    if (require_open(env)) go_to_page(env, g_pageCount - 1, 1);
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_PageControllerImpl_JNI_1jumpByRate(JNIEnv *env, jobject self, jint rate) {
    if (!require_open(env)) return;
    if (rate < 0 || rate > 100) {
        throw_new(env, "java/lang/IllegalArgumentException", "rate out of range");
        return;
    }
    go_to_page(env, (g_pageCount - 1) * rate / 100, 1);
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_PageControllerImpl_JNI_1jumpByCell(JNIEnv *env, jobject self, jint cell) {
    if (require_open(env)) go_to_page(env, cell, 1);
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_PageControllerImpl_JNI_1jumpByIndex(JNIEnv *env, jobject self,
        jint index, jint imageIndex, jboolean preImageShow, jboolean preImageHasFocus) {
    if (!require_open(env)) return;
    int offset = toc_entry(index);
    if (offset < 0) {
        throw_new(env, "java/lang/IllegalArgumentException", "no such entry");
        return;
    }
    go_to_page(env, page_of(offset), 1);
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_PageControllerImpl_JNI_1prevHistory(JNIEnv *env, jobject self) {
    if (!require_open(env) || g_historyPos == 0) return;
    if (g_historyPos == g_historyCount && g_historyCount < HISTORY_MAX) g_history[g_historyCount++] = g_pages[g_page];
    g_page = page_of(g_history[--g_historyPos]);
    draw_page(env);
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_PageControllerImpl_JNI_1nextHistory(JNIEnv *env, jobject self) {
    if (!require_open(env) || g_historyPos + 1 >= g_historyCount) return;
    g_page = page_of(g_history[++g_historyPos]);
    draw_page(env);
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_PageControllerImpl_JNI_1jumpToBookMark(JNIEnv *env, jobject self, jobject bookMark) {
    if (!require_open(env)) return;
    if (bookMark == NULL) {
        throw_new(env, "java/lang/IllegalArgumentException", "bookmark is null");
        return;
    }
    go_to_page(env, page_of(bookmark_offset(env, bookMark)), 1);
}

/* ---- PointerControllerImpl ---- */

JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_PointerControllerImpl_JNI_1pressPointer(JNIEnv *env, jobject self, jint x, jint y) {
    return JNI_FALSE;
}
JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_PointerControllerImpl_JNI_1movePointer(JNIEnv *env, jobject self, jint x, jint y) {
    return JNI_FALSE;
}

JNIEXPORT jobject JNICALL Java_jp_co_welrirel_android_xmdf_PointerControllerImpl_JNI_1releasePointer(JNIEnv *env, jobject self, jint x, jint y) {
    if (!require_open(env)) return NULL;
    int offset = cell_at(x, y);
    if (g_selectStatus == 1 && offset >= 0) {
        g_selectStart = offset;
        g_selectStatus = 2;
        draw_page(env);
        return NULL;
    }
    if (g_selectStatus == 2 && offset >= 0) {
        int from = offset < g_selectStart ? offset : g_selectStart;
        int to = (offset < g_selectStart ? g_selectStart : offset) + 1;
        g_selectStatus = 0;
        g_status = 1;
        draw_page(env);
        jobject event = new_event(env, 0x10000, new_string(env, from, to));
        if (event != NULL) call_int(env, g_key, "enterKeyPressed", "(L" PKG "EventExecInfo;)I", event);
        return event;
    }
    return run_event(env, offset);
}

JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_PointerControllerImpl_JNI_1setFocus(JNIEnv *env, jobject self, jint x, jint y) {
    return JNI_FALSE;
}

JNIEXPORT jobject JNICALL Java_jp_co_welrirel_android_xmdf_PointerControllerImpl_JNI_1getPointerStatus(JNIEnv *env, jobject self, jint x, jint y) {
    int from, to;
    int offset = g_text != NULL ? cell_at(x, y) : -1;
    int event = g_selectStatus != 0 ? offset >= 0 : event_at(offset, &from, &to) != EV_NONE;
    jclass c = (*env)->FindClass(env, PKG "PointerStatusInfo");
    jmethodID ctor = (*env)->GetMethodID(env, c, "<init>", "(JZZSJ)V");
    return (*env)->NewObject(env, c, ctor, (jlong) (offset >= 0 ? 0x1 : 0x1000), (jboolean) event, JNI_FALSE, (jshort) 0, (jlong) 0);
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_PointerControllerImpl_JNI_1changePenKeyStatus(JNIEnv *env, jobject self, jboolean value) {
    g_penKey = value;
}
JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_PointerControllerImpl_JNI_1getPenKeyStatus(JNIEnv *env, jobject self) {
    return (jboolean) g_penKey;
}

/* ---- SoundControllerImpl ---- */

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_SoundControllerImpl_JNI_1setSoundInfo(JNIEnv *env, jobject self, jint mode) { g_soundMode = mode; }
JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_SoundControllerImpl_JNI_1getSoundInfo(JNIEnv *env, jobject self) { return g_soundMode; }
JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_SoundControllerImpl_JNI_1getSoundMute(JNIEnv *env, jobject self) { return (jboolean) g_soundMute; }
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_SoundControllerImpl_JNI_1setSoundMute(JNIEnv *env, jobject self, jboolean mute) { g_soundMute = mute; }

/* ---- SearchListView: the search-all list is not offered by this engine ---- */

JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_SearchListView_JNI_1initialize(JNIEnv *env, jobject self) { return 2; }
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_SearchListView_JNI_1finalize(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_SearchListView_JNI_1closeBooks(JNIEnv *env, jobject self, jint index, jboolean remain) {}
JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_SearchListView_JNI_1getBookMark(JNIEnv *env, jobject self, jint flowID, jint wordID, jstring name) { return 0; }
JNIEXPORT jintArray JNICALL Java_jp_co_welrirel_android_xmdf_SearchListView_JNI_1getGaijiData(JNIEnv *env, jobject self, jstring name, jint code, jint sizeY, jint sizeX, jint size) {
    return (*env)->NewIntArray(env, 0);
}
JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_SearchListView_JNI_1getGaijiDataSize(JNIEnv *env, jobject self, jstring name, jint code, jint sizeY) { return 0; }
JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_SearchListView_JNI_1getGaijiDataWidth(JNIEnv *env, jobject self, jstring name, jint code, jint sizeY) { return 0; }
JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_SearchListView_JNI_1getSearchStatus(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jstring JNICALL Java_jp_co_welrirel_android_xmdf_SearchListView_JNI_1getSimpleExplanation(JNIEnv *env, jobject self, jobject bookMark) {
    return (*env)->NewStringUTF(env, "");
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_SearchListView_JNI_1nextSearch(JNIEnv *env, jobject self) {}
JNIEXPORT jobject JNICALL Java_jp_co_welrirel_android_xmdf_SearchListView_JNI_1searchAll(JNIEnv *env, jobject self,
        jboolean perfect, jstring word, jint top, jint count, jint cursor, jint addName, jint outputType, jboolean search) {
    return NULL;
}
JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_SearchListView_JNI_1setSearchDisplaySetting(JNIEnv *env, jobject self,
        jlong flag, jobject canvas, jobject rect1, jobject rect2, jobject font1, jobject font2, jint a, jint b,
        jobjectArray names, jboolean g) {}

/* ---- depend: timer and image decoder (this engine starts neither) ---- */

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_depend_XmdfTimer_JNI_1TimerProc(JNIEnv *env, jobject self, jint book) {}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_depend_XmdfImageDecoder_JNI_1AsyncDecodeImageCallBack(JNIEnv *env, jobject self,
        jintArray data, jint width, jint height, jint a, jint b) {
    return 0;
}
