/*
 * Stand-in for the native library "mgv" (libmgv.so), which the app loads in PBApplication.
 * The real library is a closed renderer and licence engine that cannot be had here.
 * This file implements every native method that MGNativeManager, NativeMethods,
 * MGContentsManager and MgvGLSurfaceView declare, with plain answers:
 *  - renderer calls do nothing, getters answer 0 / false / null, the current page is kept;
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

/* ---- MGNativeManager: the page the Java side sets is the page it reads back ---- */

static jint current_page = 0;

JNIEXPORT void JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeSetCurrentPage(JNIEnv *env, jclass cls, jint page) { current_page = page; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeGetCurrentPage(JNIEnv *env, jclass cls) { return current_page; }

/* ---- everything else: plain answers ---- */

/* refused: no licence or content key is accepted here */
JNIEXPORT jbyteArray JNICALL Java_com_selletor_ebook_reader_common_MGContentsManager_nativeDecryptLicense(JNIEnv *env, jclass cls, jbyteArray a2, jbyteArray a3) { return NULL; }
JNIEXPORT void JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeMGVInitialize(JNIEnv *env, jclass cls) { }
JNIEXPORT void JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeMGVFinalize(JNIEnv *env, jclass cls) { }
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
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeNotifyUpdateSimplePane(JNIEnv *env, jclass cls, jint a2) { return 0; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeSetSimplePaneEncrypted(JNIEnv *env, jclass cls, jbyteArray a2, jint a3) { return 0; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeSetSimplePane(JNIEnv *env, jclass cls, jbyteArray a2, jint a3) { return 0; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeNotifyUpdateWidePane(JNIEnv *env, jclass cls, jint a2) { return 0; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeSetWidePaneEncrypted(JNIEnv *env, jclass cls, jbyteArray a2, jint a3) { return 0; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeSetWidePane(JNIEnv *env, jclass cls, jbyteArray a2, jint a3) { return 0; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeSetCommonPane(JNIEnv *env, jclass cls, jbyteArray a2, jint a3) { return 0; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeSetCommonPaneEncrypted(JNIEnv *env, jclass cls, jbyteArray a2, jint a3) { return 0; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeSetSlidePaneEncrypted(JNIEnv *env, jclass cls, jbyteArray a2, jint a3) { return 0; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeGetWidePaneScale(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeGetWidePaneMinScale(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT void JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeSetWidePaneScaling(JNIEnv *env, jclass cls, jint a2) { }
JNIEXPORT void JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeStartWidePaneScaling(JNIEnv *env, jclass cls, jint a2) { }
JNIEXPORT void JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeFinishWidePaneScaling(JNIEnv *env, jclass cls, jint a2) { }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeSetViewMode(JNIEnv *env, jclass cls, jint a2) { return 0; }
JNIEXPORT void JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeWaitPaneEncryptedFinished(JNIEnv *env, jclass cls) { }
JNIEXPORT jboolean JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeSimplePaneManagerIsDisablePane(JNIEnv *env, jclass cls, jint a2) { return JNI_FALSE; }
JNIEXPORT void JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeSimpleViewScrollLeft(JNIEnv *env, jclass cls) { }
JNIEXPORT void JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeSimpleViewScrollRight(JNIEnv *env, jclass cls) { }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeGetSimpleViewWidth(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeGetSimpleViewHeight(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeGetViewMode(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jboolean JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeIsDoMotionX(JNIEnv *env, jclass cls) { return JNI_FALSE; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeGetRequestSlideView(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeGetRequestIndexView(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeGetEventTargetPage(JNIEnv *env, jclass cls, jint a2) { return 0; }
JNIEXPORT void JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeSetKeyEvent(JNIEnv *env, jclass cls, jint a2, jint a3) { }
JNIEXPORT jboolean JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeIsLoadingCommonPane(JNIEnv *env, jclass cls) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeIsLoadingIndexTitlePane(JNIEnv *env, jclass cls) { return JNI_FALSE; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeSetIndexPaneEncrypted(JNIEnv *env, jclass cls, jbyteArray a2, jint a3) { return 0; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeSetIndexTitlePaneEncrypted(JNIEnv *env, jclass cls, jbyteArray a2, jint a3) { return 0; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeTransformWHCoordinateNative2Display(JNIEnv *env, jclass cls, jint a2) { return 0; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeTransformXCoordinateDisplay2Native(JNIEnv *env, jclass cls, jint a2) { return 0; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeTransformYCoordinateDisplay2Native(JNIEnv *env, jclass cls, jint a2) { return 0; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeTransformXCoordinateNative2Display(JNIEnv *env, jclass cls, jint a2) { return 0; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeTransformYCoordinateNative2Display(JNIEnv *env, jclass cls, jint a2) { return 0; }
JNIEXPORT void JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeReceiveRequestWideView(JNIEnv *env, jclass cls, jint a2, jboolean a3) { }
JNIEXPORT void JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeReceiveRequestSlideView(JNIEnv *env, jclass cls, jint a2) { }
JNIEXPORT void JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeReceiveRequestIndexView(JNIEnv *env, jclass cls, jint a2) { }
JNIEXPORT void JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeReceiveRequestSimpleView(JNIEnv *env, jclass cls, jint a2, jboolean a3, jboolean a4) { }
JNIEXPORT void JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeSetPreference(JNIEnv *env, jclass cls, jobject a2) { }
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
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_common_MGNativeManager_nativeCleanUpAllPane(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT void JNICALL Java_com_selletor_ebook_reader_viewer_magazine_MgvGLSurfaceView_nativeWindowInitialize(JNIEnv *env, jobject self, jint a2, jint a3) { }
JNIEXPORT void JNICALL Java_com_selletor_ebook_reader_viewer_magazine_MgvGLSurfaceView_nativeWindowFinalize(JNIEnv *env, jobject self) { }
JNIEXPORT void JNICALL Java_com_selletor_ebook_reader_viewer_magazine_MgvGLSurfaceView_nativeGLInitialize(JNIEnv *env, jobject self, jint a2, jint a3) { }
JNIEXPORT void JNICALL Java_com_selletor_ebook_reader_viewer_magazine_MgvGLSurfaceView_nativeGLResize(JNIEnv *env, jobject self, jint a2, jint a3) { }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_viewer_magazine_MgvGLSurfaceView_nativeGetRequestSimpleView(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_viewer_magazine_MgvGLSurfaceView_nativeGetRequestWideView(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_viewer_magazine_MgvGLSurfaceView_nativeGetDisplayMode(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jint JNICALL Java_com_selletor_ebook_reader_viewer_magazine_MgvGLSurfaceView_nativeLoop(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT void JNICALL Java_com_selletor_ebook_reader_viewer_magazine_MgvGLSurfaceView_nativeSetMouseEvent(JNIEnv *env, jobject self, jint a2, jint a3, jint a4) { }
JNIEXPORT jboolean JNICALL Java_com_selletor_ebook_reader_viewer_magazine_MgvGLSurfaceView_nativeSetContent__IIIIIII_3B_3B(JNIEnv *env, jobject self, jint a2, jint a3, jint a4, jint a5, jint a6, jint a7, jint a8, jbyteArray a9, jbyteArray a10) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_selletor_ebook_reader_viewer_magazine_MgvGLSurfaceView_nativeSetContent___3IIIIIIII_3B_3B(JNIEnv *env, jobject self, jintArray a2, jint a3, jint a4, jint a5, jint a6, jint a7, jint a8, jint a9, jbyteArray a10, jbyteArray a11) { return JNI_FALSE; }
