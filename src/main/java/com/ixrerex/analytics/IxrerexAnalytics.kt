/*
 * A process-wide singleton: the session id is drawn once, add only appends, so events keep call
 * order for the life of the process, and events hands out a copy.
 */
package com.ixrerex.analytics

import java.util.UUID

/** Keeps one session id and, in memory and in order, the events that the screens record. */
object IxrerexAnalytics {
    private val sessionId = UUID.randomUUID().toString()
    private val recorded = mutableListOf<MobileEvents>()

    val events: List<MobileEvents> get() = recorded.toList()

    fun getSessionId(): String = sessionId

    fun add(event: MobileEvents) {
        recorded.add(event)
    }
}
