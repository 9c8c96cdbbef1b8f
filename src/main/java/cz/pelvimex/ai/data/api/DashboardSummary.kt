package cz.pelvimex.ai.data.api

/** Souhrn pro Dashboard. */
data class DashboardSummary(
    val cpuPercent: Double?, val ramPercent: Double?, val ramUsedGb: Double?, val ramTotalGb: Double?,
    val gpuPercent: Double? = null, val gpuMemUsedGb: Double? = null, val gpuMemTotalGb: Double? = null,
    val gpuTempC: Double? = null, val cpuTempC: Double? = null,                 // teploty
    val diskPercent: Double? = null,
    val servicesOk: Int, val servicesIssues: Int, val servicesTotal: Int,
    val camerasTotal: Int, val todayEvents: Int
)
