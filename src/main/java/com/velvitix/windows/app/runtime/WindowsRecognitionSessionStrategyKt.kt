/*
 * Locks a recognition session's strategy by loading both Lua scripts once, checking the business
 * script's checksum, freezing or memoizing the area provider, and hashing models, script hashes
 * and area versions into a SHA-256 digest. A missing script or a checksum mismatch throws
 * IllegalArgumentException.
 */
@file:JvmName("WindowsRecognitionSessionStrategyKt")

package com.velvitix.windows.app.runtime

import com.velvitix.recognition.core.inference.ModelRouteKey
import com.velvitix.recognition.windows.detection.DetectorModelDescriptor
import com.velvitix.recognition.windows.lua.WindowsBusinessLuaScriptSource
import com.velvitix.recognition.windows.preprocess.WindowsPreprocessLuaScriptSource
import com.velvitix.recognition.windows.preprocess.WindowsRecognitionAreaProvider
import com.velvitix.recognition.windows.preprocess.WindowsRecognitionAreaSnapshot
import com.velvitix.recognition.windows.preprocess.WindowsRecognitionGameContext
import com.velvitix.recognition.windows.preprocess.WindowsSessionFreezableAreaProvider
import java.security.MessageDigest

fun lockWindowsRecognitionSessionStrategy(
    gameContext: WindowsRecognitionGameContext,
    models: Map<ModelRouteKey, DetectorModelDescriptor>,
    businessLuaSource: WindowsBusinessLuaScriptSource,
    preprocessLuaSource: WindowsPreprocessLuaScriptSource,
    areaProvider: WindowsRecognitionAreaProvider
): WindowsRecognitionSessionStrategy {
    val businessLua = businessLuaSource.loadScript()
        ?: throw IllegalArgumentException("Windows business Lua is unavailable")
    val businessChecksum = businessLua.source.sha256()
    // A null declared checksum skips the check. Otherwise it must equal the computed lowercase hex
    // in any letter case.
    require(businessLua.checksum == null || businessLua.checksum.equals(businessChecksum, ignoreCase = true)) {
        "Windows business Lua checksum mismatch"
    }
    val preprocessLua = preprocessLuaSource.loadScript()
        ?: throw IllegalArgumentException("Windows preprocess Lua is unavailable")

    // Providers that can freeze themselves do so. Any other provider is wrapped so that repeated
    // resolves for a key return the first snapshot.
    val lockedAreaProvider = (areaProvider as? WindowsSessionFreezableAreaProvider)?.freezeForSession()
        ?: areaProvider.memoizeForSession()
    // Resolved once at width and height 1 only to read source and versions for the digest and
    // stored versions.
    val areas = lockedAreaProvider.resolve(gameContext, 1, 1)
    val digestMaterial = buildList<String> {
        // Sorting by wireValue keeps the digest independent of map order. A null expectedSha256
        // contributes an empty field.
        models.toSortedMap(compareBy<ModelRouteKey> { it.wireValue }).forEach { (route, model) ->
            add("${route.wireValue}:${model.expectedSha256.orEmpty()}:${model.modelSpec}")
        }
        add("business:$businessChecksum")
        add("preprocess:${preprocessLua.sha256()}")
        add("areas:${areas.source}:${areas.versions.toSortedMap()}")
    }.joinToString("\n")
    return WindowsRecognitionSessionStrategy(
        models = models.toMap(),
        businessLua = businessLua.copy(checksum = businessChecksum),
        preprocessLua = preprocessLua,
        areaProvider = lockedAreaProvider,
        areaVersions = areas.versions.toMap(),
        digest = digestMaterial.sha256()
    )
}

private fun WindowsRecognitionAreaProvider.memoizeForSession(): WindowsRecognitionAreaProvider {
    val cache = linkedMapOf<Triple<WindowsRecognitionGameContext, Int, Int>, WindowsRecognitionAreaSnapshot>()
    return WindowsRecognitionAreaProvider { gameContext, width, height ->
        synchronized(cache) {
            cache.getOrPut(Triple(gameContext, width, height)) {
                this@memoizeForSession.resolve(gameContext, width, height)
            }
        }
    }
}

private fun String.sha256(): String {
    val bytes = MessageDigest
        .getInstance("SHA-256")
        .digest(toByteArray(Charsets.UTF_8))
    return buildString(bytes.size * 2) {
        // Masking with 0xff turns a signed byte such as -1 into 255, printed as ff, giving 64
        // lowercase hex characters.
        for (byte in bytes) append("%02x".format(byte.toInt() and 0xff))
    }
}
