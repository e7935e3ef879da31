package com.cyrora

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.LocalDate

/**
 * The start the launcher makes; run alone, it prints the screen the app ends on.
 */
@RunWith(AppTestRunner::class)
class AppStartTest {
    @Test
    fun launchOpensMainActivityOnTodayAfterTheAdGate() {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()

        // The ad unit id is empty, so the gate reports no ad and the app moves on.
        assertTrue(launch.isFinishing)
        val next = shadowOf(launch).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)

        // The intent LaunchActivity started is reused as is; it carries no date, so today is
        // shown.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val shown = main.findViewById<TextView>(R.id.dateTV).text.toString()
        // Printed for whoever reads the run; the assert below is the check.
        println("Screen: ${main.javaClass.simpleName} shows \"$shown\"")
        assertEquals(LocalDate.now().toString(), shown)
    }
}
