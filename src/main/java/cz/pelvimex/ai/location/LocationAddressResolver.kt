package cz.pelvimex.ai.location

import android.content.Context
import android.location.Geocoder
import java.util.Locale

/** Turns a fix into a readable place name through Android's [Geocoder]. */
object LocationAddressResolver {
    /**
     * Blocking (callers run it on IO). Null when no geocoder is present, the lookup fails or finds
     * nothing; never throws.
     */
    @Suppress("DEPRECATION")
    fun resolve(context: Context, lat: Double, lon: Double): String? {
        if (!Geocoder.isPresent()) return null
        val address = runCatching {
            Geocoder(context, Locale.getDefault()).getFromLocation(lat, lon, 1)?.firstOrNull()
        }.getOrNull() ?: return null
        // Street with number, then the town: "Dlouhá 12, Praha". The first address line is the
        // fallback when neither part is known.
        val street = listOfNotNull(address.thoroughfare, address.subThoroughfare)
            .filter { it.isNotBlank() }
            .joinToString(" ")
        val town = address.locality ?: address.subAdminArea ?: address.adminArea
        val label = listOf(street, town.orEmpty()).filter { it.isNotBlank() }.joinToString(", ")
        return label.ifBlank { address.getAddressLine(0) }?.takeIf { it.isNotBlank() }
    }
}
