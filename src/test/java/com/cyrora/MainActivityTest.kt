/*
 * Checks that MainActivity shows the selectedDate extra, both from its starting intent and from
 * one delivered later to the running activity.
 */
package com.cyrora

import android.content.Intent
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AppTestRunner::class)
class MainActivityTest {
    @Test
    fun showsTheSelectedDateWhenStartedAndWhenBroughtBack() {
        val app = RuntimeEnvironment.getApplication() as App
        val controller = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("selectedDate", "2027-03-05")).setup()
        val dateView = controller.get().findViewById<TextView>(R.id.dateTV)
        assertEquals("2027-03-05", dateView.text.toString())

        // newIntent goes through onNewIntent, so the same view must switch to the new date without
        // the activity being recreated.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("selectedDate", "2027-04-01"))
        assertEquals("2027-04-01", dateView.text.toString())
    }
}
