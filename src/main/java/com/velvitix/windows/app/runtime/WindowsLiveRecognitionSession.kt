/*
 * Owns a recognition pipeline and the job that can run its loop, which is attached later; closing
 * cancels that job first, then closes the pipeline, and does so just once.
 */
package com.velvitix.windows.app.runtime

import com.velvitix.recognition.windows.pipeline.WindowsRecognitionPipeline
import kotlinx.coroutines.Job

class WindowsLiveRecognitionSession internal constructor(
    private val pipeline: WindowsRecognitionPipeline,
) : AutoCloseable {
    private var loopJob: Job? = null
    private var closed = false

    fun attachLoopJob(job: Job) {
        loopJob = job
    }

    fun resetGame(): Boolean =
        pipeline.resetGame()

    /**
     * Synchronized so only the first caller gets true; later calls do nothing and return false.
     */
    @Synchronized
    fun close(reason: String): Boolean {
        if (closed) return false
        closed = true
        loopJob?.cancel()
        pipeline.close()
        return true
    }

    override fun close() {
        close("close")
    }
}
