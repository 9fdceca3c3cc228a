/*
 * Runs a face-capture help screen built on a MotionLayout, placed inside a root RelativeLayout
 * together with a full-screen landscape notice layer. onCreateView builds the views, wires up the
 * start button and applies colors from the presenter. onViewCreated and onConfigurationChanged
 * then choose the portrait or landscape state, which starts or stops the IproovAnimator and hides
 * or shows the landscape layer. Presenter callbacks move the screen between idle, busy and retry
 * states by toggling the spinner, the start button and the animator. Errors open an
 * IxrerexErrorDialog whose retry and cancel actions report to the presenter and log analytics
 * events.
 */
package com.ixrerex.iproov.view.fragment

import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.os.Bundle
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.text.HtmlCompat
import com.ixrerex.analytics.IxrerexAnalytics
import com.ixrerex.analytics.MetaInfo
import com.ixrerex.analytics.MobileEvents
import com.ixrerex.analytics.Screen
import com.ixrerex.analytics.UserAction
import com.ixrerex.commons.log.Log
import com.ixrerex.iproov.R
import com.ixrerex.iproov.presentation.IproovPresenter
import com.ixrerex.iproov.view.interactors.IproovView
import com.ixrerex.sdk.exception.IxrerexError
import com.ixrerex.sdk.exception.IxrerexErrorDialog
import com.ixrerex.sdk.face.FaceLandscape
import com.ixrerex.sdk.models.CredentialsModel
import com.ixrerex.sdk.view.fragment.BaseFragment
import com.ixrerex.sdk.view.fragment.IBaseFragmentCallback
import ixrerex.iproov.IproovAnimator

/**
 * Abstract Fragment, implements every method of the [IproovView] as default,
 * but can be overridden if needed.
 */
abstract class IproovFragment<P: IproovPresenter, C: IBaseFragmentCallback<*>> : BaseFragment<P, C>(), IproovView {

    private lateinit var rootLayout: RelativeLayout
    /**
     * Assigned only inside applyCustomizations, so onCreateView must run before
     * updateLayoutForOrientation or displayRotated read it; otherwise Kotlin throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var landscapeLayoutFace: LinearLayout
    private lateinit var startButton: Button
    private lateinit var progressCircular: ProgressBar
    private lateinit var tvUserConsent: AppCompatTextView
    private lateinit var tvDescription: AppCompatTextView
    private lateinit var ivFace: ImageView
    private lateinit var ivFaceOval: ImageView
    private lateinit var ivCheckmark: ImageView
    private lateinit var ivCheckmarkCircle: ImageView
    private lateinit var ivCrosshairTl: ImageView
    private lateinit var ivCrosshairTr: ImageView
    private lateinit var ivCrosshairBl: ImageView
    private lateinit var ivCrosshairBr: ImageView
    private lateinit var motionLayout: MotionLayout
    /**
     * Null until onCreateView creates it, so every use goes through a safe call and does nothing
     * before then.
     */
    private var animator: IproovAnimator? = null
    /**
     * Holds the most recent error dialog so onDestroy can dismiss it; each onError replaces it.
     */
    var alertDialog: AlertDialog? = null

    /**
     * Throws NullPointerException if no callback is attached when the presenter asks for
     * credentials.
     */
    override fun getCredentialsModel(): CredentialsModel = callback!!.credentials

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tablets always take the portrait branch, so a tablet held sideways still shows the
        // animated screen rather than the landscape notice.
        updateLayoutForOrientation(rotationManager.isScreenPortrait || rotationManager.isTablet)
    }

    /**
     * Shows the given message to the user or hides the TextView if [userConsent] is empty.
     */
    override fun showUserConsent(userConsent: Spanned) {
        // An empty Spanned hides the consent text completely (GONE), so it takes up no space in
        // the layout.
        if (userConsent.isNotEmpty()) {
            IxrerexAnalytics.add(MobileEvents.customAlert(IxrerexAnalytics.getSessionId(), "bipa", null))
            tvUserConsent.text = userConsent
            // Needed so that link spans inside the consent text respond to taps instead of
            // rendering as plain styled text.
            tvUserConsent.movementMethod = LinkMovementMethod.getInstance()
            // VISIBILITY_MODE_IGNORE in each of the five constraint sets stops MotionLayout
            // transitions from resetting the visibility set below; without it, a state change
            // could hide the consent again.
            motionLayout.getConstraintSet(R.id.start).getConstraint(tvUserConsent.id).propertySet.mVisibilityMode = ConstraintSet.VISIBILITY_MODE_IGNORE
            motionLayout.getConstraintSet(R.id.appear).getConstraint(tvUserConsent.id).propertySet.mVisibilityMode = ConstraintSet.VISIBILITY_MODE_IGNORE
            motionLayout.getConstraintSet(R.id.align).getConstraint(tvUserConsent.id).propertySet.mVisibilityMode = ConstraintSet.VISIBILITY_MODE_IGNORE
            motionLayout.getConstraintSet(R.id.focus).getConstraint(tvUserConsent.id).propertySet.mVisibilityMode = ConstraintSet.VISIBILITY_MODE_IGNORE
            motionLayout.getConstraintSet(R.id.success).getConstraint(tvUserConsent.id).propertySet.mVisibilityMode = ConstraintSet.VISIBILITY_MODE_IGNORE
            tvUserConsent.visibility = View.VISIBLE
        } else {
            tvUserConsent.visibility = View.GONE
        }
    }

    open fun startIproov() {
        // The consent acceptance is logged only when the consent text was actually on screen, so
        // starting is recorded as accepting it.
        if (tvUserConsent.visibility == View.VISIBLE) {
            IxrerexAnalytics.add(MobileEvents.userAction(IxrerexAnalytics.getSessionId(), Screen.HELP, UserAction.ACCEPT))
        }
        presenter?.startIproov()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // The root wrapper lets the landscape layer added in applyCustomizations sit above the
        // MotionLayout, because RelativeLayout draws later children on top.
        rootLayout = RelativeLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        // Inflated without attaching to the container; it is added to rootLayout further down
        // instead.
        motionLayout = inflater.inflate(R.layout.fragment_iproov, container, false) as MotionLayout
        startButton = motionLayout.findViewById(R.id.btn_start)
        progressCircular = motionLayout.findViewById(R.id.progress_circular)
        tvUserConsent = motionLayout.findViewById(R.id.tv_consent)
        tvUserConsent.setOnClickListener { presenter?.consentClicked() }
        tvDescription = motionLayout.findViewById(R.id.tv_description)
        ivFace = motionLayout.findViewById(R.id.iv_face)
        ivFaceOval = motionLayout.findViewById(R.id.iv_face_oval)
        ivCrosshairBl = motionLayout.findViewById(R.id.iv_crosshair_bl)
        ivCrosshairBr = motionLayout.findViewById(R.id.iv_crosshair_br)
        ivCrosshairTl = motionLayout.findViewById(R.id.iv_crosshair_tl)
        ivCrosshairTr = motionLayout.findViewById(R.id.iv_crosshair_tr)
        ivCheckmark = motionLayout.findViewById(R.id.iv_checkmark)
        ivCheckmarkCircle = motionLayout.findViewById(R.id.iv_checkmark_circle)
        // The button is disabled on the first tap so a second tap cannot start another session;
        // onShowRetry and the portrait branch of updateLayoutForOrientation turn it back on.
        startButton.setOnClickListener {
            startButton.isEnabled = false
            showProgressInAllStates()
            startIproov()
        }
        // Created here so it exists before onViewCreated calls restartAnimator.
        animator = IproovAnimator(context)
        rootLayout.addView(motionLayout)
        // Must come after every findViewById above and after motionLayout is added, because it
        // tints those views and then adds the landscape layer as the last child.
        applyCustomizations()
        setActionbarTitle(R.string.face_helpview_upfront_title)
        return rootLayout
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        alertDialog?.dismiss()
        animator?.stop()
        super.onDestroy()
    }

    override fun onConnecting() {

    }

    override fun onConnected() {
        // Once connected, the help animation and spinner are removed; onProgress also stops the
        // animator.
        animator?.stop()
        hideProgress()
    }

    override fun onProgress(percentage: Int, message: String) {
        animator?.stop()
    }

    override fun onSuccess() {
    }

    override fun onShowRetry(reason: String?, feedback: String?) {
        // Returns the screen to its idle state: the button is usable again, now labelled as retry,
        // and the animation restarts.
        startButton.isEnabled = true
        Log.i(TAG, "onShowRetry: reason: $reason , message: $feedback")
        startButton.text = context?.resources?.getString(R.string.ixrerex_button_retry)
        // A null reason becomes the string "null" through toString, while a null feedback becomes
        // an empty string.
        showRetryScreen(reason.toString(), feedback ?: "")
        restartAnimator()
    }

    override fun onUserCancelled() {
        // Cancellation reuses the retry path, so the user sees the retry screen with reason
        // "CANCELLED".
        onShowRetry("CANCELLED", "User cancelled")
    }

    private fun restartAnimator() {
        // The animator is prepared on the MotionLayout again before each start, so every restart
        // begins from a freshly prepared state.
        animator?.prepare(motionLayout, false)
        animator?.start()
    }

    private fun updateLayoutForOrientation(isPortrait: Boolean) {
        if (isPortrait) {
            restartAnimator()
            // INVISIBLE keeps the landscape layer in the layout but lets the MotionLayout beneath
            // it show.
            landscapeLayoutFace.visibility = View.INVISIBLE
            hideProgress()
            startButton.isEnabled = true
        } else {
            animator?.stop()
            // The landscape branch logs a help-screen page view tagged with DeviceRotation; the
            // portrait branch logs nothing.
            val metaInfo = MetaInfo().apply {
                put("additionalData", "DeviceRotation")
            }
            IxrerexAnalytics.add(MobileEvents.pageView(IxrerexAnalytics.getSessionId(), Screen.HELP, metaInfo))
            landscapeLayoutFace.visibility = View.VISIBLE
        }
    }

    override fun onError(error: Throwable) {
        // Dialogs must be built on the UI thread, and onError may be called from elsewhere. The
        // error must be a IxrerexError; any other Throwable makes the cast throw ClassCastException.
        activity!!.runOnUiThread {
            alertDialog = IxrerexErrorDialog.getAlertDialogBuilder(
                context,
                error as IxrerexError,
                RetryErrorAction(error),
                CancelErrorAction(error)
            ).show()
        }
    }

    private fun applyCustomizations() {
        // Any attribute missing from the map, or a null presenter, falls back to a black
        // background with white text and images.
        val customizations: HashMap<Int, Int>? = presenter?.getCustomizations(context)
        val helpBackgroundColor: Int =
        customizations?.get(R.attr.iproov_helpBackground) ?: Color.BLACK
        val helpTextColor: Int =
            customizations?.get(R.attr.iproov_helpText) ?: Color.WHITE
        val helpImageColor: Int =
            customizations?.get(R.attr.iproov_helpImage) ?: Color.WHITE

        //text colors
        tvUserConsent.setLinkTextColor(helpTextColor)
        tvUserConsent.setTextColor(helpTextColor)
        tvDescription.setTextColor(helpTextColor)
        motionLayout.setBackgroundColor(helpBackgroundColor)

        //progresscolor
        if (Build.VERSION.SDK_INT< Build.VERSION_CODES.LOLLIPOP) {
            val drawable = DrawableCompat.wrap(progressCircular.indeterminateDrawable)
            DrawableCompat.setTint(drawable, ContextCompat.getColor(context!!, android.R.color.holo_green_light))
            progressCircular.indeterminateDrawable = DrawableCompat.unwrap(drawable)
        } else {
            val customizationColor =
                customizations?.get(R.attr.iproov_livenessTintColor) ?: Color.WHITE
            progressCircular.indeterminateDrawable.colorFilter =
                PorterDuffColorFilter(customizationColor, PorterDuff.Mode.SRC_IN)
        }
        // oval color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val theme = context?.theme
            val value = TypedValue()
            //lollipop
            val customization =
                if (theme != null && theme.resolveAttribute(R.attr.iproov_customization, value, true)) {
                    value.data
                } else {
                    R.style.Iproov_Customization
                }
            // Loading the oval mask through this wrapped theme lets attributes inside the drawable
            // resolve against the chosen customization style.
            val wrapper = ContextThemeWrapper(context, customization)
            val ovalDrawable =
                ResourcesCompat.getDrawable(resources, R.drawable.ic_face_oval_mask, wrapper.theme)
            ivFaceOval.setImageDrawable(ovalDrawable)
        } else {
            ivFaceOval.setImageDrawable(
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_oval,
                    context?.theme
                )
            )
            // Only the pre-Lollipop plain oval is tinted with the image color; the Lollipop mask
            // takes its colors from the theme.
            DrawableCompat.setTint(ivFaceOval.drawable, helpImageColor)
        }

        DrawableCompat.setTint(
            ivCrosshairTl.drawable,
            helpImageColor
        )
        // All four crosshair views share the one drawable instance tinted just above, so they all
        // show the same color.
        ivCrosshairBl.setImageDrawable(ivCrosshairTl.drawable)
        ivCrosshairBr.setImageDrawable(ivCrosshairTl.drawable)
        ivCrosshairTr.setImageDrawable(ivCrosshairTl.drawable)
        DrawableCompat.setTint(ivFace.drawable, helpImageColor)
        DrawableCompat.setTint(ivCheckmark.drawable, helpImageColor)
        DrawableCompat.setTint(ivCheckmarkCircle.drawable, helpImageColor)

        with(FaceLandscape(context)) {
            contentDescription = getString(R.string.face_helpview_landscape_description)
            imageColor = helpTextColor
            seperatorColor = helpTextColor
            setTitle(
                HtmlCompat.fromHtml(
                    getString(R.string.face_helpview_landscape_header),
                    HtmlCompat.FROM_HTML_MODE_LEGACY
                ), helpTextColor
            )
            setInstruction(
                getString(R.string.face_helpview_landscape_description),
                helpTextColor
            )
            // The FaceLandscape's layout becomes the overlay; it starts invisible and fills the
            // root so it fully covers the MotionLayout when shown.
            landscapeLayoutFace = layout
            landscapeLayoutFace.visibility = View.INVISIBLE
            landscapeLayoutFace.setBackgroundColor(helpBackgroundColor)
            landscapeLayoutFace.layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
            rootLayout.addView(landscapeLayoutFace)
        }
    }

    override fun displayRotated() {
        animator?.stop()
        // Unlike the landscape branch of updateLayoutForOrientation, this shows the overlay
        // without logging an analytics event.
        landscapeLayoutFace.visibility = View.VISIBLE
    }

    // Updates the layout for the new orientation; tablets are treated like portrait.
    override fun onConfigurationChanged(configuration: Configuration) {
        super.onConfigurationChanged(configuration)
        // Here the orientation comes from the new Configuration rather than rotationManager, while
        // tablets are still forced to portrait.
        updateLayoutForOrientation(configuration.orientation == Configuration.ORIENTATION_PORTRAIT || rotationManager.isTablet)
    }

    abstract fun showRetryScreen(reason: String, feedback: String)

    /**
     * Sets the same ignore mode that showUserConsent uses, across all five states, so the spinner
     * stays visible while transitions run.
     */
    private fun showProgressInAllStates() {
        motionLayout.getConstraintSet(R.id.start)
            .getConstraint(progressCircular.id).propertySet.mVisibilityMode = ConstraintSet.VISIBILITY_MODE_IGNORE
        motionLayout.getConstraintSet(R.id.appear)
            .getConstraint(progressCircular.id).propertySet.mVisibilityMode = ConstraintSet.VISIBILITY_MODE_IGNORE
        motionLayout.getConstraintSet(R.id.align)
            .getConstraint(progressCircular.id).propertySet.mVisibilityMode = ConstraintSet.VISIBILITY_MODE_IGNORE
        motionLayout.getConstraintSet(R.id.focus)
            .getConstraint(progressCircular.id).propertySet.mVisibilityMode = ConstraintSet.VISIBILITY_MODE_IGNORE
        motionLayout.getConstraintSet(R.id.success)
            .getConstraint(progressCircular.id).propertySet.mVisibilityMode = ConstraintSet.VISIBILITY_MODE_IGNORE
        progressCircular.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        progressCircular.visibility = View.GONE
    }

    /** Retry action for the [IxrerexErrorDialog]. */
    inner class RetryErrorAction(private val error: IxrerexError?) : IxrerexErrorDialog.ErrorInterface {
        override fun getCaption() = R.string.ixrerex_button_retry

        /**
         * The presenter is asked to retry before the spinner is shown, and the error code, or null
         * if there is none, goes with the retry event.
         */
        override fun getAction() {
            presenter?.retry()
            showProgressInAllStates()
            IxrerexAnalytics.add(MobileEvents.userAction(IxrerexAnalytics.getSessionId(), Screen.ERROR, UserAction.RETRY, error?.errorCode?.toString()))
        }
    }

    /** Cancel action for the [IxrerexErrorDialog]. */
    inner class CancelErrorAction(private val error: IxrerexError?) : IxrerexErrorDialog.ErrorInterface {
        override fun getCaption() = R.string.ixrerex_button_cancel

        override fun getAction() {
            // The error is passed back to the presenter so it can handle the cancellation, and the
            // cancel is logged with the same error code.
            presenter?.cancel(error)
            IxrerexAnalytics.add(MobileEvents.userAction(IxrerexAnalytics.getSessionId(), Screen.ERROR, UserAction.CANCEL, error?.errorCode?.toString()))
        }
    }

    companion object {
        private val TAG = IproovPresenter::class.java.simpleName
    }
}
