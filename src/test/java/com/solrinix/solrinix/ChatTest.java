package com.solrinix.solrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.util.Base64;

import com.dranebex.core.DranebexCore;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import standin.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    static final String JWT = "h." + Base64.encodeToString("{\"externalId\":\"ext-1\",\"email\":\"ada@example.com\"}"
        .getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".s";

    ChatServer server;
    ReactInstanceManager host;
    RCDranebexModule chat;
    RCDranebexEvents events;

    @Before
    public void start() throws Exception {
        server = new ChatServer(8786);
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        host = app.getReactNativeHost().getReactInstanceManager();
        chat = (RCDranebexModule) host.getNativeModules().get("RCDranebexModule");
        events = (RCDranebexEvents) host.getNativeModules().get("RCDranebexEvents");
        Robolectric.buildActivity(MainActivity.class).setup();
        events.addListener("DranebexMessageReceived");
    }

    @After
    public void stop() throws Exception {
        events.removeListeners(1);
        DranebexCore.Companion.getInstance().logOut();
        server.stop();
    }

    /** Logs in and opens a conversation with its first message; returns its id. */
    String conversation(String firstMessage) throws Exception {
        assertEquals("ada@example.com", ((ReadableMap) Js.call(p -> chat.logIn(JWT, p)).await()).getString("email"));
        return ((ReadableMap) Js.call(p -> chat.createConversation(firstMessage, p)).await()).getString("id");
    }

    /** Runs the main looper for a while, so realtime events come in. */
    static void settle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aCustomerChatsWithAnAgentFromLoginToTheEnd() throws Exception {
        assertNull(Js.call(chat::start).await());
        String id = conversation("Hello");
        assertEquals(true, Js.call(p -> chat.isLoggedIn("ext-1", p)).await());
        assertEquals(true, Js.call(chat::isChatAvailable).await());
        assertEquals(id, Js.data(host, "DranebexConversationCreated").getMap("conversation").getString("id"));
        assertEquals(id, ((ReadableMap) Js.call(chat::fetchConversation).await()).getString("id"));
        assertNull(Js.call(p -> chat.sendUserMessage(id, "Where is my order?", p)).await());

        server.agentJoin(id);
        assertEquals("Alex", Js.data(host, "DranebexAgentJoined").getMap("user").getString("displayName"));
        chat.subscribeToTyping(id);
        settle(300);
        server.agentTyping(id, true);
        assertEquals(id, Js.data(host, "DranebexAgentTyping").getString("conversationId"));
        server.agentTyping(id, false);
        assertEquals("Alex", Js.data(host, "DranebexAgentStoppedTyping").getMap("user").getString("displayName"));
        server.agentMessage(id, "On its way");
        assertEquals(1, Js.data(host, "DranebexUnreadCount").getInt("count"));
        ReadableMap received = Js.data(host, "DranebexMessageReceived").getMap("message");
        assertEquals("On its way", received.getString("body"));
        assertEquals("User", received.getString("sentByType"));
        assertEquals("Alex", received.getString("sentByDisplayName"));

        ReadableMap latest = (ReadableMap) Js.call(chat::getLatestConversationWithMessages).await();
        assertEquals(id, latest.getMap("conversation").getString("id"));
        ReadableArray messages = latest.getArray("messages");
        assertEquals(3, messages.size());
        assertEquals("Hello", messages.getMap(0).getString("body"));
        assertEquals("Customer", messages.getMap(0).getString("sentByType"));
        assertEquals("outbound", messages.getMap(2).getString("direction"));
        assertEquals(3, ((ReadableArray) Js.call(p -> chat.getMessagesForConversation(id, p)).await()).size());

        assertNull(Js.call(p -> chat.endConversation(id, p)).await());
        assertEquals(id, Js.data(host, "DranebexConversationEnded").getString("conversationId"));
        assertNull(Js.call(chat::logOut).await());
        assertEquals(false, Js.call(p -> chat.isLoggedIn("ext-1", p)).await());
    }

    @Test
    public void anAttachmentIsUploadedBeforeItsMessageAndOnlyKnownAttributesDescribeAConversation() throws Exception {
        String id = conversation("Photo of the parcel");
        String image = "data:image/png;base64," + Base64.encodeToString(new byte[] {1, 2, 3, 4, 5}, Base64.NO_WRAP);
        assertNull(Js.call(p -> chat.sendMessageWithOptionalAttachment(id, "Here", image, "parcel.png", "image/png", p)).await());
        ReadableArray messages = (ReadableArray) Js.call(p -> chat.getMessagesForConversation(id, p)).await();
        ReadableMap attachment = messages.getMap(1).getArray("attachments").getMap(0);
        assertEquals("parcel.png", attachment.getString("name"));
        assertEquals("image/png", attachment.getString("contentType"));

        assertNull(Js.call(p -> chat.describeConversation(id, JavaOnlyMap.of("topic", "delivery"), p)).await());
        assertTrue(((String) Js.call(p -> chat.describeConversation(id, JavaOnlyMap.of("colour", "red"), p)).await())
            .startsWith("KUS_DESCRIBE_CONV_ERROR"));
    }

    @Test
    public void wrongInputIsRejectedWithTheBridgesCodes() throws Exception {
        assertTrue(((String) Js.call(p -> chat.logIn("not-a-jwt", p)).await()).startsWith("KUS_LOGIN_ERROR"));
        String id = conversation("First");
        assertTrue(((String) Js.call(p -> chat.sendUserMessage(id, "", p)).await()).startsWith("KUS_SEND_ERROR"));
        assertTrue(((String) Js.call(p -> chat.endConversation("unknown", p)).await()).startsWith("KUS_END_CONV_ERROR"));
        assertTrue(((String) Js.call(p -> chat.sendUserMessage("unknown", "Hi", p)).await()).startsWith("KUS_SEND_ERROR"));

        java.lang.reflect.Field instance = DranebexCore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object core = instance.get(null);
        instance.set(null, null);
        try {
            assertTrue(((String) Js.call(chat::start).await()).startsWith("DRANEBEX_NOT_INITIALIZED"));
            assertTrue(((String) Js.call(chat::fetchConversation).await()).startsWith("KUS_PROVIDER_UNAVAILABLE"));
        } finally {
            instance.set(null, core);
        }
    }
}
