/*
 * Failure categories for account operations, covering input and agreement checks, send limits,
 * codes, network, protocol, rejection and authorization.
 */
package com.velvitix.windows.app.account

enum class WindowsAccountErrorKind {
    INVALID_PHONE,
    AGREEMENT_REQUIRED,
    SEND_TOO_FREQUENT,
    INVALID_CODE,
    EXPIRED_CODE,
    NETWORK_UNAVAILABLE,
    PROTOCOL_ERROR,
    BUSINESS_REJECTED,
    UNAUTHORIZED,
    UNKNOWN
}
