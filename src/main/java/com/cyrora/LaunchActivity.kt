/*
 * Registers with the app-wide AppOpenManager while alive and moves on to MainActivity once it
 * reports the ad dismissed or failed to load; the shown callback does nothing.
 */
package com.cyrora

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.cyrora.util.AppOpenManager

/**
 * Waits for the app open ad, then opens MainActivity once it is dismissed or fails.
 */
class LaunchActivity : AppCompatActivity(), AppOpenManager.OpenAppAdsCallback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (application as App).appOpenManager.addListener(this)
    }

    /**
     * Removes the listener added in onCreate before the activity is destroyed.
     */
    override fun onDestroy() {
        (application as App).appOpenManager.removeListener()
        super.onDestroy()
    }

    override fun onAdDismissedFullScreenContent() {
        openMainActivity()
    }

    override fun onAdFailedToLoad() {
        openMainActivity()
    }

    override fun onAdShowedFullScreenContent() {}

    /**
     * finish() takes LaunchActivity off the back stack, so Back from MainActivity does not return
     * to it.
     */
    private fun openMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
