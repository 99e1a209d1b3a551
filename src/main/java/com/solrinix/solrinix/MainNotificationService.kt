package com.solrinix.solrinix

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.braze.push.BrazeFirebaseMessagingService
import com.fullstory.FS
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.dranebex.core.providers.asPushMessage

class MainNotificationService : FirebaseMessagingService() {
    
    companion object {
        private const val TAG = "MainNotificationService"
        private const val CHANNEL_ID = "dranebex_notifications"
        private const val CHANNEL_NAME = "Dranebex Notifications"
        private const val BASE_NOTIFICATION_ID = 1001
        private const val MAX_CONVERSATION_ID_RANGE = 10000
    }
    
    /**
     * Generate a stable notification ID for a conversation.
     * Different conversations get different IDs, so their notifications don't replace each other.
     * Clears the sign bit of the hash code and limits it to a range of 10000.
     */
    private fun getNotificationIdForConversation(conversationId: String?): Int {
        if (conversationId == null) {
            // For notifications without conversation ID, use timestamp-based ID
            return (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
        }
        // Mask the sign bit to ensure a positive value and limit range
        val hashCode = conversationId.hashCode()
        // Clearing the sign bit makes the hash non-negative before the modulo. This puts the
        // result in 0..9999, so IDs fall between 1001 and 11000. For example, a hash of -5 masks
        // to 2147483643, which gives 3643 and then an ID of 4644.
        val positiveHash = (hashCode and 0x7FFFFFFF) % MAX_CONVERSATION_ID_RANGE
        return BASE_NOTIFICATION_ID + positiveHash
    }
    
    /**
     * Called when a new token is generated for this device.
     * Distributes the token to Braze and Dranebex.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Only the first 10 characters of the token are logged, so the full token never reaches
        // the log.
        FS.log_d(TAG, "onNewToken: New FCM token received: ${token.take(10)}...")
        PushTokenDistributor.distributeToken(applicationContext, token)
    }
    
    /**
     * Called when a message is received from FCM.
     * Handles Dranebex notifications and forwards other messages to Braze.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        FS.log_d(TAG, "onMessageReceived: FCM message received from ${remoteMessage.from}")
        
        // Only messages recognised as Dranebex are shown by this service. Everything else,
        // including messages with no "name" key, goes to Braze.
        if (isDranebexNotification(remoteMessage)) {
            FS.log_d(TAG, "onMessageReceived: Dranebex notification detected")
            handleDranebexNotification(remoteMessage)
        } else {
            FS.log_d(TAG, "onMessageReceived: Non-Dranebex notification, delegating to Braze")
            // Forward other notifications to Braze for handling
            BrazeFirebaseMessagingService.handleBrazeRemoteMessage(this, remoteMessage)
        }
    }
    
    /**
     * Check if notification is from Dranebex by checking data payload.
     */
    private fun isDranebexNotification(remoteMessage: RemoteMessage): Boolean {
        val data = remoteMessage.data
        val name = data["name"]
        // The match is a case-sensitive substring test on "name". A missing key yields false.
        return name?.contains("dranebex") == true
    }
    
    /**
     * Handle Dranebex notification with foreground/conversation awareness.
     * Only shows notification if user is not actively viewing the conversation.
     */
    private fun handleDranebexNotification(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        val conversationId = DranebexBridge.extractConversationId(data)
        
        FS.log_d(TAG, "handleDranebexNotification: conversationId=$conversationId")
        
        // Foreground/conversation awareness
        val isAppInForeground = AppForegroundTracker.isAppInForeground()
        val isViewingThisConversation = DranebexBridge.isViewingConversation(conversationId)
        
        // The notification is dropped only when both conditions hold. In the background, or on a
        // different conversation, it is still shown.
        if (isAppInForeground && isViewingThisConversation) {
            FS.log_d(TAG, "handleDranebexNotification: suppressing (foreground + viewing conversationId=$conversationId)")
            return // Suppress notification - user is already viewing this conversation
        }
        
        // Show native notification
        showDranebexNotification(remoteMessage, conversationId)
    }
    
    /**
     * Display a native notification for Dranebex messages.
     */
    private fun showDranebexNotification(remoteMessage: RemoteMessage, conversationId: String?) {
        // Create notification channel
        createNotificationChannel(applicationContext)
        
        val data = remoteMessage.data
        
        // Use KusPushNotification model for easier parsing
        val pushMessage = data.asPushMessage()
        
        // Extract title and body using KusPushNotification or fallback to manual extraction
        val title = pushMessage?.title 
            ?: extractTitle(data)
        // When asPushMessage yields null or lacks a field, the raw payload is parsed by hand. That
        // path always returns a non-empty fallback string.
        val body = pushMessage?.displayText 
            ?: extractBody(data)
        
        FS.log_d(TAG, "showDranebexNotification: title=$title, body=$body")
        
        // Create intent to open app when notification is tapped
        val intent = Intent(applicationContext, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("dranebex_notification", true)
            putExtra("dranebex_conversation_id", conversationId)
            // The cast selects the JSONObject(Map) constructor. The whole payload travels as a
            // JSON string so the activity can re-read any field.
            putExtra("dranebex_payload", org.json.JSONObject(data as Map<*, *>).toString())
        }
        
        // With FLAG_UPDATE_CURRENT, a matching request code overwrites the earlier PendingIntent's
        // extras. A per-conversation code keeps each conversation's extras apart. FLAG_IMMUTABLE
        // is mandatory from Android 12.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext,
            getNotificationIdForConversation(conversationId),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        // Build notification
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(getNotificationIcon())
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        
        // Show notification
        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Reusing an ID replaces the existing notification. A newer message in the same
        // conversation overwrites the older one instead of stacking.
        val notificationId = getNotificationIdForConversation(conversationId)
        notificationManager.notify(notificationId, notification)
        
        FS.log_d(TAG, "showDranebexNotification: Notification displayed with id=$notificationId")
    }
    
    /**
     * This is called for every message. Recreating an existing channel ID leaves its importance
     * and vibration unchanged and only updates the name and description.
     */
    private fun createNotificationChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notifications from Dranebex chat"
            enableVibration(true)
        }
        
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }
    
    private fun extractTitle(data: Map<String, String>): String {
        val includedJson = data["included"]
        if (includedJson != null) {
            try {
                // The code expects "included" to be a JSON array and reads the first element's
                // attributes.displayName. Malformed JSON is logged and falls through to the
                // default.
                val jsonArray = org.json.JSONArray(includedJson)
                if (jsonArray.length() > 0) {
                    val item = jsonArray.getJSONObject(0)
                    val attributes = item.optJSONObject("attributes")
                    val displayName = attributes?.optString("displayName")
                    // optString returns an empty string for a missing key, and that is treated the
                    // same as an absent name.
                    if (!displayName.isNullOrEmpty()) {
                        return displayName
                    }
                }
            } catch (e: Exception) {
                FS.log_w(TAG, "extractTitle: Failed to parse included array", e)
            }
        }
        return "Dranebex"
    }
    
    private fun extractBody(data: Map<String, String>): String {
        val dataJson = data["data"]
        if (dataJson != null) {
            try {
                // The code reads attributes.body from the JSON object in "data". A missing, empty
                // or unparsable body yields "New message".
                val jsonObject = org.json.JSONObject(dataJson)
                val attributes = jsonObject.optJSONObject("attributes")
                val body = attributes?.optString("body")
                if (!body.isNullOrEmpty()) {
                    return body
                }
            } catch (e: Exception) {
                FS.log_w(TAG, "extractBody: Failed to parse data JSON", e)
            }
        }
        return "New message"
    }
    
    private fun getNotificationIcon(): Int {
        val resourceId = applicationContext.resources.getIdentifier(
            "ic_kus_chat_notification",
            "drawable",
            applicationContext.packageName
        )
        // getIdentifier returns 0 when no such drawable exists. The app's launcher icon is then
        // used.
        return if (resourceId != 0) resourceId else applicationContext.applicationInfo.icon
    }
}
