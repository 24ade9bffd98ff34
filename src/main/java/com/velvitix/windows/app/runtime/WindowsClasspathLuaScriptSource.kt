/*
 * Reads a fixed, ordered list of Lua resources from the classpath and joins them, each under a
 * banner line, into one source string. It wraps that string in a snapshot with the joined names
 * and a SHA-256 checksum. The snapshot is built once, lazily and under a lock, so every loadScript
 * call returns the same result, including a cached null.
 */
package com.velvitix.windows.app.runtime

import com.velvitix.recognition.windows.lua.WindowsBusinessLuaScriptSnapshot
import com.velvitix.recognition.windows.lua.WindowsBusinessLuaScriptSource
import java.security.MessageDigest

/**
 * 从 classpath 分片加载业务 Lua 脚本，并记录来源与 SHA-256 哈希。
 */
class WindowsClasspathLuaScriptSource(
    private val classLoader: ClassLoader? = Thread.currentThread().contextClassLoader,
    private val scriptNames: List<String> = listOf(
        "utils",
        "lua_state",
        "area_processor",
        "strategy_standard",
        "strategy_guandan",
        "game_logic",
        "main"
    ),
    private val resourcePrefix: String = "lua_scripts"
) : WindowsBusinessLuaScriptSource {
    private val cachedSnapshot: WindowsBusinessLuaScriptSnapshot? by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        loadClasspathSnapshot()
    }

    override fun loadScript(): WindowsBusinessLuaScriptSnapshot? = cachedSnapshot

    private fun loadClasspathSnapshot(): WindowsBusinessLuaScriptSnapshot? {
        // A null constructor loader, such as a thread with no context loader, falls back to the
        // loader of this class.
        val loader = classLoader ?: WindowsClasspathLuaScriptSource::class.java.classLoader
        val joined = StringBuilder()
        val loadedScriptNames = mutableListOf<String>()
        scriptNames.forEach { scriptName ->
            val resourcePath = "$resourcePrefix/$scriptName.lua"
            // Any missing script makes the whole snapshot unavailable
            val script = loader.getResourceAsStream(resourcePath)?.bufferedReader(Charsets.UTF_8)?.use {
                it.readText()
            } ?: return null
            // Each chunk is a blank line, then a banner such as "-- ========== utils.lua
            // ==========", then the script text, in scriptNames order.
            joined.appendLine()
            joined.appendLine("-- ========== $scriptName.lua ==========")
            joined.appendLine(script)
            loadedScriptNames += scriptName
        }
        val script = joined.toString()
        // The checksum also covers the banners and blank lines, so reordering or renaming scripts
        // changes it.
        return WindowsBusinessLuaScriptSnapshot(
            source = script,
            sourceName = loadedScriptNames.joinToString(separator = ","),
            checksum = sha256(script)
        )
    }

    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, with a negative byte printed unsigned (-1 as
        // "ff"), giving 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
