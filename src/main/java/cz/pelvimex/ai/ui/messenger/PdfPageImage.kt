/*
 * Draws the bitmap at position index of items as a full-width image with 4 dp padding inside a
 * lazy list item.
 */
package cz.pelvimex.ai.ui.messenger

import android.graphics.Bitmap

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.PdfPageImage(items: List<Bitmap>, index: Int) {
    // index must lie within items or the lookup throws; null contentDescription marks the image as
    // decorative.
    Image(
        bitmap = items[index].asImageBitmap(),
        contentDescription = null,
        modifier = Modifier.fillMaxWidth().padding(4.dp),
    )
}
