/*
 * Holds back Braze in-app messages until the gate is opened. As the manager listener, it answers
 * DISPLAY_LATER while the gate is closed and DISPLAY_NOW while it is open. Opening the gate also
 * asks the manager to display a message.
 */
package com.solrinix.solrinix

import com.braze.models.inappmessage.IInAppMessage
import com.braze.ui.inappmessage.BrazeInAppMessageManager
import com.braze.ui.inappmessage.InAppMessageOperation
import com.braze.ui.inappmessage.listeners.IInAppMessageManagerListener

object BrazeIAMGatekeeper : IInAppMessageManagerListener {
  @Volatile
  private var isGateOpen: Boolean = false

  fun openGateAndRequestDisplay() {
    // The flag is set before the request, so the listener check made for that display sees an open
    // gate.
    isGateOpen = true
    BrazeInAppMessageManager.getInstance().requestDisplayInAppMessage()
  }

  fun closeGate() {
    isGateOpen = false
  }

  override fun beforeInAppMessageDisplayed(inAppMessage: IInAppMessage): InAppMessageOperation {
    return if (isGateOpen) {
      InAppMessageOperation.DISPLAY_NOW
    } else {
      InAppMessageOperation.DISPLAY_LATER
    }
  }
}
