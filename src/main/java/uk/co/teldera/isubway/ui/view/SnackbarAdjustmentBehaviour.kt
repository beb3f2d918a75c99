/*
 * Moves a view in a CoordinatorLayout so that it stays above a Snackbar while the Snackbar is
 * shown. When the Snackbar is removed, the view animates back to its resting place.
 */
package uk.co.teldera.isubway.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat

import com.google.android.material.snackbar.Snackbar

class SnackbarAdjustmentBehaviour(context: Context?, attrs: AttributeSet?) : CoordinatorLayout.Behavior<View>() {

    override fun layoutDependsOn(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        return dependency is Snackbar.SnackbarLayout
    }

    override fun onDependentViewChanged(
        parent: CoordinatorLayout,
        child: View,
        dependency: View
    ): Boolean {
        // A resting Snackbar of height 48 gives -48, which lifts the child by the full bar.
        // Sliding in at translation 48 gives 0.
        val offset = dependency.translationY - dependency.height
        // The child is only ever moved upward, never below its resting place.
        child.translationY = if (0f > offset) offset else 0f
        return true
    }

    override fun onDependentViewRemoved(parent: CoordinatorLayout, child: View, dependency: View) {
        val animator = ViewCompat.animate(child)
        animator.translationY(0f)
        animator.start()
    }
}
