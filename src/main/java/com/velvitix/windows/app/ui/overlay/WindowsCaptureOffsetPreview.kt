/*
 * Renders a collapsible overlay panel for trimming the captured game window by per-side pixel
 * offsets. The caller owns the state: it passes in the current offsets and the expanded flag, and
 * receives new values through onExpandedChange and onOffsetChange. The only thing this composable
 * keeps for itself is the remembered decoded bitmap. When the panel is expanded, each of the four
 * sliders emits a copy of the offsets with one side changed. The thumbnail PNG is decoded once per
 * thumbnail and drawn with shaded margins and an outline, both taken from offsets.applied against
 * the source size.
 */
package com.velvitix.windows.app.ui.overlay

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvitix.recognition.windows.capture.WindowsCaptureOffsets
import com.velvitix.windows.app.runtime.WindowsCaptureWindowOption
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * 识别覆盖层上的“游戏画面对齐”面板：折叠/展开 + 四边像素滑块 + 就地标注预览。
 *
 * 四侧半透明遮罩内就是识别范围，四边强调色框线也指示同一位置。
 */
@Composable
fun WindowsCaptureOffsetPreview(
    preview: WindowsCaptureWindowOption?,
    offsets: WindowsCaptureOffsets,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onOffsetChange: (WindowsCaptureOffsets) -> Unit
) {
    // Colors come from the composition local, so the panel follows whatever palette the enclosing
    // overlay provides.
    val colors = LocalWindowsPokerOverlayColors.current
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // 标题行：点击整行折叠/展开
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onExpandedChange(!expanded) }
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "游戏画面对齐",
                color = colors.accent,
                fontSize = 13.sp,
                modifier = Modifier.weight(1f)
            )
            Text(
                text = if (expanded) "收起 ▴" else "展开 ▾",
                color = colors.secondaryText,
                fontSize = 12.sp
            )
        }
        // 单行偏移摘要（折叠态也始终可见）
        Text(
            text = "上 ${offsets.top} · 下 ${offsets.bottom} · 左 ${offsets.left} · 右 ${offsets.right} px",
            color = colors.secondaryText,
            fontSize = 12.sp
        )
        // Sliders, preview and hint are composed only while expanded, so a collapsed panel does no
        // decoding.
        if (expanded) {
            val thumbnail = preview?.thumbnail
            // 预览位图随缩略图变化才重新解码；几何尺寸仍随滑块实时响应。
            val bitmap = remember(thumbnail) {
                // A decode that throws, or an ImageIO.read that returns null for unreadable bytes,
                // yields a null bitmap, and the placeholder box is shown instead of a preview.
                thumbnail?.let { runCatching { ImageIO.read(ByteArrayInputStream(it.pngBytes))?.toComposeImageBitmap() }.getOrNull() }
            }
            // Each slider copies the whole offsets value and replaces one side, so the other three
            // sides are carried over unchanged to onOffsetChange.
            OffsetSlider(label = "顶部", pixels = offsets.top) { onOffsetChange(offsets.copy(top = it)) }
            OffsetSlider(label = "底部", pixels = offsets.bottom) { onOffsetChange(offsets.copy(bottom = it)) }
            OffsetSlider(label = "左侧", pixels = offsets.left) { onOffsetChange(offsets.copy(left = it)) }
            OffsetSlider(label = "右侧", pixels = offsets.right) { onOffsetChange(offsets.copy(right = it)) }
            // Both values are needed: the bitmap for drawing and the thumbnail for its sourceWidth
            // and sourceHeight, which the scaling below divides by.
            if (bitmap != null && thumbnail != null) {
                // 按画面源尺寸换算出的生效偏移，遮罩内即识别区域。
                val applied = offsets.applied(thumbnail.sourceWidth, thumbnail.sourceHeight)
                // 画面用 FillBounds 拉伸；四边偏移区域加阴影，识别范围用强调色框线标出。
                Image(
                    bitmap = bitmap,
                    contentDescription = "游戏画面预览，四边阴影不参与识别，边框内为识别范围",
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(bitmap.width.toFloat() / bitmap.height)
                        .drawWithContent {
                            // The content is drawn first so the shade rectangles and outline paint
                            // over the image rather than under it.
                            drawContent()
                            // Image 拉伸到与缩略图同源比例渲染，四边偏移按比例换算预览坐标。
                            val top = size.height * applied.top / thumbnail.sourceHeight
                            val bottom = size.height * applied.bottom / thumbnail.sourceHeight
                            val left = size.width * applied.left / thumbnail.sourceWidth
                            val right = size.width * applied.right / thumbnail.sourceWidth
                            val shade = Color.Black.copy(alpha = 0.65f)
                            // The top and bottom bands span the full width, while the side bands
                            // span only the height between them, so the corners are not shaded
                            // twice.
                            drawRect(shade, size = Size(size.width, top))
                            drawRect(shade, topLeft = Offset(0f, size.height - bottom), size = Size(size.width, bottom))
                            drawRect(shade, topLeft = Offset(0f, top), size = Size(left, size.height - top - bottom))
                            drawRect(shade, topLeft = Offset(size.width - right, top), size = Size(right, size.height - top - bottom))
                            // The outline's rectangle is exactly the area left unshaded, so the
                            // frame and the masks mark the same region.
                            drawRect(
                                color = colors.accent,
                                topLeft = Offset(left, top),
                                size = Size(size.width - left - right, size.height - top - bottom),
                                style = Stroke(width = 2.dp.toPx())
                            )
                        },
                    contentScale = ContentScale.FillBounds
                )
                // 识别范围尺寸：画面尺寸扣除生效的四边偏移。
                Text(
                    text = "识别范围 ${thumbnail.sourceWidth - applied.left - applied.right} × ${thumbnail.sourceHeight - applied.top - applied.bottom} px",
                    color = colors.secondaryText,
                    fontSize = 12.sp
                )
            } else {
                // This fixed-height box keeps the layout from jumping while there is no image to
                // size an aspect ratio from.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(100.dp)
                        .background(colors.dataSurface),
                    contentAlignment = Alignment.Center
                ) {
                    Text("正在获取游戏画面…", color = colors.secondaryText, fontSize = 12.sp)
                }
            }
            Text("拖动滑块对齐游戏画面四边，单位为像素；设为 0 则保留该边。", color = colors.secondaryText, fontSize = 12.sp)
        }
    }
}

/**
 * A single labelled row with a fixed-width caption, so all four sliders line up at the same
 * starting x.
 */
@Composable
private fun OffsetSlider(label: String, pixels: Int, onChange: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = "$label $pixels px",
            color = LocalWindowsPokerOverlayColors.current.primaryText,
            fontSize = 12.sp,
            modifier = Modifier.width(84.dp)
        )
        // The value is clamped only for display, so an offset above 256 shows the thumb at the end
        // while the label keeps the real number. The emitted float is rounded, so dragging to 12.6
        // reports 13.
        Slider(
            value = pixels.coerceIn(0, 256).toFloat(),
            onValueChange = { onChange(it.roundToInt()) },
            valueRange = 0f..256f,
            modifier = Modifier.weight(1f)
        )
    }
}
