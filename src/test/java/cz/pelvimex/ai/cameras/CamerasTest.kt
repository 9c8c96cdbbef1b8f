package cz.pelvimex.ai.cameras

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.VideoView
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewModelScope
import cz.pelvimex.ai.data.api.CameraLoadSource
import cz.pelvimex.ai.data.api.CameraViewMode
import cz.pelvimex.ai.data.device.DeviceSession
import cz.pelvimex.ai.testing.AppTest
import cz.pelvimex.ai.ui.cameras.CamerasViewModel
import cz.pelvimex.ai.ui.cameras.MjpegStreamPlayer
import java.net.InetAddress
import java.net.ServerSocket
import java.time.LocalDate
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

// Tall enough for the whole list layout of the seed's cameras.
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class CamerasTest : AppTest() {

    private fun count(matcher: androidx.compose.ui.test.SemanticsMatcher) =
        compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().size

    private fun waitGone(text: String) = compose.waitUntil(10_000) { count(hasText(text)) == 0 }

    /** Job 32: the wall with snapshots, the view mode the server records, grid pages, full screen. */
    @Test
    fun wallShowsSnapshotsAndSwitchesModeLayoutPageAndFullScreen() {
        // jana's view mode is her own on the server, so this test does not move admin's.
        signIn("jana")
        val jana = apiFor("jana")
        try {
            launch("hiroai://cameras")
            waitForText("Lokální (5)")
            for (name in listOf("Vchod", "Zahrada", "Garáž", "Obývák", "Dílna")) {
                waitForText(name)
                assertEquals("snapshot of $name", 1, count(hasContentDescription(name)))
            }
            assertEquals(0, count(hasContentDescription("bez snímku", substring = true)))

            clickText("Serverové (1)")
            waitForText("Chata brána")
            // The remote camera's snapshot came through the server's proxy.
            assertEquals(1, count(hasContentDescription("Chata brána")))
            compose.waitUntil(10_000) { runCatching { jana.getCameraViewMode() }.getOrNull() == CameraViewMode.SERVER }
            clickText("Lokální (5)")
            compose.waitUntil(10_000) { runCatching { jana.getCameraViewMode() }.getOrNull() == CameraViewMode.LOCAL }

            clickText("2×2")
            waitForText("Strana 1 / 2")
            clickText("Další")
            waitForText("Strana 2 / 2")
            waitForText("Dílna")
            assertEquals(0, count(hasText("Vchod")))

            compose.onNodeWithContentDescription("Celá obrazovka").performClick()
            waitGone("Strana 2 / 2")
            assertTrue(DeviceSession.camerasWallFullscreen.value)
            waitForText("Dílna")
            compose.onNodeWithContentDescription("Zpět").performClick()
            waitForText("Strana 2 / 2")
        } finally {
            runCatching { jana.setCameraViewMode(CameraViewMode.LOCAL) }
        }
    }

    /** Jobs 32 and 33: detail with snapshot and observations, then days, segments, motion, playback. */
    @Test
    fun detailAndRecordingsHandSegmentToPlayer() {
        val store = signIn()
        val scenario = launch("hiroai://cameras")
        clickText("Vchod")
        waitForText("Osoba u vchodových dveří")
        waitForText("Auto na příjezdové cestě")
        assertEquals(1, count(hasContentDescription("Snímek Vchod")))
        // The live stream: a frame of the server's MJPEG reaches the player's view.
        clickText("Živý přenos")
        compose.waitUntil(10_000) {
            var frame = false
            scenario.onActivity { frame = findView(it.window.decorView, ImageView::class.java)?.drawable != null }
            frame
        }

        clickText("Záznamy")
        val today = LocalDate.now().toString()
        waitForText(today.takeLast(5).replace("-", "."))
        waitForText("08:00:00 – 08:15:00")
        // Only the segment that overlaps the motion span is marked.
        waitForText("12:30:00 – 12:45:00  •  pohyb")
        assertEquals(0, count(hasText("08:00:00 – 08:15:00  •  pohyb")))

        clickText("12:30:00 – 12:45:00", substring = true)
        waitForText("zavřít přehrávač")
        var video: VideoView? = null
        compose.waitUntil(5_000) {
            scenario.onActivity { video = findView(it.window.decorView, VideoView::class.java) }
            video != null
        }
        val uri = VideoView::class.java.getDeclaredField("mUri").apply { isAccessible = true }.get(video) as Uri
        @Suppress("UNCHECKED_CAST")
        val headers = VideoView::class.java.getDeclaredField("mHeaders").apply { isAccessible = true }.get(video) as Map<String, String>
        assertEquals(apiFor().nvrMediaUrl("cam-vchod", "$today/12:30:00"), uri.toString())
        assertEquals("Bearer ${store.sessionToken}", headers["Authorization"])
        // The server serves that recording to exactly these headers.
        val body = okhttp3.OkHttpClient().newCall(
            okhttp3.Request.Builder().url(uri.toString()).apply { headers.forEach { (k, v) -> header(k, v) } }.build(),
        ).execute().use { it.code to it.body?.string() }
        assertEquals(200 to "stand-in recording $today/12:30:00", body)

        // Another segment while the player is open goes to the player.
        val other = apiFor().nvrMediaUrl("cam-vchod", "$today/08:00:00")
        clickText("08:00:00 – 08:15:00", substring = true)
        compose.waitUntil(5_000) {
            scenario.onActivity { video = findView(it.window.decorView, VideoView::class.java) }
            VideoView::class.java.getDeclaredField("mUri").apply { isAccessible = true }.get(video)?.toString() == other
        }
    }

    /** An expired session on the camera list asks for a login instead of reporting no cameras. */
    @Test
    fun expiredSessionOnTheListCallsForLogin() {
        val store = signIn().apply { sessionToken = "neplatny" }
        var loggedOut = false
        val vm = CamerasViewModel(cz.pelvimex.ai.data.api.MobileApi(store.apiOrigin) { store.sessionToken }, store) { loggedOut = true }
        vm.loadCameras()
        waitOnMain { loggedOut }
    }

    /** Stopping the live player closes its connection while the camera keeps sending. */
    @Test
    fun stoppedPlayerClosesItsStream() {
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { camera ->
            val player = MjpegStreamPlayer("http://127.0.0.1:${camera.localPort}/", null)
            player.start()
            camera.accept().use { stream ->
                val out = stream.getOutputStream()
                out.write("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n\r\n".toByteArray())
                player.stop()
                // Writing fails once the player has closed its end.
                waitOnMain { runCatching { out.write("--frame\r\n\r\n\r\n".toByteArray()); out.flush() }.isFailure }
            }
        }
    }

    /** A slower load for the camera or day chosen before leaves the one chosen last on screen. */
    @Test
    fun slowerEarlierLoadsGiveWayToTheLastChoice() {
        val store = signIn()
        val vm = CamerasViewModel(cz.pelvimex.ai.data.api.MobileApi(store.apiOrigin) { store.sessionToken }, store) {}
        val today = LocalDate.now().toString()
        val yesterday = LocalDate.now().minusDays(1).toString()
        val release = CountDownLatch(1)
        val held = AtomicInteger()
        server.beforeAnswer = {
            if (it == "GET /mobile/cameras/cam-vchod" || it.contains("/segments?date=$yesterday")) {
                held.incrementAndGet()
                release.await(30, TimeUnit.SECONDS)
            }
        }
        vm.openCamera("cam-vchod")
        vm.otevriZaznamy("cam-vchod")
        waitOnMain { vm.zaznamy.den == today && !vm.zaznamy.nacita }
        vm.nactiDen(yesterday)
        waitOnMain { held.get() == 2 }
        vm.openCamera("cam-zahrada")
        vm.nactiDen(today)
        waitOnMain { vm.observations.isNotEmpty() && !vm.zaznamy.nacita }

        release.countDown()
        waitOnMain { vm.viewModelScope.coroutineContext.job.children.all { it.isCompleted } }
        assertEquals("cam-zahrada", vm.selectedDetail?.id)
        assertEquals(listOf("obs-3"), vm.observations.map { it.id })
        assertTrue(vm.zaznamy.useky.isNotEmpty() && vm.zaznamy.useky.all { it.klic.startsWith(today) })
    }

    /**
     * With the phone and core APIs refusing, the list comes from the fallback edge server: without
     * the session token, with edge URLs that serve, and the empty local mode gives way to server.
     */
    @Test
    fun edgeFallbackServesWhenServerRefusesAndSwitchesToServerMode() {
        val store = signIn().apply {
            sessionToken = "neplatny"
            cameraViewMode = "local"
            fallbackEdgeUrl = "${server.origin}/edge"
            fallbackEdgeToken = "edge-klic"
        }
        val api = cz.pelvimex.ai.data.api.MobileApi(store.apiOrigin) { store.sessionToken }
        val logBefore = server.log.size
        val vm = CamerasViewModel(api, store) {}
        vm.loadCameras()
        waitOnMain { !vm.isLoading && vm.cameras.isNotEmpty() }

        val cam = vm.cameras.single()
        assertEquals("edge:dvur", cam.id)
        assertEquals(CameraLoadSource.EDGE, vm.loadSource)
        assertTrue(!cam.snapshotBase64.isNullOrBlank())
        assertEquals(CameraViewMode.SERVER, vm.cameraViewMode)
        assertEquals("server", store.cameraViewMode)
        val stream = vm.streamUrlFor(cam.id)
        assertEquals("${server.origin}/edge/mjpeg/dvur?token=edge-klic", stream)
        val type = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(stream).build()).execute()
            .use { it.code to it.header("Content-Type") }
        assertEquals(200 to "multipart/x-mixed-replace; boundary=frame", type)
        assertTrue(server.log.toList().drop(logBefore).none { it.startsWith("PUT /mobile/cameras/view-mode") })
    }

    private fun <T : View> findView(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findView(view.getChildAt(it), type) }
        else -> null
    }
}
