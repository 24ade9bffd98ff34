/*
 * Runs the bundled preprocess script through WindowsPreprocessLuaEngine on 1000x1000 frames with
 * chosen region boxes. It checks the colour rules, the diagnostics snapshot, and which plan the
 * script picks.
 */
package com.velvitix.recognition.windows.preprocess

import com.velvitix.recognition.core.preprocess.PackedGeometryBox
import com.velvitix.recognition.core.preprocess.PreprocessFrame
import com.velvitix.recognition.core.preprocess.PreprocessRegion
import com.velvitix.windows.app.runtime.WindowsClasspathPreprocessLuaScriptSource
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

// The bundled preprocess script over the windows_lua_jni stand-in on the test classpath.
class WindowsPreprocessLuaEngineTest {
    /**
     * The default game context is converted to its core form once and shared by every call.
     */
    private val context = WindowsRecognitionGameContext().toCore()

    /**
     * Each box becomes a region named r0, r1 and so on; all other region fields are fixed.
     */
    private fun frame(vararg boxes: PackedGeometryBox) = PreprocessFrame(
        1000, 1000, 1L, 0L,
        boxes.mapIndexed { index, box -> PreprocessRegion("r$index", null, box, 1.0, 3, "stable") },
    )

    @Test
    fun `the bundled script plans packed, full frame or no active by the share the regions cover`() {
        val engine = WindowsPreprocessLuaEngine(WindowsClasspathPreprocessLuaScriptSource())
        val rules = engine.resolveColorRules(context)
        assertTrue(rules.evidenceConfig.enabled && !rules.keywordMatched, rules.toString())
        // The second element of the diagnostics snapshot is a 64-character string once a script
        // has loaded.
        assertEquals(64, engine.diagnosticsSnapshot().second?.length)

        assertEquals("no_active", engine.decide(frame(), context).planType)
        // Two boxes covering a small share of the frame give a packed plan with a 640 target at 15
        // fps.
        val packed = engine.decide(frame(PackedGeometryBox(0, 0, 200, 300), PackedGeometryBox(400, 0, 600, 300)), context)
        assertEquals(listOf<Any?>("packed", 640, 15), listOf(packed.planType, packed.targetSize, packed.preprocessFps))
        // One box over 800x800 of the 1000x1000 frame, 64 percent, is enough for full_frame.
        assertEquals("full_frame", engine.decide(frame(PackedGeometryBox(0, 0, 800, 800)), context).planType)
        // Without a script every frame is dropped.
        assertEquals("dropped", WindowsPreprocessLuaEngine({ null }).decide(frame(), context).planType)
    }
}
