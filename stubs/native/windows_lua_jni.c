/*
 * Stand-in for windows_lua_jni.dll, written for Linux: the JNI library behind
 * com.velvitix.recognition.windows.lua.WindowsLuaJni, mapped onto Debian's Lua 5.4 (liblua5.4-dev).
 * stubs/native/Makefile builds it into target/stubs/windows/x64/windows_lua_jni.dll, an ELF shared
 * object under the name that WindowsLuaNativeLibrary copies and System.loads.
 * The `native` table calls back into the static WindowsLuaNativeApi.onNativeLog/onNativePerformOcr.
 */
#include <stdint.h>
#include <string.h>

#include <lauxlib.h>
#include <lua.h>
#include <lualib.h>

#include "jni_utf8.h"

#define FN(name) JNICALL Java_com_velvitix_recognition_windows_lua_WindowsLuaJni_##name
#define STATE(handle) ((lua_State *)(intptr_t)(handle))
#define NATIVE_API_CLASS "com/velvitix/recognition/windows/lua/WindowsLuaNativeApi"

static JavaVM *java_vm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void)reserved;
    java_vm = vm;
    return JNI_VERSION_1_8;
}

/* Pushes a Lua string with the UTF-8 bytes of a Java string. */
static void push_jstring(lua_State *L, JNIEnv *env, jstring value) {
    size_t length = 0;
    char *text = jstring_to_utf8(env, value, &length);
    lua_pushlstring(L, text != NULL ? text : "", length);
    free(text);
}

static jstring to_jstring(JNIEnv *env, lua_State *L, int index) {
    size_t length = 0;
    const char *text = lua_tolstring(L, index, &length);
    return text != NULL ? utf8_to_jstring(env, text, length) : NULL;
}

JNIEXPORT jlong FN(newState)(JNIEnv *env, jobject self) {
    (void)env; (void)self;
    return (jlong)(intptr_t)luaL_newstate();
}

JNIEXPORT void FN(closeState)(JNIEnv *env, jobject self, jlong state) {
    (void)env; (void)self;
    if (state != 0) lua_close(STATE(state));
}

JNIEXPORT void FN(openLibs)(JNIEnv *env, jobject self, jlong state) {
    (void)env; (void)self;
    luaL_openlibs(STATE(state));
}

typedef struct {
    char *data;
    size_t length;
    size_t capacity;
} DumpBuffer;

static int dump_writer(lua_State *L, const void *chunk, size_t size, void *user_data) {
    (void)L;
    DumpBuffer *buffer = user_data;
    if (buffer->length + size > buffer->capacity) {
        size_t capacity = (buffer->length + size) * 2;
        char *data = realloc(buffer->data, capacity);
        if (data == NULL) return 1;
        buffer->data = data;
        buffer->capacity = capacity;
    }
    memcpy(buffer->data + buffer->length, chunk, size);
    buffer->length += size;
    return 0;
}

/* Compiles the text in a scratch state and returns lua_dump's bytecode, or null on a syntax error. */
JNIEXPORT jbyteArray FN(compileAndDump)(JNIEnv *env, jobject self, jstring source) {
    (void)self;
    size_t length = 0;
    char *code = jstring_to_utf8(env, source, &length);
    lua_State *L = luaL_newstate();
    DumpBuffer dump = {NULL, 0, 0};
    jbyteArray result = NULL;
    if (code != NULL && L != NULL
        && luaL_loadbufferx(L, code, length, code, "t") == LUA_OK
        && lua_dump(L, dump_writer, &dump, 0) == 0) {
        result = (*env)->NewByteArray(env, (jsize)dump.length);
        (*env)->SetByteArrayRegion(env, result, 0, (jsize)dump.length, (const jbyte *)dump.data);
    }
    free(dump.data);
    free(code);
    if (L != NULL) lua_close(L);
    return result;
}

JNIEXPORT jint FN(loadBytecode)(JNIEnv *env, jobject self, jlong state, jbyteArray bytecode) {
    (void)self;
    jsize length = (*env)->GetArrayLength(env, bytecode);
    jbyte *bytes = (*env)->GetByteArrayElements(env, bytecode, NULL);
    int status = luaL_loadbufferx(STATE(state), (const char *)bytes, (size_t)length, "=bytecode", "b");
    (*env)->ReleaseByteArrayElements(env, bytecode, bytes, JNI_ABORT);
    return status;
}

JNIEXPORT jint FN(pcall)(JNIEnv *env, jobject self, jlong state, jint nargs, jint nresults) {
    (void)env; (void)self;
    return lua_pcall(STATE(state), nargs, nresults, 0);
}

/* The error object on top of the stack as text; the stack is left as it was. */
JNIEXPORT jstring FN(getErrorMessage)(JNIEnv *env, jobject self, jlong state) {
    (void)self;
    lua_State *L = STATE(state);
    if (lua_gettop(L) == 0) return utf8_to_jstring(env, "no error object", strlen("no error object"));
    if (lua_type(L, -1) == LUA_TSTRING || lua_type(L, -1) == LUA_TNUMBER) {
        lua_pushvalue(L, -1);
    } else {
        lua_pushfstring(L, "(error object is a %s value)", luaL_typename(L, -1));
    }
    jstring message = to_jstring(env, L, -1);
    lua_pop(L, 1);
    return message;
}

JNIEXPORT void FN(getGlobal)(JNIEnv *env, jobject self, jlong state, jstring name) {
    (void)self;
    char *text = jstring_to_utf8(env, name, NULL);
    lua_getglobal(STATE(state), text);
    free(text);
}

JNIEXPORT void FN(setGlobal)(JNIEnv *env, jobject self, jlong state, jstring name) {
    (void)self;
    char *text = jstring_to_utf8(env, name, NULL);
    lua_setglobal(STATE(state), text);
    free(text);
}

JNIEXPORT jint FN(getType)(JNIEnv *env, jobject self, jlong state, jint index) {
    (void)env; (void)self;
    return lua_type(STATE(state), index);
}

JNIEXPORT jboolean FN(isInteger)(JNIEnv *env, jobject self, jlong state, jint index) {
    (void)env; (void)self;
    return lua_isinteger(STATE(state), index) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void FN(pushNil)(JNIEnv *env, jobject self, jlong state) {
    (void)env; (void)self;
    lua_pushnil(STATE(state));
}

JNIEXPORT void FN(pushBoolean)(JNIEnv *env, jobject self, jlong state, jboolean value) {
    (void)env; (void)self;
    lua_pushboolean(STATE(state), value);
}

JNIEXPORT void FN(pushNumber)(JNIEnv *env, jobject self, jlong state, jdouble value) {
    (void)env; (void)self;
    lua_pushnumber(STATE(state), value);
}

JNIEXPORT void FN(pushInteger)(JNIEnv *env, jobject self, jlong state, jlong value) {
    (void)env; (void)self;
    lua_pushinteger(STATE(state), (lua_Integer)value);
}

JNIEXPORT void FN(pushString)(JNIEnv *env, jobject self, jlong state, jstring value) {
    (void)self;
    push_jstring(STATE(state), env, value);
}

JNIEXPORT jboolean FN(toBoolean)(JNIEnv *env, jobject self, jlong state, jint index) {
    (void)env; (void)self;
    return lua_toboolean(STATE(state), index) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jdouble FN(toNumber)(JNIEnv *env, jobject self, jlong state, jint index) {
    (void)env; (void)self;
    return lua_tonumberx(STATE(state), index, NULL);
}

JNIEXPORT jlong FN(toInteger)(JNIEnv *env, jobject self, jlong state, jint index) {
    (void)env; (void)self;
    return (jlong)lua_tointegerx(STATE(state), index, NULL);
}

JNIEXPORT jstring FN(toStringAt)(JNIEnv *env, jobject self, jlong state, jint index) {
    (void)self;
    return to_jstring(env, STATE(state), index);
}

JNIEXPORT void FN(newTable)(JNIEnv *env, jobject self, jlong state) {
    (void)env; (void)self;
    lua_newtable(STATE(state));
}

JNIEXPORT void FN(setField)(JNIEnv *env, jobject self, jlong state, jint table_index, jstring key) {
    (void)self;
    char *text = jstring_to_utf8(env, key, NULL);
    lua_setfield(STATE(state), table_index, text);
    free(text);
}

JNIEXPORT void FN(getField)(JNIEnv *env, jobject self, jlong state, jint table_index, jstring key) {
    (void)self;
    char *text = jstring_to_utf8(env, key, NULL);
    lua_getfield(STATE(state), table_index, text);
    free(text);
}

JNIEXPORT jint FN(rawLen)(JNIEnv *env, jobject self, jlong state, jint index) {
    (void)env; (void)self;
    return (jint)lua_rawlen(STATE(state), index);
}

JNIEXPORT void FN(rawGetI)(JNIEnv *env, jobject self, jlong state, jint table_index, jlong n) {
    (void)env; (void)self;
    lua_rawgeti(STATE(state), table_index, (lua_Integer)n);
}

JNIEXPORT void FN(rawSetI)(JNIEnv *env, jobject self, jlong state, jint table_index, jlong n) {
    (void)env; (void)self;
    lua_rawseti(STATE(state), table_index, (lua_Integer)n);
}

JNIEXPORT void FN(pop)(JNIEnv *env, jobject self, jlong state, jint n) {
    (void)env; (void)self;
    lua_pop(STATE(state), n);
}

JNIEXPORT jint FN(getTop)(JNIEnv *env, jobject self, jlong state) {
    (void)env; (void)self;
    return lua_gettop(STATE(state));
}

JNIEXPORT void FN(setTop)(JNIEnv *env, jobject self, jlong state, jint index) {
    (void)env; (void)self;
    lua_settop(STATE(state), index);
}

JNIEXPORT jint FN(next)(JNIEnv *env, jobject self, jlong state, jint table_index) {
    (void)env; (void)self;
    return lua_next(STATE(state), table_index);
}

/* Leaves no way to run programs, touch files or the environment, or load other code. */
JNIEXPORT void FN(removeDangerousFunctions)(JNIEnv *env, jobject self, jlong state) {
    (void)env; (void)self;
    static const char *const os_functions[] = {"execute", "exit", "remove", "rename", "getenv", NULL};
    static const char *const globals[] = {"io", "dofile", "loadfile", "require", "package", NULL};
    lua_State *L = STATE(state);
    if (lua_getglobal(L, "os") == LUA_TTABLE) {
        for (int i = 0; os_functions[i] != NULL; i++) {
            lua_pushnil(L);
            lua_setfield(L, -2, os_functions[i]);
        }
    }
    lua_pop(L, 1);
    for (int i = 0; globals[i] != NULL; i++) {
        lua_pushnil(L);
        lua_setglobal(L, globals[i]);
    }
}

static void instruction_limit_hook(lua_State *L, lua_Debug *debug) {
    (void)debug;
    luaL_error(L, "instruction limit exceeded");
}

/* A count hook that raises an error once `limit` VM instructions have run since this call. */
JNIEXPORT void FN(setInstructionHook)(JNIEnv *env, jobject self, jlong state, jint limit) {
    (void)env; (void)self;
    if (limit > 0) {
        lua_sethook(STATE(state), instruction_limit_hook, LUA_MASKCOUNT, limit);
    } else {
        lua_sethook(STATE(state), NULL, 0, 0);
    }
}

static JNIEnv *current_env(void) {
    JNIEnv *env = NULL;
    (*java_vm)->GetEnv(java_vm, (void **)&env, JNI_VERSION_1_8);
    return env;
}

/* Turns a pending Java exception into a Lua error carrying its text. */
static void raise_pending_exception(lua_State *L, JNIEnv *env) {
    jthrowable error = (*env)->ExceptionOccurred(env);
    if (error == NULL) return;
    (*env)->ExceptionClear(env);
    jclass object_class = (*env)->FindClass(env, "java/lang/Object");
    jmethodID to_string = (*env)->GetMethodID(env, object_class, "toString", "()Ljava/lang/String;");
    jstring text = (*env)->CallObjectMethod(env, error, to_string);
    (*env)->ExceptionClear(env);
    push_jstring(L, env, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, object_class);
    (*env)->DeleteLocalRef(env, error);
    lua_error(L);
}

static jclass native_api_class(lua_State *L, JNIEnv *env) {
    jclass api = (*env)->FindClass(env, NATIVE_API_CLASS);
    raise_pending_exception(L, env);
    return api;
}

/* native.log(level, message) -> WindowsLuaNativeApi.onNativeLog(level, message) */
static int native_log(lua_State *L) {
    JNIEnv *env = current_env();
    luaL_tolstring(L, 1, NULL);
    luaL_tolstring(L, 2, NULL);
    jclass api = native_api_class(L, env);
    jmethodID on_log = (*env)->GetStaticMethodID(env, api, "onNativeLog", "(Ljava/lang/String;Ljava/lang/String;)V");
    raise_pending_exception(L, env);
    jstring level = to_jstring(env, L, -2);
    jstring message = to_jstring(env, L, -1);
    (*env)->CallStaticVoidMethod(env, api, on_log, level, message);
    (*env)->DeleteLocalRef(env, message);
    (*env)->DeleteLocalRef(env, level);
    (*env)->DeleteLocalRef(env, api);
    raise_pending_exception(L, env);
    return 0;
}

/* native.perform_ocr(keywords, region) -> WindowsLuaNativeApi.onNativePerformOcr(keywords, region)
 * keywords: a list of strings (or one string); region: nil or a list of numbers. */
static int native_perform_ocr(lua_State *L) {
    JNIEnv *env = current_env();
    jclass api = native_api_class(L, env);
    jmethodID on_ocr = (*env)->GetStaticMethodID(env, api, "onNativePerformOcr", "([Ljava/lang/String;[F)Z");
    raise_pending_exception(L, env);
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    int single = lua_type(L, 1) == LUA_TSTRING;
    lua_Integer count = single ? 1 : lua_istable(L, 1) ? (lua_Integer)lua_rawlen(L, 1) : 0;
    jobjectArray keywords = (*env)->NewObjectArray(env, (jsize)count, string_class, NULL);
    for (lua_Integer i = 1; i <= count; i++) {
        if (single) lua_pushvalue(L, 1); else lua_rawgeti(L, 1, i);
        jstring keyword = lua_type(L, -1) == LUA_TSTRING || lua_type(L, -1) == LUA_TNUMBER
            ? to_jstring(env, L, -1) : utf8_to_jstring(env, "", 0);
        (*env)->SetObjectArrayElement(env, keywords, (jsize)(i - 1), keyword);
        (*env)->DeleteLocalRef(env, keyword);
        lua_pop(L, 1);
    }
    jfloatArray region = NULL;
    if (lua_istable(L, 2)) {
        jsize size = (jsize)lua_rawlen(L, 2);
        region = (*env)->NewFloatArray(env, size);
        for (jsize i = 0; i < size; i++) {
            lua_rawgeti(L, 2, i + 1);
            jfloat value = (jfloat)lua_tonumberx(L, -1, NULL);
            (*env)->SetFloatArrayRegion(env, region, i, 1, &value);
            lua_pop(L, 1);
        }
    }
    jboolean found = (*env)->CallStaticBooleanMethod(env, api, on_ocr, keywords, region);
    if (region != NULL) (*env)->DeleteLocalRef(env, region);
    (*env)->DeleteLocalRef(env, keywords);
    (*env)->DeleteLocalRef(env, string_class);
    (*env)->DeleteLocalRef(env, api);
    raise_pending_exception(L, env);
    lua_pushboolean(L, found);
    return 1;
}

JNIEXPORT void FN(registerNativeFunctions)(JNIEnv *env, jobject self, jlong state) {
    (void)env; (void)self;
    static const luaL_Reg functions[] = {
        {"log", native_log},
        {"perform_ocr", native_perform_ocr},
        {NULL, NULL},
    };
    lua_State *L = STATE(state);
    luaL_newlib(L, functions);
    lua_setglobal(L, "native");
}
