package com.cyrora

import androidx.work.testing.WorkManagerTestInitHelper

/**
 * Robolectric creates this in place of App (the Test prefix): WorkManager then runs the app's
 * work in the thread that enqueues it, and constraints wait for the test's TestDriver.
 */
class TestApp : App() {
    override fun onCreate() {
        // Before super.onCreate, which enqueues work on WorkManager.
        WorkManagerTestInitHelper.initializeTestWorkManager(this)
        super.onCreate()
    }
}
