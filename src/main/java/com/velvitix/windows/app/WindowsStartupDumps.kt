package com.velvitix.windows.app

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * A minidump written by the native crash handler; envelopes and other artifacts are not dumps.
 */
internal fun isStartupDiagnosticDump(artifact: Path): Boolean =
    artifact.fileName.toString().endsWith(".dmp", ignoreCase = true)

private const val RETAINED_STARTUP_DUMPS = 5

/**
 * Moves a dump from a session that ended before its window appeared into the given directory,
 * replacing a dump of the same name. Only the newest dumps are kept there.
 */
internal fun retainStartupDump(dump: Path, directory: Path) {
    Files.createDirectories(directory)
    Files.move(dump, directory.resolve(dump.fileName.toString()), StandardCopyOption.REPLACE_EXISTING)
    Files.list(directory).use { files -> files.filter(::isStartupDiagnosticDump).toList() }
        .sortedByDescending { Files.getLastModifiedTime(it) }
        .drop(RETAINED_STARTUP_DUMPS)
        .forEach(Files::deleteIfExists)
}
