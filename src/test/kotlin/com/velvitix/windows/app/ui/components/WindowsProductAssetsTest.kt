/*
 * Checks that each WindowsProductAsset and a few named resources load from the classpath. It also
 * checks that the theme font family is a single resource font whose file AWT can load and use for
 * CJK text.
 */
package com.velvitix.windows.app.ui.components

import androidx.compose.ui.text.font.FontListFontFamily
import androidx.compose.ui.text.platform.ResourceFont
import com.velvitix.windows.app.ui.theme.WindowsJinBuTiFontFamily
import java.awt.Font
import kotlin.test.Test
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class WindowsProductAssetsTest {
    @Test
    fun `every product asset, the tutorial cover and the svg icons load from the classpath`() {
        WindowsProductAsset.values().forEach { asset ->
            assertNotNull(loadWindowsProductAsset(asset), asset.resourcePath)
        }
        listOf("media/windows-desktop-tutorial-cover.png", "ui/wechat.svg", "ui/vip_tag.svg", "ui/svip_tag.svg").forEach { path ->
            assertNotNull(javaClass.classLoader.getResource(path), path)
        }
    }

    @Test
    fun `the theme font loads and has CJK glyphs`() {
        // The casts fail if the family is not a list of exactly one resource font.
        val font = (WindowsJinBuTiFontFamily as FontListFontFamily).fonts.single() as ResourceFont
        val loaded = javaClass.classLoader.getResourceAsStream(font.name)!!.use { Font.createFont(Font.TRUETYPE_FONT, it) }
        // -1 means every character of the sample has a glyph.
        assertTrue(loaded.canDisplayUpTo("记牌") == -1)
    }
}
