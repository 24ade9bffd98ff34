/*
 * Describes where an artifact comes from as a source kind plus a string locator.
 */
package com.velvitix.recognition.core.model

/**
 * 制品来源描述。
 */
interface ModelArtifactSource {
    val kind: ModelArtifactSourceKind
    val locator: String
}
