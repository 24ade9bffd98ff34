/*
 * Holds one compile-time constant that names this module.
 */
package com.velvitix.recognition.core

/**
 * 标识 `:recognition-core` 领域模型模块已接入的稳定入口。
 */
object RecognitionCoreDomainMarker {
    const val MODULE_NAME: String = "recognition-core"
}
