package cz.pelvimex.ai.data.api

/** Kamerový edge server. */
data class EdgeServer(
    val id: String,
    val name: String,
    val baseUrl: String?,
    val online: Boolean,
    val authOk: Boolean,
    val camerasCount: String?,
)
