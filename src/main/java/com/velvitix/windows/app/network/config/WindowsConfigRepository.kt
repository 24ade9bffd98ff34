package com.velvitix.windows.app.network.config

import com.velvitix.windows.app.network.WindowsApiSuccessPolicy

/**
 * 配置仓库。
 *
 * 仓库统一做协议成功判断，失败时返回 null 或空列表，页面只处理业务数据。
 */
class WindowsConfigRepository(private val api: WindowsConfigApi) {
    /**
     * Yields null when the response fails WindowsApiSuccessPolicy.isSuccess or has no body or
     * data, so callers cannot tell a failed call from an empty payload.
     */
    suspend fun commonConfig(): WindowsCommonConfigData? {
        return api.fetchCommonConfig().takeIf { WindowsApiSuccessPolicy.isSuccess(it) }?.body?.data
    }

    /**
     * Every filter defaults to null and goes to fetchGameConfig unchanged, so a bare call sends no
     * filters.
     */
    suspend fun gameConfig(
        gameName: String? = null,
        gameMode: String? = null,
        playerCount: Int? = null,
        deckCount: Int? = null,
    ): WindowsGameConfigData? {
        return api.fetchGameConfig(gameName, gameMode, playerCount, deckCount)
            .takeIf { WindowsApiSuccessPolicy.isSuccess(it) }?.body?.data
    }

    /**
     * Unlike the other methods, this one never returns null: orEmpty turns a failed check or
     * missing results into an empty list, which looks the same as a search with no matches.
     */
    suspend fun fuzzySearch(query: String, type: String? = null): List<String> {
        return api.fuzzySearch(query, type)
            .takeIf { WindowsApiSuccessPolicy.isSuccess(it) }?.body?.data?.results.orEmpty()
    }

    /**
     * This method and the next three return WindowsEncryptedConfigData as received, with nothing
     * decrypted in this class.
     */
    suspend fun clientConfig(): WindowsEncryptedConfigData? {
        return api.fetchClientConfig().takeIf { WindowsApiSuccessPolicy.isSuccess(it) }?.body?.data
    }

    suspend fun showCardConfig(): WindowsEncryptedConfigData? {
        return api.fetchShowCardConfig().takeIf { WindowsApiSuccessPolicy.isSuccess(it) }?.body?.data
    }

    suspend fun blockConfig(): WindowsEncryptedConfigData? {
        return api.fetchBlockConfig().takeIf { WindowsApiSuccessPolicy.isSuccess(it) }?.body?.data
    }

    suspend fun ocrAreaConfig(): WindowsEncryptedConfigData? {
        return api.fetchOcrAreaConfig().takeIf { WindowsApiSuccessPolicy.isSuccess(it) }?.body?.data
    }

    suspend fun businessLua(request: WindowsLuaScriptRequest): WindowsLuaScriptData? {
        return api.fetchLuaScript(request).takeIf { WindowsApiSuccessPolicy.isSuccess(it) }?.body?.data
    }

    suspend fun dataUploadConfig(
        game: String,
        mode: String,
        playerNum: Int,
    ): WindowsDataUploadConfig? {
        // Wraps the three arguments in WindowsDataUploadCheckRequest, whose playerNum is sent
        // under the Gson name player_num.
        return api.checkDataUpload(
            WindowsDataUploadCheckRequest(game = game, mode = mode, playerNum = playerNum)
        ).takeIf { WindowsApiSuccessPolicy.isSuccess(it) }?.body?.data
    }

    suspend fun resolveModelCenter(
        request: WindowsModelCenterResolveRequest,
    ): WindowsModelCenterResolveResponse? {
        // Follows the same rule as the others and returns null on any failed check.
        return api.resolveModelCenter(request).takeIf { WindowsApiSuccessPolicy.isSuccess(it) }?.body?.data
    }
}
