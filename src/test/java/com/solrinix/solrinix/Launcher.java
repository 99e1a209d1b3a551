/*
 * Runs the app as a console program. main hands Session to JUnit only so the whole session runs
 * inside Robolectric, and exits with 0 or 1 by its result. Session.run starts the local servers
 * and wires their URLs into system properties and Adjust's options, builds MainActivity, then
 * feeds each input line to call. call dispatches by prefix to page, agent, push/token, grant,
 * person and screen handling, sends names of view managers to view, and otherwise parses JSON
 * arguments, finds the @ReactMethod by name and count, converts each argument and pumps the main
 * looper until the promise settles.
 */
package com.solrinix.solrinix;

import android.Manifest;
import android.os.Looper;
import android.view.View;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustTestOptions;
import com.braze.Braze;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.firebase.messaging.RemoteMessage;

import standin.AttributionServer;
import standin.AutofillVendorServer;
import standin.ChatServer;
import standin.EphemeralKeyServer;
import standin.MappingServer;
import standin.SecurityServer;
import standin.TokenizationServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays JS and no more. Starts the stand-in servers, MainApplication and MainActivity under
 * Robolectric, prints the registered modules and view managers, then reads typed calls from standard
 * input, one a line (`Module.method arg ...`, arguments as JSON values), calls that @ReactMethod with a
 * Promise that prints what it resolves or rejects, and prints every event the modules send to JS. Other
 * lines play the servers' other side, FCM, and the person or the system (open, type, tap, grant, screen).
 */
public class Launcher {
    public static void main(String[] args) {
        // Set before JUnit starts Robolectric, so Robolectric instruments the Android classes
        // itself rather than using preinstrumented jars.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Failures are printed with their stack traces; the exit code is 0 only when the session
        // passed.
        Result result = JUnitCore.runClasses(Session.class);
        result.getFailures().forEach(failure -> System.out.println("launcher failed: " + failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Holds what lives across input lines: the React host, MainActivity and its controller, the
     * last created view and its tag, the open screen, and how many analytics posts have been
     * printed.
     */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        private ReactInstanceManager host;
        private MainActivity main;
        private View lastView;
        /**
         * view() increments it before use, so the first created view gets tag 1.
         */
        private int lastTag;
        private ChatServer chat;
        /**
         * Kept so a notification tap that opens MainActivity is delivered to the running activity
         * as a new intent.
         */
        private org.robolectric.android.controller.ActivityController<MainActivity> mainController;
        /**
         * Set by open or by a notification tap that starts another activity; person drops it once
         * it is finishing.
         */
        private android.app.Activity screen;
        private AutofillVendorServer vendor;
        /**
         * Count of vendor analytics entries already printed; person prints only those past this
         * index.
         */
        private int analyticsShown;

        @Test
        public void run() throws Exception {
            MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
            // Normal permissions, granted at install on a device.
            shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
            AttributionServer attribution = new AttributionServer();
            System.out.println("stand-in servers: attribution " + attribution.url());
            // Apart from the attribution server, each server binds a fixed port, so its printed
            // URL stays the same between runs.
            SecurityServer security = new SecurityServer(8789);
            System.out.println("stand-in servers: device security " + security.url());
            MappingServer mapping = new MappingServer(8788);
            // The mapping, analytics and schema URLs are set as system properties before
            // MainActivity is built below.
            System.setProperty("quatalor.mapping.endpoint", mapping.url());
            System.out.println("stand-in servers: autofill mapping " + mapping.url());
            vendor = new AutofillVendorServer(8785);
            System.setProperty("quatalor.analytics.endpoint", vendor.analyticsUrl());
            System.setProperty(com.quatalor.service.DownloadSchemaService.ENDPOINT_PROPERTY, vendor.schemaUrl());
            System.out.println("stand-in servers: autofill analytics " + vendor.analyticsUrl() + ", schema " + vendor.schemaUrl());
            chat = new ChatServer(8786);
            System.out.println("stand-in servers: chat and realtime " + chat.url()
                + " (log in with a JWT whose payload is {\"externalId\":..., \"email\":...})");
            EphemeralKeyServer keys = new EphemeralKeyServer(8787);
            // One card for bearer holder-token, the same values the printed hint repeats, so a
            // card call works without setup.
            keys.addCard("holder-token", "ic_1001", "4242");
            System.out.println("stand-in servers: ephemeral keys " + keys.url() + " (bearer holder-token, card 4242)");
            // Port 443 is privileged; a failed bind is printed and the session goes on without
            // that server.
            try {
                new TokenizationServer(443);
                System.out.println("stand-in servers: card gateway and tokenization https://localhost (pass host \"localhost\")");
            } catch (IOException e) {
                System.out.println("card tokenization stand-in not started (port 443 needs root): " + e);
            }
            host = app.getReactNativeHost().getReactInstanceManager();
            // Added before the activity is built, so every call sent to JS, from startup on, is
            // printed.
            host.addJSCallListener(call -> System.out.println("event: " + call));
            mainController = Robolectric.buildActivity(MainActivity.class).setup();
            main = mainController.get();
            // What the JS side starts first: Adjust (as its React Native module does), pointed at the stand-in.
            AdjustTestOptions options = new AdjustTestOptions();
            options.baseUrl = attribution.url();
            Adjust.setTestOptions(options);
            // Sandbox environment with the test options' base URL, so Adjust's requests go to the
            // local attribution server.
            Adjust.initSdk(new AdjustConfig(app, "abcdefghijkl", AdjustConfig.ENVIRONMENT_SANDBOX));
            Adjust.onResume();
            // Braze's server is not rebuilt: Braze works offline here.
            Braze.setOutboundNetworkRequestsOffline(true);
            System.out.println("modules: " + host.getNativeModules().keySet());
            System.out.println("view managers: " + host.getViewManagers().keySet());
            System.out.println("ready: type calls like SplashScreenBridgeModule.hide, an empty line or EOF ends");

            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            // Reads until EOF or the first blank line; an exception from one line is printed and
            // the loop goes on.
            for (String line; (line = in.readLine()) != null && !line.trim().isEmpty(); ) {
                try {
                    call(line.trim());
                } catch (Exception e) {
                    System.out.println("error: " + e);
                }
            }
        }

        private void call(String line) throws Exception {
            // Index of the first space, or -1 for a bare name; every branch below splits the
            // target from its arguments with it.
            int space = line.indexOf(' ');
            if (line.startsWith("page ")) {
                // The page's script calling the autofill SDK's JavaScript interface in the last view.
                String[] parts = line.split(" ", 3);
                Object bridge = shadowOf((android.webkit.WebView) lastView).getJavascriptInterface("FillrBridge");
                Method method = bridge.getClass().getMethod(parts[1], String.class);
                method.setAccessible(true);
                method.invoke(bridge, new JSONTokener(parts[2]).nextValue().toString());
                // Gives replies from background work two seconds of main-looper time before the
                // next line is read.
                Js.settle(2000);
                return;
            }
            if (line.startsWith("agent ")) {
                // The support team: agent message|typing|stopped|join|end <conversationId> [text]
                String[] parts = line.split(" ", 4);
                switch (parts[1]) {
                    case "message": chat.agentMessage(parts[2], parts.length > 3 ? parts[3] : ""); break;
                    case "typing": chat.agentTyping(parts[2], true); break;
                    case "stopped": chat.agentTyping(parts[2], false); break;
                    case "join": chat.agentJoin(parts[2]); break;
                    case "end": chat.agentEnd(parts[2]); break;
                    default: throw new IllegalArgumentException("agent message|typing|stopped|join|end <conversationId> [text]");
                }
                Js.settle(3000);
                return;
            }
            if (line.startsWith("push ") || line.startsWith("token ")) {
                // FCM handing the push service a message's data (a JSON object of strings) or a new token.
                MainNotificationService service = Robolectric.setupService(MainNotificationService.class);
                if (line.startsWith("token ")) {
                    // substring(6) drops "token "; for a push, substring(5) drops "push ".
                    service.onNewToken(line.substring(6).trim());
                } else {
                    RemoteMessage.Builder push = new RemoteMessage.Builder("sender@fcm.googleapis.com");
                    JSONObject data = new JSONObject(line.substring(5));
                    // RemoteMessage data maps strings to strings, so each key is copied with
                    // getString.
                    for (java.util.Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        push.addData(key, data.getString(key));
                    }
                    service.onMessageReceived(push.build());
                }
                Js.settle(2000);
                // Prints every notification the shadow manager holds, not only the one just
                // posted.
                for (android.app.Notification shown : shadowOf(main.getSystemService(android.app.NotificationManager.class)).getAllNotifications()) {
                    System.out.println("notification: " + shown.extras.getString(android.app.Notification.EXTRA_TITLE) + " / "
                        + shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
                }
                return;
            }
            if (line.startsWith("grant ")) {
                // The person allowing a permission in the system's dialog.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(line.substring(6).trim());
                System.out.println("granted " + line.substring(6).trim());
                return;
            }
            if (line.startsWith("open ") || line.startsWith("type ") || line.startsWith("tap ")) {
                person(line);
                return;
            }
            if (line.startsWith("screen")) {
                // A bare "screen" passes a null button.
                String button = space < 0 ? null : line.substring(space + 1).trim();
                System.out.println(Screens.runStarted(main, button) ? "screen done" : "no screen was started");
                return;
            }
            // For example "FillrView {...}" gives target FillrView with dot -1, while
            // "FillrView.reload" gives dot 9.
            String target = space < 0 ? line : line.substring(0, space);
            int dot = target.indexOf('.');
            // Goes to view() when the first part names a view manager and, for a dotted name, no
            // native module has that name, so a module sharing a manager's name keeps its method
            // calls.
            if (host.getViewManagers().containsKey(dot < 0 ? target : target.substring(0, dot))
                    && (dot < 0 || !host.getNativeModules().containsKey(target.substring(0, dot)))) {
                view(target, dot, space < 0 ? "{}" : line.substring(space));
                return;
            }
            if (dot < 0) throw new IllegalArgumentException("expected Module.method, got " + target);
            NativeModule module = host.getNativeModules().get(target.substring(0, dot));
            if (module == null) throw new IllegalArgumentException("no module " + target.substring(0, dot));
            List<Object> values = new ArrayList<>();
            // Arguments are JSON values separated by whitespace, e.g. `M.f "a" 2 {"k":1}` gives
            // three; nextClean returns 0 when only whitespace is left, and back() unreads the
            // character it consumed otherwise.
            JSONTokener tokens = new JSONTokener(space < 0 ? "" : line.substring(space));
            while (tokens.more()) {
                if (tokens.nextClean() == 0) break;
                tokens.back();
                values.add(tokens.nextValue());
            }
            // Matches on the count without a trailing Promise.
            Method method = find(module, target.substring(dot + 1), values.size());
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            // Starts true when the method has no Promise parameter, because then nothing will
            // settle it and the argument and parameter counts are equal.
            AtomicBoolean settled = new AtomicBoolean(types.length == values.size());
            for (int i = 0; i < types.length; i++) {
                if (types[i] == Promise.class) {
                    args[i] = new PromiseImpl(
                        result -> { System.out.println("resolved: " + (result.length > 0 ? result[0] : null)); settled.set(true); },
                        error -> { System.out.println("rejected: " + error[0]); settled.set(true); });
                } else {
                    // values[i] lines up with types[i] because the only parameter not taken from
                    // values is the trailing Promise.
                    args[i] = convert(values.get(i), types[i]);
                }
            }
            method.invoke(module, args);
            if (types.length == values.size()) System.out.println("called");
            // Asynchronous work posts its answer to the main looper: keep it running until the promise settles.
            for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
                if (settled.get()) break;
                // An activity started for result is answered only by a later screen line, so the
                // wait ends here instead of running out.
                if (shadowOf(main).peekNextStartedActivityForResult() != null) {
                    System.out.println("pending: a screen is open; answer it with: screen <button>, or screen to wait");
                    return;
                }
            }
            // One last idle runs whatever the final step posted before the pending check.
            shadowOf(Looper.getMainLooper()).idle();
            if (!settled.get()) System.out.println("pending: no answer yet");
        }

        /**
         * The person (or another app, or the system) on the open screen: `open <action or activity> {extras}`,
         * `type <n> <text>` (on the open screen, else the last view), `tap <text>` (on the open screen, else a
         * posted notification). On a screen, then runs the services started, lets it settle and prints it.
         */
        private void person(String line) throws Exception {
            // At most three parts, so typed text and the extras of open keep their spaces.
            String[] parts = line.split(" ", 3);
            android.app.Application app = RuntimeEnvironment.getApplication();
            // A finishing screen no longer counts, so type falls back to the last view and tap to
            // the notifications.
            if (screen != null && screen.isFinishing()) screen = null;
            android.widget.EditText typed = null;
            if (parts[0].equals("open")) {
                screen = Screens.open(app, parts[1], new JSONObject(parts.length > 2 ? parts[2] : "{}"));
            } else if (parts[0].equals("type")) {
                // parts[1] is the field's index, parsed as an int; a missing text types an empty
                // string.
                typed = Screens.type(Screens.shown(screen, lastView), Integer.parseInt(parts[1]), parts.length > 2 ? parts[2] : "");
            } else if (screen != null) {
                Screens.tap(Screens.shown(screen, null), line.substring(4).trim());
            } else {
                // substring(4) drops "tap ".
                String text = line.substring(4).trim();
                android.app.Notification tapped = null;
                for (android.app.Notification shown : shadowOf(main.getSystemService(android.app.NotificationManager.class)).getAllNotifications()) {
                    // Matches title and text joined by a newline; when several match, the last in
                    // the list wins.
                    if ((shown.extras.getString(android.app.Notification.EXTRA_TITLE) + "\n"
                        + shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)).contains(text)) tapped = shown;
                }
                if (tapped == null) throw new IllegalArgumentException("no screen is open and no notification shows \"" + text + "\"");
                // Sends the notification's content intent, then takes the activity it started from
                // the shadow application.
                tapped.contentIntent.send();
                android.content.Intent opened = shadowOf(app).getNextStartedActivity();
                // MainActivity runs once (singleTask): the intent reaches it as a new intent.
                if (opened.getComponent().getClassName().equals(MainActivity.class.getName())) mainController.newIntent(opened);
                else screen = Screens.start(opened);
            }
            // Three rounds of running started services and a second of main-looper time each, so
            // work a screen hands to a service can post back.
            for (int round = 0; round < 3; round++) {
                if (screen != null) Screens.runServices(app);
                Js.settle(1000);
            }
            // Prints only the analytics entries received since the last line, then moves the index
            // past them.
            for (; analyticsShown < vendor.analytics.size(); analyticsShown++) {
                System.out.println("autofill analytics received: " + vendor.analytics.get(analyticsShown));
            }
            if (screen != null) Screens.print(screen, Screens.shown(screen, null));
            else if (typed != null) System.out.println("field " + parts[1] + ": \"" + typed.getText() + "\"");
        }

        /** `Manager {props}` creates a view as JS renders it; `Manager.command [args]` sends the last one a command. */
        private void view(String target, int dot, String rest) throws Exception {
            // "Manager {props}": the JSON object becomes a native map, and the new view gets the
            // next tag and receives later commands.
            if (dot < 0) {
                ReadableMap props = Arguments.makeNativeMap(toMap(new JSONObject(rest)));
                lastView = host.createView(target, ++lastTag, props);
                System.out.println("created " + target + " view " + lastTag);
                return;
            }
            ViewManager manager = host.getViewManagers().get(target.substring(0, dot));
            // The rest becomes the inside of a JSON array, so command arguments are
            // comma-separated, e.g. `1, "x"`; a bare "Manager.command" arrives with rest "{}" and
            // sends one empty map.
            ReadableArray args = Arguments.makeNativeArray(toList(new JSONArray("[" + rest.trim() + "]")));
            manager.receiveCommand(lastView, target.substring(dot + 1), args);
            Js.settle(2000);
        }

        private static Method find(NativeModule module, String name, int argumentCount) {
            for (Method method : module.getClass().getMethods()) {
                if (!method.getName().equals(name) || !method.isAnnotationPresent(ReactMethod.class)) continue;
                int count = method.getParameterCount();
                Class<?>[] types = method.getParameterTypes();
                if (count > 0 && types[count - 1] == Promise.class) count--;
                if (count == argumentCount) return method;
                throw new IllegalArgumentException(name + " takes " + count + " arguments, got " + argumentCount);
            }
            throw new IllegalArgumentException("no @ReactMethod " + name + " on " + module.getName());
        }

        private static Object convert(Object value, Class<?> type) throws Exception {
            // JSON null passes as null whatever the parameter type.
            if (value == JSONObject.NULL) return null;
            // Numbers are narrowed to the parameter type, so 2.7 passed as an int gives 2.
            if (type == int.class || type == Integer.class) return ((Number) value).intValue();
            if (type == double.class || type == Double.class) return ((Number) value).doubleValue();
            if (type == boolean.class || type == Boolean.class) return value;
            // Any value can fill a String parameter: 5 becomes "5", an object its JSON text.
            if (type == String.class) return String.valueOf(value);
            // Objects and arrays become plain maps and lists first, which Arguments then turns
            // into native React types.
            if (type == ReadableMap.class) return Arguments.makeNativeMap(toMap((JSONObject) value));
            if (type == ReadableArray.class) return Arguments.makeNativeArray(toList((JSONArray) value));
            throw new IllegalArgumentException("can't pass " + value + " as " + type.getSimpleName());
        }

        /**
         * Copies each key, unwrapping nested JSON through plain; the HashMap keeps no key order.
         */
        private static java.util.Map<String, Object> toMap(JSONObject json) throws Exception {
            java.util.Map<String, Object> map = new java.util.HashMap<>();
            for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(json.get(key)));
            }
            return map;
        }

        private static List<Object> toList(JSONArray json) throws Exception {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < json.length(); i++) list.add(plain(json.get(i)));
            return list;
        }

        /**
         * Recursive with toMap and toList: nested objects and arrays become maps and lists at
         * every depth, JSONObject.NULL becomes null, and strings, numbers and booleans pass
         * unchanged.
         */
        private static Object plain(Object value) throws Exception {
            if (value instanceof JSONObject) return toMap((JSONObject) value);
            if (value instanceof JSONArray) return toList((JSONArray) value);
            return value == JSONObject.NULL ? null : value;
        }
    }
}
