/*
 * Exposes Braze to React Native as the BrazeBridge module. configureBraze sets up the SDK with the
 * API key passed from JavaScript and subscribes to push notification events. The other two methods
 * forward to BrazeIAMGatekeeper, which opens or closes in-app message display.
 */
package com.solrinix.solrinix

import com.braze.Braze
import com.braze.configuration.BrazeConfig
import com.braze.events.BrazePushEvent
import com.braze.models.outgoing.BrazeProperties
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class BrazeBridgeModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    override fun getName() = "BrazeBridge"

    @ReactMethod
    fun configureBraze(key: String) {
        // The builder fixes the custom endpoint, a session timeout of 60 and a network flush
        // interval of 10. It also lets the SDK handle deep links in pushes itself.
        val brazeConfig = BrazeConfig.Builder()
          .setApiKey(key)
          .setCustomEndpoint("sdk.iad-03.braze.com")
          .setSessionTimeout(60)
          .setHandlePushDeepLinksAutomatically(true)
          .setGreatNetworkDataFlushInterval(10)
          .build()

        // Set the configuration
        Braze.configure(reactApplicationContext, brazeConfig)

        // Receiving push notifications
        val brazeInstance = Braze.getInstance(reactApplicationContext)
        // The callback runs for each received push, but only pushes whose Braze extras contain the
        // IS_SERVER_EVENT key produce a custom event.
        brazeInstance.subscribeToPushNotificationEvents { event: BrazePushEvent ->
            // Get the bundle data in a notification
            val brazeExtras = event.notificationPayload.brazeExtras

            // Server-triggered pushes are logged as a custom event
            if (brazeExtras.containsKey("IS_SERVER_EVENT")) {
                val customProperties = BrazeProperties()
                // The value comes from the CAMPAIGN_NAME extra, and Bundle.getString yields null
                // when that key is absent.
                customProperties.addProperty("campaign_name", brazeExtras.getString("CAMPAIGN_NAME"))
                Braze.getInstance(reactApplicationContext)
                  .logCustomEvent("IAM Trigger", customProperties)
            }
        }
    }

    @ReactMethod
    fun openIAMGateAndRequestDisplay() {
        BrazeIAMGatekeeper.openGateAndRequestDisplay()
    }

    @ReactMethod
    fun closeIAMGate() {
        BrazeIAMGatekeeper.closeGate()
    }
}
