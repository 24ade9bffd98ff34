/*
 * Posts an install's activation to the attribution endpoint, building the body from the stored
 * state and the install origin, and expects a WindowsActivationResult inside a WindowsApiResponse
 * envelope.
 */
package com.velvitix.windows.app.attribution

import com.velvitix.windows.app.network.WindowsApiResponse
import com.velvitix.windows.app.network.WindowsNetworkResult
import com.velvitix.windows.app.network.WindowsNetworkService
import com.google.gson.reflect.TypeToken

class WindowsAttributionApi(
    private val network: WindowsNetworkService,
) {
    suspend fun activate(
        state: WindowsActivationState,
        origin: WindowsInstallOrigin,
    ): WindowsNetworkResult<WindowsActivationResult> {
        val body = mapOf(
            "activation_event_id" to state.eventId,
            "first_open_at" to state.firstOpenAt,
            "existing_install" to (state.existing || origin.existing),
            "origin_token" to origin.token,
            "origin_read_status" to origin.status,
        )
        // The anonymous TypeToken subclass keeps the nested generic type available at runtime for
        // deserialization.
        val type = object : TypeToken<WindowsApiResponse<WindowsActivationResult>>() {}.type
        return network.post("/api/v1/attribution/pc/activations", body, type)
    }
}
