/*
 * Loads a QR image off the main thread and shows it in a closeable dialog. A loading text shows
 * until the load ends, and a failure text shows if the load gives nothing. The image and the
 * failure flag are both keyed to imageUrl, so a new URL resets them and starts a new load.
 */
package com.velvitix.windows.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp

import com.velvitix.windows.app.ui.state.WindowsUiText
import com.velvitix.windows.app.ui.theme.WindowsPokerColors

import java.net.URI
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows the customer service QR image from imageUrl, loaded while the dialog is open.
 */
@Composable
fun WindowsCustomerServiceDialog(
    imageUrl: String,
    onDismiss: () -> Unit,
) {
    var image by remember(imageUrl) { mutableStateOf<ImageBitmap?>(null) }
    var failed by remember(imageUrl) { mutableStateOf(false) }
    // The effect is cancelled when the dialog leaves composition or imageUrl changes. The result
    // of an abandoned load is then not written into state.
    LaunchedEffect(imageUrl) {
        // The blocking connection, read and image decoding all run on Dispatchers.IO.
        val loaded = withContext(Dispatchers.IO) { loadCustomerServiceQr(imageUrl) }
        if (loaded == null) failed = true else image = loaded
    }
    WindowsCloseableDialog(title = WindowsUiText.customerServiceQrTitle, onDismiss = onDismiss) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(WindowsUiText.customerServiceQrBody)
            Box(modifier = Modifier.size(240.dp), contentAlignment = Alignment.Center) {
                val bitmap = image
                // An image takes precedence over failed. failed is only set when the load returned
                // no image.
                when {
                    bitmap != null -> Image(
                        bitmap = bitmap,
                        contentDescription = WindowsUiText.customerServiceQrBody,
                        modifier = Modifier.fillMaxSize(),
                    )
                    failed -> Text("二维码加载失败，请稍后重试", color = WindowsPokerColors.danger6)
                    else -> Text(WindowsUiText.customerServiceQrLoading, color = WindowsPokerColors.dark6)
                }
            }
        }
    }
}

/**
 * Allows 5 s to connect and 10 s to read, like the Swing window. Any failure, or bytes that are
 * no image, give null.
 */
private fun loadCustomerServiceQr(imageUrl: String): ImageBitmap? = runCatching {
    // URI.create throws on a malformed string, and the exception is caught by the surrounding
    // runCatching.
    val connection = URI.create(imageUrl).toURL().openConnection().apply {
        connectTimeout = 5_000
        readTimeout = 10_000
    }
    // ImageIO.read returns null for bytes it cannot decode, and the safe call carries that null
    // through.
    connection.getInputStream().use { ImageIO.read(it) }?.toComposeImageBitmap()
}.getOrNull()
