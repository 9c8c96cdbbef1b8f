package cz.pelvimex.ai.ui.messenger

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.net.URL

// Stáhne obrázek z odkazu a vrátí ho jako bitmapu — null, když to selže.
suspend fun stahniObrazek(url: String): Bitmap? = try {
    // use closes the stream even if decoding throws; decodeStream also returns null for
    // undecodable data.
    URL(url).openStream().use { BitmapFactory.decodeStream(it) }
} catch (e: Throwable) {
    null
}
