/*
 * Changes how Braze places in-app message views while keeping the rest of the default wrapper's
 * behaviour. Every message fills its parent, and slideups are pinned to the top or bottom edge.
 * Adding a message first notifies the lifecycle listener and attaches the view with these layout
 * params. It then either starts the opening animation or, for messages without an entrance
 * animation, schedules auto-dismiss when needed and finalizes the view at once.
 */
package com.solrinix.solrinix

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.FrameLayout
import com.braze.configuration.BrazeConfigurationProvider
import com.braze.enums.inappmessage.DismissType
import com.braze.enums.inappmessage.SlideFrom
import com.braze.models.inappmessage.IInAppMessage
import com.braze.models.inappmessage.InAppMessageSlideup
import com.braze.support.BrazeLogger.brazelog
import com.braze.ui.inappmessage.DefaultInAppMessageViewWrapper
import com.braze.ui.inappmessage.listeners.IInAppMessageViewLifecycleListener

class CustomInAppMessageViewWrapper(
  inAppMessageView: View,
  inAppMessage: IInAppMessage,
  inAppMessageViewLifecycleListener: IInAppMessageViewLifecycleListener,
  brazeConfigurationProvider: BrazeConfigurationProvider,
  openingAnimation: Animation?,
  closingAnimation: Animation?,
  clickableInAppMessageView: View?,
  buttons: List<View>? = null,
  closeButton: View? = null,
) : DefaultInAppMessageViewWrapper(
  inAppMessageView,
  inAppMessage,
  inAppMessageViewLifecycleListener,
  brazeConfigurationProvider,
  openingAnimation,
  closingAnimation,
  clickableInAppMessageView,
  buttons,
  closeButton
) {
  /**
   * FILL_PARENT is deprecated in favour of MATCH_PARENT, which has the same value, hence the
   * suppression.
   */
  @Suppress("DEPRECATION")
  override fun getLayoutParams(inAppMessage: IInAppMessage?): ViewGroup.LayoutParams {
    // regardless of whether it's a slideup or not, we want to make the layout FILL_PARENT
    val layoutParams = FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.FILL_PARENT,
      ViewGroup.LayoutParams.FILL_PARENT
    )
    // Only slideups get an explicit gravity: SlideFrom.TOP maps to Gravity.TOP and any other value
    // to BOTTOM. All other message types keep the default gravity.
    if (inAppMessage is InAppMessageSlideup) {
      layoutParams.gravity = if (inAppMessage.slideFrom == SlideFrom.TOP) {
        Gravity.TOP
      } else {
        Gravity.BOTTOM
      }
    }
    // Both margins are zeroed so the full-size view sits flush against the parent's edges.
    layoutParams.bottomMargin = 0

    // Slideup top margin
    layoutParams.topMargin = 0
    return layoutParams
  }

  override fun addInAppMessageViewToViewGroup(
    parentViewGroup: ViewGroup,
    inAppMessage: IInAppMessage,
    inAppMessageView: View,
    inAppMessageViewLifecycleListener: IInAppMessageViewLifecycleListener
  ) {
    inAppMessageViewLifecycleListener.beforeOpened(inAppMessageView, inAppMessage)
    brazelog { "Adding In-app message view to parent view group." }
    parentViewGroup.addView(inAppMessageView, getLayoutParams(inAppMessage))
    if (inAppMessage.animateIn) {
      brazelog { "In-app message view will animate into the visible area." }
      setAndStartAnimation(true)
    } else {
      brazelog { "In-app message view will be placed instantly into the visible area." }
      // With no entrance animation, an auto-dismissing message gets its dismiss runnable scheduled
      // here, before the view is finalized.
      if (inAppMessage.dismissType === DismissType.AUTO_DISMISS) {
        addDismissRunnable()
      }
      finalizeViewBeforeDisplay(
        inAppMessage,
        inAppMessageView,
        inAppMessageViewLifecycleListener
      )
    }
  }
}
