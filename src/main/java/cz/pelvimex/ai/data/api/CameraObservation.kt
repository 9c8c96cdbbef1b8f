/*
 * Holds one camera observation: a required id and title, plus an optional summary and an
 * observation time kept as a plain string.
 */
package cz.pelvimex.ai.data.api

data class CameraObservation(
    val id: String,
    val title: String,
    val summary: String? = null,
    val observedAt: String? = null,
)
