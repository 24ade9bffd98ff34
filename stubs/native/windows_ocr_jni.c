/*
 * Stand-in for windows_ocr_jni.dll, written for Linux: the JNI library behind
 * com.velvitix.recognition.windows.ocr.WindowsOcrJni, over Debian's Tesseract (libtesseract-dev,
 * with the tesseract-ocr-chi-sim and tesseract-ocr-eng language data). stubs/native/Makefile builds
 * it into target/stubs/windows/x64/windows_ocr_jni.dll, an ELF shared object under the name that
 * WindowsOcrNativeLibrary copies and System.loads.
 * Language tags map to Tesseract languages: zh-CN -> chi_sim, en-US -> eng.
 */
#include <omp.h>
#include <pthread.h>
#include <string.h>

#include <tesseract/capi.h>

#include "jni_utf8.h"

#define FN(name) JNICALL Java_com_velvitix_recognition_windows_ocr_WindowsOcrJni_##name

typedef struct {
    const char *tag;
    const char *language;
    TessBaseAPI *engine;
    int failed;
} OcrLanguage;

/* One engine a language, made on first use and kept; the lock serialises their use. */
static OcrLanguage languages[] = {
    {"zh-CN", "chi_sim", NULL, 0},
    {"en-US", "eng", NULL, 0},
};
static pthread_mutex_t engine_lock = PTHREAD_MUTEX_INITIALIZER;

/* Call with engine_lock held. */
static TessBaseAPI *engine_for(JNIEnv *env, jstring language_tag) {
    char *tag = jstring_to_utf8(env, language_tag, NULL);
    TessBaseAPI *engine = NULL;
    for (size_t i = 0; tag != NULL && i < sizeof languages / sizeof languages[0]; i++) {
        OcrLanguage *language = &languages[i];
        if (strcmp(language->tag, tag) != 0) continue;
        if (language->engine == NULL && !language->failed) {
            language->engine = TessBaseAPICreate();
            if (TessBaseAPIInit3(language->engine, NULL, language->language) != 0) {
                TessBaseAPIDelete(language->engine);
                language->engine = NULL;
                language->failed = 1;
            }
        }
        engine = language->engine;
    }
    free(tag);
    return engine;
}

JNIEXPORT jboolean FN(isLanguageSupported)(JNIEnv *env, jobject self, jstring language_tag) {
    (void)self;
    pthread_mutex_lock(&engine_lock);
    jboolean supported = engine_for(env, language_tag) != NULL ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&engine_lock);
    return supported;
}

/* The text in the region of an RGBA frame as UTF-8, or null when the language is not supported. */
JNIEXPORT jstring FN(recognizeRgba)(JNIEnv *env, jobject self, jbyteArray rgba, jint frame_width,
                                    jint frame_height, jint row_stride, jint region_x, jint region_y,
                                    jint region_width, jint region_height, jstring language_tag) {
    (void)self;
    jsize length = (*env)->GetArrayLength(env, rgba);
    if (region_x < 0 || region_y < 0 || region_width <= 0 || region_height <= 0
        || region_x + region_width > frame_width || region_y + region_height > frame_height
        || row_stride < frame_width * 4
        || (jlong)(region_y + region_height - 1) * row_stride + (jlong)(region_x + region_width) * 4 > length) {
        throw_java(env, "java/lang/IllegalArgumentException", "OCR region lies outside the frame");
        return NULL;
    }
    int region_stride = region_width * 4;
    unsigned char *pixels = malloc((size_t)region_stride * region_height);
    if (pixels == NULL) {
        throw_java(env, "java/lang/OutOfMemoryError", "OCR region buffer");
        return NULL;
    }
    for (int y = 0; y < region_height; y++) {
        (*env)->GetByteArrayRegion(env, rgba, (region_y + y) * row_stride + region_x * 4, region_stride,
                                   (jbyte *)pixels + (size_t)y * region_stride);
    }
    jstring result = NULL;
    pthread_mutex_lock(&engine_lock);
    TessBaseAPI *engine = engine_for(env, language_tag);
    if (engine != NULL) {
        /* Lets OpenMP run fewer threads than Tesseract asks for on a busy machine, where its
         * spinning threads would stall recognition for seconds. */
        omp_set_dynamic(1);
        TessBaseAPISetImage(engine, pixels, region_width, region_height, 4, region_stride);
        TessBaseAPISetSourceResolution(engine, 96);
        char *text = TessBaseAPIGetUTF8Text(engine);
        if (text != NULL) {
            result = utf8_to_jstring(env, text, strlen(text));
            TessDeleteText(text);
        }
        TessBaseAPIClear(engine);
    }
    pthread_mutex_unlock(&engine_lock);
    free(pixels);
    return result;
}
