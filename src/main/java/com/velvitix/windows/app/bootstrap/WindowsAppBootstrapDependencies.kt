/*
 * Holds the factories, each with a default, that build the Windows app's local stores, network
 * service, gateways and encrypted config probe. The parameter types of each factory set the build
 * order. The path from directoriesProvider feeds the settings, device identity, session and
 * membership stores. A WindowsNetworkBootstrapContext yields the WindowsNetworkService, and that
 * service feeds the config, auth, subscription and promotion factories. The auth factory also
 * needs the session store, the config repository then feeds the probe factory, and the membership
 * factory takes membershipResolver and clockMs from this same object.
 */
package com.velvitix.windows.app.bootstrap

import com.velvitix.recognition.core.host.EncryptedRecognitionConfigKind
import com.velvitix.windows.app.credential.WindowsCredentialManagerStore
import com.velvitix.windows.app.host.WindowsNetworkEncryptedConfigSource
import com.velvitix.windows.app.membership.WindowsMembershipResolver
import com.velvitix.windows.app.membership.WindowsMembershipStore
import com.velvitix.windows.app.membership.WindowsSubscriptionFetchPort
import com.velvitix.windows.app.network.WindowsNetworkService
import com.velvitix.windows.app.network.WindowsRequestMetadata
import com.velvitix.windows.app.network.WindowsRequestMetadataProvider
import com.velvitix.windows.app.network.auth.WindowsAuthApi
import com.velvitix.windows.app.network.auth.WindowsAuthGateway
import com.velvitix.windows.app.network.auth.WindowsAuthRepository
import com.velvitix.windows.app.network.config.WindowsConfigApi
import com.velvitix.windows.app.network.config.WindowsConfigRepository
import com.velvitix.windows.app.network.promotion.WindowsPromotionApi
import com.velvitix.windows.app.network.promotion.WindowsPromotionRepository
import com.velvitix.windows.app.network.subscription.WindowsSubscriptionApi
import com.velvitix.windows.app.network.subscription.WindowsSubscriptionRepository
import com.velvitix.windows.app.promotion.WindowsPromotionGateway
import com.velvitix.windows.app.session.WindowsSessionStore
import com.velvitix.windows.app.settings.WindowsAppDirectories
import com.velvitix.windows.app.settings.WindowsDeviceIdentityStore
import com.velvitix.windows.app.settings.WindowsEnvironmentPolicy
import com.velvitix.windows.app.settings.WindowsLocalSettingsStore
import com.velvitix.windows.app.settings.WindowsRuntimeEnvironment
import java.nio.file.Path

/**
 * Every property has a default, so a caller can replace one factory with a named argument or
 * copy() and keep the rest. In the default network factory, the base URL, token and header lambdas
 * are passed unevaluated, so they re-read context whenever the service invokes them. A token from
 * sessionProvider that changes after startup is therefore seen on the next invocation, and the
 * headers are rebuilt from settings and deviceId each time. clockMs is passed as a function rather
 * than a value, so the membership store gets the current time on every call. The subscription
 * factory wraps the repository's fetchSubscription reference in a WindowsSubscriptionFetchPort.
 */
data class WindowsAppBootstrapDependencies(
    val directoriesProvider: () -> WindowsAppDirectories = { WindowsAppDirectories.default() },
    val settingsStoreFactory: (Path) -> WindowsLocalSettingsStore = { directories ->
        WindowsLocalSettingsStore(directories)
    },
    val environmentPolicy: WindowsEnvironmentPolicy = WindowsEnvironmentPolicy(),
    val deviceIdentityStoreFactory: (Path) -> WindowsDeviceIdentityStore = { directories ->
        WindowsDeviceIdentityStore(directories)
    },
    val sessionStoreFactory: (Path, WindowsRuntimeEnvironment) -> WindowsSessionStore = {
        directories,
        environment,
        ->
        WindowsSessionStore(
            root = directories,
            credentialStore = WindowsCredentialManagerStore(),
            environment = environment,
        )
    },
    val networkServiceFactory: (WindowsNetworkBootstrapContext) -> WindowsNetworkService = { context ->
        WindowsNetworkService(
            { context.environment.baseUrl },
            { context.sessionProvider().token },
            metadataProvider = {
                WindowsRequestMetadataProvider(
                    WindowsRequestMetadata(
                        context.settings.productId,
                        context.settings.versionName,
                        context.settings.versionCode,
                        context.deviceId,
                        context.settings.channel,
                    ),
                ).headers()
            },
            environmentName = context.environment.wireValue,
            diagnostics = context.diagnostics,
            onSessionAnomaly = context.sessionAnomalyHandler,
            onTokenRenewed = context.tokenRenewalHandler,
        )
    },
    val configRepositoryFactory: (WindowsNetworkService) -> WindowsConfigRepository = { network ->
        WindowsConfigRepository(WindowsConfigApi(network))
    },
    val authGatewayFactory: (WindowsNetworkService, WindowsSessionStore) -> WindowsAuthGateway = { network, sessionStore ->
        WindowsAuthRepository(api = WindowsAuthApi(network), sessionStore = sessionStore)
    },
    val subscriptionFetchFactory: (WindowsNetworkService) -> WindowsSubscriptionFetchPort = { network ->
        val repository = WindowsSubscriptionRepository(WindowsSubscriptionApi(network))
        WindowsSubscriptionFetchPort(repository::fetchSubscription)
    },
    val promotionGatewayFactory: (WindowsNetworkService) -> WindowsPromotionGateway = { network ->
        WindowsPromotionRepository(WindowsPromotionApi(network))
    },
    val membershipStoreFactory: (Path, WindowsMembershipResolver, () -> Long) -> WindowsMembershipStore = {
        directories,
        resolver,
        clockMs,
        ->
        WindowsMembershipStore(root = directories, resolver = resolver, clockMs = clockMs)
    },
    val encryptedConfigProbeFactory: (WindowsConfigRepository) -> WindowsEncryptedConfigProbe = { configRepository ->
        object : WindowsEncryptedConfigProbe {
            // Reports only whether a DIRECTION config came back. Any non-null result gives true
            // and null gives false, and the fetched config itself is discarded.
            override suspend fun probeDirectionConfig(): Boolean {
                // A fresh source is built around the captured config repository on every probe, so
                // nothing is kept in the source between calls.
                return WindowsNetworkEncryptedConfigSource(
                    repository = configRepository,
                ).fetchEncryptedConfig(EncryptedRecognitionConfigKind.DIRECTION) != null
            }
        }
    },
    val membershipResolver: WindowsMembershipResolver = WindowsMembershipResolver(),
    val clockMs: () -> Long = System::currentTimeMillis,
)
