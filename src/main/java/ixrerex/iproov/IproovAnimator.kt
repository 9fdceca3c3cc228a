/*
 * Plays the help animation on the main-thread handler: each posted step moves the MotionLayout on
 * and posts the next one, so stop, which clears the handler, is what ends a repeating run. Call
 * prepare before start, or no state changes.
 */
package ixrerex.iproov

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.constraintlayout.motion.widget.MotionLayout
import com.ixrerex.iproov.R

/**
 * The help animation: steps a MotionLayout from start through appear, align, focus and success,
 * once, or over again when prepared with repeat.
 */
class IproovAnimator(context: Context?) {
    private val handler = Handler(context?.mainLooper ?: Looper.getMainLooper())
    private var motionLayout: MotionLayout? = null
    private var repeat = false

    fun prepare(motionLayout: MotionLayout, repeat: Boolean) {
        stop()
        this.motionLayout = motionLayout
        this.repeat = repeat
        motionLayout.jumpToState(R.id.start)
    }

    fun start() {
        stop()
        step(0)
    }

    fun stop() {
        handler.removeCallbacksAndMessages(null)
    }

    private fun step(index: Int) {
        handler.postDelayed({
            // Trace: appear at 1 s, align at 2 s, focus at 3 s, success at 4 s; at 5 s a repeating
            // run jumps to start and begins again, and otherwise the chain ends.
            if (index < STATES.size) {
                motionLayout?.transitionToState(STATES[index])
                step(index + 1)
            } else if (repeat) {
                motionLayout?.jumpToState(R.id.start)
                step(0)
            }
        }, STEP_MILLIS)
    }

    companion object {
        private const val STEP_MILLIS = 1000L
        private val STATES = intArrayOf(R.id.appear, R.id.align, R.id.focus, R.id.success)
    }
}
