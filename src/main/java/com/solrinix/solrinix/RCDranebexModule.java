/*
 * Forwards JavaScript calls on the RCDranebexModule native module to DranebexBridge.INSTANCE and
 * keeps no state of its own. Apart from start, which reads the bridge's initialization flag and
 * settles its own promise, the methods pass their arguments and any promise straight through, some
 * reordering arguments to match the bridge's signatures. Methods without a promise, such as the
 * typing subscriptions and setting the viewed conversation, give JS no completion signal.
 */
package com.solrinix.solrinix;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.fullstory.FS;

/**
 * Thin JS facade. Every promise method hands its promise to DranebexBridge to resolve or reject,
 * and events arrive separately through RCDranebexEvents.
 */
public class RCDranebexModule extends ReactContextBaseJavaModule {
    private static final String TAG = "RCDranebexModule";

    public RCDranebexModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RCDranebexModule";
    }

    @ReactMethod
    public void start(Promise promise) {
        // Does not initialize the SDK; it only reports state. It resolves null when initialized
        // and otherwise rejects with DRANEBEX_NOT_INITIALIZED. Unexpected exceptions reject with
        // DRANEBEX_START_ERROR.
        try {
            if (DranebexBridge.INSTANCE.isInitialized()) {
                promise.resolve(null);
            } else {
                promise.reject("DRANEBEX_NOT_INITIALIZED", "Dranebex Core SDK not initialized");
            }
        } catch (Exception e) {
            FS.log_e(TAG, "start error: " + e.getMessage());
            promise.reject("DRANEBEX_START_ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void subscribeToTyping(String conversationId) {
        // No promise and no return value, so JS cannot tell whether the subscription took effect;
        // typing events, if any, arrive through RCDranebexEvents.
        DranebexBridge.INSTANCE.subscribeToTypingStatus(conversationId);
    }

    @ReactMethod
    public void unsubscribeFromTyping(String conversationId) {
        DranebexBridge.INSTANCE.unsubscribeFromTypingStatus(conversationId);
    }

    @ReactMethod
    public void logIn(final String jwtToken, final Promise promise) {
        DranebexBridge.INSTANCE.logIn(jwtToken, promise);
    }

    @ReactMethod
    public void fetchConversation(final Promise promise) {
        DranebexBridge.INSTANCE.fetchConversation(promise);
    }

    @ReactMethod
    public void createConversation(final String conversationId, final Promise promise) {
        DranebexBridge.INSTANCE.createConversation(conversationId, promise);
    }

    @ReactMethod
    public void getLatestConversationWithMessages(final Promise promise) {
        DranebexBridge.INSTANCE.getLatestConversationWithMessages(promise);
    }

    @ReactMethod
    public void getLatestConversationSnapshot(final Promise promise) {
        // Calls the same bridge method as getLatestConversationWithMessages, so the two JS names
        // behave identically.
        DranebexBridge.INSTANCE.getLatestConversationWithMessages(promise);
    }

    @ReactMethod
    public void getMessagesForConversation(String conversationId, Promise promise) {
        DranebexBridge.INSTANCE.getMessagesForConversation(conversationId, promise);
    }

    @ReactMethod
    public void sendUserMessage(String conversationId, String text, Promise promise) {
        // The bridge takes text before conversationId, the reverse of this method's parameter
        // order. Passing them through unswapped would send the id as the message text.
        DranebexBridge.INSTANCE.sendMessage(text, conversationId, promise);
    }

    @ReactMethod
    public void sendMessageWithOptionalAttachment(String conversationId, String text, String attachmentUrl,
                                                  String attachmentName, String attachmentType, Promise promise) {
        // Besides putting text ahead of conversationId, the bridge call takes attachmentType
        // before attachmentName, the reverse of this method's order, so the reordering here is
        // what maps each JS argument to its bridge parameter.
        DranebexBridge.INSTANCE.sendMessageWithOptionalAttachment(text, conversationId, attachmentUrl,
                attachmentType, attachmentName, promise);
    }

    @ReactMethod
    public void endConversation(String conversationId, Promise promise) {
        DranebexBridge.INSTANCE.endConversation(conversationId, promise);
    }

    @ReactMethod
    public void describeConversation(String conversationId, ReadableMap details, Promise promise) {
        DranebexBridge.INSTANCE.describeConversation(conversationId, details, promise);
    }

    @ReactMethod
    public void logOut(Promise promise) {
        DranebexBridge.INSTANCE.logOut(promise);
    }

    @ReactMethod
    public void isLoggedIn(String jwtToken, Promise promise) {
        DranebexBridge.INSTANCE.isLoggedIn(jwtToken, promise);
    }

    @ReactMethod
    public void restartPubNubConnection(String jwtToken, Promise promise) {
        DranebexBridge.INSTANCE.restartPubNubConnection(jwtToken, promise);
    }

    @ReactMethod
    public void isChatAvailable(Promise promise) {
        DranebexBridge.INSTANCE.isChatAvailable(promise);
    }

    @ReactMethod
    public void setCurrentlyViewingConversation(String conversationId) {
        FS.log_d(TAG, "setCurrentlyViewingConversation: " + conversationId);
        // Fire-and-forget: nothing is returned to JS, and a null id is passed on as is.
        DranebexBridge.INSTANCE.setCurrentlyViewingConversationId(conversationId);
    }

    @ReactMethod
    public void registerPushToken(Promise promise) {
        // The only method here that hands the bridge the React application context along with the
        // promise.
        DranebexBridge.INSTANCE.registerPushTokenFromJS(getReactApplicationContext(), promise);
    }

    /**
     * Does nothing. Listener bookkeeping for chat events lives in RCDranebexEvents.
     */
    @ReactMethod
    public void removeAllListeners() {
        // No-op
    }
}
