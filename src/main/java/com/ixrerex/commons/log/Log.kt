/*
 * Forwards info-level messages to android.util.Log and returns its result.
 */
package com.ixrerex.commons.log

object Log {
    fun i(tag: String, message: String) = android.util.Log.i(tag, message)
}
