/*
 * Tells where a snapshot came from; revalidateCached always sets CACHE.
 */
package com.velvitix.windows.app.membership

enum class WindowsMembershipSource { LOGIN_RESPONSE, REMOTE_REFRESH, CACHE }
