/*
 * Stand-in for the native library "mgv" (libmgv.so), which the app loads in PBApplication.
 * The real library is a closed renderer and licence engine that cannot be had here.
 * This file implements every native method that MGNativeManager, NativeMethods,
 * MGContentsManager and MgvGLSurfaceView declare, with plain answers:
 *  - the renderer draws nothing; it keeps the page state the Java side drives (page count,
 *    current page, view mode, pane requests; see its section), other calls answer 0 / false / null;
 *  - the licence and every content decryption or hash always refuse (null / false);
 *  - the protocol encodings Base64 and RC4 and the SHA-1 digest do the real standard work.
 * Built by the Maven build with gcc into target/native/libmgv.so.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

static jbyteArray to_array(JNIEnv *env, const unsigned char *data, jsize len) {
    jbyteArray out = (*env)->NewByteArray(env, len);
    if (out != NULL && len > 0) (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *) data);
    return out;
}

static unsigned char *from_array(JNIEnv *env, jbyteArray in, jsize *len) {
    *len = in == NULL ? 0 : (*env)->GetArrayLength(env, in);
    unsigned char *buf = malloc(*len + 1);
    if (*len > 0) (*env)->GetByteArrayRegion(env, in, 0, *len, (jbyte *) buf);
    return buf;
}

/* ---- NativeMethods: protocol encodings ---- */

JNIEXPORT jbyteArray JNICALL Java_com_selletor_ebook_reader_common_NativeMethods_nativeRC4Decrypt(JNIEnv *env, jclass cls, jbyteArray data, jbyteArray key) {
    if (data == NULL || key == NULL) return NULL;
    jsize n, kn;
    unsigned char *d = from_array(env, data, &n), *k = from_array(env, key, &kn);
    if (kn == 0) { free(d); free(k); return NULL; }
    unsigned char s[256];
    int i, j = 0;
    for (i = 0; i < 256; i++) s[i] = (unsigned char) i;
    for (i = 0; i < 256; i++) {
        j = (j + s[i] + k[i % kn]) & 0xff;
        unsigned char t = s[i]; s[i] = s[j]; s[j] = t;
    }
    i = j = 0;
    for (jsize p = 0; p < n; p++) {
        i = (i + 1) & 0xff;
        j = (j + s[i]) & 0xff;
        unsigned char t = s[i]; s[i] = s[j]; s[j] = t;
        d[p] ^= s[(s[i] + s[j]) & 0xff];
    }
    jbyteArray out = to_array(env, d, n);
    free(d); free(k);
    return out;
}

#define ROL(v, c) (((v) << (c)) | ((v) >> (32 - (c))))

JNIEXPORT jbyteArray JNICALL Java_com_selletor_ebook_reader_common_NativeMethods_nativeSHA1Sign(JNIEnv *env, jclass cls, jbyteArray message) {
    if (message == NULL) return NULL;
    jsize n;
    unsigned char *m = from_array(env, message, &n);
    uint32_t h[5] = {0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0};
    uint64_t total = (uint64_t) n * 8;
    size_t padded = ((size_t) n + 9 + 63) / 64 * 64;
    unsigned char *buf = calloc(padded, 1);
    memcpy(buf, m, n);
    buf[n] = 0x80;
    for (int b = 0; b < 8; b++) buf[padded - 1 - b] = (unsigned char) (total >> (8 * b));
    for (size_t off = 0; off < padded; off += 64) {
        uint32_t w[80];
        for (int t = 0; t < 16; t++)
            w[t] = (uint32_t) buf[off + 4 * t] << 24 | (uint32_t) buf[off + 4 * t + 1] << 16 | (uint32_t) buf[off + 4 * t + 2] << 8 | buf[off + 4 * t + 3];
        for (int t = 16; t < 80; t++) w[t] = ROL(w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16], 1);
        uint32_t a = h[0], b = h[1], c = h[2], d = h[3], e = h[4];
        for (int t = 0; t < 80; t++) {
            uint32_t f, k;
            if (t < 20) { f = (b & c) | (~b & d); k = 0x5A827999; }
            else if (t < 40) { f = b ^ c ^ d; k = 0x6ED9EBA1; }
            else if (t < 60) { f = (b & c) | (b & d) | (c & d); k = 0x8F1BBCDC; }
            else { f = b ^ c ^ d; k = 0xCA62C1D6; }
            uint32_t tmp = ROL(a, 5) + f + e + k + w[t];
            e = d; d = c; c = ROL(b, 30); b = a; a = tmp;
        }
        h[0] += a; h[1] += b; h[2] += c; h[3] += d; h[4] += e;
    }
    unsigned char digest[20];
    for (int t = 0; t < 20; t++) digest[t] = (unsigned char) (h[t / 4] >> (24 - 8 * (t % 4)));
    free(buf); free(m);
    return to_array(env, digest, 20);
}

static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

JNIEXPORT jbyteArray JNICALL Java_com_selletor_ebook_reader_common_NativeMethods_nativeBase64Encode(JNIEnv *env, jclass cls, jbyteArray message) {
    if (message == NULL) return NULL;
    jsize n;
    unsigned char *m = from_array(env, message, &n);
    jsize on = (n + 2) / 3 * 4, o = 0;
    unsigned char *out = malloc(on + 1);
    for (jsize i = 0; i < n; i += 3) {
        uint32_t v = (uint32_t) m[i] << 16 | (i + 1 < n ? (uint32_t) m[i + 1] << 8 : 0) | (i + 2 < n ? m[i + 2] : 0);
        out[o++] = B64[v >> 18 & 63];
        out[o++] = B64[v >> 12 & 63];
        out[o++] = i + 1 < n ? B64[v >> 6 & 63] : '=';
        out[o++] = i + 2 < n ? B64[v & 63] : '=';
    }
    jbyteArray res = to_array(env, out, on);
    free(out); free(m);
    return res;
}

JNIEXPORT jbyteArray JNICALL Java_com_selletor_ebook_reader_common_NativeMethods_nativeBase64Decode(JNIEnv *env, jclass cls, jbyteArray encoded) {
    if (encoded == NULL) return NULL;
    jsize n, o = 0;
    unsigned char *m = from_array(env, encoded, &n);
    unsigned char *out = malloc(n / 4 * 3 + 3);
    uint32_t acc = 0;
    int bits = 0;
    for (jsize i = 0; i < n; i++) {
        const char *p = m[i] ? strchr(B64, m[i]) : NULL;
        if (m[i] == '=') break;
        if (p == NULL) continue; /* line breaks and spaces are skipped */
        acc = acc << 6 | (uint32_t) (p - B64);
        bits += 6;
        if (bits >= 8) { bits -= 8; out[o++] = (unsigned char) (acc >> bits); }
    }
    jbyteArray res = to_array(env, out, o);
    free(out); free(m);
    return res;
}

/* ---- renderer and page state ----
 * Nothing is drawn and no image is decoded: the renderer is not rebuilt. What the Java side reads
 * back is kept: the page count given by nativeSetContent (whose licence key is
 * not accepted, so encrypted panes stay placeholders), the current page, the view mode, the window
 * size, and which panes were handed over. Page requests ask first for the two common placeholder
 * panes (0 loading, 1 dummy), then for the shown pages not yet handed over. A horizontal swipe or a
 * scroll key turns the page; a double click switches between the simple (0) and the wide (1) view.
 */

#define MGV_IDLE 0x7fffffff
#define MGV_MIN_SCALE 100

static struct {
    jint page_count;        /* 0 until content is set */
    jint view_mode;         /* 6 before content, 0 simple, 1 wide, others as set by Java */
    jint width, height;     /* the window */
    jboolean landscape_scroll;
    unsigned char common[2];
    unsigned char *simple;  /* per page: pane handed over */
    unsigned char *wide;
    jint down_x;
    jint scale;
} mgv = {0, 6, 0, 0, JNI_FALSE, {0, 0}, NULL, NULL, 0, MGV_MIN_SCALE};

static jint current_page = 0;

static jint clamp_page(jint page) {
    if (page >= mgv.page_count) page = mgv.page_count - 1;
    return page < 0 ? 0 : page;
}

static jint display_mode(void) {
    return (mgv.width > mgv.height && !mgv.landscape_scroll) ? 1 : 0;
}

static void clear_panes(void) {
    if (mgv.simple != NULL) memset(mgv.simple, 0, mgv.page_count);
    if (mgv.wide != NULL) memset(mgv.wide, 0, mgv.page_count);
}

static void clear_content(void) {
    free(mgv.simple);
    free(mgv.wide);
    mgv.simple = mgv.wide = NULL;
    mgv.page_count = 0;
    mgv.view_mode = 6;
    mgv.common[0] = mgv.common[1] = 0;
    mgv.scale = MGV_MIN_SCALE;
}

static void set_content(jint num) {
    clear_content();
    if (num <= 0) return;
    mgv.page_count = num;
    mgv.simple = calloc(num, 1);
    mgv.wide = calloc(num, 1);
    mgv.view_mode = 0;
    current_page = clamp_page(current_page);
}

/* Pages lie from right to left: page n + 1 stands left of page n, whatever the reading direction. */
static void turn_page(int to_left) {
    if (mgv.page_count == 0 || mgv.view_mode != 0) return;
    jint step = display_mode() == 1 ? 2 : 1;
    current_page = clamp_page(current_page + (to_left ? step : -step));
}

static jint request_simple(void) {
    if (mgv.page_count == 0 || (mgv.view_mode != 0 && mgv.view_mode != 2)) return -1;
    if (!mgv.common[0]) return 0;
    if (!mgv.common[1]) return 1;
    jint shown = display_mode() == 1 ? 2 : 1;
    for (jint i = 0; i < shown; i++) {
        jint page = current_page + i;
        if (page < mgv.page_count && !mgv.simple[page]) return page;
    }
    return -1;
}

static jint request_wide(void) {
    if (mgv.page_count == 0 || (mgv.view_mode != 1 && mgv.view_mode != 4)) return -1;
    return mgv.wide[current_page] ? -1 : current_page;
}

JNIEXPORT void JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeMGVFinalize(JNIEnv *env, jclass cls) { clear_content(); }
JNIEXPORT void JNICALL Java_com_selletor_ebook_reader_viewer_magazine_MgvGLSurfaceView_nativeWindowInitialize(JNIEnv *env, jobject self, jint w, jint h) { mgv.width = w; mgv.height = h; }
/* a new GL context holds no texture: every pane is asked for again */
JNIEXPORT void JNICALL Java_com_selletor_ebook_reader_viewer_magazine_MgvGLSurfaceView_nativeGLInitialize(JNIEnv *env, jobject self, jint w, jint h) {
    mgv.width = w; mgv.height = h;
    mgv.common[0] = mgv.common[1] = 0;
    clear_panes();
}
JNIEXPORT void JNICALL Java_com_selletor_ebook_reader_viewer_magazine_MgvGLSurfaceView_nativeGLResize(JNIEnv *env, jobject self, jint w, jint h) { mgv.width = w; mgv.height = h; }

/* the licence key is refused (false), but the page layout is kept so placeholders can be shown */
JNIEXPORT jboolean JNICALL Java_com_selletor_ebook_reader_viewer_magazine_MgvGLSurfaceView_nativeSetContent__IIIIIII_3B_3B(JNIEnv *env, jobject self, jint num, jint cover_type, jint mode, jint s_w, jint s_h, jint w_w, jint w_h, jbyteArray key, jbyteArray did) {
    set_content(num);
    return JNI_FALSE;
}
JNIEXPORT jboolean JNICALL Java_com_selletor_ebook_reader_viewer_magazine_MgvGLSurfaceView_nativeSetContent___3IIIIIIII_3B_3B(JNIEnv *env, jobject self, jintArray idx, jint num, jint cover_type, jint mode, jint s_w, jint s_h, jint w_w, jint w_h, jbyteArray key, jbyteArray did) {
    set_content(num);
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeSetCurrentPage(JNIEnv *env, jclass cls, jint page) { current_page = mgv.page_count > 0 ? clamp_page(page) : page; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeGetCurrentPage(JNIEnv *env, jclass cls) { return current_page; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_viewer_magazine_MgvGLSurfaceView_nativeGetDisplayMode(JNIEnv *env, jobject self) { return display_mode(); }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeGetViewMode(JNIEnv *env, jclass cls) { return mgv.view_mode; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeSetViewMode(JNIEnv *env, jclass cls, jint mode) { mgv.view_mode = mode; return 0; }

JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_viewer_magazine_MgvGLSurfaceView_nativeGetRequestSimpleView(JNIEnv *env, jobject self) { return request_simple(); }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_viewer_magazine_MgvGLSurfaceView_nativeGetRequestWideView(JNIEnv *env, jobject self) { return request_wide(); }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeGetRequestSlideView(JNIEnv *env, jclass cls) { return -1; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeGetRequestIndexView(JNIEnv *env, jclass cls) { return -1; }
JNIEXPORT jboolean JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeIsLoadingCommonPane(JNIEnv *env, jclass cls) { return mgv.page_count > 0 && !(mgv.common[0] && mgv.common[1]); }
/* (page, isCommonPane, fileMissing): the request is answered, whether or not a file came */
JNIEXPORT void JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeReceiveRequestSimpleView(JNIEnv *env, jclass cls, jint page, jboolean is_common, jboolean missing) {
    if (is_common) { if (page == 0 || page == 1) mgv.common[page] = 1; }
    else if (page >= 0 && page < mgv.page_count) mgv.simple[page] = 1;
}
JNIEXPORT void JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeReceiveRequestWideView(JNIEnv *env, jclass cls, jint page, jboolean is_left) { if (page >= 0 && page < mgv.page_count) mgv.wide[page] = 1; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeSetCommonPane(JNIEnv *env, jclass cls, jbyteArray data, jint page) { if (page == 0 || page == 1) mgv.common[page] = 1; return 0; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeNotifyUpdateSimplePane(JNIEnv *env, jclass cls, jint page) { if (page >= 0 && page < mgv.page_count) mgv.simple[page] = 0; return 0; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeNotifyUpdateWidePane(JNIEnv *env, jclass cls, jint page) { if (page >= 0 && page < mgv.page_count) mgv.wide[page] = 0; return 0; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeCleanUpAllPane(JNIEnv *env, jclass cls) { clear_panes(); return 0; }

/* 0: another frame is wanted at once; MGV_IDLE: nothing is pending */
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_viewer_magazine_MgvGLSurfaceView_nativeLoop(JNIEnv *env, jobject self) {
    return (request_simple() != -1 || request_wide() != -1) ? 0 : MGV_IDLE;
}

/* events: 2 down, 3 move, 4 up, 7 click, 8 double click */
JNIEXPORT void JNICALL Java_com_selletor_ebook_reader_viewer_magazine_MgvGLSurfaceView_nativeSetMouseEvent(JNIEnv *env, jobject self, jint event, jint x, jint y) {
    if (event == 2) {
        mgv.down_x = x;
    } else if (event == 4) {
        jint dx = x - mgv.down_x, threshold = mgv.width / 10 > 20 ? mgv.width / 10 : 20;
        if (dx >= threshold) turn_page(1);
        else if (dx <= -threshold) turn_page(0);
    } else if (event == 8 && mgv.page_count > 0) {
        if (mgv.view_mode == 0) mgv.view_mode = 1;
        else if (mgv.view_mode == 1) { mgv.view_mode = 0; mgv.scale = MGV_MIN_SCALE; }
    }
}
JNIEXPORT void JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeSimpleViewScrollLeft(JNIEnv *env, jclass cls) { turn_page(1); }
JNIEXPORT void JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeSimpleViewScrollRight(JNIEnv *env, jclass cls) { turn_page(0); }

/* the page under x: in a spread the left half shows page n + 1 */
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeGetEventTargetPage(JNIEnv *env, jclass cls, jint x) {
    if (mgv.page_count == 0) return -1;
    if (display_mode() == 0) return current_page;
    jint page = current_page + (x < mgv.width / 2 ? 1 : 0);
    return page < mgv.page_count ? page : -1;
}
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeGetSimpleViewWidth(JNIEnv *env, jclass cls) { return display_mode() == 1 ? mgv.width / 2 : mgv.width; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeGetSimpleViewHeight(JNIEnv *env, jclass cls) { return mgv.height; }
/* native coordinates are display coordinates */
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeTransformWHCoordinateNative2Display(JNIEnv *env, jclass cls, jint v) { return v; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeTransformXCoordinateDisplay2Native(JNIEnv *env, jclass cls, jint v) { return v; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeTransformYCoordinateDisplay2Native(JNIEnv *env, jclass cls, jint v) { return v; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeTransformXCoordinateNative2Display(JNIEnv *env, jclass cls, jint v) { return v; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeTransformYCoordinateNative2Display(JNIEnv *env, jclass cls, jint v) { return v; }

/* wide view zoom, in percent of the fitted size */
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeGetWidePaneScale(JNIEnv *env, jclass cls) { return mgv.scale; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeGetWidePaneMinScale(JNIEnv *env, jclass cls) { return MGV_MIN_SCALE; }
JNIEXPORT void JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeStartWidePaneScaling(JNIEnv *env, jclass cls, jint scale) { mgv.scale = scale < MGV_MIN_SCALE ? MGV_MIN_SCALE : scale; }
JNIEXPORT void JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeSetWidePaneScaling(JNIEnv *env, jclass cls, jint scale) { mgv.scale = scale < MGV_MIN_SCALE ? MGV_MIN_SCALE : scale; }
JNIEXPORT void JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeFinishWidePaneScaling(JNIEnv *env, jclass cls, jint scale) { mgv.scale = scale < MGV_MIN_SCALE ? MGV_MIN_SCALE : scale; }

/* MGPreference: only the landscape scroll setting changes what is kept here */
JNIEXPORT void JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeSetPreference(JNIEnv *env, jclass cls, jobject prefs) {
    if (prefs == NULL) return;
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, prefs), "mUseLandscapeScroll", "Z");
    if (id == NULL) { (*env)->ExceptionClear(env); return; }
    mgv.landscape_scroll = (*env)->GetBooleanField(env, prefs, id);
}

/* ---- everything else: plain answers ---- */

/* refused: no licence or content key is accepted here */
JNIEXPORT jbyteArray JNICALL Java_com_selletor_ebook_reader_common_MGContentsManager_nativeDecryptLicense(JNIEnv *env, jclass cls, jbyteArray a2, jbyteArray a3) { return NULL; }
JNIEXPORT void JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeMGVInitialize(JNIEnv *env, jclass cls) { }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeSetRawContents(JNIEnv *env, jclass cls, jboolean a2) { return 0; }
/* refused: no licence or content key is accepted here */
JNIEXPORT jbyteArray JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeDecryptContentData___3B(JNIEnv *env, jclass cls, jbyteArray a2) { return NULL; }
/* refused: no licence or content key is accepted here */
JNIEXPORT jboolean JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeDecryptContentData___3B_3B_3BLjava_lang_String_2(JNIEnv *env, jclass cls, jbyteArray a2, jbyteArray a3, jbyteArray a4, jstring a5) { return JNI_FALSE; }
/* refused: no licence or content key is accepted here */
JNIEXPORT jbyteArray JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeDecryptContentData___3B_3B_3B(JNIEnv *env, jclass cls, jbyteArray a2, jbyteArray a3, jbyteArray a4) { return NULL; }
/* refused: no licence or content key is accepted here */
JNIEXPORT jboolean JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeDecryptContentData___3B_3BLjava_lang_String_2Ljava_lang_String_2(JNIEnv *env, jclass cls, jbyteArray a2, jbyteArray a3, jstring a4, jstring a5) { return JNI_FALSE; }
/* refused: no licence or content key is accepted here */
JNIEXPORT jbyteArray JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeGetHashCode(JNIEnv *env, jclass cls, jbyteArray a2) { return NULL; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeSetSimplePaneEncrypted(JNIEnv *env, jclass cls, jbyteArray a2, jint a3) { return 0; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeSetSimplePane(JNIEnv *env, jclass cls, jbyteArray a2, jint a3) { return 0; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeSetWidePaneEncrypted(JNIEnv *env, jclass cls, jbyteArray a2, jint a3) { return 0; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeSetWidePane(JNIEnv *env, jclass cls, jbyteArray a2, jint a3) { return 0; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeSetCommonPaneEncrypted(JNIEnv *env, jclass cls, jbyteArray a2, jint a3) { return 0; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeSetSlidePaneEncrypted(JNIEnv *env, jclass cls, jbyteArray a2, jint a3) { return 0; }
JNIEXPORT void JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeWaitPaneEncryptedFinished(JNIEnv *env, jclass cls) { }
JNIEXPORT jboolean JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeSimplePaneManagerIsDisablePane(JNIEnv *env, jclass cls, jint a2) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeIsDoMotionX(JNIEnv *env, jclass cls) { return JNI_FALSE; }
JNIEXPORT void JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeSetKeyEvent(JNIEnv *env, jclass cls, jint a2, jint a3) { }
JNIEXPORT jboolean JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeIsLoadingIndexTitlePane(JNIEnv *env, jclass cls) { return JNI_FALSE; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeSetIndexPaneEncrypted(JNIEnv *env, jclass cls, jbyteArray a2, jint a3) { return 0; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeSetIndexTitlePaneEncrypted(JNIEnv *env, jclass cls, jbyteArray a2, jint a3) { return 0; }
JNIEXPORT void JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeReceiveRequestSlideView(JNIEnv *env, jclass cls, jint a2) { }
JNIEXPORT void JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeReceiveRequestIndexView(JNIEnv *env, jclass cls, jint a2) { }
JNIEXPORT void JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeNotifyLowMemory(JNIEnv *env, jclass cls, jint a2, jint a3) { }
JNIEXPORT jboolean JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeSetSlideContent(JNIEnv *env, jclass cls, jint a2, jint a3, jint a4, jboolean a5, jint a6, jint a7, jint a8, jint a9) { return JNI_FALSE; }
JNIEXPORT void JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeInitGLStamp(JNIEnv *env, jclass cls, jint a2) { }
JNIEXPORT void JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeSetGLStamp(JNIEnv *env, jclass cls, jintArray a2, jint a3, jint a4, jint a5) { }
JNIEXPORT void JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeInitGLHatch(JNIEnv *env, jclass cls, jint a2) { }
JNIEXPORT void JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeSetGLHatch(JNIEnv *env, jclass cls, jintArray a2, jint a3, jint a4, jint a5) { }
JNIEXPORT jboolean JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeIsAvailableLayerOnload(JNIEnv *env, jclass cls, jint a2) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeLayerViewSetLayerItems(JNIEnv *env, jclass cls, jobjectArray a2, jint a3) { return JNI_FALSE; }
JNIEXPORT void JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeLayerViewClearLayerItems(JNIEnv *env, jclass cls) { }
JNIEXPORT void JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeLayerViewFinishShowIcon(JNIEnv *env, jclass cls) { }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeLayerViewWakeUp(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT void JNICALL Java_com_selletor_ebook_reader_viewer_magazine_MgvGLSurfaceView_nativeWindowFinalize(JNIEnv *env, jobject self) { }
