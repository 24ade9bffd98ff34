/*
 * Builds ONNX Runtime inference sessions from either a model file path or in-memory model bytes,
 * and wraps each one in OrtOnnxInferenceSession tagged with the backend it ended up on. Every
 * entry point calls WindowsOrtNativeLoader.ensureConfigured() before it takes the shared
 * OrtEnvironment. The create overloads try DirectML first when the loader reports the modern
 * runtime. They build a CPU session otherwise, or when the DirectML attempt throws a non-Error
 * exception. The createCpu overloads never try DirectML.
 */
package com.velvitix.recognition.windows.detection.onnx

import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession

internal class OrtOnnxSessionFactory : OnnxSessionFactory {
    override fun create(modelPath: String): OnnxInferenceSession {
        return createPreferred { environment, options ->
            environment.createSession(modelPath, options)
        }
    }

    override fun create(modelBytes: ByteArray): OnnxInferenceSession {
        return createPreferred { environment, options ->
            environment.createSession(modelBytes, options)
        }
    }

    /**
     * Takes the session-building lambda so that the path and byte overloads share one option
     * setup. On DirectML failure the lambda runs a second time, so the model is loaded again for
     * the CPU session.
     */
    private fun createPreferred(
        createSession: (OrtEnvironment, OrtSession.SessionOptions) -> OrtSession
    ): OnnxInferenceSession {
        val runtime = WindowsOrtNativeLoader.ensureConfigured()
        val environment = OrtEnvironment.getEnvironment()
        if (runtime == WindowsOrtRuntime.MODERN_DIRECTML) {
            // DirectML failures fall back to the CPU session; JVM errors still propagate.
            val session = runCatching {
                OrtSession.SessionOptions().use { options ->
                    options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
                    options.setExecutionMode(OrtSession.SessionOptions.ExecutionMode.SEQUENTIAL)
                    // ONNX Runtime's DirectML provider needs memory pattern optimization off and
                    // sequential execution, which is why these two options are set together here.
                    options.setMemoryPatternOptimization(false)
                    // Device index 0 is passed, so the first DirectML adapter is used.
                    options.addDirectML(0)
                    createSession(environment, options)
                }
            }.onFailure { if (it is Error) throw it }.getOrNull()
            if (session != null) return OrtOnnxInferenceSession(environment, session, "directml")
        }
        // Reached for any runtime other than MODERN_DIRECTML, or when the DirectML attempt
        // returned null because it threw an Exception.
        return OrtSession.SessionOptions().use { options ->
            options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
            options.setMemoryPatternOptimization(false)
            options.setCPUArenaAllocator(false)
            OrtOnnxInferenceSession(environment, createSession(environment, options), "cpu")
        }
    }

    override fun createCpu(modelPath: String): OnnxInferenceSession {
        return createCpuSession { environment, options ->
            environment.createSession(modelPath, options)
        }
    }

    override fun createCpu(modelBytes: ByteArray): OnnxInferenceSession {
        return createCpuSession { environment, options ->
            environment.createSession(modelBytes, options)
        }
    }

    /**
     * Uses the same CPU options as the fallback path. The runtime value from ensureConfigured is
     * ignored, so DirectML is skipped even on modern systems.
     */
    private fun createCpuSession(
        createSession: (OrtEnvironment, OrtSession.SessionOptions) -> OrtSession
    ): OnnxInferenceSession {
        WindowsOrtNativeLoader.ensureConfigured()
        val environment = OrtEnvironment.getEnvironment()
        return OrtSession.SessionOptions().use { options ->
            options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
            options.setMemoryPatternOptimization(false)
            options.setCPUArenaAllocator(false)
            OrtOnnxInferenceSession(environment, createSession(environment, options), "cpu")
        }
    }
}
