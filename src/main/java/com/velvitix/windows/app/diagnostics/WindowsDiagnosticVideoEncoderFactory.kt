/*
 * Being a fun interface, a lambda can build an encoder for an output file and frame size.
 */
package com.velvitix.windows.app.diagnostics

import java.nio.file.Path

fun interface WindowsDiagnosticVideoEncoderFactory {
    fun create(outputFile: Path, width: Int, height: Int): WindowsDiagnosticVideoEncoder
}
