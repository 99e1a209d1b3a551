/*
 * Relays chat events from DranebexBridge to JavaScript through React Native's device event
 * emitter, and holds notification data until JS asks for it or subscribes. JS subscriptions are
 * counted by addListener and removeListeners: the first registers this module with
 * DranebexBridge.INSTANCE and the last unregisters it, and each chat callback returns early unless
 * that registration is active. Callbacks build a WritableMap payload and hand it to sendEvent,
 * which emits only while a Catalyst instance is active. Static fields carry state across module
 * instances: the constructor publishes itself as sharedInstance for emitNotificationTapped, a tap
 * with no subscribers waits in pendingNotificationTap, and a cold-start notification waits in
 * initialNotification for a single getInitialNotification read.
 */
package com.solrinix.solrinix;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.fullstory.FS;
import com.dranebex.core.models.chat.KusChatMessage;

import java.lang.reflect.Field;
import java.time.Instant;

/**
 * RCDranebexEvents
 * 
 * Dranebex 채팅 이벤트를 React Native(JavaScript)로 전달하는 Native Module입니다.
 * DranebexBridge의 채팅 이벤트를 수신하여 JS 레이어로 전달합니다.
 * 
 */
public class RCDranebexEvents extends ReactContextBaseJavaModule implements DranebexBridge.DranebexChatEventListener {
    private static final String TAG = "RCDranebexEvents";
    
    // Initial notification storage for cold start
    private static WritableMap initialNotification = null;
    
    // Singleton instance
    private static RCDranebexEvents sharedInstance = null;
    
    // Pending notification tap to emit once JS is ready
    private static WritableMap pendingNotificationTap = null;
    
    /**
     * True exactly while this instance is registered with DranebexBridge. The chat callbacks drop
     * events while it is false instead of queuing them, so only notification taps, which go
     * through emitNotificationTapped, survive a gap with no subscribers.
     */
    private boolean hasListeners = false;
    /**
     * Counts JS subscriptions across all event names. One DranebexBridge registration serves all
     * of them.
     */
    private int jsListenerCount = 0;
    
    /**
     * These strings are the event names emitted on the device event emitter, so a JS subscription
     * must use the same text. Renaming one here stops delivery to a listener registered under the
     * old name.
     */
    private static final String EVT_MESSAGE_RECEIVED = "DranebexMessageReceived";
    private static final String EVT_UNREAD_COUNT = "DranebexUnreadCount";
    private static final String EVT_AGENT_TYPING = "DranebexAgentTyping";
    private static final String EVT_AGENT_STOPPED_TYPING = "DranebexAgentStoppedTyping";
    private static final String EVT_CONVERSATION_ENDED = "DranebexConversationEnded";
    private static final String EVT_CONVERSATION_CREATED = "DranebexConversationCreated";
    private static final String EVT_AGENT_JOINED = "DranebexAgentJoined";
    private static final String EVT_NOTIFICATION_TAPPED = "DranebexNotificationTapped";
    
    /**
     * Called once per JS subscription. Only the first call after the count was zero registers with
     * DranebexBridge, so the bridge never holds this instance twice.
     */
    @ReactMethod
    public void addListener(String eventName) {
        // The count rises on every call, including ones that do not register, so removeListeners
        // can tell when the last subscription goes. After two addListener calls,
        // removeListeners(1) leaves 1 and the bridge registration stays.
        jsListenerCount++;
        FS.log_d(TAG, "addListener: eventName=" + eventName + ", jsListenerCount=" + jsListenerCount + ", hasListeners=" + hasListeners + ", instance=" + System.identityHashCode(this));
        
        if (!hasListeners) {
            hasListeners = true;
            DranebexBridge.INSTANCE.addListener(this);
            
            // Emit pending notification tap if exists (from cold start)
            if (pendingNotificationTap != null) {
                // A tap stored before any subscription is flushed here, once, on the change from
                // no listeners to listeners. Clearing it afterward stops a later re-registration
                // from emitting it again. Because the field is static, a tap stored while no
                // module was registered is still delivered by whichever instance subscribes first.
                sendEvent(EVT_NOTIFICATION_TAPPED, pendingNotificationTap);
                pendingNotificationTap = null;
            }
        }
    }
    
    @ReactMethod
    public void removeListeners(Integer count) {
        // A null count is taken as one removal, and Math.max keeps the count from going negative.
        // With 2 subscriptions, removeListeners(5) yields 0 and unregisters rather than leaving
        // -3.
        int removeCount = (count != null) ? count : 1;
        jsListenerCount = Math.max(0, jsListenerCount - removeCount);
        FS.log_d(TAG, "removeListeners: count=" + removeCount + ", jsListenerCount=" + jsListenerCount + ", hasListeners=" + hasListeners);
        
        // Unregistering only at zero keeps the single bridge registration alive for the remaining
        // subscribers. The next addListener after this re-registers and checks for a pending tap
        // again.
        if (hasListeners && jsListenerCount == 0) {
            hasListeners = false;
            DranebexBridge.INSTANCE.removeListener(this);
            FS.log_d(TAG, "removeListeners: Removed RCDranebexEvents instance from DranebexBridge");
        }
    }
    
    /**
     * Events are emitted only when the context has an active Catalyst instance; otherwise the
     * event is logged and discarded, with no retry or queue. Exceptions from emit are caught and
     * logged, so callers of sendEvent do not see them.
     */
    private void sendEvent(String eventName, WritableMap params) {
        ReactApplicationContext reactContext = getReactApplicationContext();
        boolean hasCatalyst = reactContext.hasActiveCatalystInstance();
        
        FS.log_d(TAG, "sendEvent: event=" + eventName + ", hasActiveCatalyst=" + hasCatalyst + ", hasListeners=" + hasListeners);
        
        if (hasCatalyst) {
            try {
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
                FS.log_d(TAG, "sendEvent: Successfully emitted " + eventName + " to JS");
            } catch (Exception e) {
                FS.log_e(TAG, "sendEvent: Failed to emit " + eventName + ": " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            FS.log_w(TAG, "sendEvent: No active catalyst instance, CANNOT send event: " + eventName);
        }
    }
    
    // Dranebex-specific event handling for DranebexBridge listener
    @Override
    public void onChatMessageReceived(@Nullable String conversationId, @Nullable KusChatMessage chatMessage) {
        // The body sits inside a Throwable catch, so no failure propagates back into the
        // DranebexBridge callback. A null message sends nothing.
        FS.log_d(TAG, "🔔 onChatMessageReceived: CALLED! conversationId=" + conversationId + ", hasListeners=" + hasListeners + ", instance=" + System.identityHashCode(this));
        
        try {
            if (!hasListeners) {
                return;
            }
            
            if (chatMessage == null) {
                FS.log_w(TAG, "❌ onChatMessageReceived: Message is null, skipping");
                return;
            }
            
            {
                // Each reflective read below sits in its own catch, so a field missing from the
                // message class only drops its key from the payload instead of aborting the event.
                WritableMap messageData = Arguments.createMap();
                try {
                    if (chatMessage != null) {
                        messageData.putString("id", chatMessage.getId());
                        messageData.putString("body", chatMessage.getBody());
                        messageData.putString("conversationId", chatMessage.getConversationId());
                        
                        // Derive direction from the raw directionType value
                        boolean directionResolved = false;
                        try {
                            // getDeclaredField sees only fields declared on the message's runtime
                            // class, not inherited ones, so a field held by a superclass or under
                            // another name makes this throw and sends control to the direction
                            // fallback. A non-String value fails the cast below in the same way.
                            Field dirTypeField = chatMessage.getClass().getDeclaredField("directionType");
                            dirTypeField.setAccessible(true);
                            String directionType = (String) dirTypeField.get(chatMessage);
                            
                            if (directionType != null) {
                                // Normalize to lowercase for case-insensitive comparison
                                String normalized = directionType.toLowerCase();
                                
                                // Substring matching, checked in this order: "inbound" has "in"
                                // and no "out", so it maps to inbound; any value containing "out",
                                // even one that also contains "in", maps to outbound; a value with
                                // neither, such as "agent", leaves directionResolved false.
                                if (normalized.contains("in") && !normalized.contains("out")) {
                                    messageData.putString("direction", "inbound");
                                    directionResolved = true;
                                } else if (normalized.contains("out")) {
                                    messageData.putString("direction", "outbound");
                                    directionResolved = true;
                                }
                            }
                        } catch (Throwable dirErr) {
                            // Fall through to the 'direction' field below
                        }
                        
                        // Fall back to the 'direction' field when directionType gave no answer
                        if (!directionResolved) {
                            try {
                                Field dirField = chatMessage.getClass().getDeclaredField("direction");
                                dirField.setAccessible(true);
                                Object dirValue = dirField.get(chatMessage);
                                
                                if (dirValue != null) {
                                    // Unlike the first pass, this is an exact match on the
                                    // upper-cased toString, so enum constants and strings both
                                    // work. Any value outside the six listed names leaves the
                                    // payload with no direction key at all.
                                    String dirStr = dirValue.toString().toUpperCase();
                                    
                                    if ("IN".equals(dirStr) || "INBOUND".equals(dirStr) || "CUSTOMER".equals(dirStr)) {
                                        messageData.putString("direction", "inbound");
                                    } else if ("OUT".equals(dirStr) || "OUTBOUND".equals(dirStr) || "AGENT".equals(dirStr)) {
                                        messageData.putString("direction", "outbound");
                                    }
                                }
                            } catch (Throwable fallbackErr) {
                                FS.log_e(TAG, "Direction extraction failed: " + fallbackErr.getMessage());
                            }
                        }
                        
                        // Also send sentById if available
                        try {
                            // sentById is added only when the field exists, holds a String and is
                            // non-null; otherwise the key is simply absent.
                            Field sentByIdField = chatMessage.getClass().getDeclaredField("sentById");
                            sentByIdField.setAccessible(true);
                            String sentById = (String) sentByIdField.get(chatMessage);
                            if (sentById != null) {
                                messageData.putString("sentById", sentById);
                            }
                        } catch (Throwable sentByIdErr) {
                            // Silent failure for optional field
                        }
                        
                        // Use sentByUser to determine sender type
                        try {
                            Field sentByUserField = chatMessage.getClass().getDeclaredField("sentByUser");
                            sentByUserField.setAccessible(true);
                            Object sentByUser = sentByUserField.get(chatMessage);
                            // A non-null sentByUser object marks the sender as User and a null one
                            // as Customer. If the field itself cannot be read, neither value is
                            // set and sentByType is missing.
                            if (sentByUser != null) {
                                messageData.putString("sentByType", "User");
                                
                                // Optionally get displayName if available
                                try {
                                    // The display name is read from a displayName field first. If
                                    // that lookup or the cast fails, a public getDisplayName
                                    // method is tried, which getMethod also finds when it is
                                    // inherited, and only a String result is stored.
                                    Field nameField = sentByUser.getClass().getDeclaredField("displayName");
                                    nameField.setAccessible(true);
                                    String name = (String) nameField.get(sentByUser);
                                    if (name != null) {
                                        messageData.putString("sentByDisplayName", name);
                                    }
                                } catch (Throwable nameErr) {
                                    FS.log_w(TAG, "Field displayName not available, trying getter: " + nameErr.getMessage());
                                    // Try getter method as fallback
                                    try {
                                        java.lang.reflect.Method displayNameGetter = sentByUser.getClass().getMethod("getDisplayName");
                                        Object displayNameValue = displayNameGetter.invoke(sentByUser);
                                        if (displayNameValue instanceof String) {
                                            messageData.putString("sentByDisplayName", (String) displayNameValue);
                                        }
                                    } catch (Throwable getterErr) {
                                        // Log but don't fail - displayName is optional
                                        FS.log_e(TAG, "Failed to extract displayName via getter: " + getterErr.getMessage());
                                        getterErr.printStackTrace();
                                    }
                                }
                            } else {
                                // sentByUser is null → Customer message
                                messageData.putString("sentByType", "Customer");
                            }
                        } catch (Throwable typeErr) {
                            FS.log_e(TAG, "Failed to extract sentByUser: " + typeErr.getMessage());
                            typeErr.printStackTrace();
                        }
                        
                        // Convert createdAt (Date/Long/String) to ISO string for JS
                        try {
                            // createdAt may be a Date, Long or String, and toIsoString turns it
                            // into one string form. A missing field or a failed read just omits
                            // the key.
                            Field createdAtField = chatMessage.getClass().getDeclaredField("createdAt");
                            createdAtField.setAccessible(true);
                            Object ts = createdAtField.get(chatMessage);
                            if (ts != null) {
                                String iso = toIsoString(ts);
                                if (iso != null) {
                                    messageData.putString("createdAt", iso);
                                }
                            }
                        } catch (Throwable ignore) {
                            // Silent failure for optional field
                        }
                    }
                } catch (Exception e) {
                    FS.log_e(TAG, "Failed to map message: " + e.getMessage());
                    e.printStackTrace();
                }
                
                // The event goes out even when mapping hit an Exception above, carrying whatever
                // keys were filled. JS receives {conversationId, message: {...}}, where the
                // top-level conversationId is the callback argument and can differ from, or be
                // null apart from, the message's own conversationId key.
                WritableMap params = Arguments.createMap();
                params.putString("conversationId", conversationId);
                params.putMap("message", messageData);
                
                sendEvent(EVT_MESSAGE_RECEIVED, params);
            }
        } catch (Throwable outErr) {
            FS.log_e(TAG, "Unexpected exception in onChatMessageReceived: " + outErr.getMessage());
            outErr.printStackTrace();
        }
    }

    @Override
    public void onConversationCreated(@Nullable String conversationId) {
        FS.log_d(TAG, "🔔 onConversationCreated: CALLED! conversationId=" + conversationId + ", hasListeners=" + hasListeners);
        // There is no listener check here because emitConversationCreated applies it, so this log
        // appears even when the event is dropped.
        emitConversationCreated(conversationId);
    }

    @Override
    public void onAgentJoined(@Nullable String conversationId, @Nullable String agentName, @Nullable String agentId) {
        FS.log_d(TAG, "🔔 onAgentJoined: CALLED! conversationId=" + conversationId + ", agentName=" + agentName + ", hasListeners=" + hasListeners);
        emitAgentJoined(conversationId, agentName, agentId);
    }

    @Override
    public void onUnreadCountChanged(@Nullable String conversationId, int unreadCount) {
        if (!hasListeners) {
            return;
        }
        
        WritableMap params = Arguments.createMap();
        params.putString("conversationId", conversationId);
        // The count is forwarded unchanged with no range check, so whatever int the bridge
        // reports, including zero, reaches JS.
        params.putInt("count", unreadCount);
        sendEvent(EVT_UNREAD_COUNT, params);
    }

    @Override
    public void onAgentTyping(@Nullable String conversationId, @Nullable String agentName) {
        if (!hasListeners) {
            return;
        }
        
        WritableMap params = Arguments.createMap();
        params.putString("conversationId", conversationId);
        
        // The user map is always attached, empty when agentName is null, so JS gets user: {}
        // rather than a missing user key.
        WritableMap user = Arguments.createMap();
        if (agentName != null) {
            user.putString("displayName", agentName);
        }
        params.putMap("user", user);
        
        sendEvent(EVT_AGENT_TYPING, params);
    }

    @Override
    public void onAgentStoppedTyping(@Nullable String conversationId, @Nullable String agentName) {
        if (!hasListeners) {
            return;
        }
        
        WritableMap params = Arguments.createMap();
        params.putString("conversationId", conversationId);
        
        // Same payload shape as the typing-started event, so one JS handler shape fits both.
        WritableMap user = Arguments.createMap();
        if (agentName != null) {
            user.putString("displayName", agentName);
        }
        params.putMap("user", user);
        
        sendEvent(EVT_AGENT_STOPPED_TYPING, params);
    }

    @Override
    public void onConversationEnded(@Nullable String conversationId) {
        if (!hasListeners) {
            return;
        }
        
        WritableMap params = Arguments.createMap();
        params.putString("conversationId", conversationId);
        sendEvent(EVT_CONVERSATION_ENDED, params);
    }

    /**
     * Public, so it is reachable from native code outside this class as well as from
     * onConversationCreated. The id is sent twice, at top level and as conversation.id.
     */
    public void emitConversationCreated(@Nullable String conversationId) {
        if (!hasListeners) {
            return;
        }
        
        WritableMap params = Arguments.createMap();
        params.putString("conversationId", conversationId);
        
        WritableMap conversation = Arguments.createMap();
        conversation.putString("id", conversationId);
        params.putMap("conversation", conversation);
        
        sendEvent(EVT_CONVERSATION_CREATED, params);
    }

    public void emitAgentJoined(@Nullable String conversationId, @Nullable String agentName, @Nullable String agentId) {
        if (!hasListeners) {
            return;
        }
        
        WritableMap params = Arguments.createMap();
        params.putString("conversationId", conversationId);
        
        // displayName and id are each added only when non-null, so with both null JS receives an
        // empty user map.
        WritableMap user = Arguments.createMap();
        if (agentName != null) {
            user.putString("displayName", agentName);
        }
        if (agentId != null) {
            user.putString("id", agentId);
        }
        params.putMap("user", user);
        
        sendEvent(EVT_AGENT_JOINED, params);
    }

    public RCDranebexEvents(ReactApplicationContext reactContext) {
        super(reactContext);
        // Set singleton instance for notification tap emission
        sharedInstance = this;
        FS.log_d(TAG, "RCDranebexEvents instance created and set as shared instance");
    }

    @Override
    public String getName() {
        return "RCDranebexEvents";
    }
    
    /**
     * Set initial notification for cold start
     */
    public static void setInitialNotification(@Nullable WritableMap notificationData) {
        // Only the latest value is kept, and it is never pushed as an event; JS has to pull it
        // with getInitialNotification, which clears it.
        initialNotification = notificationData;
        FS.log_d(TAG, "setInitialNotification: Initial notification stored for cold start");
    }
    
    /**
     * Emit notification tap event to JS, or store it until listeners are registered
     */
    public static void emitNotificationTapped(@Nullable WritableMap notificationData) {
        // A tap is emitted now only if a module exists and is registered; otherwise it is kept for
        // the next first addListener. Only one tap is held, so a second tap before JS subscribes
        // replaces the first.
        if (sharedInstance != null && sharedInstance.hasListeners) {
            sharedInstance.sendEvent(EVT_NOTIFICATION_TAPPED, notificationData);
            FS.log_d(TAG, "emitNotificationTapped: Event emitted to JS");
        } else {
            // Store for later emission when JS is ready
            pendingNotificationTap = notificationData;
            FS.log_w(TAG, "emitNotificationTapped: Listeners not ready, stored as pending");
        }
    }
    
    
    /**
     * Get initial notification for cold start
     * Called from JS
     */
    @ReactMethod
    public void getInitialNotification(final Promise promise) {
        FS.log_d(TAG, "getInitialNotification: Called from JS");
        
        // A one-shot read: the first call resolves the stored map and clears it, so a second call
        // resolves null unless setInitialNotification stored a new value in between.
        if (initialNotification != null) {
            FS.log_d(TAG, "getInitialNotification: Returning initial notification");
            promise.resolve(initialNotification);
            // Clear after first read
            initialNotification = null;
        } else {
            FS.log_d(TAG, "getInitialNotification: No initial notification");
            promise.resolve(null);
        }
    }
    
    /**
     * Convert a Date/Long/String timestamp to an ISO-8601 string
     */
    @Nullable
    private static String toIsoString(Object ts) {
        // Date and Long are both treated as epoch milliseconds and rendered by Instant.toString in
        // UTC with a trailing Z, so a Long holding seconds would be read as milliseconds. Strings
        // pass through unchecked, and other types fall back to toString.
        if (ts == null) return null;
        try {
            if (ts instanceof java.util.Date) {
                java.util.Date d = (java.util.Date) ts;
                Instant inst = Instant.ofEpochMilli(d.getTime());
                return inst.toString();
            } else if (ts instanceof Long) {
                Instant inst = Instant.ofEpochMilli(((Long) ts).longValue());
                return inst.toString();
            } else if (ts instanceof String) {
                // Already a string, pass through
                return (String) ts;
            } else {
                return ts.toString();
            }
        } catch (Throwable t) {
            // A conversion failure is logged and answered with the raw toString instead of null.
            FS.log_w(TAG, "toIsoString: Failed to convert " + ts.getClass().getName() + ": " + t.getMessage());
            return ts.toString();
        }
    }
}
