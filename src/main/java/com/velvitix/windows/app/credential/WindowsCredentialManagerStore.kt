/*
 * Stores, reads and deletes string secrets as generic Windows Credential Manager entries through
 * JNA bindings to the Advapi32 Cred functions. Each service and account pair maps to one target
 * name, so all three operations address the same entry. Secrets are held as UTF-16LE bytes. write
 * copies them into native memory referenced by a NativeCredential. read maps the structure
 * returned by the system, decodes its blob and then frees the native buffer. A missing entry gives
 * null or false; any other Win32 failure becomes a WindowsCredentialException carrying the error
 * code.
 */
package com.velvitix.windows.app.credential

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.WString
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

class WindowsCredentialManagerStore : WindowsCredentialStore {
    override fun read(service: String, account: String): String? {
        val target = targetName(service, account)
        val credentialRef = PointerByReference()
        // Passing zero flags, CredReadW fills credentialRef with a pointer to a system-allocated
        // credential structure when it succeeds.
        val read = WindowsCredentialApi.INSTANCE.CredReadW(
            WString(target),
            WindowsCredentialApi.CRED_TYPE_GENERIC,
            0,
            credentialRef,
        )
        if (!read) {
            // The error code is fetched right after the failed call, before another native call
            // can replace it.
            val code = Kernel32.INSTANCE.GetLastError()
            // ERROR_NOT_FOUND: no credential stored for this target
            if (code == 1168) {
                return null
            }
            // Every code other than not-found reaches the caller, so a read failure is never
            // mistaken for an absent secret.
            throw WindowsCredentialException("Credential read failed with code $code")
        }
        return try {
            // The pointer constructor copies the native fields into this object at once, so they
            // are read before the buffer is freed below.
            val credential = NativeCredential(credentialRef.value)
            val blobSize = credential.CredentialBlobSize
            val blob = credential.CredentialBlob
            // A zero-size or null blob yields an empty string rather than null, which keeps a
            // stored empty secret distinct from a missing one.
            if (blobSize <= 0 || blob == null) {
                ""
            } else {
                // Decodes with the same charset write uses and drops trailing NUL characters. For
                // example, a 10-byte blob holding abcd plus one NUL decodes to abcd.
                blob.getByteArray(0, blobSize).toString(Charsets.UTF_16LE).trimEnd('\u0000')
            }
        } finally {
            // The buffer belongs to the system allocator and is released with CredFree even if
            // decoding throws.
            WindowsCredentialApi.INSTANCE.CredFree(credentialRef.value)
        }
    }

    override fun write(service: String, account: String, secret: String) {
        val target = targetName(service, account)
        // No terminator is added, so the stored size is two bytes per UTF-16 unit; for example,
        // abc becomes 6 bytes.
        val blob = secret.toByteArray(Charsets.UTF_16LE)
        // The structure only holds this block's address, so the block must stay reachable until
        // CredWriteW returns.
        val blobMemory = Memory(blob.size.toLong())
        blobMemory.write(0, blob, 0, blob.size)
        val credential = NativeCredential().apply {
            Type = WindowsCredentialApi.CRED_TYPE_GENERIC
            TargetName = WString(target)
            // UserName holds the account alone, while the target name combines service and
            // account.
            UserName = WString(account)
            CredentialBlob = blobMemory
            CredentialBlobSize = blob.size
            // The entry persists across later logon sessions on this computer.
            Persist = WindowsCredentialApi.CRED_PERSIST_LOCAL_MACHINE
            // Copies the Kotlin field values into the structure's native memory before it is
            // handed to CredWriteW.
            write()
        }
        // An existing credential with the same target and type is replaced.
        val written = WindowsCredentialApi.INSTANCE.CredWriteW(credential, 0)
        if (!written) {
            val code = Kernel32.INSTANCE.GetLastError()
            throw WindowsCredentialException("Credential write failed with code $code")
        }
    }

    override fun delete(service: String, account: String): Boolean {
        val target = targetName(service, account)
        val deleted = WindowsCredentialApi.INSTANCE.CredDeleteW(
            WString(target),
            WindowsCredentialApi.CRED_TYPE_GENERIC,
            0,
        )
        if (deleted) return true
        val code = Kernel32.INSTANCE.GetLastError()
        // ERROR_NOT_FOUND: nothing to delete
        return if (code == 1168) {
            false
        } else {
            throw WindowsCredentialException("Credential delete failed with code $code")
        }
    }

    /**
     * For example, service app and account session:42 give the target app/session:42.
     */
    private fun targetName(
        service: String,
        account: String,
    ): String = "$service/$account"

    /**
     * The W functions are the wide-character variants, which match the WString arguments.
     */
    private interface WindowsCredentialApi : StdCallLibrary {
        fun CredReadW(
            targetName: WString,
            type: Int,
            flags: Int,
            credential: PointerByReference,
        ): Boolean

        fun CredWriteW(
            credential: NativeCredential,
            flags: Int,
        ): Boolean

        fun CredDeleteW(
            targetName: WString,
            type: Int,
            flags: Int,
        ): Boolean

        fun CredFree(buffer: Pointer)

        companion object {
            const val CRED_TYPE_GENERIC = 1
            const val CRED_PERSIST_LOCAL_MACHINE = 2

            // Loaded when the companion is first used, with the default Win32 string and type
            // mapping options.
            val INSTANCE: WindowsCredentialApi =
                Native.load("Advapi32", WindowsCredentialApi::class.java, W32APIOptions.DEFAULT_OPTIONS)
        }
    }

    /**
     * Mirrors the native credential layout. Native offsets follow getFieldOrder rather than
     * declaration order, so FIELD_ORDER must list the fields in the native sequence.
     */
    class NativeCredential : Structure {
        constructor() : super()

        constructor(pointer: Pointer) : super(pointer) {
            read()
        }

        @JvmField var Flags: Int = 0
        @JvmField var Type: Int = 0
        @JvmField var TargetName: WString? = null
        @JvmField var Comment: WString? = null
        @JvmField var LastWritten: WinBase.FILETIME = WinBase.FILETIME()
        @JvmField var CredentialBlobSize: Int = 0
        @JvmField var CredentialBlob: Pointer? = null
        @JvmField var Persist: Int = 0
        @JvmField var AttributeCount: Int = 0
        @JvmField var Attributes: Pointer? = null
        @JvmField var TargetAlias: WString? = null
        @JvmField var UserName: WString? = null

        override fun getFieldOrder(): List<String> = FIELD_ORDER

        companion object {
            private val FIELD_ORDER: List<String> =
                listOf(
                    "Flags",
                    "Type",
                    "TargetName",
                    "Comment",
                    "LastWritten",
                    "CredentialBlobSize",
                    "CredentialBlob",
                    "Persist",
                    "AttributeCount",
                    "Attributes",
                    "TargetAlias",
                    "UserName",
                )
        }
    }
}
