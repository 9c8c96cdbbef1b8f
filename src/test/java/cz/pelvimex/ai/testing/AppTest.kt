package cz.pelvimex.ai.testing

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import cz.pelvimex.ai.MainActivity
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.api.parseCapabilities
import cz.pelvimex.ai.data.auth.SessionStore
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stub.server.StubServer

/** The stand-in server on the port that hiro.origin names; AppTest starts a fresh one per test. */
object StandIn {
    private val port get() = System.getProperty("hiro.origin").substringAfterLast(':').toInt()
    private var current: StubServer? = null

    val server: StubServer get() = current ?: restart()

    /** Replaces the running stand-in with a newly seeded one, so tests don't see each other's state. */
    @Synchronized
    fun restart(): StubServer {
        current?.stop()
        return StubServer().start(port).also { current = it }
    }
}

/**
 * Base of the tests that run the app: MainActivity under Robolectric against the stand-in server,
 * with WorkManager initialised as Android's startup would.
 */
@RunWith(HiroTestRunner::class)
abstract class AppTest {
    /**
     * Compose's effects (LaunchedEffect, rememberCoroutineScope) run on a standard test dispatcher:
     * a coroutine that comes back from its IO work waits for the main thread, as on a device,
     * instead of resuming, and recomposing, on the IO thread. [dueEffects] runs it there.
     */
    private val effects = StandardTestDispatcher()

    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(effects)

    /**
     * Whenever Compose waits for idle (Espresso idles the main looper then), the effects that are
     * due run, as the main thread would run them on a device; their delays keep to Compose's clock.
     */
    private val dueEffects = object : IdlingResource {
        override fun getName() = "Compose effects due now"

        override fun isIdleNow(): Boolean {
            effects.scheduler.runCurrent()
            return true
        }

        override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
    }

    /**
     * Wakes Compose's main dispatcher before each test. AndroidUiDispatcher.Main lives for the whole
     * JVM and runs its queue from a message it posts to the main looper; when a test ends while that
     * message waits, Robolectric's looper reset drops it and the dispatcher stays "scheduled" for
     * good: global snapshot writes are then never applied and Compose never gets idle. Posting its
     * dispatch once more (outside the Compose rule, which waits for idle first) revives it; when
     * nothing was stuck the extra dispatch finds an empty queue.
     */
    @get:Rule(order = -2)
    val composeDispatcherAwake = object : ExternalResource() {
        override fun before() {
            val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] ?: return
            fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.get(dispatcher)
            (field("handler") as Handler).post(field("dispatchCallback") as Runnable)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    protected val context: Context get() = ApplicationProvider.getApplicationContext()
    protected val server: StubServer get() = StandIn.server
    protected var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun startEnvironment() {
        IdlingRegistry.getInstance().register(dueEffects)
        StandIn.restart()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
    }

    @After
    fun stopEnvironment() {
        IdlingRegistry.getInstance().unregister(dueEffects)
        // The activity is finished rather than closed: ActivityScenario.close() waits forever for
        // an activity that finished itself, and a live one keeps Compose busy in the next test.
        scenario?.let { s -> runCatching { s.onActivity { it.finish() } } }
        shadowOf(Looper.getMainLooper()).idle()
        // WorkManager's singletons outlive Robolectric's per-test Application.
        for (field in listOf("sDelegatedInstance", "sDefaultInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
    }

    /** Stores a session for a seed user, as a login does. */
    fun signIn(username: String = "admin"): SessionStore {
        val user = requireNotNull(server.userByName(username))
        return SessionStore(context).apply {
            apiOrigin = server.origin
            sessionToken = server.newToken(user)
            this.username = username
            capabilities = parseCapabilities(user.json.optJSONObject("capabilities"))
        }
    }

    /** A signed-in client of the stand-in, as another device of [username]. */
    fun apiFor(username: String = "admin"): MobileApi {
        val token = server.newToken(requireNotNull(server.userByName(username)))
        return MobileApi(server.origin) { token }
    }

    /** Launches MainActivity, with a hiroai:// link as its data when given. */
    fun launch(link: String? = null): ActivityScenario<MainActivity> {
        val intent = Intent(context, MainActivity::class.java)
        if (link != null) {
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(link)
        }
        return ActivityScenario.launch<MainActivity>(intent).also { scenario = it }
    }

    fun waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 30_000): SemanticsNodeInteraction {
        try {
            waitFor(timeoutMs) {
                compose.onAllNodes(hasText(text, substring = substring), useUnmergedTree = true)
                    .fetchSemanticsNodes().isNotEmpty()
            }
        } catch (e: ComposeTimeoutException) {
            throw AssertionError("\"$text\" not shown; on screen: ${screenTexts()}", e)
        }
        return compose.onAllNodes(hasText(text, substring = substring), useUnmergedTree = true).onFirst()
    }

    /** Waits until [condition] holds; work other threads hand the main thread runs meanwhile, as on a device. */
    fun waitFor(timeoutMs: Long, condition: () -> Boolean) = compose.waitUntil(timeoutMs) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /** Runs [block] with the stand-in stopped, restarting it on the same port afterwards. */
    fun <T> serverDown(block: () -> T): T {
        val port = server.port
        server.stop()
        try {
            return block()
        } finally {
            server.start(port)
        }
    }

    /**
     * Waits up to 10 s until [condition] holds, running the main looper, where view model
     * coroutines resume; for a view model driven without a screen: [waitFor] with no screen up
     * leaves the next test's screen never idle.
     */
    fun waitOnMain(condition: () -> Boolean) {
        val end = System.nanoTime() + 10_000_000_000L
        while (!condition()) {
            check(System.nanoTime() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** The texts on screen, fields' contents and [content descriptions] included. */
    fun screenTexts(): List<String> =
        compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes().mapNotNull { node ->
            val c = node.config
            (c.getOrNull(SemanticsProperties.EditableText)?.text
                ?: c.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
                ?: c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "[$it]" })
                ?.takeIf { it.isNotBlank() }
        }

    fun clickText(text: String, substring: Boolean = false) {
        val node = waitForText(text, substring)
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }
}
