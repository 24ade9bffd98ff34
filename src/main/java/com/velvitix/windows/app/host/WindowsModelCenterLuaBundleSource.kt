/*
 * Chooses which preprocess and business Lua scripts the Windows recognition runtime uses, keyed to
 * a fingerprint of product, app version, user and game settings. prepare resolves a strategy
 * remotely, decrypts both artifacts, checks their SHA-256 values, compiles and smoke-tests them,
 * then publishes the pair in the volatile active field and writes the encrypted form to one JSON
 * cache file. The script-source properties and snapshot methods read active without the lock, so
 * they see whatever the last prepare published and use bundled classpath scripts while it is null.
 * When resolution fails, a validated cache entry for the same fingerprint is kept if there is one.
 */
package com.velvitix.windows.app.host

import com.velvitix.recognition.core.host.LuaScriptSource
import com.velvitix.recognition.core.host.RecognitionPayloadCrypto
import com.velvitix.recognition.core.lua.BusinessLuaSnapshot
import com.velvitix.recognition.core.lua.PreprocessLuaSnapshot
import com.velvitix.recognition.core.model.ModelConfigResolveRequest
import com.velvitix.recognition.windows.lua.WindowsBusinessLuaScriptSnapshot
import com.velvitix.recognition.windows.lua.WindowsBusinessLuaScriptSource
import com.velvitix.recognition.windows.lua.WindowsLuaRuntimeExecutor
import com.velvitix.recognition.windows.preprocess.WindowsPreprocessLuaScriptSource
import com.velvitix.windows.app.network.config.WindowsModelCenterLuaArtifact
import com.velvitix.windows.app.network.config.WindowsModelCenterResolveRequest
import com.velvitix.windows.app.network.config.WindowsModelCenterResolveResponse
import com.velvitix.windows.app.network.config.WindowsModelCenterRuntimeCapabilities
import com.velvitix.windows.app.runtime.WindowsClasspathLuaScriptSource
import com.velvitix.windows.app.runtime.WindowsClasspathPreprocessLuaScriptSource
import com.google.gson.Gson
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

/**
 * Windows 识别中台的 Lua 脚本源。
 *
 * 按当前请求向识别中台解析策略，把其中的预处理 Lua 与业务 Lua 解密、做 SHA-256 核对，
 * 编译并冒烟测试通过后启用，同时写入本地缓存。
 * 中台不可用或脚本无效时，优先沿用缓存中核对过的脚本，否则回退到
 * [bundledBusinessSource] / [bundledPreprocessSource] 提供的内置脚本。
 */
class WindowsModelCenterLuaBundleSource(
  cacheRoot: Path,
  private val productId: String,
  private val appVersionName: String,
  private val appVersionCode: Long,
  private val currentUserId: () -> String?,
  private val resolve: suspend (WindowsModelCenterResolveRequest) -> WindowsModelCenterResolveResponse?,
  private val bundledBusinessSource: WindowsBusinessLuaScriptSource = WindowsClasspathLuaScriptSource(),
  private val bundledPreprocessSource: WindowsPreprocessLuaScriptSource = WindowsClasspathPreprocessLuaScriptSource(),
  private val decrypt: (String) -> String = { value ->
    RecognitionPayloadCrypto.decryptAesGcm("CONFIG_ENCRYPTION_KEY_PLACEHOLDER", value)
  },
  private val compile: (String) -> Boolean = { source ->
    val executor = WindowsLuaRuntimeExecutor()
    executor.compileAndCache(source).success
  },
  private val smokeTest: (String, String) -> Boolean = { preprocess, business ->
    smokeTestLuaPair(preprocess, business)
  },
  private val diagnostics: (String, Map<String, Any?>) -> Unit = { _, _ -> },
  private val gson: Gson = Gson(),
) : LuaScriptSource {
  // One file holds a single document, so saving a bundle for one fingerprint replaces the entry
  // for any other fingerprint.
  private val cacheFile = cacheRoot.resolve("model-center-lua-bundle.json")
  // Serializes prepare calls so that writes to active and to the cache file from concurrent
  // requests cannot interleave.
  private val prepareMutex = Mutex()

  // Written only inside prepareMutex but read without it by the script sources and snapshots, so
  // each read sees the latest published bundle or null.
  @Volatile
  private var active: ActiveBundle? = null

  /**
   * 业务 Lua 来源：已启用中台脚本时返回它，否则读取内置脚本。
   * 在每次调用时读取，使 [prepare] 之后启用的脚本立即生效。
   */
  val businessScriptSource: WindowsBusinessLuaScriptSource = WindowsBusinessLuaScriptSource {
    // A null active, for example while a new fingerprint is being resolved, makes this fall
    // through to the bundled script on every call.
    active?.business ?: bundledBusinessSource.loadScript()
  }

  /**
   * 预处理 Lua 来源：已启用中台脚本时返回它，否则读取内置脚本。
   * 与业务来源一样在调用时读取。
   */
  val preprocessScriptSource: WindowsPreprocessLuaScriptSource = WindowsPreprocessLuaScriptSource {
    active?.preprocess ?: bundledPreprocessSource.loadScript()
  }

  /**
   * 向识别中台解析策略并尝试启用其中的 Lua；失败时沿用缓存或回退到内置脚本。
   */
  suspend fun prepare(request: WindowsLuaBundleRequest): WindowsLuaBundlePrepareResult =
    prepare(request, reuseActive = false)

  /**
   * 与 [prepare] 相同，但已启用脚本的请求指纹一致时直接复用，不再请求中台。
   */
  suspend fun prepareIfNeeded(request: WindowsLuaBundleRequest): WindowsLuaBundlePrepareResult =
    prepare(request, reuseActive = true)

  private suspend fun prepare(
    request: WindowsLuaBundleRequest,
    reuseActive: Boolean,
  ): WindowsLuaBundlePrepareResult = prepareMutex.withLock {
    // Example: switching playerCount from 3 to 4 changes the fingerprint, so neither the in-memory
    // bundle nor the cache entry from the old settings can be reused.
    val fingerprint = requestFingerprint(request)
    // Only prepareIfNeeded takes this shortcut; prepare always asks the model center even when the
    // active bundle already matches.
    if (reuseActive && active?.document?.requestFingerprint == fingerprint) {
      return@withLock result(active!!, "memory")
    }
    // An active bundle for the same fingerprint is kept without revalidation; otherwise the cache
    // file is read and fully validated again, including compile and smoke test.
    val cached = active?.takeIf { it.document.requestFingerprint == fingerprint }
      ?: loadCache(fingerprint)
    // Assigned before the remote call, so a different fingerprint with no usable cache clears
    // active and the sources serve bundled scripts during resolution.
    active = cached
    // Any exception from mapping or resolve other than cancellation is treated like a null
    // response, so it ends as "model_center_unavailable".
    val response = runCatching {
      // The mapped request then has its platform, app version and runtime capabilities overwritten
      // by fixed values, so those fields do not follow the mapper's output.
      val remoteRequest = WindowsModelCenterRecognitionMapper.toResolveRequest(
        ModelConfigResolveRequest(
          runtimeConfigProductId = productId,
          userId = currentUserId(),
          gameName = request.gameName,
          gameMode = request.gameMode,
          playerCount = request.playerCount,
          deckCount = request.deckCount,
          appVersionName = appVersionName,
          appVersionCode = appVersionCode,
        ),
      ).copy(
        platform = SHARED_LUA_PLATFORM,
        appVersion = SHARED_LUA_APP_VERSION,
        runtime = WindowsModelCenterRuntimeCapabilities(
          tableSuit = true,
          venueView = true,
          recentRoundSummary = true,
        ),
      )
      resolve(remoteRequest)
    }.onFailure { if (it is CancellationException) throw it }.getOrNull()
    // A non-null response can still yield null here when it lacks a strategy or an artifact, which
    // later reports "model_center_lua_invalid".
    val remote = response?.toCacheDocument(fingerprint)
    // When the remote document equals the one already validated, decryption, compilation, smoke
    // test and saving are all skipped.
    if (cached != null && cached.document == remote) {
      return@withLock result(cached, "model_center")
    }
    val remoteActive = remote?.validate()
    if (remoteActive != null) {
      active = remoteActive
      // A failed cache write is ignored; the new bundle stays active for this process.
      runCatching { save(remoteActive.document) }
      return@withLock result(remoteActive, "model_center")
    }
    // Example: no cache and resolve returning null gives source "bundled" with fallbackReason
    // "model_center_unavailable"; a cached bundle instead gives source "cache" with the same
    // reason.
    val reason = if (response == null) "model_center_unavailable" else "model_center_lua_invalid"
    (active?.let { result(it, "cache", reason) } ?: WindowsLuaBundlePrepareResult("bundled", fallbackReason = reason))
      .also(::report)
  }

  // Reads active once into a local so every field comes from the same bundle even if prepare
  // publishes another meanwhile.
  override suspend fun businessLuaSnapshot(): BusinessLuaSnapshot {
    val remote = active
    if (remote != null) {
      return BusinessLuaSnapshot(
        source = remote.sourceName,
        scriptId = remote.document.business.id.takeIf(String::isNotBlank),
        version = remote.business.version,
        checksum = remote.business.checksum,
        artifactPath = cacheFile.toString(),
        ready = true,
        fallbackReason = null,
      )
    }
    // Without an active bundle the bundled script is loaded on each call; a null script yields
    // ready = false and a missing-script reason.
    val businessScript = bundledBusinessSource.loadScript()
    return BusinessLuaSnapshot(
      source = businessScript?.sourceName ?: "bundled_unavailable",
      scriptId = null,
      version = businessScript?.version,
      checksum = businessScript?.checksum,
      artifactPath = null,
      ready = businessScript != null,
      fallbackReason = if (businessScript == null) "windows_bundled_business_lua_missing" else null,
    )
  }

  /**
   * 已启用中台脚本时上报其来源、id、版本与校验值；
   * 否则上报内置预处理脚本，脚本可读时附带其 SHA-256，不可读时给出缺失原因。
   */
  override suspend fun preprocessLuaSnapshot(): PreprocessLuaSnapshot {
    val remote = active
    if (remote != null) {
      return PreprocessLuaSnapshot(
        source = remote.sourceName,
        scriptId = remote.document.preprocess.id.takeIf(String::isNotBlank),
        version = remote.document.preprocess.version.takeIf(String::isNotBlank) ?: remote.document.strategyVersion.takeIf(String::isNotBlank),
        checksum = remote.preprocessChecksum,
        artifactPath = cacheFile.toString(),
        ready = true,
        fallbackReason = null,
      )
    }
    // Unlike the business path, the bundled preprocess snapshot has no version and computes its
    // checksum here from the script text.
    val bundled = bundledPreprocessSource.loadScript()
    return PreprocessLuaSnapshot(
      source = if (bundled == null) "bundled_unavailable" else "classpath:preprocess_lua_scripts/main.lua",
      scriptId = null,
      version = null,
      checksum = bundled?.let { script -> sha256(script) },
      artifactPath = null,
      ready = bundled != null,
      fallbackReason = if (bundled == null) "windows_bundled_preprocess_lua_missing" else null,
    )
  }

  // Stores the encrypted artifacts, never decrypted source. Every field has a default, so Kotlin
  // generates a no-argument constructor Gson can use, and fields missing from the JSON stay empty;
  // an empty requestFingerprint never equals a SHA-256 fingerprint.
  private data class CacheDocument(
    val requestFingerprint: String = "",
    val strategyId: String = "",
    val strategyVersion: String = "",
    val preprocessChecksum: String = "",
    val businessChecksum: String = "",
    val preprocess: WindowsModelCenterLuaArtifact = WindowsModelCenterLuaArtifact(),
    val business: WindowsModelCenterLuaArtifact = WindowsModelCenterLuaArtifact(),
  )

  // Pairs the encrypted document, kept for equality checks and saving, with the decrypted scripts
  // and the checksums computed from them.
  private data class ActiveBundle(
    val document: CacheDocument,
    val sourceName: String,
    val business: WindowsBusinessLuaScriptSnapshot,
    val preprocess: String,
    val preprocessChecksum: String,
  )

  // Holds decrypted source together with the lowercase hex SHA-256 actually computed from it.
  private data class ValidatedArtifact(
    val source: String,
    val checksum: String,
  )

  private fun WindowsModelCenterResolveResponse.toCacheDocument(fingerprint: String): CacheDocument? {
    val item = strategy ?: return null
    val lua = item.lua
    val preprocess = lua.preprocessLuaArtifact ?: return null
    val business = lua.businessLuaArtifact ?: return null
    /**
     * Blank encrypted payloads are rejected before any decryption is attempted.
     */
    if (preprocess.encrypted.isBlank() || business.encrypted.isBlank()) return null
    return CacheDocument(
      requestFingerprint = fingerprint,
      strategyId = item.strategyId,
      strategyVersion = item.strategyVersion,
      preprocessChecksum = lua.preprocessLuaChecksum,
      businessChecksum = lua.businessLuaChecksum,
      preprocess = preprocess,
      business = business,
    )
  }

  // Any failure, whether from decryption, a checksum require, compilation or the smoke test, is
  // caught and turned into null after a diagnostics event.
  private fun CacheDocument.validate(): ActiveBundle? = runCatching {
    val preprocessSource = preprocess.validateArtifact(preprocessChecksum)
    val businessSource = business.validateArtifact(businessChecksum)
    // Checksums are verified before compilation, so unverified source never reaches the Lua
    // compiler or runtime.
    require(compile(preprocessSource.source)) { "preprocess lua compile failed" }
    require(compile(businessSource.source)) { "business lua compile failed" }
    // The smoke test compiles both scripts again in its own runtimes, separate from the compile
    // lambda's executors.
    require(smokeTest(preprocessSource.source, businessSource.source)) { "lua runtime smoke test failed" }
    ActiveBundle(
      document = this,
      sourceName = "model-center:${strategyId.ifBlank { strategyVersion }}",
      business = WindowsBusinessLuaScriptSnapshot(
        source = businessSource.source,
        sourceName = "model-center:${strategyId.ifBlank { strategyVersion }}",
        version = business.version.takeIf(String::isNotBlank) ?: strategyVersion.takeIf(String::isNotBlank),
        checksum = businessSource.checksum,
      ),
      preprocess = preprocessSource.source,
      preprocessChecksum = preprocessSource.checksum,
    )
  }.onFailure { error ->
    runCatching {
      // Wrapped in runCatching so that a throwing diagnostics sink cannot change the null result.
      diagnostics(
        "windows_lua_bundle_validation_failed",
        buildMap {
          put("strategy_id", strategyId.takeIf(String::isNotBlank))
          put("strategy_version", strategyVersion.takeIf(String::isNotBlank))
          // Falls back to the exception's class name when there is no message, and keeps at most
          // 120 characters.
          put("reason", (error.message ?: error.javaClass.simpleName).take(120))
        }.filterValues { it != null },
      )
    }
  }.getOrNull()

  /**
   * 解密并核对单份脚本：绑定里的校验值优先，缺失时使用制品自带的校验值。
   */
  private fun WindowsModelCenterLuaArtifact.validateArtifact(bindingChecksum: String): ValidatedArtifact {
    // Example: binding checksum blank and artifact checksum "AB12…" makes expected "AB12…"; if
    // both are set and differ, the artifact is rejected before decryption.
    val artifactChecksum = checksum.trim()
    val expected = bindingChecksum.trim().ifBlank { artifactChecksum }
    require(expected.isNotBlank()) { "lua checksum missing" }
    // A blank artifact checksum is allowed; then only the binding value is checked against the
    // payload.
    require(artifactChecksum.isBlank() || artifactChecksum.equals(expected, ignoreCase = true)) { "lua binding checksum mismatch" }
    val source = decrypt(encrypted)
    val actual = sha256(source)
    // sha256 yields lowercase hex, so the ignore-case comparison accepts an uppercase expected
    // value; the returned checksum is the lowercase computed one.
    require(actual.equals(expected, ignoreCase = true)) { "lua payload checksum mismatch" }
    return ValidatedArtifact(source, actual)
  }

  // Returns null on a missing file, unreadable or unparsable JSON, a null parse result, a
  // different fingerprint, or failed validation.
  private fun loadCache(fingerprint: String): ActiveBundle? {
    if (!Files.isRegularFile(cacheFile)) return null
    return runCatching {
      // The fingerprint is checked before validate, so a cache entry for other settings is never
      // decrypted or compiled.
      gson.fromJson(Files.readString(cacheFile, StandardCharsets.UTF_8), CacheDocument::class.java)
        ?.takeIf { it.requestFingerprint == fingerprint }
        ?.validate()
    }.getOrNull()
  }

  // Writes to a sibling temp file and then moves it over the cache, so readers do not see a
  // half-written document when the atomic move succeeds.
  private fun save(document: CacheDocument) {
    Files.createDirectories(cacheFile.parent)
    // The temp name is the cache file name plus ".tmp", so the move stays within one directory.
    val temp = cacheFile.resolveSibling("${cacheFile.fileName}.tmp")
    Files.writeString(temp, gson.toJson(document), StandardCharsets.UTF_8)
    // 文件系统不支持原子移动时退回普通替换
    runCatching { Files.move(temp, cacheFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE) }
      .onFailure { Files.move(temp, cacheFile, StandardCopyOption.REPLACE_EXISTING) }
  }

  // Fields are joined with newlines before hashing; a null user id contributes an empty string.
  private fun requestFingerprint(request: WindowsLuaBundleRequest): String = sha256(listOf(
    productId,
    appVersionName,
    appVersionCode.toString(),
    currentUserId().orEmpty(),
    request.gameName,
    request.gameMode,
    request.playerCount.toString(),
    request.deckCount.toString(),
  ).joinToString("\n"))

  // Blank strategy id or version becomes null so report drops it from the diagnostics map.
  private fun result(
    bundle: ActiveBundle,
    source: String,
    fallbackReason: String? = null,
  ): WindowsLuaBundlePrepareResult = WindowsLuaBundlePrepareResult(
    source = source,
    strategyId = bundle.document.strategyId.takeIf(String::isNotBlank),
    strategyVersion = bundle.document.strategyVersion.takeIf(String::isNotBlank),
    fallbackReason = fallbackReason,
  ).also(::report)

  // Null values are removed before sending, and any exception from the sink is swallowed.
  private fun report(result: WindowsLuaBundlePrepareResult) {
    runCatching {
      diagnostics(
        "windows_lua_bundle_prepared",
        buildMap {
          put("source", result.source)
          put("strategy_id", result.strategyId)
          put("strategy_version", result.strategyVersion)
          put("fallback_reason", result.fallbackReason)
        }.filterValues { it != null },
      )
    }
  }

  private companion object {
    /**
     * Sent in every resolve request in place of the mapped platform and app version, while the
     * fingerprint still uses this app's own version name and code.
     */
    const val SHARED_LUA_PLATFORM = "android"
    const val SHARED_LUA_APP_VERSION = "1.3.7"

    /**
     * Formats each digest byte as two lowercase hex digits, giving a 64-character string.
     */
    fun sha256(value: String): String =
      MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(StandardCharsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

    /**
     * 在两个独立运行时里加载预处理与业务脚本并各跑一轮入口函数：
     * 预处理的 `preprocess_native_params` / `active_region_color_rules` / `main` 须返回表，
     * 业务 `main` 须成功并返回表。任一项失败即返回 false。
     */
    private fun smokeTestLuaPair(preprocess: String, business: String): Boolean {
      // Separate executors keep the preprocess and business scripts from sharing global state
      // during the test.
      val preprocessExecutor = WindowsLuaRuntimeExecutor()
      val businessExecutor = WindowsLuaRuntimeExecutor()
      return try {
        // A failed require here jumps to the catch block, which returns false.
        require(preprocessExecutor.compileAndCache(preprocess).success)
        val smokeContext = mapOf<String, Any?>(
          "game_name" to "smoke",
          "game_mode" to "smoke",
          "player_count" to 3,
          "deck_count" to 1,
          "frame_width" to 1280,
          "frame_height" to 720,
          "frame_index" to 1L,
          "timestamp_ms" to 1L,
          "region_count" to 0,
          "sum_region_area" to 0,
          "max_region_area" to 0,
          "inference_busy" to false,
          "regions" to emptyList<Map<String, Any?>>(),
        )
        // Every listed function is called with the same fixed context; the first call that fails
        // or returns a non-table ends the test.
        listOf("preprocess_native_params", "active_region_color_rules", "main").forEach { functionName ->
          val result = preprocessExecutor.executeFunction(functionName, smokeContext)
          require(result.success && result.output is Map<*, *>) { "preprocess function failed: $functionName" }
        }
        // The business script is compiled only after all preprocess functions have passed.
        require(businessExecutor.compileAndCache(business).success)
        val businessContext = mapOf<String, Any?>(
          "recognized_pts" to emptyList<Map<String, Any?>>(),
          "areas" to emptyMap<String, Any?>(),
          "ocr_areas_gong" to emptyList<Map<String, Any?>>(),
          "ocr_areas_liang_pai" to emptyList<Map<String, Any?>>(),
          "state" to null,
          "game_name" to "smoke",
          "game_mode" to "smoke",
          "player_count" to 3,
          "deck_count" to 1,
          "play_mode" to "",
          "sub_mode" to "",
          "custom_mode_name" to "",
          "show_played_card_record" to true,
          "quick_black_screen_bypass" to true,
          "card_config" to "",
          "image_size" to mapOf("width" to 1280.0, "height" to 720.0),
          "image_width" to 1280,
          "image_height" to 720,
          "runtime_config" to emptyMap<String, Any?>(),
          "runtime_capabilities" to mapOf("card_suit" to true),
          "frame_counter" to 1L,
          "ocr_available" to false,
          "game_config_source" to "smoke",
          "area_config_versions" to emptyMap<String, Any?>(),
        )
        val output = businessExecutor.executeFunction("main", businessContext)
        require(output.success)
        // A successful call whose output is not a table also counts as a failure.
        val outputMap = output.output as? Map<*, *> ?: error("business output is not a table")
        // 业务输出的 lua_perf 中带有非空 failureStage 时视为冒烟失败
        val luaPerfMap = outputMap["lua_perf"] as? Map<*, *>
        // A failureStage of null or blank text passes; any other value, converted with toString,
        // fails the test.
        val runFailureStage = luaPerfMap?.get("failureStage")?.toString()
        require(runFailureStage.isNullOrBlank()) { "business dependency smoke failed" }
        true
      } catch (_: Throwable) {
        false
      } finally {
        // Runs on both success and failure, so neither runtime keeps state after the test.
        preprocessExecutor.resetRuntime("model_center_smoke_complete")
        businessExecutor.resetRuntime("model_center_smoke_complete")
      }
    }
  }
}
