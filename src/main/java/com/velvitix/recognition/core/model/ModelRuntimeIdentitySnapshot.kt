/*
 * Pairs the active and the prepared runtime selection identities; either may be null.
 */
package com.velvitix.recognition.core.model

data class ModelRuntimeIdentitySnapshot(
    val active: ModelRuntimeSelectionIdentity?,
    val prepared: ModelRuntimeSelectionIdentity?,
)
