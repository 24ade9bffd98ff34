package com.velvitix.recognition.core.model

/**
 * Indicates where the active model runtime came from.
 */
enum class ModelRuntimeSource { REMOTE, BUNDLED }
