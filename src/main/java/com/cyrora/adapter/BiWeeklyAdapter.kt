/*
 * Lists the given days as checkboxes and lets the user tick at most two, then reports the ticked
 * pair in list order. Ticks are tracked by adapter position in checkedPositions. checkedDays holds
 * the days to show ticked when a row is bound. updateItems fills checkedDays, and binding pushes
 * those days through the checkbox listener into checkedPositions.
 */
package com.cyrora.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import androidx.recyclerview.widget.RecyclerView
import com.cyrora.R
import com.cyrora.util.Constants
import com.cyrora.util.FormatUtils
import org.threeten.bp.DayOfWeek
import org.threeten.bp.format.TextStyle

class BiWeeklyAdapter(private val weekList: List<DayOfWeek>) :
    RecyclerView.Adapter<BiWeeklyAdapter.ViewHolder>() {
    private val defaultLocale = Constants.getCurrentCountry()

    /**
     * Positions the user ticked; a sorted set, so first() and last() follow list order, not tick
     * order.
     */
    private val checkedPositions: MutableSet<Int> = sortedSetOf()
    /**
     * Days to show ticked when a row is bound; only updateItems fills it, and nothing here clears
     * it.
     */
    private val checkedDays: MutableSet<DayOfWeek> = mutableSetOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.week_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = weekList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(weekList[holder.adapterPosition])

        holder.weekTitle?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
                // Unticking a held position drops it, so a chosen pair can still be changed. With
                // two held, a third tick is reverted by unchecking the box, which re-enters this
                // listener with isChecked false and leaves the set unchanged.
                if (checkedPositions.contains(holder.adapterPosition)) {
                    if (isChecked) checkedPositions.add(holder.adapterPosition)
                    else checkedPositions.remove(holder.adapterPosition)
                }

                if (checkedPositions.size == 2) button.isChecked = false
                else if (isChecked) checkedPositions.add(holder.adapterPosition)
            }
        })
        // Set after the new listener is attached, so a change of state here also updates
        // checkedPositions.
        holder.weekTitle?.isChecked = checkedDays.contains(weekList[holder.adapterPosition])
    }

    fun getPairDays(): Pair<DayOfWeek, DayOfWeek>? {
        // A single tick gives a pair of the same day; ticking positions 4 then 1 gives
        // (weekList[1], weekList[4]).
        if (checkedPositions.isEmpty()) return null
        return Pair(weekList[checkedPositions.first()], weekList[checkedPositions.last()])
    }

    fun updateItems(pair: Pair<DayOfWeek, DayOfWeek>) {
        checkedDays.add(pair.first)
        checkedDays.add(pair.second)
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val weekTitle = itemView.findViewById<CheckBox>(R.id.chekedTV)

        fun bind(weekName: DayOfWeek) {
            weekTitle?.let {
                val day = weekName.getDisplayName(TextStyle.FULL, defaultLocale)
                weekTitle.text = FormatUtils.firstLetterUpperCase(day)
            }
        }
    }
}
