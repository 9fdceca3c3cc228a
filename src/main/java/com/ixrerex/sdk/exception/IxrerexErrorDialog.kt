/*
 * Builds an alert without showing it: the error's message and two buttons, each taking its caption
 * resource id and tap action from an ErrorInterface.
 */
package com.ixrerex.sdk.exception

import android.content.Context
import androidx.appcompat.app.AlertDialog

object IxrerexErrorDialog {
    /** A button of the dialog: its caption and what a tap on it does. */
    interface ErrorInterface {
        fun getCaption(): Int
        fun getAction()
    }

    /**
     * A null context throws NullPointerException at the !!.
     */
    fun getAlertDialogBuilder(
        context: Context?,
        error: IxrerexError,
        positive: ErrorInterface,
        negative: ErrorInterface
    ): AlertDialog.Builder = AlertDialog.Builder(context!!)
        .setMessage(error.message)
        .setPositiveButton(positive.getCaption()) { _, _ -> positive.getAction() }
        .setNegativeButton(negative.getCaption()) { _, _ -> negative.getAction() }
}
