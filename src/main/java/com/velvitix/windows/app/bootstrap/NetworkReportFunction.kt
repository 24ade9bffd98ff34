/*
 * Adapts the network diagnostics reporter to a function of event name and field map, forwarding
 * both untouched.
 */
package com.velvitix.windows.app.bootstrap

import com.velvitix.windows.app.diagnostics.WindowsNetworkDiagnosticsReporter

internal class NetworkReportFunction(
    private val reporter: WindowsNetworkDiagnosticsReporter,
) : (String, Map<String, Any?>) -> Unit {
    override fun invoke(name: String, fields: Map<String, Any?>) {
        reporter.report(name, fields)
    }
}
