package dev.cpc.daikin

import android.app.Application
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import dev.cpc.daikin.auth.AuthManager
import dev.cpc.daikin.data.DocIndex
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import standin.FirebaseStandIn

/** Runs each test against a fresh server stand-in, an empty index and a test WorkManager. */
abstract class AppTest {
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    protected val server: FirebaseStandIn get() = FirebaseStandIn.shared

    @Before
    fun resetApp() {
        server.reset()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        DocIndex.replaceAll(app, emptyList())
        // FileProvider keeps each authority's roots for the process; every test has new app folders.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    /** Signs in with the stand-in's account. */
    protected fun signIn() = runBlocking { AuthManager.signIn(app, "operator@cpc.example", "line7-shift-b") }

    /** Lets the main looper and background work run until [done] holds. */
    protected fun waitUntil(what: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        assertTrue("timed out waiting for $what", done())
    }
}
