/*
 * Capitalizes only the first character, using the title-case rules of the device locale.
 */
package com.cyrora.util

object FormatUtils {
    fun firstLetterUpperCase(text: String): String =
        text.replaceFirstChar { it.titlecase(Constants.getCurrentCountry()) }
}
