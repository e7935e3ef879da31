/*
 * Checks that with no active network LaunchActivity finishes at once and starts MainActivity, so
 * the app does not wait on an ad.
 */
package com.cyrora

import android.content.Context
import android.net.ConnectivityManager
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Its own class, since the process lifecycle starts once per run.
 */
@RunWith(AppTestRunner::class)
class AdGateOfflineTest {
    @Test
    fun withoutNetworkTheGateFailsAndTheAppGoesOn() {
        val app = RuntimeEnvironment.getApplication() as App
        val connectivityManager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Must happen before buildActivity, because setup runs onCreate, which adds the listener.
        shadowOf(connectivityManager).setActiveNetworkInfo(null)

        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()

        assertTrue(launch.isFinishing)
        // nextStartedActivity is null when nothing was started, so that case fails with an
        // exception rather than a mismatch.
        assertEquals(MainActivity::class.java.name, shadowOf(launch).nextStartedActivity.component?.className)
    }
}
