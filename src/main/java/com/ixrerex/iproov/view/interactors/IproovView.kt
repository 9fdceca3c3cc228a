/*
 * Callbacks that IproovPresenter drives: one supplies the credentials whose token starts each
 * session, and the rest show consent and each stage, from connecting and progress to success,
 * retry, cancel or error.
 */
package com.ixrerex.iproov.view.interactors

import android.text.Spanned
import com.ixrerex.sdk.models.CredentialsModel

/** What the [com.ixrerex.iproov.presentation.IproovPresenter] tells the help screen. */
interface IproovView {
    fun getCredentialsModel(): CredentialsModel
    fun showUserConsent(userConsent: Spanned)
    fun onConnecting()
    fun onConnected()
    fun onProgress(percentage: Int, message: String)
    fun onSuccess()
    fun onShowRetry(reason: String?, feedback: String?)
    fun onUserCancelled()
    fun onError(error: Throwable)
    fun displayRotated()
}
