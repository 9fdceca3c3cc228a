/*
 * Base screen: onAttach stores the host activity as callback until onDetach, onCreate builds the
 * presenter once through createPresenter, and RotationManager answers questions about orientation
 * and size.
 */
package com.ixrerex.sdk.view.fragment

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import androidx.fragment.app.Fragment

/**
 * A screen of the SDK: the subclass makes its presenter, and the host activity is its callback.
 */
abstract class BaseFragment<P, C : IBaseFragmentCallback<*>> : Fragment() {
    var presenter: P? = null
    var callback: C? = null
    val rotationManager = RotationManager()

    abstract fun createPresenter(): P

    @Suppress("UNCHECKED_CAST")
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast is unchecked, so the host activity must implement C.
        callback = context as C
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = createPresenter()
    }

    override fun onDetach() {
        // Cleared before super.onDetach so the fragment keeps no reference to the detached
        // activity.
        callback = null
        super.onDetach()
    }

    fun setActionbarTitle(titleId: Int) {
        activity?.setTitle(titleId)
    }

    /** Reads the orientation and the device's size from the current configuration. */
    inner class RotationManager {
        /**
         * Both read resources on every call, which needs the fragment attached to a context.
         */
        val isScreenPortrait: Boolean
            get() = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        /**
         * A smallest width of 600 dp counts as a tablet; 599 does not.
         */
        val isTablet: Boolean
            get() = resources.configuration.smallestScreenWidthDp >= 600
    }
}
