package com.solrinix.solrinix

import android.content.Context
import com.braze.Braze
import com.fullstory.FS

/**
 * Coordinates distribution of FCM tokens to all interested parties.
 * 
 * Provides a single point of control for token distribution, ensuring that
 * Braze and Dranebex both receive updates when a new token is generated.
 */
object PushTokenDistributor {
    private const val TAG = "PushTokenDistributor"
    
    /**
     * Distributes a new FCM token to Braze and Dranebex.
     * This should be called whenever a new token is generated.
     * 
     * @param context Application context
     * @param token The new FCM token
     */
    fun distributeToken(context: Context, token: String) {
        // Braze is registered first, and its failures are caught. Dranebex therefore still
        // receives the token when Braze throws.
        registerWithBraze(context, token)
        registerWithDranebex(token)
    }
    
    /**
     * Registers the token with Braze.
     */
    private fun registerWithBraze(context: Context, token: String) {
        try {
            Braze.getInstance(context).registeredPushToken = token
            FS.log_d(TAG, "registerWithBraze: ✅ Token registered with Braze")
        } catch (e: Exception) {
            FS.log_e(TAG, "registerWithBraze: ❌ Failed to register token with Braze", e)
        }
    }
    
    /**
     * Registers the token with Dranebex.
     */
    private fun registerWithDranebex(token: String) {
        // Unlike the Braze call, this has no catch. Any exception propagates to the caller,
        // onNewToken.
        DranebexBridge.registerDeviceToken(token)
    }
}
