/*
 * Identifies a selected model runtime by its package, strategy and script fingerprints, and
 * decides whether two selections would run the same content.
 */
package com.velvitix.recognition.core.model

data class ModelRuntimeSelectionIdentity(
    val selectionId: String,
    val selectionSource: String,
    val activationMode: String,
    val packageId: String,
    val packageVersion: String,
    val packageDigest: String,
    val strategyId: String,
    val strategyVersion: String,
    val strategyContentDigest: String,
    val preprocessLuaChecksum: String,
    val businessLuaChecksum: String,
    val runtimeSummary: String?,
) {
    /**
     * Only the two digests, both Lua checksums and runtimeSummary (null equals null) are compared,
     * so selections that differ in ids, versions, source or activation mode still count as the
     * same contract.
     */
    fun isSameExecutableContract(other: ModelRuntimeSelectionIdentity?): Boolean {
        if (other == null) return false
        return packageDigest == other.packageDigest &&
            strategyContentDigest == other.strategyContentDigest &&
            preprocessLuaChecksum == other.preprocessLuaChecksum &&
            businessLuaChecksum == other.businessLuaChecksum &&
            runtimeSummary == other.runtimeSummary
    }
}
