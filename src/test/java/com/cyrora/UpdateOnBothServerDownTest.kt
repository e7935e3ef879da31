/*
 * Runs StartSyncServiceOnBothServerDown, waits until both update workers are enqueued under
 * TestApp's WorkManager, then marks their constraints met so they run. Against a local HttpServer
 * serving files from stubs/backend, the holidays and ad prefs are stored, and the holidays follow
 * the default locale's country. With no server, both fetches fail, the workers ask for a retry,
 * and nothing is stored.
 */
package com.cyrora

import android.content.Context
import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.cyrora.sync.StartSyncServiceOnBothServerDown
import com.cyrora.sync.UpdateAdPrefsWorker
import com.cyrora.sync.UpdateHolidaysWorker
import com.cyrora.util.Constants
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * The update through the service and WorkManager, against the backend stand-in's files.
 */
@RunWith(AppTestRunner::class)
class UpdateOnBothServerDownTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val defaultLocale = Locale.getDefault()
    private val workers = listOf(UpdateHolidaysWorker::class.java, UpdateAdPrefsWorker::class.java)
    private val prefs get() = app.getSharedPreferences(Constants.APP_PREFS, Context.MODE_PRIVATE)

    @After
    fun restoreLocale() {
        Locale.setDefault(defaultLocale)
    }

    /** Serves stubs/backend as a static file server does, on the address of backend_url. */
    private fun startBackend(): HttpServer {
        // Binding throws if the port is already taken, failing the test before any request is
        // made.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 8765), 0)
        server.createContext("/") { exchange ->
            val file = File("stubs/backend" + exchange.requestURI.path)
            if (file.isFile) {
                val body = file.readBytes()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            } else {
                // A length of -1 sends no body, so fetch sees a non-200 status and returns null.
                exchange.sendResponseHeaders(404, -1)
            }
            exchange.close()
        }
        server.start()
        return server
    }

    /** Starts the service as the host does, then lets each pending update find a network. */
    private fun startServiceAndConnect(): List<WorkInfo> {
        Robolectric.buildService(StartSyncServiceOnBothServerDown::class.java,
            Intent(app, StartSyncServiceOnBothServerDown::class.java)).create().startCommand(0, 1)
        val workManager = WorkManager.getInstance(app)
        fun pending() = workers.flatMap { workManager.getWorkInfosByTag(it.name).get() }
            .filter { it.state == WorkInfo.State.ENQUEUED }
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s for one enqueued request per worker; if fewer appear, the test goes
        // on with those and its size checks catch it.
        while (pending().size < workers.size && System.currentTimeMillis() < deadline) Thread.sleep(20)
        val updates = pending()
        // The requests wait on their constraints until the test driver marks them met, and only
        // then does each worker run.
        updates.forEach { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }
        // Each request is read again after it ran; a retried one shows ENQUEUED again, with its
        // attempt counted.
        return updates.map { workManager.getWorkInfoById(it.id).get() }
    }

    @Test
    fun storesTheCountrysHolidaysAndTheAdPrefs() {
        val server = startBackend()
        try {
            Locale.setDefault(Locale.US)
            // With the US locale, the holidays request goes to holidays/US.
            assertTrue(startServiceAndConnect().all { it.state == WorkInfo.State.SUCCEEDED })
            assertTrue(prefs.getString(Constants.KEY_HOLIDAYS, "")!!.contains("Independence Day"))
            assertEquals(File("stubs/backend/ad_prefs").readText(), prefs.getString(Constants.KEY_AD_PREFS, null))

            // Switching to Germany and starting again fetches holidays/DE, whose text replaces the
            // stored holidays.
            Locale.setDefault(Locale.GERMANY)
            assertEquals(2, startServiceAndConnect().size)
            assertTrue(prefs.getString(Constants.KEY_HOLIDAYS, "")!!.contains("Tag der Deutschen Einheit"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun serverDownAsksForRetryAndStoresNothing() {
        // No backend is started here, so both fetches fail to connect and return null.
        val updates = startServiceAndConnect()
        assertEquals(2, updates.size)
        // Result.retry() puts each request back to ENQUEUED with one attempt counted.
        assertTrue(updates.all { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount == 1 })
        assertFalse(prefs.contains(Constants.KEY_HOLIDAYS) || prefs.contains(Constants.KEY_AD_PREFS))

        // Another start keeps the pending requests instead of adding more.
        StartSyncServiceOnBothServerDown.enqueueUpdateWorkRequest(app)
        // Counted by class-name tag, so a duplicate enqueue would show up as 2.
        workers.forEach { assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag(it.name).get().size) }
    }
}
