/*
 * Opens BiWeeklySelectorDialog over a fresh MainActivity in the French locale and checks the rows'
 * day names, which days start ticked, how taps change the ticks, and what OK and Cancel hand back.
 * The listener counts its calls and keeps the last pair, so a test can tell a null answer from no
 * answer at all.
 */
package com.cyrora

import android.os.Looper
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.cyrora.dialog.BiWeeklySelectorDialog
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.DayOfWeek
import org.threeten.bp.DayOfWeek.FRIDAY
import org.threeten.bp.DayOfWeek.MONDAY
import org.threeten.bp.DayOfWeek.SUNDAY
import org.threeten.bp.DayOfWeek.THURSDAY
import org.threeten.bp.DayOfWeek.TUESDAY
import org.threeten.bp.DayOfWeek.WEDNESDAY

/**
 * The two-weekday picker over the app's activity.
 */
@RunWith(AppTestRunner::class)
class BiWeeklySelectorDialogTest {
    /**
     * Read when the instance is made, before setLocale changes it, so restoreLocale puts back the
     * original.
     */
    private val defaultLocale = Locale.getDefault()
    private var selected: Pair<DayOfWeek, DayOfWeek>? = null
    private var calls = 0
    private lateinit var dialog: BiWeeklySelectorDialog

    @Before
    fun setLocale() {
        // French names make the expected labels the same on any host.
        Locale.setDefault(Locale.FRANCE)
    }

    @After
    fun restoreLocale() {
        Locale.setDefault(defaultLocale)
    }

    /** Opens the picker over MainActivity and returns its rows, Monday first. */
    private fun open(pair: Pair<DayOfWeek, DayOfWeek>?): List<CheckBox> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dialog = BiWeeklySelectorDialog.getInstance(pair, object : BiWeeklySelectorDialog.OnClickListener {
            override fun onSelect(dayPair: Pair<DayOfWeek, DayOfWeek>?) {
                calls++
                selected = dayPair
            }
        })
        dialog.show(activity.supportFragmentManager, "biWeekly")
        // Idling lets the fragment transaction commit and the RecyclerView lay out its rows before
        // they are looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val list = dialog.requireDialog().findViewById<RecyclerView>(R.id.recycler_view)
        // All seven rows must be laid out, since a missing holder makes !! throw.
        return (0 until 7).map { list.findViewHolderForAdapterPosition(it)!!.itemView as CheckBox }
    }

    private fun press(button: Int) {
        dialog.requireDialog().findViewById<android.view.View>(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun showsTheWeekWithThePairTickedAndHandsItBackOnOk() {
        val rows = open(Pair(TUESDAY, FRIDAY))
        assertEquals(listOf("Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi", "Samedi", "Dimanche"), rows.map { it.text.toString() })
        // Indices 1 and 4 are Tuesday and Friday in a Monday-first list.
        assertEquals(listOf(1, 4), rows.indices.filter { rows[it].isChecked })

        press(R.id.btnOK)
        assertEquals(Pair(TUESDAY, FRIDAY), selected)
        // A null dialog shows that OK dismissed the fragment.
        assertNull(dialog.dialog)
    }

    @Test
    fun keepsAtMostTwoTicksInWeekOrder() {
        var rows = open(Pair(TUESDAY, FRIDAY))
        // With Tuesday and Friday already ticked, a third tick is refused, so Monday stays off.
        rows[0].performClick()
        assertFalse(rows[0].isChecked)
        // Unticking Tuesday frees a slot for Sunday, and the answer lists Friday before Sunday.
        rows[1].performClick()
        rows[6].performClick()
        press(R.id.btnOK)
        assertEquals(Pair(FRIDAY, SUNDAY), selected)

        rows = open(null)
        // Thursday is ticked before Monday, yet the pair comes back in week order.
        rows[3].performClick()
        rows[0].performClick()
        press(R.id.btnOK)
        assertEquals(Pair(MONDAY, THURSDAY), selected)

        rows = open(null)
        // A single tick is handed back as the same day twice.
        rows[2].performClick()
        press(R.id.btnOK)
        assertEquals(Pair(WEDNESDAY, WEDNESDAY), selected)

        open(null)
        // No tick gives null, and the four OKs made exactly four calls.
        press(R.id.btnOK)
        assertNull(selected)
        assertEquals(4, calls)
    }

    @Test
    fun cancelClosesWithoutAnswer() {
        open(Pair(TUESDAY, FRIDAY))
        // Cancel dismisses without calling onSelect.
        press(R.id.btnCancel)
        assertEquals(0, calls)
        assertNull(dialog.dialog)
    }
}
