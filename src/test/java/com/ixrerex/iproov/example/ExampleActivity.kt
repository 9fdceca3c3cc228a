/*
 * Test host: the activity hands over a changeable credential and adds the example fragment on
 * first creation, and the fragment builds an IproovPresenter and shows the retry reason and
 * feedback as a toast.
 */
package com.ixrerex.iproov.example

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.ixrerex.iproov.presentation.IproovPresenter
import com.ixrerex.iproov.view.fragment.IproovFragment
import com.ixrerex.sdk.models.CredentialsModel
import com.ixrerex.sdk.view.fragment.IBaseFragmentCallback

/** An app's activity: it hands over the credentials and hosts the help screen. */
class ExampleActivity : AppCompatActivity(), IBaseFragmentCallback<Unit> {
    /**
     * A var so a test can swap in another token before a session starts.
     */
    override var credentials = CredentialsModel("session-token")

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the AppCompat theme, with its action bar, applies to the
        // activity.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_DayNight_DarkActionBar)
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the fragment, so adding it again would
        // duplicate it.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, ExampleFragment()).commitNow()
        }
    }
}

/** The app's help screen, with its own retry screen. */
class ExampleFragment : IproovFragment<IproovPresenter, ExampleActivity>() {
    override fun createPresenter() = IproovPresenter(this)

    override fun showRetryScreen(reason: String, feedback: String) {
        Toast.makeText(context, "$reason: $feedback", Toast.LENGTH_LONG).show()
    }
}
