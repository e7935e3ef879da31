/*
 * Shows the seven weekdays in a dialog where the user ticks up to two days. On OK it hands the
 * chosen pair, or null, to a listener the caller supplies, then dismisses. getInstance stores that
 * listener and an initial pair, which onCreateView passes to the adapter so those days start
 * ticked.
 */
package com.cyrora.dialog

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyrora.R
import com.cyrora.adapter.BiWeeklyAdapter
import org.threeten.bp.DayOfWeek

class BiWeeklySelectorDialog : BaseDialogFragment() {
    private var listener: OnClickListener? = null
    /**
     * Initial pair to show ticked; null leaves every box clear.
     */
    private var mBiWeeklyDayPair: Pair<DayOfWeek, DayOfWeek>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.bi_weekly_dialog, container, false)

        val adapter = BiWeeklyAdapter(weekList = getWeekList())
        val recyclerView = rootView.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, LinearLayoutManager.VERTICAL, false)

        val okButton: AppCompatButton? = rootView?.findViewById(R.id.btnOK)
        val cancelButton: AppCompatButton? = rootView?.findViewById(R.id.btnCancel)

        okButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Null when nothing is ticked, so onSelect must accept null.
                val pairDays = adapter.getPairDays()
                listener?.onSelect(pairDays)
                dialog?.dismiss()
            }
        })

        cancelButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Cancel dismisses without calling the listener.
                dialog?.dismiss()
            }
        })

        // Runs after the adapter is attached; updateItems then rebinds all rows so the initial
        // days appear ticked.
        mBiWeeklyDayPair?.let { adapter.updateItems(it) }

        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // Removes the title bar and makes the window background transparent, so only the layout's
        // own background shows.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.transparent)))

        return rootView
    }

    private fun getWeekList(): MutableList<DayOfWeek> {
        // Monday-first order fixes the list positions, so ticking Sunday and Wednesday yields
        // (WEDNESDAY, SUNDAY).
        return mutableListOf(DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY, DayOfWeek.THURSDAY, DayOfWeek.FRIDAY, DayOfWeek.SATURDAY, DayOfWeek.SUNDAY)
    }

    interface OnClickListener {
        fun onSelect(dayPair: Pair<DayOfWeek, DayOfWeek>?)
    }

    companion object {
        fun getInstance(biWeeklyDayPair: Pair<DayOfWeek, DayOfWeek>?, listener: OnClickListener): BiWeeklySelectorDialog {
            val dialog = BiWeeklySelectorDialog()
            dialog.mBiWeeklyDayPair = biWeeklyDayPair
            dialog.listener = listener
            return dialog
        }
    }
}
