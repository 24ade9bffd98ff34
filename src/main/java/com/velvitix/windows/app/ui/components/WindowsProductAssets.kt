/*
 * Loads a packaged raster image from the classpath into a Compose bitmap and draws it, showing an
 * empty spacer when the image can't be read; a separate icon draws an SVG resource through
 * painterResource.
 */
package com.velvitix.windows.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import javax.imageio.ImageIO

/**
 * Returns null when the resource is missing, when ImageIO finds no reader for it, or when anything
 * throws, because runCatching swallows the error.
 */
internal fun loadWindowsProductAsset(
    asset: WindowsProductAsset,
): ImageBitmap? {
    return runCatching {
        WindowsProductAsset::class.java.getResourceAsStream(asset.resourcePath)?.use { stream ->
            ImageIO.read(stream)?.toComposeImageBitmap()
        }
    }.getOrNull()
}

@Composable
internal fun WindowsProductImage(
    asset: WindowsProductAsset,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    colorFilter: ColorFilter? = null,
) {
    // Keyed on asset, so decoding runs once per asset rather than on every recomposition.
    val image = remember(asset) { loadWindowsProductAsset(asset) }
    if (image == null) {
        // Takes the same modifier, so the layout keeps its size when loading fails.
        Spacer(modifier = modifier)
    } else {
        Image(
            bitmap = image,
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = contentScale,
            colorFilter = colorFilter,
        )
    }
}

@Composable
internal fun WindowsWeChatIcon(
    contentDescription: String?,
    modifier: Modifier = Modifier,
) {
    Image(
        painter = painterResource("ui/wechat.svg"),
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = ContentScale.Fit,
    )
}
