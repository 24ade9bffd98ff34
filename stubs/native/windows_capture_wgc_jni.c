/*
 * Stand-in for windows_capture_wgc_jni.dll, written for Linux: the JNI library behind
 * com.velvitix.recognition.windows.capture.JniWindowsCaptureNativeBridge, over X11 (libx11-dev).
 * It lists the mapped top-level windows of $DISPLAY (Xvfb in tests) and captures one with
 * XGetImage. stubs/native/Makefile builds it into
 * target/stubs/windows/x64/windows_capture_wgc_jni.dll, an ELF shared object under the name that
 * WindowsNativeLibrary copies and System.loads.
 * Failures throw RuntimeException("<WindowsCaptureErrorCode name>: stage=… reason=…"), the form
 * the bridge parses.
 */
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

#include <X11/Xatom.h>
#include <X11/Xlib.h>
#include <X11/Xutil.h>

#include "jni_utf8.h"

#define FN(name) JNICALL Java_com_velvitix_recognition_windows_capture_JniWindowsCaptureNativeBridge_##name
#define WINDOW_INFO_CLASS "com/velvitix/recognition/windows/capture/WindowsNativeWindowInfo"
#define FRAME_CLASS "com/velvitix/recognition/windows/capture/WindowsNativeFrame"

typedef struct {
    Display *display;
    Window window;
} CaptureSession;

/* X errors raised by this library's own calls are recorded here instead of ending the process;
 * errors of other X clients in the process go to the handler that was there before. */
static __thread int in_capture_call;
static __thread int last_x_error;
static XErrorHandler previous_handler;

static int record_x_error(Display *display, XErrorEvent *event) {
    if (in_capture_call) {
        last_x_error = event->error_code;
        return 0;
    }
    return previous_handler != NULL ? previous_handler(display, event) : 0;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void)vm; (void)reserved;
    previous_handler = XSetErrorHandler(record_x_error);
    return JNI_VERSION_1_8;
}

static void throw_capture_error(JNIEnv *env, const char *code, const char *detail) {
    char message[512];
    snprintf(message, sizeof message, "%s: %s", code, detail);
    throw_java(env, "java/lang/RuntimeException", message);
}

static Display *open_display(JNIEnv *env, const char *stage) {
    Display *display = XOpenDisplay(NULL);
    if (display == NULL) {
        char detail[128];
        snprintf(detail, sizeof detail, "stage=%s reason=no_x_display", stage);
        throw_capture_error(env, "CAPTURE_BACKEND_UNAVAILABLE", detail);
    }
    return display;
}

/* A window property as malloc'd bytes, or NULL when it is not set. */
static unsigned char *window_property(Display *display, Window window, Atom property, Atom type,
                                      unsigned long *count) {
    Atom actual_type;
    int format;
    unsigned long remaining;
    unsigned char *data = NULL;
    if (XGetWindowProperty(display, window, property, 0, 1024, False, type, &actual_type, &format,
                           count, &remaining, &data) != Success || data == NULL) {
        return NULL;
    }
    if (actual_type != type || *count == 0) {
        XFree(data);
        return NULL;
    }
    return data;
}

static jstring window_title(JNIEnv *env, Display *display, Window window) {
    unsigned long count = 0;
    unsigned char *name = window_property(display, window, XInternAtom(display, "_NET_WM_NAME", False),
                                          XInternAtom(display, "UTF8_STRING", False), &count);
    if (name == NULL) name = window_property(display, window, XA_WM_NAME, XA_STRING, &count);
    jstring title = utf8_to_jstring(env, name != NULL ? (const char *)name : "", name != NULL ? count : 0);
    if (name != NULL) XFree(name);
    return title;
}

/* The command name of the process in _NET_WM_PID, or NULL when unknown. */
static jstring process_name(JNIEnv *env, Display *display, Window window) {
    unsigned long count = 0;
    unsigned char *pid = window_property(display, window, XInternAtom(display, "_NET_WM_PID", False),
                                         XA_CARDINAL, &count);
    if (pid == NULL) return NULL;
    char path[64];
    snprintf(path, sizeof path, "/proc/%lu/comm", *(unsigned long *)pid);
    XFree(pid);
    FILE *file = fopen(path, "r");
    if (file == NULL) return NULL;
    char name[256] = "";
    if (fgets(name, sizeof name, file) == NULL) name[0] = '\0';
    fclose(file);
    name[strcspn(name, "\n")] = '\0';
    return utf8_to_jstring(env, name, strlen(name));
}

JNIEXPORT jboolean FN(isSupported)(JNIEnv *env, jobject self) {
    (void)env; (void)self;
    Display *display = XOpenDisplay(NULL);
    if (display == NULL) return JNI_FALSE;
    XCloseDisplay(display);
    return JNI_TRUE;
}

JNIEXPORT jobjectArray FN(listWindows)(JNIEnv *env, jobject self) {
    (void)self;
    Display *display = open_display(env, "list");
    if (display == NULL) return NULL;
    in_capture_call = 1;
    Window root_return, parent, *children = NULL;
    unsigned int child_count = 0;
    if (!XQueryTree(display, DefaultRootWindow(display), &root_return, &parent, &children, &child_count)) {
        in_capture_call = 0;
        XCloseDisplay(display);
        throw_capture_error(env, "WINDOW_ENUMERATION_FAILED", "stage=list reason=xquerytree_failed");
        return NULL;
    }
    XWindowAttributes *attributes = calloc(child_count + 1, sizeof *attributes);
    jsize mapped = 0;
    for (unsigned int i = 0; i < child_count; i++) {
        if (XGetWindowAttributes(display, children[i], &attributes[i]) && attributes[i].map_state == IsViewable) {
            mapped++;
        } else {
            attributes[i].map_state = IsUnmapped;
        }
    }
    jclass info_class = (*env)->FindClass(env, WINDOW_INFO_CLASS);
    jobjectArray result = NULL;
    if (info_class != NULL) {
        jmethodID constructor = (*env)->GetMethodID(env, info_class, "<init>",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;IIIIZ)V");
        result = (*env)->NewObjectArray(env, mapped, info_class, NULL);
        jsize index = 0;
        for (unsigned int i = 0; i < child_count && constructor != NULL; i++) {
            XWindowAttributes *window = &attributes[i];
            if (window->map_state != IsViewable) continue;
            char id_text[32];
            snprintf(id_text, sizeof id_text, "hwnd:%lX", (unsigned long)children[i]);
            jstring id = (*env)->NewStringUTF(env, id_text);
            jstring title = window_title(env, display, children[i]);
            jstring process = process_name(env, display, children[i]);
            jboolean capturable = window->class == InputOutput && window->width > 0 && window->height > 0;
            jobject info = (*env)->NewObject(env, info_class, constructor, id, title, process,
                                             window->x, window->y, window->width, window->height, capturable);
            (*env)->SetObjectArrayElement(env, result, index++, info);
            (*env)->DeleteLocalRef(env, info);
            if (process != NULL) (*env)->DeleteLocalRef(env, process);
            (*env)->DeleteLocalRef(env, title);
            (*env)->DeleteLocalRef(env, id);
        }
    }
    free(attributes);
    if (children != NULL) XFree(children);
    in_capture_call = 0;
    XCloseDisplay(display);
    return result;
}

static void throw_open_error(JNIEnv *env, const char *code, const char *reason, const char *id) {
    char detail[160];
    snprintf(detail, sizeof detail, "stage=open reason=%s window=%.64s", reason, id);
    throw_capture_error(env, code, detail);
}

JNIEXPORT jlong FN(open)(JNIEnv *env, jobject self, jstring window_id) {
    (void)self;
    char *id = jstring_to_utf8(env, window_id, NULL);
    unsigned long window = 0;
    CaptureSession *session = NULL;
    Display *display = NULL;
    XWindowAttributes attributes;
    if (id == NULL || sscanf(id, "hwnd:%lx", &window) != 1) {
        throw_open_error(env, "WINDOW_NOT_FOUND", "bad_window_id", id != NULL ? id : "");
    } else if ((display = open_display(env, "open")) != NULL) {
        in_capture_call = 1;
        int found = XGetWindowAttributes(display, (Window)window, &attributes);
        in_capture_call = 0;
        if (!found) {
            throw_open_error(env, "WINDOW_NOT_FOUND", "window_not_found", id);
        } else if (attributes.class != InputOutput) {
            throw_open_error(env, "WINDOW_NOT_CAPTURABLE", "input_only_window", id);
        } else {
            session = malloc(sizeof *session);
            session->display = display;
            session->window = (Window)window;
        }
        if (session == NULL) XCloseDisplay(display);
    }
    free(id);
    return (jlong)(intptr_t)session;
}

static int mask_shift(unsigned long mask) {
    int shift = 0;
    while (mask != 0 && (mask & 1) == 0) {
        mask >>= 1;
        shift++;
    }
    return shift;
}

/* One frame of the window, converted to RGBA; written into targetRgba when it is large enough. */
JNIEXPORT jobject FN(nextFrameInto)(JNIEnv *env, jobject self, jlong handle, jlong timeout_ms, jbyteArray target) {
    (void)self; (void)timeout_ms;
    CaptureSession *session = (CaptureSession *)(intptr_t)handle;
    Display *display = session->display;
    in_capture_call = 1;
    last_x_error = 0;
    XWindowAttributes attributes;
    if (!XGetWindowAttributes(display, session->window, &attributes)) {
        in_capture_call = 0;
        throw_capture_error(env, "WINDOW_NOT_FOUND", "stage=frame reason=window_gone");
        return NULL;
    }
    if (attributes.map_state != IsViewable) {
        in_capture_call = 0;
        throw_capture_error(env, "WINDOW_MINIMIZED", "stage=frame reason=window_not_viewable");
        return NULL;
    }
    XImage *image = XGetImage(display, session->window, 0, 0, (unsigned)attributes.width,
                              (unsigned)attributes.height, AllPlanes, ZPixmap);
    in_capture_call = 0;
    if (image == NULL) {
        char detail[96];
        snprintf(detail, sizeof detail, "stage=frame reason=xgetimage_failed x_error=%d", last_x_error);
        throw_capture_error(env, "CAPTURE_DEVICE_LOST", detail);
        return NULL;
    }
    int width = image->width, height = image->height, stride = width * 4;
    jsize needed = stride * height;
    jbyteArray pixels = target != NULL && (*env)->GetArrayLength(env, target) >= needed
        ? target : (*env)->NewByteArray(env, needed);
    int red_shift = mask_shift(image->red_mask), green_shift = mask_shift(image->green_mask);
    int blue_shift = mask_shift(image->blue_mask);
    unsigned char *out = (*env)->GetPrimitiveArrayCritical(env, pixels, NULL);
    for (int y = 0; y < height; y++) {
        unsigned char *row = out + (size_t)y * stride;
        for (int x = 0; x < width; x++) {
            unsigned long pixel = XGetPixel(image, x, y);
            row[x * 4] = (unsigned char)((pixel & image->red_mask) >> red_shift);
            row[x * 4 + 1] = (unsigned char)((pixel & image->green_mask) >> green_shift);
            row[x * 4 + 2] = (unsigned char)((pixel & image->blue_mask) >> blue_shift);
            row[x * 4 + 3] = 0xFF;
        }
    }
    (*env)->ReleasePrimitiveArrayCritical(env, pixels, out, 0);
    XDestroyImage(image);
    struct timespec wall, monotonic;
    clock_gettime(CLOCK_REALTIME, &wall);
    clock_gettime(CLOCK_MONOTONIC, &monotonic);
    jlong timestamp_ms = (jlong)wall.tv_sec * 1000 + wall.tv_nsec / 1000000;
    jlong timestamp_100ns = (jlong)monotonic.tv_sec * 10000000 + monotonic.tv_nsec / 100;
    jclass frame_class = (*env)->FindClass(env, FRAME_CLASS);
    if (frame_class == NULL) return NULL;
    jmethodID constructor = (*env)->GetMethodID(env, frame_class, "<init>", "(III[BJJ)V");
    if (constructor == NULL) return NULL;
    return (*env)->NewObject(env, frame_class, constructor, width, height, stride, pixels, timestamp_ms,
                             timestamp_100ns);
}

JNIEXPORT void FN(close)(JNIEnv *env, jobject self, jlong handle) {
    (void)env; (void)self;
    CaptureSession *session = (CaptureSession *)(intptr_t)handle;
    if (session == NULL) return;
    XCloseDisplay(session->display);
    free(session);
}
