package com.cyrora.util

import java.util.concurrent.atomic.AtomicInteger

/**
 * Hands out a new notification id on every call, so notifications never replace each other.
 */
object NotificationID {
    /**
     * The first id handed out is 1; incrementAndGet keeps concurrent callers apart.
     */
    private val lastId = AtomicInteger(0)

    fun getID(): Int = lastId.incrementAndGet()
}
