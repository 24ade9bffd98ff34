/*
 * Stages a self-update of a Windows app from a downloaded MSI. stage checks its inputs in Kotlin
 * and builds a PowerShell stager script. It hands that script, Base64-encoded in an environment
 * variable, to a short-lived powershell.exe that relaunches it hidden and detached. The stager
 * waits for this process to exit, then rechecks the MSI's SHA-256, Authenticode signature and
 * UpgradeCode, works out the installed product and its scope, and runs msiexec. Afterwards it
 * checks the installed state and restarts the app's executable. The constructor lambdas supply
 * process start, the current PID and the executable path, so tests can replace them.
 */
package com.velvitix.windows.app.update

import com.velvitix.windows.app.settings.WindowsBuildEnvironment
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64

/**
 * Each default reads the live process. currentExecutable yields null when the platform reports no
 * command path; in that case no launcher or install directory is passed on to the stager.
 */
class WindowsMsiInstallerStager(
    private val processStarter: WindowsDetachedProcessStarter = WindowsDetachedProcessStarter { command, environment ->
        runCatching {
            // Stderr is merged into stdout, and the given variables are added on top of the
            // inherited environment, so the PowerShell child sees both the normal system variables
            // and the VELVITIX_UPDATE_* values.
            ProcessBuilder(command).redirectErrorStream(true).also { builder ->
                builder.environment().putAll(environment)
            }.start()
            // True means only that the process was created; it is not waited on, and any exception
            // from start maps to false.
            true
        }.getOrDefault(false)
    },
    private val currentProcessId: () -> Long = { ProcessHandle.current().pid() },
    private val currentExecutable: () -> Path? = {
        ProcessHandle.current().info().command().orElse(null)?.let(Path::of)
    }
) {
    // Every early return happens before any process is started. A true result says nothing about
    // the install itself, which runs later and reports only through the log file and the stager's
    // exit code.
    fun stage(
        installer: Path,
        logFile: Path,
        expectedSha256: String,
        expectedPublisher: String,
        upgradeCode: String = WindowsBuildEnvironment.upgradeCode,
        legacyUpgradeCodes: List<String> = WindowsBuildEnvironment.legacyUpgradeCodes,
        installDirectoryName: String = WindowsBuildEnvironment.installDirectoryName
    ): WindowsInstallerStageResult {
        // The name is lowercased first, so Update.MSI passes; a directory or a missing path fails.
        if (!Files.isRegularFile(installer) || !installer.fileName.toString().lowercase().endsWith(".msi")) {
            return WindowsInstallerStageResult(false, "validated MSI installer is missing")
        }
        // Matches a GUID without braces, for example 0123ABCD-0000-1111-2222-0123456789AB.
        // matches() needs the whole string, so a braced code is refused here even though the
        // script would strip braces.
        val upgradeCodePattern = Regex("""[0-9A-Fa-f]{8}(?:-[0-9A-Fa-f]{4}){3}-[0-9A-Fa-f]{12}""")
        // The hash must be exactly 64 lowercase hex characters, the form the stager produces with
        // ToLowerInvariant before comparing. The directory name must be 1 to 64 characters
        // starting with a letter or digit and cannot contain a slash or backslash, so it stays a
        // single key name when the script appends it to the Uninstall registry path.
        if (!Regex("""[0-9a-f]{64}""").matches(expectedSha256) ||
            expectedPublisher.isBlank() ||
            !Regex("""[A-Za-z0-9][A-Za-z0-9._-]{0,63}""").matches(installDirectoryName) ||
            !upgradeCodePattern.matches(upgradeCode)
        ) {
            return WindowsInstallerStageResult(false, "installer verification metadata is invalid")
        }
        // Each legacy code must be a valid GUID, unique ignoring case, and different from the
        // current code; an empty list passes all three checks. Example: two entries differing only
        // in case uppercase to one distinct value, so 1 != 2 and staging is refused.
        if (!legacyUpgradeCodes.all { upgradeCodePattern.matches(it) } ||
            legacyUpgradeCodes.map { code -> code.uppercase() }.distinct().size != legacyUpgradeCodes.size ||
            legacyUpgradeCodes.any { code -> code.equals(upgradeCode, ignoreCase = true) }
        ) {
            return WindowsInstallerStageResult(false, "legacy installer identity metadata is invalid")
        }
        // Both scripts append to this log, so its folder must exist first; any exception here
        // becomes a failure result.
        if (runCatching { Files.createDirectories(logFile.toAbsolutePath().parent) }.isFailure) {
            return WindowsInstallerStageResult(false, "update log directory is unavailable")
        }

        // ${'$'} yields a literal dollar sign, so the script keeps its own variables and reads
        // every input from the VELVITIX_UPDATE_* environment. With ErrorActionPreference Stop,
        // unexpected errors reach the trap, which logs the current stage and HResult, restarts the
        // launcher and exits 1603. ProductsEx with context 7 lists user-managed (1),
        // user-unmanaged (2) and machine (4) installs; 4 selects an elevated all-users install,
        // and 1 or 2 a per-user one. A related product at the install directory is preferred, else
        // a lone related product; zero or several exit 1605. The final exit code is msiexec's.
        val script = """
${'$'}ErrorActionPreference = 'Stop'
${'$'}parentPid = [int]${'$'}env:VELVITIX_UPDATE_PARENT_PID
${'$'}msi = ${'$'}env:VELVITIX_UPDATE_MSI
${'$'}log = ${'$'}env:VELVITIX_UPDATE_LOG
${'$'}launcher = ${'$'}env:VELVITIX_UPDATE_LAUNCHER
${'$'}installDir = ${'$'}env:VELVITIX_UPDATE_INSTALL_DIR
${'$'}upgradeCode = ${'$'}env:VELVITIX_UPDATE_UPGRADE_CODE.Trim('{}')
${'$'}installerUpgradeCode = '{' + ${'$'}upgradeCode + '}'
${'$'}stage = 'initializing'
function Restart-ExistingLauncher {
    if (${'$'}null -ne ${'$'}launcher -and ${'$'}launcher.Trim().Length -gt 0 -and (Test-Path -LiteralPath ${'$'}launcher)) {
        try { Start-Process -FilePath ${'$'}launcher | Out-Null } catch { }
    }
}
function Get-InstalledProductsForUpgradeCode([string]${'$'}code) {
    ${'$'}rows = @()
    foreach (${'$'}productCode in @(${'$'}installer.RelatedProducts(${'$'}code))) {
        foreach (${'$'}product in @(${'$'}installer.ProductsEx(${'$'}productCode, '', 7))) {
            ${'$'}type = ${'$'}product.GetType()
            ${'$'}rows += [pscustomobject]@{
                ProductCode = [string]${'$'}type.InvokeMember('ProductCode', [Reflection.BindingFlags]::GetProperty, ${'$'}null, ${'$'}product, ${'$'}null)
                Context = [int]${'$'}type.InvokeMember('Context', [Reflection.BindingFlags]::GetProperty, ${'$'}null, ${'$'}product, ${'$'}null)
                Location = [string]${'$'}type.InvokeMember('InstallProperty', [Reflection.BindingFlags]::GetProperty, ${'$'}null, ${'$'}product, @('InstallLocation'))
                Version = [string]${'$'}type.InvokeMember('InstallProperty', [Reflection.BindingFlags]::GetProperty, ${'$'}null, ${'$'}product, @('VersionString'))
            }
        }
    }
    return @(${'$'}rows)
}
trap {
    try { Add-Content -LiteralPath ${'$'}log -Value ('update_stager_failed stage={0} error={1}' -f ${'$'}stage, ${'$'}_.Exception.HResult) } catch { }
    Restart-ExistingLauncher
    exit 1603
}
try { Add-Content -LiteralPath ${'$'}log -Value 'update_stager_started' } catch { }
${'$'}stage = 'wait_parent_exit'
${'$'}deadline = (Get-Date).AddMinutes(5)
while (${'$'}null -ne (Get-Process -Id ${'$'}parentPid -ErrorAction SilentlyContinue)) {
    if ((Get-Date) -ge ${'$'}deadline) { exit 1460 }
    Start-Sleep -Milliseconds 500
}
${'$'}stage = 'verify_hash'
${'$'}stream = [IO.File]::OpenRead(${'$'}msi)
try {
    ${'$'}sha = [Security.Cryptography.SHA256]::Create()
    try { ${'$'}hashBytes = ${'$'}sha.ComputeHash(${'$'}stream) } finally { ${'$'}sha.Dispose() }
} finally { ${'$'}stream.Dispose() }
${'$'}actualHash = ([BitConverter]::ToString(${'$'}hashBytes) -replace '-', '').ToLowerInvariant()
${'$'}stage = 'verify_signature'
# The app can inherit a PSModulePath containing PowerShell 7 modules. Windows PowerShell 5.1
# may then find an incompatible Microsoft.PowerShell.Security module before its own copy.
${'$'}securityModule = Join-Path ${'$'}PSHOME 'Modules\Microsoft.PowerShell.Security\Microsoft.PowerShell.Security.psd1'
if (Test-Path -LiteralPath ${'$'}securityModule) {
    Import-Module -Name ${'$'}securityModule -Force -ErrorAction Stop
}
${'$'}signatureCommand = Get-Command Get-AuthenticodeSignature -CommandType Cmdlet -ErrorAction Stop
${'$'}signature = & ${'$'}signatureCommand -LiteralPath ${'$'}msi
if (${'$'}actualHash -ne ${'$'}env:VELVITIX_UPDATE_SHA256 -or [string]${'$'}signature.Status -ne 'Valid' -or
    ${'$'}null -eq ${'$'}signature.TimeStamperCertificate -or ${'$'}signature.SignerCertificate.Subject -ne ${'$'}env:VELVITIX_UPDATE_PUBLISHER) {
    Add-Content -LiteralPath ${'$'}log -Value ('update_package_verification_failed hash_match={0} signature_status={1} timestamp={2} publisher_match={3}' -f
        (${'$'}actualHash -eq ${'$'}env:VELVITIX_UPDATE_SHA256), [string]${'$'}signature.Status,
        (${'$'}null -ne ${'$'}signature.TimeStamperCertificate),
        (${'$'}null -ne ${'$'}signature.SignerCertificate -and ${'$'}signature.SignerCertificate.Subject -eq ${'$'}env:VELVITIX_UPDATE_PUBLISHER))
    Restart-ExistingLauncher
    exit 87
}
${'$'}stage = 'verify_package_identity'
${'$'}installer = New-Object -ComObject WindowsInstaller.Installer
${'$'}database = ${'$'}installer.OpenDatabase(${'$'}msi, 0)
${'$'}view = ${'$'}database.OpenView("SELECT `Value` FROM `Property` WHERE `Property`='UpgradeCode'")
${'$'}view.Execute()
${'$'}record = ${'$'}view.Fetch()
${'$'}packageUpgradeCode = if (${'$'}null -eq ${'$'}record) { '' } else { [string]${'$'}record.StringData(1) }
if (-not ${'$'}packageUpgradeCode.Trim('{}').Equals(${'$'}upgradeCode.Trim('{}'), [StringComparison]::OrdinalIgnoreCase)) {
    Add-Content -LiteralPath ${'$'}log -Value 'update_package_identity_mismatch'
    Restart-ExistingLauncher
    exit 87
}
${'$'}versionView = ${'$'}database.OpenView("SELECT `Value` FROM `Property` WHERE `Property`='ProductVersion'")
${'$'}versionView.Execute()
${'$'}versionRecord = ${'$'}versionView.Fetch()
${'$'}packageVersion = if (${'$'}null -eq ${'$'}versionRecord) { '' } else { [string]${'$'}versionRecord.StringData(1) }
if ([string]::IsNullOrWhiteSpace(${'$'}packageVersion)) {
    Add-Content -LiteralPath ${'$'}log -Value 'update_package_version_missing'
    Restart-ExistingLauncher
    exit 87
}
${'$'}stage = 'resolve_installed_product'
${'$'}installedProducts = @(Get-InstalledProductsForUpgradeCode ${'$'}installerUpgradeCode)
${'$'}normalizedInstallDir = if ([string]::IsNullOrWhiteSpace(${'$'}installDir)) {
    ''
} else {
    [IO.Path]::GetFullPath(${'$'}installDir).TrimEnd([char[]]'\\/')
}
${'$'}matchingProducts = @(${'$'}installedProducts | Where-Object {
    -not [string]::IsNullOrWhiteSpace(${'$'}_.Location) -and
    [IO.Path]::GetFullPath(${'$'}_.Location).TrimEnd([char[]]'\\/').Equals(
        ${'$'}normalizedInstallDir, [StringComparison]::OrdinalIgnoreCase
    )
})
${'$'}installedProduct = if (${'$'}matchingProducts.Count -eq 1) {
    ${'$'}matchingProducts[0]
} elseif (${'$'}installedProducts.Count -eq 1) {
    ${'$'}installedProducts[0]
} else {
    Add-Content -LiteralPath ${'$'}log -Value ('update_installed_product_ambiguous count={0} matching={1}' -f ${'$'}installedProducts.Count, ${'$'}matchingProducts.Count)
    Restart-ExistingLauncher
    exit 1605
}
${'$'}installScope = if (${'$'}installedProduct.Context -eq 4) {
    'all_users'
} elseif (${'$'}installedProduct.Context -eq 1 -or ${'$'}installedProduct.Context -eq 2) {
    'current_user'
} else {
    Add-Content -LiteralPath ${'$'}log -Value ('update_install_context_unsupported context={0}' -f ${'$'}installedProduct.Context)
    Restart-ExistingLauncher
    exit 1605
}
${'$'}arguments = @('/i', ('"{0}"' -f ${'$'}msi), '/passive', '/norestart', '/L*v', ('"{0}"' -f ${'$'}log))
${'$'}arguments += 'ALLUSERS=2'
${'$'}arguments += if (${'$'}installScope -eq 'all_users') { 'MSIINSTALLPERUSER=""' } else { 'MSIINSTALLPERUSER=1' }
if (${'$'}null -ne ${'$'}installDir -and ${'$'}installDir.Trim().Length -gt 0) {
    ${'$'}arguments += ('INSTALLDIR="{0}"' -f ${'$'}installDir)
}
${'$'}stage = 'install_msi'
try {
    ${'$'}result = if (${'$'}installScope -eq 'all_users') {
        Start-Process -FilePath 'msiexec.exe' -ArgumentList ${'$'}arguments -Verb RunAs -Wait -PassThru
    } else {
        Start-Process -FilePath 'msiexec.exe' -ArgumentList ${'$'}arguments -Wait -PassThru
    }
} catch {
    Add-Content -LiteralPath ${'$'}log -Value ('update_elevation_failed scope={0} error={1}' -f ${'$'}installScope, ${'$'}_.Exception.HResult)
    Restart-ExistingLauncher
    exit 1223
}
if (${'$'}result.ExitCode -eq 0 -or ${'$'}result.ExitCode -eq 3010) {
    ${'$'}stage = 'verify_installed_state'
    ${'$'}updatedProducts = @(Get-InstalledProductsForUpgradeCode ${'$'}installerUpgradeCode)
    ${'$'}remainingLegacyProducts = @()
    foreach (${'$'}legacyCode in @(${'$'}env:VELVITIX_UPDATE_LEGACY_UPGRADE_CODES -split ';' | Where-Object { -not [string]::IsNullOrWhiteSpace(${'$'}_) })) {
        ${'$'}remainingLegacyProducts += @(Get-InstalledProductsForUpgradeCode ('{' + ${'$'}legacyCode.Trim('{}') + '}'))
    }
    ${'$'}validProducts = @(${'$'}updatedProducts | Where-Object {
        ${'$'}_.Context -eq ${'$'}installedProduct.Context -and
        ${'$'}_.Version -eq ${'$'}packageVersion -and
        -not [string]::IsNullOrWhiteSpace(${'$'}_.Location) -and
        [IO.Path]::GetFullPath(${'$'}_.Location).TrimEnd([char[]]'\/').Equals(${'$'}normalizedInstallDir, [StringComparison]::OrdinalIgnoreCase)
    })
    ${'$'}brandSubkey = 'Software\Microsoft\Windows\CurrentVersion\Uninstall\' + ${'$'}env:VELVITIX_UPDATE_INSTALL_KEY
    ${'$'}userBrand = Get-ItemProperty -LiteralPath ('Registry::HKEY_CURRENT_USER\' + ${'$'}brandSubkey) -ErrorAction SilentlyContinue
    ${'$'}machineBrand = Get-ItemProperty -LiteralPath ('Registry::HKEY_LOCAL_MACHINE\' + ${'$'}brandSubkey) -ErrorAction SilentlyContinue
    ${'$'}brandCount = @(@(${'$'}userBrand, ${'$'}machineBrand) | Where-Object { ${'$'}null -ne ${'$'}_ }).Count
    ${'$'}expectedBrand = if (${'$'}installedProduct.Context -eq 4) { ${'$'}machineBrand } else { ${'$'}userBrand }
    ${'$'}brandValid = ${'$'}null -ne ${'$'}expectedBrand -and ${'$'}updatedProducts.Count -eq 1 -and
        ([string]${'$'}expectedBrand.UninstallString).Contains([string]${'$'}updatedProducts[0].ProductCode) -and
        -not [string]::IsNullOrWhiteSpace([string]${'$'}expectedBrand.InstallLocation) -and
        [IO.Path]::GetFullPath([string]${'$'}expectedBrand.InstallLocation).TrimEnd([char[]]'\/').Equals(${'$'}normalizedInstallDir, [StringComparison]::OrdinalIgnoreCase)
    if (${'$'}updatedProducts.Count -ne 1 -or ${'$'}validProducts.Count -ne 1 -or ${'$'}remainingLegacyProducts.Count -ne 0 -or ${'$'}brandCount -ne 1 -or -not ${'$'}brandValid) {
        Add-Content -LiteralPath ${'$'}log -Value ('update_postcondition_failed current={0} valid={1} legacy={2} brand_count={3} brand_valid={4}' -f ${'$'}updatedProducts.Count, ${'$'}validProducts.Count, ${'$'}remainingLegacyProducts.Count, ${'$'}brandCount, ${'$'}brandValid)
        Restart-ExistingLauncher
        exit 1603
    }
}
Restart-ExistingLauncher
exit ${'$'}result.ExitCode
""".trimIndent()
        // -EncodedCommand expects Base64 of UTF-16LE text. The script travels in an environment
        // variable, and only the outer launcher places it on the inner command line.
        val encoded = Base64.getEncoder().encodeToString(script.toByteArray(Charsets.UTF_16LE))
        // The outer PowerShell reads the encoded script from VELVITIX_UPDATE_SCRIPT and starts it in
        // a hidden, separate powershell.exe without waiting. The stager can therefore outlive this
        // process, which it waits on. If that start throws, the failure is logged and the current
        // launcher is restarted.
        val hiddenLauncher = """
${'$'}childArgs = @('-NoProfile', '-NonInteractive', '-ExecutionPolicy', 'Bypass', '-EncodedCommand', ${'$'}env:VELVITIX_UPDATE_SCRIPT)
try {
    Start-Process -FilePath 'powershell.exe' -WindowStyle Hidden -ArgumentList ${'$'}childArgs | Out-Null
} catch {
    try { Add-Content -LiteralPath ${'$'}env:VELVITIX_UPDATE_LOG -Value ('update_stager_launch_failed error={0}' -f ${'$'}_.Exception.HResult) } catch { }
    if (Test-Path -LiteralPath ${'$'}env:VELVITIX_UPDATE_LAUNCHER) {
        try { Start-Process -FilePath ${'$'}env:VELVITIX_UPDATE_LAUNCHER | Out-Null } catch { }
    }
    exit 1
}
""".trimIndent()
        val environment = buildMap {
            // The stager polls this PID every 500 ms for up to five minutes before touching the
            // MSI, so msiexec runs only after this process has exited; on timeout it exits 1460.
            put("VELVITIX_UPDATE_PARENT_PID", currentProcessId().toString())
            // Paths are made absolute so they do not depend on the working directory of the
            // detached processes.
            put("VELVITIX_UPDATE_MSI", installer.toAbsolutePath().toString())
            put("VELVITIX_UPDATE_LOG", logFile.toAbsolutePath().toString())
            // The stager recomputes the SHA-256 after this process exits. It exits 87 unless the
            // hash matches, the signature status is Valid with a timestamp certificate, and the
            // signer's Subject equals the publisher.
            put("VELVITIX_UPDATE_SHA256", expectedSha256)
            // Compared against the signer certificate's full Subject string.
            put("VELVITIX_UPDATE_PUBLISHER", expectedPublisher)
            // The stager requires the MSI's own UpgradeCode property to equal this code, ignoring
            // braces and case, and uses it to find related installed products.
            put("VELVITIX_UPDATE_UPGRADE_CODE", upgradeCode)
            // The codes are joined with ';', which cannot appear in a validated GUID. After a
            // successful msiexec run, the stager fails with 1603 if any product remains under any
            // of these codes.
            put("VELVITIX_UPDATE_LEGACY_UPGRADE_CODES", legacyUpgradeCodes.joinToString(";"))
            // Names the Uninstall subkey looked up under both HKCU and HKLM. Exactly one of the
            // two may exist after install: the one in the hive matching the install context. Its
            // UninstallString must contain the new product code, and its InstallLocation must be
            // the install directory.
            put("VELVITIX_UPDATE_INSTALL_KEY", installDirectoryName)
            put("VELVITIX_UPDATE_SCRIPT", encoded)
            currentExecutable()?.toAbsolutePath()?.let { executable ->
                put("VELVITIX_UPDATE_LAUNCHER", executable.toString())
                // This folder is used to pick among installed products and is passed to msiexec as
                // INSTALLDIR. After install, the product's recorded location must normalize to the
                // same folder.
                executable.parent?.let { put("VELVITIX_UPDATE_INSTALL_DIR", it.toString()) }
            }
        }
        // runCatching also covers an injected starter that throws, so a failed start always
        // returns a result rather than an exception.
        val started = runCatching {
            processStarter.start(
                listOf(
                    "powershell.exe", "-NoProfile", "-NonInteractive",
                    "-ExecutionPolicy", "Bypass", "-Command", hiddenLauncher
                ),
                environment
            )
        }.getOrDefault(false)
        // Started here means only that the outer powershell.exe was created.
        return if (started) {
            WindowsInstallerStageResult(true)
        } else {
            WindowsInstallerStageResult(false, "updater process failed to start")
        }
    }
}
