/*
 * Connects the face capture library to the help screen: startIproov launches a session with the
 * token the view returns at that moment and passes this presenter as listener. Every listener
 * callback goes to the matching IproovView method, with progress turned into a percentage and
 * errors wrapped as IxrerexError. Apart from the session, it records the consent tap and reads the
 * theme's colour customizations.
 */
package com.ixrerex.iproov.presentation

import android.content.Context
import android.util.TypedValue
import com.ixrerex.analytics.IxrerexAnalytics
import com.ixrerex.analytics.MobileEvents
import com.ixrerex.analytics.Screen
import com.ixrerex.analytics.UserAction
import com.ixrerex.commons.log.Log
import com.ixrerex.iproov.R
import com.ixrerex.iproov.view.interactors.IproovView
import com.ixrerex.sdk.exception.IxrerexError
import facecapture.FaceCapture

/** Runs the face capture session of the help screen and hands its events to the [view]. */
open class IproovPresenter(private val view: IproovView) : FaceCapture.Listener {

    open fun startIproov() = FaceCapture.launch(view.getCredentialsModel().token, this)

    open fun retry() = startIproov()

    /**
     * Logs the code and the message, both printed as null when error is null, then ends through
     * onUserCancelled, as a library cancellation does.
     */
    open fun cancel(error: IxrerexError?) {
        Log.i(TAG, "cancel: ${error?.errorCode} ${error?.message}")
        view.onUserCancelled()
    }

    open fun consentClicked() =
        IxrerexAnalytics.add(MobileEvents.userAction(IxrerexAnalytics.getSessionId(), Screen.HELP, UserAction.CONSENT))

    /** The colours of the theme's customization style (else Iproov.Customization), by attr id. */
    open fun getCustomizations(context: Context?): HashMap<Int, Int>? {
        context ?: return null
        val value = TypedValue()
        // With resolveRefs true, a theme that sets iproov_customization gives its value in
        // value.data, which is used as the style; otherwise the built-in style applies.
        val style = if (context.theme.resolveAttribute(R.attr.iproov_customization, value, true)) {
            value.data
        } else {
            R.style.Iproov_Customization
        }
        val array = context.obtainStyledAttributes(style, ATTRS)
        val customizations = HashMap<Int, Int>()
        // Only attrs that the style defines enter the map, so an undefined colour is absent rather
        // than 0; for example, a style that sets only helpText yields one entry.
        ATTRS.forEachIndexed { index, attr ->
            if (array.hasValue(index)) customizations[attr] = array.getColor(index, 0)
        }
        array.recycle()
        return customizations
    }

    override fun onConnecting() = view.onConnecting()

    override fun onConnected() = view.onConnected()

    /**
     * A progress of 0.5 becomes 50; toInt truncates, so 0.999 gives 99.
     */
    override fun onProcessing(progress: Double, message: String) = view.onProgress((progress * 100).toInt(), message)

    override fun onSuccess(token: String) = view.onSuccess()

    override fun onFailure(reason: String?, feedback: String?) = view.onShowRetry(reason, feedback)

    override fun onCancelled() = view.onUserCancelled()

    override fun onError(exception: FaceCapture.CaptureException) =
        view.onError(IxrerexError(exception.message, exception.code, exception))

    companion object {
        private val TAG = IproovPresenter::class.java.simpleName

        // obtainStyledAttributes takes the attr ids in ascending order
        private val ATTRS = intArrayOf(
            R.attr.iproov_helpBackground,
            R.attr.iproov_helpText,
            R.attr.iproov_helpImage,
            R.attr.iproov_livenessTintColor
        ).sortedArray()
    }
}
