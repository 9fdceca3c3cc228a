/*
 * An Exception that also carries an optional numeric error code.
 */
package com.ixrerex.sdk.exception

open class IxrerexError(message: String?, val errorCode: Int? = null, cause: Throwable? = null) :
    Exception(message, cause)
