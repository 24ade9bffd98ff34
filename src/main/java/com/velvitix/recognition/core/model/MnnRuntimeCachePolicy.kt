/*
 * Decides whether the native MNN runtime cache is written after inference or on release. Both are
 * off by default and the live detector follows those defaults, while only warmup writes after
 * inference.
 */
package com.velvitix.recognition.core.model

/**
 * MNN 运行时缓存访问策略。
 *
 * 推理后与释放时默认不写入原生构建的运行时缓存，仅预热推理在推理后写入。
 */
internal object MnnRuntimeCachePolicy {
    data class NativeWritePolicy(
        val shouldUpdateRuntimeCacheAfterInference: Boolean,
        val shouldUpdateRuntimeCacheOnRelease: Boolean,
    )

    fun shouldUpdateRuntimeCacheAfterInference(): Boolean = false

    fun shouldUpdateRuntimeCacheOnRelease(): Boolean = false

    // 实时检测沿用上面的默认开关。
    fun liveDetectorPolicy(): NativeWritePolicy {
        return NativeWritePolicy(
            shouldUpdateRuntimeCacheAfterInference = shouldUpdateRuntimeCacheAfterInference(),
            shouldUpdateRuntimeCacheOnRelease = shouldUpdateRuntimeCacheOnRelease(),
        )
    }

    /**
     * Uses fixed values rather than the defaults above, so changing those defaults leaves warmup
     * unchanged.
     */
    fun warmupInferencePolicy(): NativeWritePolicy {
        return NativeWritePolicy(
            shouldUpdateRuntimeCacheAfterInference = true,
            shouldUpdateRuntimeCacheOnRelease = false,
        )
    }
}
