package cz.pelvimex.ai.ui.messenger

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

// Stáhne PDF z odkazu a vyrenderuje nejvýš prvních 60 stránek na bitmapy široké 1080 px.
suspend fun stahniStranky(context: Context, url: String, nazev: String): ArrayList<Bitmap>? = try {
    val soubor = stahni(context, url, nazev)
    // use closes the renderer and the descriptor also when opening or rendering throws.
    ParcelFileDescriptor.open(soubor, ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
        PdfRenderer(pfd).use { renderer ->
            val strany = ArrayList<Bitmap>()
            // At most 60 pages, since each bitmap holds 1080 × height × 4 bytes.
            val pocet = minOf(renderer.pageCount, 60)
            for (i in 0 until pocet) {
                // use closes each page before the next opens; PdfRenderer allows only one open page.
                renderer.openPage(i).use { strana ->
                    val sirka = 1080
                    // Keeps the page's aspect ratio: a 612×792 page gives 1080 / 612 × 792 ≈ 1397 px.
                    val vyska = (sirka.toFloat() / strana.width * strana.height).toInt()
                    val bmp = Bitmap.createBitmap(sirka, vyska, Bitmap.Config.ARGB_8888)
                    // Fill with white first, or transparent areas of the page stay transparent.
                    bmp.eraseColor(AndroidColor.WHITE)
                    strana.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    strany.add(bmp)
                }
            }
            strany
        }
    }
} catch (e: Throwable) {
    null
}
