/*
 * Holds the Compose state for a camera screen: it loads cameras from up to three sources, fills in
 * missing snapshots, filters the list by local or server view mode and pages it into a grid.
 * Opening a camera loads its detail and observations. Edge-direct cameras, or a failed load, use a
 * detail built from the list summary instead. A separate recordings flow loads this month's days,
 * then a day's segments and motion, and sets the player URL. View mode, grid layout and live
 * preview are saved to SessionStore, and view mode is also read from and saved to the API.
 */
package cz.pelvimex.ai.ui.cameras

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import cz.pelvimex.ai.data.api.CameraDetail
import cz.pelvimex.ai.data.api.CameraLoadSource
import cz.pelvimex.ai.data.api.CameraMediaResolver
import cz.pelvimex.ai.data.api.CameraObservation
import cz.pelvimex.ai.data.api.CameraSummary
import cz.pelvimex.ai.data.api.CameraViewMode
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.api.MobileApiException
import cz.pelvimex.ai.data.api.NvrUsek
import cz.pelvimex.ai.data.api.matchesViewMode
import cz.pelvimex.ai.data.auth.SessionStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * onUnauthorized is called only from handleError, when a list or detail load fails with
 * MobileApiException.Unauthorized.
 */
class CamerasViewModel(
    internal val api: MobileApi,
    private val sessionStore: SessionStore,
    private val onUnauthorized: () -> Unit,
) : ViewModel() {
    /**
     * The visible list, which is allCameras filtered by cameraViewMode with duplicate ids removed;
     * only applyViewFilter assigns it.
     */
    var cameras by mutableStateOf<List<CameraSummary>>(emptyList())
        private set

    /**
     * The unfiltered list from the last load; id lookups search it so a camera hidden by the view
     * mode can still be found.
     */
    private var allCameras: List<CameraSummary> = emptyList()

    var selectedCameraId by mutableStateOf<String?>(null)
        private set

    var selectedDetail by mutableStateOf<CameraDetail?>(null)
        private set

    var observations by mutableStateOf<List<CameraObservation>>(emptyList())
        private set

    var isLoading by mutableStateOf(false)
        private set

    var isLoadingDetail by mutableStateOf(false)
        private set

    var errorMessage by mutableStateOf<String?>(null)
        private set

    var detailErrorMessage by mutableStateOf<String?>(null)
        private set

    var loadSource by mutableStateOf(CameraLoadSource.API)
        private set

    var cameraViewMode by mutableStateOf(CameraViewMode.fromStored(sessionStore.cameraViewMode))
        private set

    var gridLivePreview by mutableStateOf(sessionStore.camerasGridLivePreview)
        private set

    var gridLayout by mutableStateOf(CameraGridLayout.fromStored(sessionStore.camerasGridLayout))
        private set

    var gridPage by mutableStateOf(0)
        private set

    /**
     * Rounds up to whole pages, e.g. 10 cameras with 4 slots gives (10 + 3) / 4 = 3 pages; layouts
     * that are not fixed grids, and an empty list, give 1 page, so the highest page index is 0.
     */
    val gridPageCount: Int
        get() {
            if (!gridLayout.isFixedGrid) return 1
            val slots = gridLayout.slotCount
            if (cameras.isEmpty()) return 1
            return ((cameras.size + slots - 1) / slots).coerceAtLeast(1)
        }

    /**
     * This and serverCameraCount count all loaded cameras per mode, not just the visible ones, and
     * are set only by applyViewFilter.
     */
    var localCameraCount by mutableStateOf(0)
        private set

    var serverCameraCount by mutableStateOf(0)
        private set

    /**
     * Recordings state for the camera in zaznamyCameraId; while that id is null, nactiDen and
     * prehrajUsek do nothing.
     */
    var zaznamy by mutableStateOf(ZaznamyStav())
        private set

    var zaznamyCameraId by mutableStateOf<String?>(null)
        private set

    init {
        // The view mode stored on the server is read once at creation; a failed or null read keeps
        // the mode restored from SessionStore, and a different one replaces both the state and the
        // stored value.
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { api.getCameraViewMode() }
                .getOrNull()
                ?.let { remoteMode ->
                    if (remoteMode != cameraViewMode) {
                        cameraViewMode = remoteMode
                        sessionStore.cameraViewMode = storedMode(remoteMode)
                    }
                }
        }
    }

    /**
     * The order matters: the new mode is stored and applied before the API save, which runs in the
     * background and ignores failure. The selection is checked last, against the newly filtered
     * list, so a camera the new mode hides closes its detail.
     */
    fun changeCameraViewMode(mode: CameraViewMode) {
        if (mode == cameraViewMode) return
        cameraViewMode = mode
        sessionStore.cameraViewMode = storedMode(mode)
        applyViewFilter()
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { api.setCameraViewMode(mode) }
        }
        if (selectedCameraId != null && cameras.none { it.id == selectedCameraId }) {
            closeDetail()
        }
    }

    fun changeGridLivePreview(enabled: Boolean) {
        gridLivePreview = enabled
        sessionStore.camerasGridLivePreview = enabled
    }

    /**
     * The page resets to 0 because the slot count, and so the number of pages, changes with the
     * layout.
     */
    fun changeGridLayout(layout: CameraGridLayout) {
        if (layout == gridLayout) return
        gridLayout = layout
        gridPage = 0
        sessionStore.camerasGridLayout = layout.storageKey
    }

    /**
     * Clamps into range, e.g. with 3 pages a request for page 5 gives 2 and page -1 gives 0.
     */
    fun changeGridPage(page: Int) {
        val max = (gridPageCount - 1).coerceAtLeast(0)
        gridPage = page.coerceIn(0, max)
    }

    /**
     * Only lowers the page, for when a refiltered list has fewer pages than before; it never moves
     * the page forward.
     */
    private fun clampGridPage() {
        val max = (gridPageCount - 1).coerceAtLeast(0)
        if (gridPage > max) gridPage = max
    }

    fun loadCameras() {
        // Runs on the main scope so the state writes happen there, while loadCamerasWithFallback
        // blocks on network calls under Dispatchers.IO.
        viewModelScope.launch {
            isLoading = true
            errorMessage = null
            try {
                val result = withContext(Dispatchers.IO) {
                    loadCamerasWithFallback()
                }
                allCameras = result.cameras
                loadSource = result.source
                applyViewFilter()

                // An empty result is not an exception, so it gets its own message even though the
                // load succeeded.
                if (allCameras.isEmpty()) {
                    errorMessage = "Žádné kamery — zkontrolujte API nebo zálohní edge URL v nastavení."
                }
            } catch (ex: Exception) {
                handleError(ex, "Nepodařilo se načíst kamery", listError = true)
            } finally {
                isLoading = false
            }
        }
    }

    data class CameraLoadResult(
        val cameras: List<CameraSummary>,
        val source: CameraLoadSource,
    )

    /**
     * Tries three sources in turn: phone API, then core, then the fallback edge URL. A later tier
     * runs only while the list is empty or a remote or edge-direct camera still has no snapshot. A
     * tier replaces the whole list only when it returns cameras. Every call here swallows its own
     * failure, and source names the last tier that supplied cameras; only an expired session on
     * the phone API is thrown, and only when no tier supplied cameras.
     */
    internal fun loadCamerasWithFallback(): CameraLoadResult {
        /**
         * The failure is kept rather than dropped so that an Unauthorized error can still be
         * rethrown at the end.
         */
        val phoneResult = runCatching { api.listCameras() }
        val phoneCameras = phoneResult.getOrDefault(emptyList())
        var merged = enrichSnapshots(phoneCameras)
        var source = CameraLoadSource.API

        /**
         * Example: the phone API returns 5 cameras and one remote camera has no snapshot, so core
         * is tried; if core returns nothing, the 5 phone cameras stay.
         */
        val needsCore = merged.isEmpty() || remoteSnapshotsMissing(merged)
        if (needsCore) {
            // The sync result is ignored; it runs before core is listed so the core list can
            // include what it synced.
            runCatching { api.syncRemoteCameras() }
            val coreCameras = runCatching { api.listCamerasCore() }.getOrNull()
            if (!coreCameras.isNullOrEmpty()) {
                merged = enrichSnapshots(coreCameras)
                source = CameraLoadSource.CORE
            }
        }

        val needsEdge = merged.isEmpty() || remoteSnapshotsMissing(merged)
        if (needsEdge) {
            // A blank saved URL skips the edge tier completely.
            val fallbackUrl = sessionStore.fallbackEdgeUrl.trim()
            if (fallbackUrl.isNotEmpty()) {
                val edgeCameras = runCatching {
                    api.loadEdgeCameras(fallbackUrl, sessionStore.fallbackEdgeToken)
                }.getOrNull()
                if (!edgeCameras.isNullOrEmpty()) {
                    merged = enrichSnapshots(edgeCameras)
                    source = CameraLoadSource.EDGE
                }
            }
        }

        if (merged.isEmpty()) (phoneResult.exceptionOrNull() as? MobileApiException.Unauthorized)?.let { throw it }
        /**
         * distinctBy keeps the first camera for each id.
         */
        return CameraLoadResult(cameras = merged.distinctBy { it.id }, source = source)
    }

    /**
     * Snapshots are fetched in one batch call, for ordinary cameras only. Any camera still without
     * a snapshot, remote and edge-direct ones included, then gets its own fetch by resolved URL,
     * one after another. These calls block, so callers run this off the main thread. Any failed
     * fetch leaves that camera without a snapshot.
     */
    private fun enrichSnapshots(cameras: List<CameraSummary>): List<CameraSummary> {
        val apiCameras = cameras.filterNot { it.remote || it.edgeDirect }
        val snapshots = runCatching { api.getCameraSnapshots(apiCameras.map { it.id }) }
            .getOrDefault(emptyMap())

        return cameras.map { camera ->
            var updated = camera
            snapshots[updated.id]?.let { updated = updated.copy(snapshotBase64 = it) }
            // A blank snapshot from the batch counts as missing, so the URL fetch also runs for
            // it.
            if (updated.snapshotBase64.isNullOrBlank()) {
                val snapshotUrl = CameraMediaResolver.resolveSnapshotUrl(api.origin, updated)
                runCatching {
                    api.fetchSnapshotAsBase64(snapshotUrl, !updated.edgeDirect)
                }
                    .getOrNull()
                    ?.takeIf { it.isNotBlank() }
                    ?.let { updated = updated.copy(snapshotBase64 = it) }
            }
            updated
        }
    }

    /**
     * Returns the detail unchanged when it already has a snapshot. Otherwise it fills the detail's
     * null fields from the summary, where the detail's own values win and the flags are ORed, then
     * fetches the snapshot from the resolved URL. A failed or blank fetch returns the merged
     * detail without a snapshot.
     */
    private fun enrichDetailSnapshot(detail: CameraDetail, summary: CameraSummary?): CameraDetail {
        if (!detail.snapshotBase64.isNullOrBlank()) return detail
        val enriched = summary?.let {
            detail.copy(
                remote = detail.remote || it.remote,
                serverId = detail.serverId ?: it.serverId,
                remoteCameraId = detail.remoteCameraId ?: it.remoteCameraId,
                snapshotUrl = detail.snapshotUrl ?: it.snapshotUrl,
                mjpegUrl = detail.mjpegUrl ?: it.mjpegUrl,
                edgeDirect = detail.edgeDirect || it.edgeDirect,
            )
        } ?: detail
        val snapshotUrl = CameraMediaResolver.resolveSnapshotUrl(api.origin, enriched)
        val fromApi = runCatching {
            api.fetchSnapshotAsBase64(snapshotUrl, !enriched.edgeDirect)
        }.getOrNull()
        return if (!fromApi.isNullOrBlank()) enriched.copy(snapshotBase64 = fromApi) else enriched
    }

    /**
     * Used for edge-direct cameras, which skip api.getCamera, and as openCamera's fallback when
     * the detail load fails.
     */
    private fun buildDetailFromSummary(summary: CameraSummary): CameraDetail =
        CameraDetail(
            id = summary.id,
            name = summary.name,
            enabled = summary.enabled,
            status = summary.status,
            snapshotBase64 = summary.snapshotBase64,
            remote = summary.remote,
            serverId = summary.serverId,
            remoteCameraId = summary.remoteCameraId,
            snapshotUrl = summary.snapshotUrl,
            mjpegUrl = summary.mjpegUrl,
            edgeDirect = summary.edgeDirect,
        )

    /**
     * This decides whether the next tier runs; only remote or edge-direct cameras without a
     * snapshot count.
     */
    private fun remoteSnapshotsMissing(cameras: List<CameraSummary>): Boolean =
        cameras.any { (it.remote || it.edgeDirect) && it.snapshotBase64.isNullOrBlank() }

    /**
     * Lookup order is the visible list, then all cameras, then the open detail, and finally the
     * bare id when no camera object is known.
     */
    fun streamUrlFor(cameraId: String): String {
        val summary = cameras.firstOrNull { it.id == cameraId }
            ?: allCameras.firstOrNull { it.id == cameraId }
        if (summary != null) return api.cameraStreamUrl(summary)
        val detail = selectedDetail?.takeIf { it.id == cameraId }
        if (detail != null) return api.cameraStreamUrl(detail)
        return api.cameraStreamUrl(cameraId)
    }

    fun otevriZaznamy(cameraId: String) {
        zaznamyCameraId = cameraId
        // The headers are fetched again each time recordings open, and the old day, segments and
        // player are cleared.
        zaznamy = ZaznamyStav(nacita = true, hlavicky = api.hlavickyProPrehravac())
        viewModelScope.launch {
            try {
                // The month is the current one in the device's default time zone; Locale.US keeps
                // the digits ASCII.
                val mesic = SimpleDateFormat("yyyy-MM", Locale.US).format(Date())
                val dny = withContext(Dispatchers.IO) { api.loadDays(cameraId, mesic) }
                val serazeneDny = dny.sorted()
                zaznamy = zaznamy.copy(dny = serazeneDny, nacita = false)
                // After sorting, the last day is loaded straight away, so the screen opens on it;
                // with no days nothing more loads.
                serazeneDny.lastOrNull()?.let { nactiDen(it) }
            } catch (ex: Exception) {
                zaznamy = zaznamy.copy(
                    nacita = false,
                    chyba = ex.message ?: "Dny se nenačetly.",
                )
            }
        }
    }

    // The day load in flight; choosing another day cancels it, so only the chosen day's segments land.
    private var denJob: Job? = null

    fun nactiDen(datum: String) {
        // Captures the camera id before the launch, so a load that was started keeps querying that
        // camera.
        val cameraId = zaznamyCameraId ?: return
        // Old segments are cleared first so the previous day's segments never show under the new
        // date.
        zaznamy = zaznamy.copy(den = datum, nacita = true, chyba = null, useky = emptyList())
        denJob?.cancel()
        denJob = viewModelScope.launch {
            try {
                // Segments and motion load one after the other; if either fails, neither is stored
                // and only the error is set.
                val useky = withContext(Dispatchers.IO) { api.loadUseky(cameraId, datum) }
                val pohyby = withContext(Dispatchers.IO) { api.loadPohyb(cameraId, datum) }
                // Example: 4 segments and no motion entries sets pohybNeznamy true, but no
                // segments at all sets it false.
                val bezPohybu = pohyby.isEmpty() && useky.isNotEmpty()
                zaznamy = zaznamy.copy(useky = useky, pohyb = pohyby, pohybNeznamy = bezPohybu, nacita = false)
            } catch (ex: Exception) {
                // Cancellation comes from choosing another day, so it is rethrown rather than
                // shown as an error.
                if (ex is CancellationException) throw ex
                zaznamy = zaznamy.copy(
                    nacita = false,
                    chyba = ex.message ?: "Úseky se nenačetly.",
                )
            }
        }
    }

    /**
     * The label joins the segment's od and do_ values, and the headers are fetched again for each
     * segment played.
     */
    fun prehrajUsek(u: NvrUsek) {
        val cameraId = zaznamyCameraId ?: return
        zaznamy = zaznamy.copy(
            prehravaUrl = api.nvrMediaUrl(cameraId, u.klic),
            prehravaPopis = "${u.od} – ${u.do_}",
            hlavicky = api.hlavickyProPrehravac(),
        )
    }

    fun zavriPrehravac() {
        zaznamy = zaznamy.copy(prehravaUrl = null, prehravaPopis = null)
    }

    /**
     * Resets the recordings to defaults, so reopening starts from an empty state.
     */
    fun zavriZaznamy() {
        zaznamyCameraId = null
        zaznamy = ZaznamyStav()
    }

    // The detail load in flight; opening another camera cancels it.
    private var detailJob: Job? = null

    /**
     * State is cleared and the previous load cancelled before the launch, so a previous camera's
     * detail is never shown under the new id.
     */
    fun openCamera(cameraId: String) {
        selectedCameraId = cameraId
        selectedDetail = null
        observations = emptyList()
        detailErrorMessage = null
        detailJob?.cancel()
        detailJob = viewModelScope.launch {
            isLoadingDetail = true
            try {
                // allCameras is searched first, so a camera hidden by the view mode still supplies
                // its summary.
                val summary = allCameras.find { it.id == cameraId } ?: cameras.find { it.id == cameraId }
                val detail = if (summary != null && summary.edgeDirect) {
                    buildDetailFromSummary(summary)
                } else {
                    withContext(Dispatchers.IO) { api.getCamera(cameraId) }
                }
                selectedDetail = withContext(Dispatchers.IO) { enrichDetailSnapshot(detail, summary) }
                // Observations load after the detail is set; if they fail, the catch below
                // replaces the detail with one built from the summary, and the observations stay
                // empty.
                observations = withContext(Dispatchers.IO) { api.getCameraObservations(cameraId) }
            } catch (ex: Exception) {
                // Cancellation means another camera was opened, so no fallback detail or error is
                // written for this id.
                if (ex is CancellationException) throw ex
                val summary = allCameras.find { it.id == cameraId } ?: cameras.find { it.id == cameraId }
                // With a known summary a failure still shows a detail built from it, and no error
                // message is set.
                if (summary != null) {
                    selectedDetail = withContext(Dispatchers.IO) { enrichDetailSnapshot(buildDetailFromSummary(summary), summary) }
                } else {
                    handleError(ex, "Detail kamery selhal", listError = false)
                }
            } finally {
                // A cancelled load leaves the flag to the load that replaced it.
                if (isActive) isLoadingDetail = false
            }
        }
    }

    /**
     * Unlike openCamera, this keeps the current detail and observations on screen during the
     * reload. It has no summary fallback, so any failure shows detailErrorMessage. It is not
     * tracked in detailJob.
     */
    fun refreshDetail() {
        val cameraId = selectedCameraId ?: return
        viewModelScope.launch {
            isLoadingDetail = true
            detailErrorMessage = null
            try {
                val summary = allCameras.find { it.id == cameraId } ?: cameras.find { it.id == cameraId }
                val detail = if (summary != null && summary.edgeDirect) {
                    buildDetailFromSummary(summary)
                } else {
                    withContext(Dispatchers.IO) { api.getCamera(cameraId) }
                }
                selectedDetail = withContext(Dispatchers.IO) { enrichDetailSnapshot(detail, summary) }
                observations = withContext(Dispatchers.IO) { api.getCameraObservations(cameraId) }
            } catch (ex: Exception) {
                handleError(ex, "Obnovení detailu selhalo", listError = false)
            } finally {
                isLoadingDetail = false
            }
        }
    }

    /**
     * Clears only the selection state; the loading flag is left to the load that set it.
     */
    fun closeDetail() {
        selectedCameraId = null
        selectedDetail = null
        observations = emptyList()
        detailErrorMessage = null
    }

    companion object {
        fun factory(
            api: MobileApi,
            sessionStore: SessionStore,
            onUnauthorized: () -> Unit,
        ): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                // The cast is unchecked because this factory builds CamerasViewModel whatever
                // class is requested.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    CamerasViewModel(api, sessionStore, onUnauthorized) as T
            }
    }

    private fun applyViewFilter() {
        localCameraCount = allCameras.count { it.matchesViewMode(CameraViewMode.LOCAL) }
        serverCameraCount = allCameras.count { it.matchesViewMode(CameraViewMode.SERVER) }
        val activeCount = if (cameraViewMode == CameraViewMode.LOCAL) localCameraCount else serverCameraCount
        val otherCount = if (cameraViewMode == CameraViewMode.LOCAL) serverCameraCount else localCameraCount
        // Switches to the other mode when the current one has no cameras but the other has some,
        // e.g. LOCAL with 0 local and 3 server cameras becomes SERVER, and the switch is saved.
        // When both counts are 0 the mode stays.
        if (activeCount == 0 && otherCount > 0) {
            cameraViewMode = if (cameraViewMode == CameraViewMode.LOCAL) CameraViewMode.SERVER else CameraViewMode.LOCAL
            sessionStore.cameraViewMode = storedMode(cameraViewMode)
        }
        cameras = allCameras.filter { it.matchesViewMode(cameraViewMode) }.distinctBy { it.id }
        // The page is clamped after filtering because the visible list, and so the page count, may
        // have shrunk.
        clampGridPage()
    }

    /**
     * These strings are what SessionStore keeps and what CameraViewMode.fromStored reads back at
     * creation.
     */
    private fun storedMode(mode: CameraViewMode): String = when (mode) {
        CameraViewMode.LOCAL -> "local"
        CameraViewMode.SERVER -> "server"
    }

    private fun handleError(ex: Exception, fallback: String, listError: Boolean) {
        when (ex) {
            is MobileApiException.Unauthorized -> {
                onUnauthorized()
                // For Unauthorized, the exception's own message is shown as is, with no fallback
                // text.
                if (listError) errorMessage = ex.message else detailErrorMessage = ex.message
            }
            else -> {
                // Other failures with a null or blank message show the given fallback text.
                val message = ex.message?.takeIf { it.isNotBlank() } ?: fallback
                if (listError) errorMessage = message else detailErrorMessage = message
            }
        }
    }
}
