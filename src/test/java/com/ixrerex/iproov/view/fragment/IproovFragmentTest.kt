/*
 * Robolectric tests of the help screen hosted by ExampleActivity. Each test gets its own activity,
 * driven to resumed by setup(), and finds views by id or by child position. IxrerexAnalytics is
 * one object for the whole run, so checks look at the last event or at a change in count.
 * FaceCapture.launch calls every listener method before it returns, so one start tap plays a whole
 * session.
 */
package com.ixrerex.iproov.view.fragment

import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.text.SpannedString
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.text.HtmlCompat
import com.ixrerex.analytics.IxrerexAnalytics
import com.ixrerex.analytics.MetaInfo
import com.ixrerex.analytics.MobileEvents
import com.ixrerex.analytics.Screen
import com.ixrerex.analytics.UserAction
import com.ixrerex.iproov.R
import com.ixrerex.iproov.example.ExampleActivity
import com.ixrerex.iproov.example.ExampleFragment
import com.ixrerex.sdk.models.CredentialsModel
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class IproovFragmentTest {
    /**
     * JUnit makes a new instance for each test, so every test builds a fresh activity and
     * fragment.
     */
    private val controller = Robolectric.buildActivity(ExampleActivity::class.java).setup()
    private val activity = controller.get()
    private val fragment = activity.supportFragmentManager.fragments.single() as ExampleFragment
    private val root = fragment.requireView() as ViewGroup
    /**
     * Relies on child order: the animation's MotionLayout first, the rotation overlay second.
     */
    private val motionLayout = root.getChildAt(0) as MotionLayout
    private val overlay = root.getChildAt(1)
    private val startButton = root.findViewById<Button>(R.id.btn_start)
    private val progress = root.findViewById<View>(R.id.progress_circular)
    private val consent = root.findViewById<TextView>(R.id.tv_consent)
    /**
     * The same for every test, since the analytics object lives for the whole run.
     */
    private val sessionId = IxrerexAnalytics.getSessionId()

    private fun tap(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        // Dialog button taps are delivered through posted messages, so the looper must idle before
        // the button's action and the dismissal happen.
        ShadowLooper.idleMainLooper()
    }

    private fun lastEvent() = IxrerexAnalytics.events.last()

    private fun rotate(orientation: Int) =
        fragment.onConfigurationChanged(Configuration(activity.resources.configuration).apply { this.orientation = orientation })

    @Test
    fun opensColouredFromCustomizationWithTheAnimationRunning() {
        assertEquals("Face capture", activity.supportActionBar!!.title)
        assertEquals(0xFF1A237E.toInt(), (motionLayout.background as ColorDrawable).color)
        assertEquals(View.INVISIBLE, overlay.visibility)
        assertEquals(R.id.start, motionLayout.currentState)
        // The first step is posted one second after start, so appear arrives at 1 s; three more
        // one-second steps reach success at 4 s.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(R.id.appear, motionLayout.currentState)
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(R.id.success, motionLayout.currentState)
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    fun tabletInLandscapeKeepsThePortraitScreen() {
        assertEquals(View.INVISIBLE, overlay.visibility)
    }

    @Test
    fun consentIsShownWithItsAlertAndItsTapIsRecorded() {
        fragment.showUserConsent(HtmlCompat.fromHtml("I agree to the <a href=\"https://example.com\">terms</a>", 0))
        assertEquals(View.VISIBLE, consent.visibility)
        // LinkMovementMethod makes the link inside the consent text tappable.
        assertTrue(consent.movementMethod is LinkMovementMethod)
        assertEquals(MobileEvents.customAlert(sessionId, "bipa", null), lastEvent())
        consent.performClick()
        assertEquals(MobileEvents.userAction(sessionId, Screen.HELP, UserAction.CONSENT), lastEvent())
        // Empty consent text hides the view entirely.
        fragment.showUserConsent(SpannedString(""))
        assertEquals(View.GONE, consent.visibility)
    }

    @Test
    fun startRunsTheSessionAndAcceptsOnlyShownConsent() {
        val before = IxrerexAnalytics.events.size
        startButton.performClick()
        // The count is unchanged, so a tap before any consent is shown records no ACCEPT.
        assertEquals(before, IxrerexAnalytics.events.size)
        assertFalse(startButton.isEnabled)
        val spinner = motionLayout.getConstraintSet(R.id.success).getConstraint(R.id.progress_circular).propertySet
        // MotionLayout leaves a constraint in VISIBILITY_MODE_IGNORE to the code, so the spinner's
        // GONE comes from the screen, not from the success state.
        assertEquals(ConstraintSet.VISIBILITY_MODE_IGNORE, spinner.mVisibilityMode)
        assertEquals(View.GONE, progress.visibility)

        fragment.showUserConsent(SpannedString("I agree"))
        startButton.performClick()
        assertEquals(MobileEvents.userAction(sessionId, Screen.HELP, UserAction.ACCEPT), lastEvent())
    }

    @Test
    fun failureLeadsToTheRetryScreen() {
        startButton.performClick()
        fragment.onShowRetry(null, null)
        assertTrue(startButton.isEnabled)
        assertEquals("Retry", startButton.text)
        // The toast shows that showRetryScreen receives the null reason as "null" and the null
        // feedback as an empty string.
        assertEquals("null: ", ShadowToast.getTextOfLatestToast())
        assertEquals(R.id.start, motionLayout.currentState)
    }

    @Test
    fun rotationShowsTheOverlayAndPortraitReturnsToStart() {
        startButton.performClick()
        rotate(Configuration.ORIENTATION_LANDSCAPE)
        assertEquals(View.VISIBLE, overlay.visibility)
        // MetaInfo is a HashMap, so a new one with the same entry equals the recorded one in the
        // data-class comparison.
        val rotation = MetaInfo().apply { put("additionalData", "DeviceRotation") }
        assertEquals(MobileEvents.pageView(sessionId, Screen.HELP, rotation), lastEvent())
        rotate(Configuration.ORIENTATION_PORTRAIT)
        assertEquals(View.INVISIBLE, overlay.visibility)
        assertTrue(startButton.isEnabled)
        // displayRotated shows the overlay without any configuration change.
        fragment.displayRotated()
        assertEquals(View.VISIBLE, overlay.visibility)
    }

    @Test
    fun refusedSessionShowsTheErrorDialogWithRetryAndCancel() {
        // A blank token makes FaceCapture.launch report error 401, "The session token is invalid",
        // which the presenter wraps as IxrerexError.
        activity.credentials = CredentialsModel(" ")
        startButton.performClick()
        val dialog = fragment.alertDialog!!
        assertTrue(dialog.isShowing)
        assertEquals("The session token is invalid", dialog.findViewById<TextView>(android.R.id.message)!!.text)

        tap(dialog, AlertDialog.BUTTON_POSITIVE)
        // The numeric code 401 is recorded as the string "401".
        assertEquals(MobileEvents.userAction(sessionId, Screen.ERROR, UserAction.RETRY, "401"), lastEvent())
        val again = fragment.alertDialog!!
        // Retry relaunches with the same blank token, which fails again and opens a new dialog.
        assertNotSame(dialog, again)

        tap(again, AlertDialog.BUTTON_NEGATIVE)
        assertEquals(MobileEvents.userAction(sessionId, Screen.ERROR, UserAction.CANCEL, "401"), lastEvent())
        // Cancelling ends through the retry screen's toast, with this reason and feedback.
        assertEquals("CANCELLED: User cancelled", ShadowToast.getTextOfLatestToast())

        startButton.performClick()
        // A further start tap fails again with the blank token, and destroying the activity must
        // leave the latest dialog dismissed.
        controller.destroy()
        assertFalse(fragment.alertDialog!!.isShowing)
    }
}
