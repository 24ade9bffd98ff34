/*
 * Returns the model passphrase, taken from a system property when it is set, otherwise from native
 * code.
 */
package com.velvitix.recognition.windows.security

import com.velvitix.recognition.windows.capture.WindowsCoreNativeLibrary

object WindowsModelKeyProvider {
    private const val TEST_PASSPHRASE_PROPERTY = "pokercopilot.windows.model.testPassphrase"

    fun modelPassphrase(): CharArray {
        System.getProperty(TEST_PASSPHRASE_PROPERTY)?.let { value ->
            return value.toCharArray()
        }
        // The native library must be loaded before the external call can link.
        WindowsCoreNativeLibrary.ensureLoaded()
        return nativeModelPassphrase()
    }

    @JvmStatic
    private external fun nativeModelPassphrase(): CharArray
}
