/*
 * Carries a client version name; the companion factory fills it from an AppVersionProvider's
 * versionName().
 */
package com.velvitix.recognition.core.model

import com.velvitix.recognition.core.host.AppVersionProvider

data class EngineSelectionPlanningContext(
    val ncnnClientVersionName: String
) {
    companion object {
        fun fromVersionProvider(provider: AppVersionProvider): EngineSelectionPlanningContext =
            EngineSelectionPlanningContext(ncnnClientVersionName = provider.versionName())
    }
}
