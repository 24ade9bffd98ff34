/*
 * Handles a fixed four-argument CLI form that saves, reports or clears the session token held in a
 * WindowsSessionStore for one user id. run checks the arguments with parseRequest, then hands off
 * to setToken, statusToken or clearToken by action; each writes one line through the given stdout
 * or stderr callback and returns the exit code. The store holds a single session, so status and
 * clear compare its userId with the requested one. Exit code 2 means bad arguments or a blank
 * secret, and 0 means the action ran.
 */
package com.velvitix.windows.app.credential

import com.velvitix.windows.app.session.WindowsSessionState
import com.velvitix.windows.app.session.WindowsSessionStore

/**
 * Windows credential-session 命令入口。
 *
 * 作用：
 * - 提供 `--credential-session-token set|status|clear --user-id <id>` 入口。
 * - 让 Windows 宿主可通过 CLI 保存当前用户会话拥有的 token。
 *
 * 入参与向量：
 * - 当前用户会话 userId。
 * - 用户提供的会话 token。
 *
 * @property sessionStore 存储 token 的存储；禁止在日志记录 token。
 * @property readSecret 从控制台（不回显）或标准输入读取 secret。
 */
public class WindowsCredentialCommand(
    private val sessionStore: WindowsSessionStore,
    private val readSecret: () -> String? = ::readDefaultSecret,
) {
    /**
     * 运行 credential 命令。
     *
     * 用法示例：`--credential-session-token set --user-id pilot_windows_admin`
     *
     * @param args CLI 参数；第一个参数必须是 --credential-session-token。
     * @return 进程退出码；参数错误或 secret 为空时返回 2。
     * 失败语义：secret 为空时不写存储。
     * 边界行为：status 只报告 present/missing，不输出 token。
     */
    public fun run(
        args: Array<String>,
        stdout: (String) -> Unit,
        stderr: (String) -> Unit,
    ): Int {
        // Null covers every malformed input: wrong argument count, flags out of order, an unknown
        // action or a blank user id.
        val request = parseRequest(args)
        if (request == null) {
            stderr(USAGE_ERROR)
            return 2
        }
        return when (request.action) {
            "set" -> setToken(request.userId, stdout, stderr)
            "status" -> statusToken(request.userId, stdout)
            "clear" -> clearToken(request.userId, stdout)
            else -> {
                stderr(USAGE_ERROR)
                2
            }
        }
    }

    private fun setToken(
        userId: String,
        stdout: (String) -> Unit,
        stderr: (String) -> Unit,
    ): Int {
        // A null read, such as end of input, and a whitespace-only string both end up null here,
        // so the store is left untouched.
        val token = readSecret().orEmpty()
            .takeIf { it.isNotBlank() }
        if (token == null) {
            stderr("error: session token is empty")
            return 2
        }
        // The saved state carries only token and userId. The output line echoes the user id but
        // never the token.
        val state = WindowsSessionState(token = token, userId = userId)
        sessionStore.save(state)
        stdout("credential_session_token: saved user_id=$userId")
        return 0
    }

    private fun statusToken(userId: String, stdout: (String) -> Unit): Int {
        val state = sessionStore.load()
        // The safe call makes a null token compare as false, so a session for a matching user with
        // no token reports missing.
        val present = state.userId == userId && state.token?.isNotBlank() == true
        val value = if (present) "present" else "missing"
        stdout("credential_session_token: $value user_id=$userId")
        return 0
    }

    private fun clearToken(userId: String, stdout: (String) -> Unit): Int {
        val current = sessionStore.load()
        // A session owned by another user is kept and reported as missing. A matching user is
        // cleared even when its token is empty.
        val value = if (current.userId == userId) {
            sessionStore.clear()
            "cleared"
        } else {
            "missing"
        }
        stdout("credential_session_token: $value user_id=$userId")
        return 0
    }

    private fun parseRequest(args: Array<String>): Request? {
        // Example: ["--credential-session-token", "set", "--user-id", "u1"] passes; adding or
        // dropping an argument returns null.
        if (args.size != 4 || args[0] != "--credential-session-token") {
            return null
        }
        if (args[2] != "--user-id") {
            return null
        }
        val action = args[1].takeIf { it == "set" || it == "status" || it == "clear" } ?: return null
        val userId = args[3].takeIf { it.isNotBlank() } ?: return null
        return Request(action = action, userId = userId)
    }

    private data class Request(
        val action: String,
        val userId: String,
    )

    private companion object {
        const val USAGE_ERROR: String = "error: --credential-session-token requires set|status|clear --user-id <id>"
    }
}
