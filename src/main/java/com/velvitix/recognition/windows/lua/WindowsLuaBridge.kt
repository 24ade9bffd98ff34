/*
 * Moves values between Kotlin and a Lua stack through WindowsLuaJni and a native state handle.
 * pushAny leaves one new value on top and builds tables recursively from lists and maps. pullAny
 * reads the value at an index without popping it, returning a List or a string-keyed map for
 * tables.
 */
package com.velvitix.recognition.windows.lua

object WindowsLuaBridge {
    fun pushAny(state: Long, value: Any?) {
        // Unmatched types, such as a Set, are pushed as nil, so one value is still pushed.
        when (value) {
            null -> WindowsLuaJni.pushNil(state)
            is Boolean -> WindowsLuaJni.pushBoolean(state, value)
            is Int -> WindowsLuaJni.pushInteger(state, value.toLong())
            is Long -> WindowsLuaJni.pushInteger(state, value)
            is Double -> WindowsLuaJni.pushNumber(state, value)
            is Float -> WindowsLuaJni.pushNumber(state, value.toDouble())
            is String -> WindowsLuaJni.pushString(state, value)
            is List<*> -> pushList(state, value)
            is Map<*, *> -> pushMap(state, value)
            else -> WindowsLuaJni.pushNil(state)
        }
    }

    private fun pushList(state: Long, value: List<*>) {
        WindowsLuaJni.newTable(state)
        value.forEachIndexed { index, item ->
            pushAny(state, item)
            // The table sits at -2 under the item, and Kotlin index 0 becomes Lua key 1.
            WindowsLuaJni.rawSetI(state, -2, index + 1L)
        }
    }

    private fun pushMap(state: Long, value: Map<*, *>) {
        WindowsLuaJni.newTable(state)
        // Null keys are skipped and other keys use toString, so keys 1 and "1" share a field and
        // the later one wins.
        value.forEach { (rawKey, rawValue) ->
            val key = rawKey?.toString() ?: return@forEach
            pushAny(state, rawValue)
            WindowsLuaJni.setField(state, -2, key)
        }
    }

    // Type codes are the Lua ones: 0 nil, 1 boolean, 3 number, 4 string, 5 table.
    fun pullAny(state: Long, index: Int): Any? {
        return when (WindowsLuaJni.getType(state, index)) {
            0 -> null
            1 -> WindowsLuaJni.toBoolean(state, index)
            3 -> pullNumber(state, index)
            4 -> WindowsLuaJni.toStringAt(state, index)
            5 -> pullTable(state, index)
            else -> null
        }
    }

    /**
     * Integers that fit in 32 bits come back as Int and wider ones as Long (3000000000 becomes a
     * Long); non-integers come back as Double.
     */
    private fun pullNumber(state: Long, index: Int): Any {
        return if (WindowsLuaJni.isInteger(state, index)) {
            val value = WindowsLuaJni.toInteger(state, index)
            if (value in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) {
                value.toInt()
            } else {
                value
            }
        } else {
            WindowsLuaJni.toNumber(state, index)
        }
    }

    private fun pullTable(state: Long, index: Int): Any {
        // An absolute index keeps pointing at the table while keys and values are pushed above it;
        // with 4 values on the stack, -1 becomes 4.
        val tableIndex = normalizeIndex(state, index)
        val sequenceLength = WindowsLuaJni.rawLen(state, tableIndex)
        // The table is read as a List only when rawLen is positive and its key count equals that
        // length: {10, 20} gives [10, 20], while {10, 20, x = 1} or an empty table gives a map.
        if (sequenceLength > 0 && isSequenceTable(state, tableIndex, sequenceLength)) {
            val items = ArrayList<Any?>(sequenceLength)
            for (i in 1..sequenceLength) {
                WindowsLuaJni.rawGetI(state, tableIndex, i.toLong())
                items.add(pullAny(state, -1))
                WindowsLuaJni.pop(state, 1)
            }
            return items
        }
        val values = linkedMapOf<String, Any?>()
        WindowsLuaJni.pushNil(state)
        // Popping only the value leaves the key for the next call, and the final 0 return leaves
        // the stack as it was before.
        while (WindowsLuaJni.next(state, tableIndex) != 0) {
            val key = tableKeyAsString(state, -2)
            // Keys other than strings and numbers are dropped.
            if (key != null) {
                values[key] = pullAny(state, -1)
            }
            WindowsLuaJni.pop(state, 1)
        }
        return values
    }

    private fun isSequenceTable(state: Long, index: Int, length: Int): Boolean {
        val tableIndex = normalizeIndex(state, index)
        var count = 0
        WindowsLuaJni.pushNil(state)
        while (WindowsLuaJni.next(state, tableIndex) != 0) {
            count++
            WindowsLuaJni.pop(state, 1)
            if (count > length) {
                // Drop the pending key to end the traversal early.
                WindowsLuaJni.pop(state, 1)
                return false
            }
        }
        return count == length
    }

    private fun normalizeIndex(state: Long, index: Int): Int {
        return if (index > 0) index else WindowsLuaJni.getTop(state) + index + 1
    }

    private fun tableKeyAsString(state: Long, index: Int): String? {
        return when (WindowsLuaJni.getType(state, index)) {
            4 -> WindowsLuaJni.toStringAt(state, index)
            3 -> if (WindowsLuaJni.isInteger(state, index)) {
                WindowsLuaJni.toInteger(state, index).toString()
            } else {
                WindowsLuaJni.toNumber(state, index).toString()
            }
            else -> null
        }
    }
}
