/*
 * Contract for checking a file's signature against an expected publisher.
 */
package com.velvitix.windows.app.update

import java.nio.file.Path

interface WindowsArtifactSignatureVerifier {
    fun verify(file: Path, expectedPublisher: String): WindowsSignatureVerification
}
