package com.cyrora.util

import java.util.Locale

object Constants {
    /** The app's preferences, where the backend's holidays and ad prefs are kept. */
    const val APP_PREFS = "app_prefs"
    /**
     * Both keys hold a response body as one string.
     */
    const val KEY_HOLIDAYS = "holidays"
    const val KEY_AD_PREFS = "ad_prefs"

    /**
     * The device's locale; its country picks the holidays and its language the day names.
     */
    fun getCurrentCountry(): Locale = Locale.getDefault()
}
