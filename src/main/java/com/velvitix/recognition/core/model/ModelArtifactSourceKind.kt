/*
 * Lists the two origins an artifact source can report: remote or bundled.
 */
package com.velvitix.recognition.core.model

enum class ModelArtifactSourceKind {
    REMOTE,
    BUNDLED,
}
