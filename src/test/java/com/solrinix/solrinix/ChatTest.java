/*
 * Runs the chat bridge against a local chat server on a fixed port, covering login, conversations,
 * live and missed agent messages, attachments, error codes, assistant and brand overrides, read
 * receipts, notifications and push tokens. Before each test, start creates a fresh server, grants
 * network permissions, takes the chat and event modules from the React host and launches
 * MainActivity. stop undoes these afterwards and logs out the SDK's singleton core so the next
 * test begins logged out. Events sent to JS are read back from the React host, and sync calls the
 * SDK's suspending functions straight from the test thread. The received helper counts delivered
 * messages so tests can show each one arrives exactly once.
 */
package com.solrinix.solrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;
import android.util.Base64;

import com.braze.Braze;
import com.dranebex.core.DranebexCore;
import com.dranebex.core.models.KusChatAvailability;
import com.dranebex.core.models.KusResult;
import com.dranebex.core.models.chat.KusActiveAssistant;
import com.dranebex.core.models.chat.KusAssistant;
import com.dranebex.core.models.chat.KusChatMessage;
import com.dranebex.core.models.chat.KusCustomerDescribeAttributes;
import com.dranebex.core.models.chat.KusKbLastDeflectionData;
import com.dranebex.core.models.chat.KusSatisfaction;
import com.dranebex.core.models.chat.KusSatisfactionNetworkPostBody;
import com.dranebex.core.models.chat.KusTypingStatus;
import com.dranebex.core.providers.KusChatProvider;
import com.dranebex.core.repository.KusAiAgentInfo;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.BuildersKt;
import org.json.JSONArray;
import org.json.JSONObject;

import standin.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Three dot-separated segments, where only the middle carries content: a JSON payload with
     * externalId and email, encoded as URL-safe Base64 without wrapping or padding. Login is
     * expected to echo that email, and isLoggedIn to match that externalId.
     */
    static final String JWT = "h." + Base64.encodeToString("{\"externalId\":\"ext-1\",\"email\":\"ada@example.com\"}"
        .getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".s";

    ChatServer server;
    ReactInstanceManager host;
    RCDranebexModule chat;
    RCDranebexEvents events;
    org.robolectric.android.controller.ActivityController<MainActivity> main;

    @Before
    public void start() throws Exception {
        // The port is fixed, so each test's server must be stopped in stop before the next test
        // opens one.
        server = new ChatServer(8786);
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        host = app.getReactNativeHost().getReactInstanceManager();
        chat = (RCDranebexModule) host.getNativeModules().get("RCDranebexModule");
        events = (RCDranebexEvents) host.getNativeModules().get("RCDranebexEvents");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Paired with removeListeners(1) in stop, so the listener count returns to where it began.
        events.addListener("DranebexMessageReceived");
    }

    @After
    public void stop() throws Exception {
        events.removeListeners(1);
        main.pause().stop().destroy();
        // The core is a process-wide singleton, so logging out here keeps one test's session out
        // of the next.
        DranebexCore.Companion.getInstance().logOut();
        server.stop();
    }

    /** Logs in and opens a conversation with its first message; returns its id. */
    String conversation(String firstMessage) throws Exception {
        // Login must resolve with a map whose email matches the token payload before a
        // conversation is opened with the given first message.
        assertEquals("ada@example.com", ((ReadableMap) Js.call(p -> chat.logIn(JWT, p)).await()).getString("email"));
        return ((ReadableMap) Js.call(p -> chat.createConversation(firstMessage, p)).await()).getString("id");
    }

    @Test
    public void aCustomerChatsWithAnAgentFromLoginToTheEnd() throws Exception {
        // start resolves with null on success.
        assertNull(Js.call(chat::start).await());
        String id = conversation("Hello");
        assertEquals(true, Js.call(p -> chat.isLoggedIn("ext-1", p)).await());
        assertEquals(true, Js.call(chat::isChatAvailable).await());
        // The creation event sent to JS names the same conversation the promise returned.
        assertEquals(id, Js.data(host, "DranebexConversationCreated").getMap("conversation").getString("id"));
        assertEquals(id, ((ReadableMap) Js.call(chat::fetchConversation).await()).getString("id"));
        assertNull(Js.call(p -> chat.sendUserMessage(id, "Where is my order?", p)).await());

        server.agentJoin(id);
        assertEquals("Alex", Js.data(host, "DranebexAgentJoined").getMap("user").getString("displayName"));
        // Subscribing, then pausing 300 ms, gives the typing subscription time to take hold before
        // the server's first typing signal.
        chat.subscribeToTyping(id);
        Js.settle(300);
        server.agentTyping(id, true);
        assertEquals(id, Js.data(host, "DranebexAgentTyping").getString("conversationId"));
        server.agentTyping(id, false);
        assertEquals("Alex", Js.data(host, "DranebexAgentStoppedTyping").getMap("user").getString("displayName"));
        server.agentMessage(id, "On its way");
        // One agent message on an open conversation gives an unread count of 1.
        assertEquals(1, Js.data(host, "DranebexUnreadCount").getInt("count"));
        ReadableMap received = Js.data(host, "DranebexMessageReceived").getMap("message");
        assertEquals("On its way", received.getString("body"));
        // Agent messages report sentByType User; customer messages report Customer.
        assertEquals("User", received.getString("sentByType"));
        assertEquals("Alex", received.getString("sentByDisplayName"));

        ReadableMap latest = (ReadableMap) Js.call(chat::getLatestConversationWithMessages).await();
        assertEquals(id, latest.getMap("conversation").getString("id"));
        ReadableArray messages = latest.getArray("messages");
        // Three messages: the opening Hello, the sent question and the agent's reply, so index 2
        // is the agent's and reads outbound.
        assertEquals(3, messages.size());
        assertEquals("Hello", messages.getMap(0).getString("body"));
        assertEquals("Customer", messages.getMap(0).getString("sentByType"));
        assertEquals("outbound", messages.getMap(2).getString("direction"));
        assertEquals(3, ((ReadableArray) Js.call(p -> chat.getMessagesForConversation(id, p)).await()).size());
        // After the realtime connection is restarted with the same token, a new agent message must
        // arrive exactly once, and the snapshot then holds four messages.
        assertNull(Js.call(p -> chat.restartPubNubConnection(JWT, p)).await());
        server.agentMessage(id, "Still here");
        assertEquals(1, received("Still here"));
        assertEquals(4, ((ReadableMap) Js.call(chat::getLatestConversationSnapshot).await()).getArray("messages").size());

        // Ending emits an ended event with the conversation id, and after logOut the same
        // externalId no longer counts as logged in.
        assertNull(Js.call(p -> chat.endConversation(id, p)).await());
        assertEquals(id, Js.data(host, "DranebexConversationEnded").getString("conversationId"));
        assertNull(Js.call(chat::logOut).await());
        assertEquals(false, Js.call(p -> chat.isLoggedIn("ext-1", p)).await());
    }

    /** How many DranebexMessageReceived events JS got with this body, waiting up to 10 s for the first. */
    int received(String body) throws InterruptedException {
        // Each of up to 1000 rounds advances the main looper by 10 ms, then sleeps 10 ms, and
        // recounts every matching call the host has recorded so far. The loop stops at the first
        // nonzero count, so a duplicate arriving later is only seen by a later call.
        int count = 0;
        for (int i = 0; i < 1000 && count == 0; i++, Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            // A match has exactly two arguments: the event name first, then a map whose message
            // body equals the one sought.
            count = (int) host.getJSCalls().stream().filter(call -> call.args.length == 2 && "DranebexMessageReceived".equals(call.args[0])
                && body.equals(((ReadableMap) call.args[1]).getMap("message").getString("body"))).count();
        }
        return count;
    }

    @Test
    public void agentMessagesMissedOfflineAreRecoveredOnceWhenTheNetworkReturns() throws Exception {
        String id = conversation("Hello");
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Picks the network callback the chat SDK registered, recognised by its class name prefix,
        // so the test can feed network changes to it directly.
        ConnectivityManager.NetworkCallback sdk = shadowOf(connectivity).getNetworkCallbacks().stream()
            .filter(callback -> callback.getClass().getName().startsWith("com.dranebex")).findFirst().get();
        Network network = ShadowNetwork.newInstance(1);
        // Reporting the network available first gives the later onLost a network the SDK has
        // already seen.
        sdk.onAvailable(network);
        // The server's realtime side goes down before the loss, so the agent message below cannot
        // arrive live.
        server.setRealtimeDown(true);
        sdk.onLost(network);
        server.agentMessage(id, "Sent while you were offline");
        Js.settle(500);
        server.setRealtimeDown(false);
        // On reconnection the SDK gets 6 s to recover what it missed; the message must then have
        // arrived exactly once.
        sdk.onAvailable(network);
        Js.settle(6000);
        assertEquals(1, received("Sent while you were offline"));

        server.agentMessage(id, "Back online");
        assertEquals(1, received("Back online"));
        // After further traffic and another 500 ms, the missed message is still counted once, so
        // recovery does not deliver it again.
        Js.settle(500);
        assertEquals(1, received("Sent while you were offline"));
    }

    @Test
    public void anAttachmentIsUploadedBeforeItsMessageAndOnlyKnownAttributesDescribeAConversation() throws Exception {
        String id = conversation("Photo of the parcel");
        // A data URL carrying five bytes as Base64, typed image/png.
        String image = "data:image/png;base64," + Base64.encodeToString(new byte[] {1, 2, 3, 4, 5}, Base64.NO_WRAP);
        assertNull(Js.call(p -> chat.sendMessageWithOptionalAttachment(id, "Here", image, "parcel.png", "image/png", p)).await());
        ReadableArray messages = (ReadableArray) Js.call(p -> chat.getMessagesForConversation(id, p)).await();
        // Index 1 because index 0 is the conversation's opening message. The attachment must keep
        // the name and content type that were passed in.
        ReadableMap attachment = messages.getMap(1).getArray("attachments").getMap(0);
        assertEquals("parcel.png", attachment.getString("name"));
        assertEquals("image/png", attachment.getString("contentType"));

        // A topic attribute resolves with null, while an unrecognised colour attribute is rejected
        // with the describe error code.
        assertNull(Js.call(p -> chat.describeConversation(id, JavaOnlyMap.of("topic", "delivery"), p)).await());
        assertTrue(((String) Js.call(p -> chat.describeConversation(id, JavaOnlyMap.of("colour", "red"), p)).await())
            .startsWith("KUS_DESCRIBE_CONV_ERROR"));
    }

    @Test
    public void wrongInputIsRejectedWithTheBridgesCodes() throws Exception {
        // A token without the three-segment shape fails both login and connection restart, each
        // with its own code.
        assertTrue(((String) Js.call(p -> chat.logIn("not-a-jwt", p)).await()).startsWith("KUS_LOGIN_ERROR"));
        assertTrue(((String) Js.call(p -> chat.restartPubNubConnection("not-a-jwt", p)).await()).startsWith("KUS_RESTART_ERROR"));
        String id = conversation("First");
        // After a valid login, an empty body and an unknown conversation id are both refused.
        assertTrue(((String) Js.call(p -> chat.sendUserMessage(id, "", p)).await()).startsWith("KUS_SEND_ERROR"));
        assertTrue(((String) Js.call(p -> chat.endConversation("unknown", p)).await()).startsWith("KUS_END_CONV_ERROR"));
        assertTrue(((String) Js.call(p -> chat.sendUserMessage("unknown", "Hi", p)).await()).startsWith("KUS_SEND_ERROR"));

        // Reflection clears the SDK's private static singleton so the bridge sees an uninitialised
        // SDK. The finally block puts it back so later tests and stop still find it.
        java.lang.reflect.Field instance = DranebexCore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object core = instance.get(null);
        instance.set(null, null);
        try {
            // With no core, start and fetchConversation reject with distinct codes.
            assertTrue(((String) Js.call(chat::start).await()).startsWith("DRANEBEX_NOT_INITIALIZED"));
            assertTrue(((String) Js.call(chat::fetchConversation).await()).startsWith("KUS_PROVIDER_UNAVAILABLE"));
        } finally {
            instance.set(null, core);
        }
    }

    /** Calls one of the SDK's suspending functions and waits for its result. */
    @SuppressWarnings("unchecked")
    static <T> T sync(Function1<Continuation<Object>, Object> call) throws InterruptedException {
        // The lambda has the JVM shape of a Kotlin suspend block, taking the scope and a
        // continuation. runBlocking on the empty context blocks the test thread until the
        // suspending call completes, then returns its value unchecked.
        return (T) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> call.invoke((Continuation<Object>) continuation));
    }

    static DranebexCore core() {
        return DranebexCore.Companion.getInstance();
    }

    static KusChatProvider provider() {
        return core().kusChatProvider();
    }

    @Test
    public void assistantsBrandsAndSchedulesCanBeOverridden() throws Exception {
        // The server offers one assistant with a public name and one initial outgoing message.
        server.assistants.put("asst-1", new JSONObject("{\"id\":\"asst-1\",\"name\":\"helper\",\"publicName\":\"Sunny\","
            + "\"messages\":[{\"id\":\"m1\",\"body\":\"How can I help?\",\"direction\":\"out\",\"directionType\":\"initial-out\","
            + "\"createdAt\":\"2026-12-01T10:00:00Z\"}]}"));
        conversation("Hello");
        // Overriding by id returns the assistant and also makes it the active one in the SDK
        // options.
        KusResult<KusAssistant> assistant = sync(c -> core().overrideAssistant("asst-1", c));
        assertEquals("Sunny", assistant.getDataOrNull().getPublicName());
        assertEquals(new KusActiveAssistant.WithId("asst-1"), DranebexCore.Companion.getDranebexOptions$solrinix_android().getChatActiveAssistant());
        KusResult<List<KusChatMessage>> initial = sync(c -> provider().getInitialMessages(null, c));
        // Initial messages are attributed to the assistant's public name, not its internal name.
        assertEquals("Sunny", initial.getDataOrNull().get(0).getSentByUser().getName());
        // An unknown id yields an error result. After switching to no assistant, initial messages
        // fail too.
        assertTrue(sync(c -> core().overrideAssistant("unknown", c)) instanceof KusResult.Error);
        assertNull(sync(c -> core().changeActiveAssistant(KusActiveAssistant.None.INSTANCE, c)));
        assertTrue(sync(c -> provider().getInitialMessages(null, c)) instanceof KusResult.Error);

        // Overriding the brand returns settings that carry the new brand id.
        assertEquals("brand-2", ((KusResult<com.dranebex.core.models.KusChatSetting>) sync(c -> core().overrideBrand("brand-2", c)))
            .getDataOrNull().brandId());
        // A schedule with no opening hours makes the chat offline, both in the SDK and through the
        // bridge.
        server.schedules.put("closed", new JSONObject("{\"id\":\"closed\",\"timezone\":\"UTC\",\"hours\":[]}"));
        assertTrue(sync(c -> core().overrideBusinessSchedule("closed", c)) instanceof KusResult.Success);
        assertEquals(KusChatAvailability.KUS_OFFLINE, ((KusResult<?>) sync(c -> provider().isChatAvailable(c))).getDataOrNull());
        assertEquals(false, Js.call(chat::isChatAvailable).await());
        // Disabled settings only show in availability after the settings are fetched and the brand
        // is applied again, which then reports KUS_DISABLED.
        server.settings.put("enabled", false);
        assertTrue(sync(c -> provider().getChatSettings(c)) instanceof KusResult.Success);
        sync(c -> core().overrideBrand("brand-2", c));
        assertEquals(KusChatAvailability.KUS_DISABLED, ((KusResult<?>) sync(c -> provider().isChatAvailable(c))).getDataOrNull());
    }

    @Test
    public void assistantRulesMatchTheDescribedCustomerAndPickTheAiAgent() throws Exception {
        // Two rules: gold matches a customer whose tier attribute is gold and points at asst-gold,
        // while rest carries the AI automation id auto-1.
        server.settings.put("assistantRules", new JSONArray("[{\"id\":\"gold\",\"conditions\":[{\"attribute\":\"tier\",\"value\":\"gold\"}],"
            + "\"actions\":[{\"input\":{\"pendingAssistant\":{\"assistant\":\"asst-gold\"}}}]},{\"id\":\"rest\",\"aiAutomationId\":\"auto-1\"}]"));
        server.assistants.put("asst-gold", new JSONObject("{\"id\":\"asst-gold\",\"name\":\"gold\",\"messages\":[]}"));
        // The automation record for auto-1 supplies the machine user and the proactive greeting
        // that becomes the AI agent's initial message.
        server.automations = new JSONObject("{\"data\":[{\"attributes\":{\"liveAutomationId\":\"auto-1\",\"machineUser\":{\"id\":\"m1\","
            + "\"displayName\":\"AI_Sam\"},\"proactive\":{\"chat\":{\"messages\":[{\"direction\":\"out\",\"directionType\":\"initial-out\","
            + "\"body\":\"Hi, I am Sam\"}]}}}}]}");
        sync(c -> core().overrideBrand("main", c));
        conversation("Hello");
        // Before any customer attributes are described, the active assistant is the AI agent, as
        // chosen by the rest rule.
        assertEquals(KusActiveAssistant.AiAgent.INSTANCE, DranebexCore.Companion.getDranebexOptions$solrinix_android().getChatActiveAssistant());
        assertEquals("Hi, I am Sam", ((KusResult<?>) sync(c -> core().getAiAgentInitialMessage(c))).getDataOrNull());
        // The display name comes back without its AI_ prefix.
        assertEquals("Sam", ((KusResult<KusAiAgentInfo>) sync(c -> provider().getAiAgentInfo(c))).getDataOrNull().getAiAgentUser().getDisplayName());

        // Describing the customer as gold succeeds and switches the active assistant to asst-gold.
        // The fetched conversation is still the first one the server created.
        assertEquals(true, ((KusResult<?>) sync(c -> core().kusChatProvider().describeCustomer(
            new KusCustomerDescribeAttributes(null, null, null, Map.of("tier", "gold")), c))).getDataOrNull());
        assertEquals(id(Js.call(chat::fetchConversation).await()), server.conversationIds().get(0));
        assertEquals(new KusActiveAssistant.WithId("asst-gold"), DranebexCore.Companion.getDranebexOptions$solrinix_android().getChatActiveAssistant());
    }

    static String id(Object conversation) {
        return ((ReadableMap) conversation).getString("id");
    }

    @Test
    public void readReceiptsTypingSatisfactionAndArticlesReachTheServer() throws Exception {
        String id = conversation("Hello");
        server.agentMessage(id, "One");
        // One agent message gives an unread count of 1, and marking the session read drops it to
        // 0.
        assertEquals(1, Js.data(host, "DranebexUnreadCount").getInt("count"));
        sync(c -> provider().markSessionAsRead(id, c));
        assertEquals(0, Js.data(host, "DranebexUnreadCount").getInt("count"));
        server.agentMessage(id, "Two");
        assertEquals(1, received("Two"));
        // The unread event is not assumed to arrive with the message, so this waits up to 500
        // rounds of 10 ms for a nonzero count. It must read 1, since the earlier read reset it.
        for (int i = 0; i < 500 && Js.data(host, "DranebexUnreadCount").getInt("count") == 0; i++) Js.settle(10);
        assertEquals(1, Js.data(host, "DranebexUnreadCount").getInt("count"));

        // Typing status, a satisfaction rating and clicked articles each reach the server, which
        // records the rating of 5 and the article id under this conversation.
        assertEquals(true, ((KusResult<?>) sync(c -> provider().sendTypingStatus(id, KusTypingStatus.CUST_TYPING_STARTED, c))).getDataOrNull());
        KusResult<KusSatisfaction> satisfaction = sync(c -> provider().submitSatisfactionForm("sat-1",
            new KusSatisfactionNetworkPostBody(5, "Quick"), id, c));
        assertEquals(id, satisfaction.getDataOrNull().getConversationId());
        assertEquals(5, server.satisfactionResponses.get(0).getInt("rating"));
        assertEquals(true, ((KusResult<?>) sync(c -> provider().sendArticlesClicked(id, new KusKbLastDeflectionData(List.of("kb-7")), c)))
            .getDataOrNull());
        assertEquals("kb-7", server.kbDeflections.get(id).getString(0));
        // Without deflection data, the call resolves to false.
        assertEquals(false, ((KusResult<?>) sync(c -> provider().sendArticlesClicked(id, null, c))).getDataOrNull());
    }

    static RemoteMessage chatPush(String conversationId, String sender, String body) {
        // Builds an FCM data message named as a chat message creation. The conversation id sits
        // under the session relationship, the body under attributes, and the sender's display name
        // in the included array.
        return new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("name", "dranebex.message.created")
            .addData("data", "{\"relationships\":{\"session\":{\"data\":{\"id\":\"" + conversationId + "\"}}},"
                + "\"attributes\":{\"body\":\"" + body + "\"}}")
            .addData("included", "[{\"attributes\":{\"displayName\":\"" + sender + "\"}}]").build();
    }

    @Test
    public void aChatPushShowsOneNotificationPerConversationThatOpensTheChat() throws Exception {
        events.addListener("DranebexNotificationTapped");
        MainNotificationService service = Robolectric.setupService(MainNotificationService.class);
        // Two pushes for the same conversation leave one notification on the chat channel, titled
        // with the sender and showing the newer text.
        service.onMessageReceived(chatPush("conv-a", "Alex", "First"));
        service.onMessageReceived(chatPush("conv-a", "Alex", "Second"));
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("dranebex_notifications", shown.getChannelId());
        assertEquals("Alex", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Second", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The content intent's saved Intent is replayed as a launch; the initial notification is
        // handed out once and then reads null.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        org.robolectric.android.controller.ActivityController<MainActivity> opened = Robolectric.buildActivity(MainActivity.class, tap).setup();
        assertEquals("conv-a", ((ReadableMap) Js.call(events::getInitialNotification).await()).getString("conversationId"));
        assertNull(Js.call(events::getInitialNotification).await());
        // Delivering the same intent to the running activity emits a tap event to JS instead.
        opened.newIntent(tap);
        assertEquals("conv-a", Js.data(host, "DranebexNotificationTapped").getString("conversationId"));
        opened.pause().stop().destroy();
        // Matches the addListener for tap events at the start of this test.
        events.removeListeners(1);

        // While conv-b is marked as being viewed, its push adds no notification, so the count
        // stays 1.
        chat.setCurrentlyViewingConversation("conv-b");
        service.onMessageReceived(chatPush("conv-b", "Alex", "Seen in the chat"));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // A push whose data is not valid JSON still shows a notification, with a generic title and
        // text.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("name", "dranebex.message.created")
            .addData("data", "{not json").build());
        assertTrue(shadowOf(notifications).getAllNotifications().stream().anyMatch(n -> "Dranebex".equals(n.extras.getString(Notification.EXTRA_TITLE))
            && "New message".equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())));
    }

    @Test
    public void pushTokensReachBrazeAndTheChatServerOnceAConversationExists() throws Exception {
        String id = conversation("Hello");
        // A new token is sent both to the chat server, registered for this conversation's channel,
        // and to Braze.
        Robolectric.setupService(MainNotificationService.class).onNewToken("token-1");
        // Waits up to 500 rounds of 20 ms for the server to record the token.
        for (int i = 0; i < 500 && !server.pushRegistrations().containsKey("token-1"); i++) Js.settle(20);
        assertTrue(server.pushRegistrations().get("token-1").contains(ChatServer.CHANNEL_PREFIX + id));
        assertEquals("token-1", Braze.getInstance(RuntimeEnvironment.getApplication()).getRegisteredPushToken());

        // registerPushToken resolves true and registers whatever token Firebase currently reports.
        assertEquals(true, Js.call(chat::registerPushToken).await());
        assertTrue(server.pushRegistrations().containsKey(FirebaseMessaging.getInstance().getToken().getResult()));
    }
}
