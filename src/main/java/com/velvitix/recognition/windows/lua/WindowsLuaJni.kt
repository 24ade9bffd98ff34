/*
 * Exposes a Lua interpreter built into a native DLL as JNI calls that act on an opaque state
 * handle. A caller gets a handle from newState and releases it with closeState. In between it
 * moves values across a stack addressed by integer indices, using the push, get and to functions.
 * The constants let callers read the codes returned by getType and by status-returning calls.
 */
package com.velvitix.recognition.windows.lua

object WindowsLuaJni {
    /**
     * LUA_OK is a status code, separate from the type tags below even though LUA_TNIL also has the
     * value 0.
     */
    const val LUA_OK = 0
    /**
     * Type tags that getType returns, numbered as in the standard Lua C API.
     */
    const val LUA_TNIL = 0
    const val LUA_TBOOLEAN = 1
    const val LUA_TLIGHTUSERDATA = 2
    const val LUA_TNUMBER = 3
    const val LUA_TSTRING = 4
    const val LUA_TTABLE = 5
    const val LUA_TFUNCTION = 6
    const val LUA_TUSERDATA = 7
    const val LUA_TTHREAD = 8

    /**
     * Runs on first use of this object, so the DLL is loaded before any external function here is
     * linked; a missing resource makes that first use fail.
     */
    init {
        WindowsLuaNativeLibrary.ensureLoaded()
    }

    external fun newState(): Long
    external fun closeState(statePtr: Long)
    external fun openLibs(statePtr: Long)
    /**
     * Needs no state handle; a null return means no bytecode was produced.
     */
    external fun compileAndDump(source: String): ByteArray?
    external fun loadBytecode(statePtr: Long, bytecode: ByteArray): Int
    external fun pcall(statePtr: Long, nargs: Int, nresults: Int): Int
    external fun getErrorMessage(statePtr: Long): String
    external fun getGlobal(statePtr: Long, name: String)
    external fun setGlobal(statePtr: Long, name: String)
    external fun getType(statePtr: Long, index: Int): Int
    external fun isInteger(statePtr: Long, index: Int): Boolean
    external fun pushNil(statePtr: Long)
    external fun pushBoolean(statePtr: Long, value: Boolean)
    external fun pushNumber(statePtr: Long, value: Double)
    external fun pushInteger(statePtr: Long, value: Long)
    external fun pushString(statePtr: Long, value: String)
    external fun toBoolean(statePtr: Long, index: Int): Boolean
    external fun toNumber(statePtr: Long, index: Int): Double
    external fun toInteger(statePtr: Long, index: Int): Long
    external fun toStringAt(statePtr: Long, index: Int): String?
    external fun newTable(statePtr: Long)
    external fun setField(statePtr: Long, tableIndex: Int, key: String)
    external fun getField(statePtr: Long, tableIndex: Int, key: String)
    external fun rawLen(statePtr: Long, index: Int): Int
    external fun rawGetI(statePtr: Long, tableIndex: Int, n: Long)
    external fun rawSetI(statePtr: Long, tableIndex: Int, n: Long)
    external fun pop(statePtr: Long, n: Int)
    external fun getTop(statePtr: Long): Int
    external fun setTop(statePtr: Long, index: Int)
    external fun next(statePtr: Long, tableIndex: Int): Int
    external fun removeDangerousFunctions(statePtr: Long)
    /**
     * limit is an Int, so the instruction bound passed to native code cannot exceed Int.MAX_VALUE.
     */
    external fun setInstructionHook(statePtr: Long, limit: Int)
    external fun registerNativeFunctions(statePtr: Long)
}
