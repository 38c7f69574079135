/*
 * Adds onAnimationEnd to ViewPropertyAnimator, wrapping a lambda in a listener that runs it at the
 * end and returning the same animator for chaining; it replaces any listener set earlier.
 */
package net.quatenia.color.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.ViewPropertyAnimator

fun ViewPropertyAnimator.onAnimationEnd(runnable: () -> Unit): ViewPropertyAnimator =
    setListener(
        object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                runnable()
            }
        }
    )
