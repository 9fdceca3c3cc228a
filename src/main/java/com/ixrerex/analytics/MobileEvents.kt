/*
 * Defines the analytics record as a data class, so two events are equal field by field, plus one
 * factory per kind that sets a fixed type string and fills only the fields that kind uses.
 */
package com.ixrerex.analytics

/** One recorded event: what happened, on which screen, in which session. */
data class MobileEvents(
    val sessionId: String,
    val type: String,
    val screen: Screen? = null,
    val name: String? = null,
    val code: String? = null,
    val metaInfo: MetaInfo? = null
) {
    companion object {
        fun customAlert(sessionId: String, name: String, metaInfo: MetaInfo?) =
            MobileEvents(sessionId, "customAlert", name = name, metaInfo = metaInfo)

        fun userAction(sessionId: String, screen: Screen, action: UserAction, code: String? = null) =
            MobileEvents(sessionId, "userAction", screen, action.name, code)

        fun pageView(sessionId: String, screen: Screen, metaInfo: MetaInfo?) =
            MobileEvents(sessionId, "pageView", screen, metaInfo = metaInfo)
    }
}

class MetaInfo : HashMap<String, String>()

enum class Screen { HELP, ERROR }

enum class UserAction { ACCEPT, RETRY, CANCEL, CONSENT }
