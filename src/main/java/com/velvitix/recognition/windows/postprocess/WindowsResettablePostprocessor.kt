/*
 * Lets a postprocessor clear its internal state on a game reset.
 */
package com.velvitix.recognition.windows.postprocess

/**
 * 游戏重置时清理内部状态。
 */
interface WindowsResettablePostprocessor {
    fun resetGame()
}
