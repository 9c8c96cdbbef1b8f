package cz.pelvimex.ai.home

import android.os.Handler
import android.os.Looper
import androidx.compose.ui.platform.AndroidUiDispatcher
import cz.pelvimex.ai.testing.AppTest
import kotlin.coroutines.ContinuationInterceptor
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * AppTest that first wakes Compose's main dispatcher. AndroidUiDispatcher.Main lives for the whole
 * JVM and runs its queue from a message it posts to the main looper; when a test ends while that
 * message waits, Robolectric's looper reset drops it and the dispatcher stays "scheduled" for good:
 * Compose then never applies a state change again, and every later test waits for an idle Compose
 * that never comes. Posting its dispatch once more before each test (outside the Compose rule, which
 * waits for idle first) revives it; when nothing was stuck the extra dispatch finds an empty queue.
 */
abstract class ShellTest : AppTest() {
    @get:Rule(order = -2)
    val composeDispatcherAwake = object : ExternalResource() {
        override fun before() {
            val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] ?: return
            fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.get(dispatcher)
            (field("handler") as Handler).post(field("dispatchCallback") as Runnable)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
