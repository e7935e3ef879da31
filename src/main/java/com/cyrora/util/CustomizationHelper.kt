package com.cyrora.util

import android.content.Context

/**
 * The user's ad-free states, kept in the app's preferences. Nothing in this app buys a
 * subscription or grants a reward, so both stay off until they are stored.
 */
object CustomizationHelper {
    private const val PREFS_NAME = "customization_prefs"
    private const val KEY_SUB_STATUS = "sub_status"
    private const val KEY_REWARD_UNTIL = "reward_until"
    private const val KEY_FIRST_RUN = "first_run"

    /**
     * A null context reads as not subscribed.
     */
    fun getSubStatus(context: Context?): Boolean =
        context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)?.getBoolean(KEY_SUB_STATUS, false) ?: false

    /**
     * A reward lasts until the time stored under KEY_REWARD_UNTIL, in epoch milliseconds.
     */
    fun isRewardActive(context: Context?): Boolean {
        val until = context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)?.getLong(KEY_REWARD_UNTIL, 0L) ?: 0L
        // A missing key reads as 0, always in the past, so no reward.
        return until > System.currentTimeMillis()
    }

    /**
     * True only for the first call after install; the answer is stored as it is given.
     */
    fun isFirstRun(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val firstRun = prefs.getBoolean(KEY_FIRST_RUN, true)
        // Stored as false before true is returned, so a later call answers false even before apply
        // reaches disk.
        if (firstRun) prefs.edit().putBoolean(KEY_FIRST_RUN, false).apply()
        return firstRun
    }
}
