package cz.pelvimex.ai.data.api

import org.json.JSONObject

/**
 * The field do_ has a trailing underscore because do is a Kotlin keyword.
 */
data class NvrUsek(
    val od: String,
    val do_: String,
    val trvaniS: Int,
    val segmentu: Int,
    val mb: Double,
    val klic: String,
)

/**
 * One row of the NVR day listing. A row without its start, end or key is dropped, since it can be
 * neither shown nor played.
 */
fun parseNvrUsek(row: JSONObject): NvrUsek? {
    val od = row.optStringOrNull("od") ?: return null
    val doCasu = row.optStringOrNull("do") ?: return null
    val klic = row.optStringOrNull("klic") ?: return null
    return NvrUsek(
        od = od,
        do_ = doCasu,
        trvaniS = row.optInt("trvani_s", 0),
        segmentu = row.optInt("segmentu", 0),
        mb = row.optDouble("mb", 0.0),
        klic = klic,
    )
}
