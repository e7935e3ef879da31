package com.cyrora

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.threeten.bp.LocalDate

/**
 * Shows the date given as "selectedDate" (LocalDate.toString()), or today without one.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        showSelectedDate(intent)
    }

    // Notifications reuse the activity on top (SINGLE_TOP), so their date arrives here.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the date shown, rather than the first intent.
        setIntent(intent)
        showSelectedDate(intent)
    }

    private fun showSelectedDate(intent: Intent?) {
        // Expects ISO text such as "2027-03-05"; other text makes LocalDate.parse throw, and a
        // missing extra gives today.
        val date = intent?.getStringExtra("selectedDate")?.let { LocalDate.parse(it) } ?: LocalDate.now()
        // With no dateTV in the layout, nothing is set.
        findViewById<TextView>(R.id.dateTV)?.text = date.toString()
    }
}
