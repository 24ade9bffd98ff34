/*
 * Reads one preprocess Lua script from a classpath resource as UTF-8 text, once, lazily and under
 * a lock. A missing resource gives null, which is cached and returned on every later call.
 */
package com.velvitix.windows.app.runtime

import com.velvitix.recognition.windows.preprocess.WindowsPreprocessLuaScriptSource

class WindowsClasspathPreprocessLuaScriptSource(
    private val resourcePath: String = "lua_scripts/preprocess_lua_scripts/main.lua",
    private val classLoader: ClassLoader = WindowsClasspathPreprocessLuaScriptSource::class.java.classLoader
) : WindowsPreprocessLuaScriptSource {
    private val cachedScript: String? by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        classLoader.getResourceAsStream(resourcePath)
            ?.bufferedReader(Charsets.UTF_8)
            ?.use { it.readText() }
    }

    override fun loadScript(): String? = cachedScript
}
