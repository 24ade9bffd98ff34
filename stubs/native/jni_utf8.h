/*
 * Stand-in helper shared by the JNI stand-ins in stubs/native (not a Windows library): converts
 * between Java strings and UTF-8 bytes, and throws Java exceptions.
 */
#ifndef STUBS_JNI_UTF8_H
#define STUBS_JNI_UTF8_H

#include <jni.h>
#include <stdlib.h>

/* new String(bytes, "UTF-8"); invalid bytes become replacement characters. */
static inline jstring utf8_to_jstring(JNIEnv *env, const char *text, size_t length) {
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jmethodID constructor = (*env)->GetMethodID(env, string_class, "<init>", "([BLjava/lang/String;)V");
    jbyteArray bytes = (*env)->NewByteArray(env, (jsize)length);
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize)length, (const jbyte *)text);
    jstring charset = (*env)->NewStringUTF(env, "UTF-8");
    jstring result = (*env)->NewObject(env, string_class, constructor, bytes, charset);
    (*env)->DeleteLocalRef(env, charset);
    (*env)->DeleteLocalRef(env, bytes);
    (*env)->DeleteLocalRef(env, string_class);
    return result;
}

/* value.getBytes("UTF-8") as a malloc'd, NUL-terminated copy; the byte count goes to *length. */
static inline char *jstring_to_utf8(JNIEnv *env, jstring value, size_t *length) {
    if (value == NULL) return NULL;
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jmethodID get_bytes = (*env)->GetMethodID(env, string_class, "getBytes", "(Ljava/lang/String;)[B");
    jstring charset = (*env)->NewStringUTF(env, "UTF-8");
    jbyteArray bytes = (*env)->CallObjectMethod(env, value, get_bytes, charset);
    (*env)->DeleteLocalRef(env, charset);
    (*env)->DeleteLocalRef(env, string_class);
    if ((*env)->ExceptionCheck(env) || bytes == NULL) return NULL;
    jsize count = (*env)->GetArrayLength(env, bytes);
    char *result = malloc((size_t)count + 1);
    if (result != NULL) {
        (*env)->GetByteArrayRegion(env, bytes, 0, count, (jbyte *)result);
        result[count] = '\0';
        if (length != NULL) *length = (size_t)count;
    }
    (*env)->DeleteLocalRef(env, bytes);
    return result;
}

static inline void throw_java(JNIEnv *env, const char *class_name, const char *message) {
    jclass error_class = (*env)->FindClass(env, class_name);
    if (error_class != NULL) (*env)->ThrowNew(env, error_class, message);
}

#endif
