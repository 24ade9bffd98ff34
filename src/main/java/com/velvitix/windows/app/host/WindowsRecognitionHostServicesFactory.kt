/*
 * Turns the app's product, account, membership and game choice into the recognition core's host
 * services in one create call. The runtime config and user context are built once, and the
 * providers return those same objects. A later account, membership or game change therefore needs
 * a new create call. The model, Lua script and area config sources pass straight through from the
 * bundle. Diagnostics go to the given lambda, and analytics events are wrapped to reach it as
 * well.
 */
package com.velvitix.windows.app.host

import com.velvitix.recognition.core.diagnostics.RecognitionDiagnosticsEvent
import com.velvitix.recognition.core.host.AppVersionProvider
import com.velvitix.recognition.core.host.RecognitionAnalyticsReporter
import com.velvitix.recognition.core.host.RecognitionDiagnosticsReporter
import com.velvitix.recognition.core.host.RecognitionHostServices
import com.velvitix.recognition.core.host.RecognitionRuntimeConfig
import com.velvitix.recognition.core.host.RecognitionUserContext
import com.velvitix.recognition.core.host.RuntimeConfigProvider
import com.velvitix.recognition.core.host.UserContextProvider
import com.velvitix.windows.app.membership.WindowsMembershipState

/**
 * Builds the recognition host services from one product, account, membership and game selection.
 * The values are fixed at creation; analytics events go to the same sink as diagnostics events.
 */
object WindowsRecognitionHostServicesFactory {
    fun create(
        product: WindowsProductIdentity,
        account: WindowsAccountState,
        membership: WindowsMembershipState,
        gameSelection: WindowsGameSelection,
        sourceBundle: WindowsRecognitionHostSourceBundle,
        diagnosticsReporter: (RecognitionDiagnosticsEvent) -> Unit,
    ): RecognitionHostServices {
        val runtimeConfig = RecognitionRuntimeConfig(
            productId = product.productId,
            appVersionName = product.versionName,
            appVersionCode = product.versionCode,
            channel = product.channel,
            buildType = product.buildType,
        )
        // Membership reaches the user context only as the entitlement summary the mapper derives.
        // The tier object itself is not passed on.
        val userContext = RecognitionUserContext(
            userId = account.userId,
            isLoggedIn = account.isLoggedIn,
            entitlementSummary = WindowsSubscriptionRecognitionMapper.toEntitlementSummary(membership),
            selectedGameName = gameSelection.gameName,
            selectedGameMode = gameSelection.gameMode,
            playerCount = gameSelection.playerCount,
            deckCount = gameSelection.deckCount,
        )
        // Each provider is an anonymous object that closes over the values above. Calling it never
        // recomputes anything.
        return RecognitionHostServices(
            runtimeConfigProvider = object : RuntimeConfigProvider {
                override fun currentRuntimeConfig(): RecognitionRuntimeConfig = runtimeConfig
            },
            userContextProvider = object : UserContextProvider {
                override fun currentUserContext(): RecognitionUserContext = userContext
            },
            appVersionProvider = object : AppVersionProvider {
                // These three read the product directly. They return the same values that
                // runtimeConfig already holds.
                override fun versionName(): String = product.versionName
                override fun versionCode(): Long = product.versionCode
                override fun buildType(): String = product.buildType
            },
            modelConfigSource = sourceBundle.modelConfigSource,
            luaScriptSource = sourceBundle.luaScriptSource,
            areaConfigSource = sourceBundle.areaConfigSource,
            diagnosticsReporter = object : RecognitionDiagnosticsReporter {
                // Forwards each event to the lambda as it arrives, with no buffering or filtering.
                override fun report(event: RecognitionDiagnosticsEvent) = diagnosticsReporter(event)
            },
            analyticsReporter = object : RecognitionAnalyticsReporter {
                // Each analytics call becomes a diagnostics event stamped with
                // System.currentTimeMillis() at the moment of the report. The name and properties
                // are carried over unchanged.
                override fun report(eventName: String, properties: Map<String, Any?>) =
                    diagnosticsReporter(RecognitionDiagnosticsEvent(eventName, System.currentTimeMillis(), properties))
            },
        )
    }
}
