package com.solrinix.solrinix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableMap;

import java.util.function.Consumer;

/** Plays the JS side of the tests: promises handed to @ReactMethods, and the events the app sends to JS. */
public final class Js {
    private Js() {}

    /** A promise as JS holds it: what it settled with, the resolved value or "code: message". */
    public static final class Answer {
        private volatile Object value;
        private volatile boolean settled;

        /** Waits, with the main looper running, until the promise settles (10 s at most). */
        public Object await() throws InterruptedException {
            for (int i = 0; i < 1000 && !settled; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
                Thread.sleep(10);
            }
            return value;
        }
    }

    /** Runs the main looper, its clock moving with real time, for a while (so background answers come in). */
    public static void settle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        }
    }

    /** Calls a @ReactMethod with a promise and runs the main looper once. */
    public static Answer call(Consumer<Promise> method) {
        Answer answer = new Answer();
        method.accept(new PromiseImpl(
            args -> { answer.value = args.length > 0 ? args[0] : null; answer.settled = true; },
            args -> {
                ReadableMap error = (ReadableMap) args[0];
                answer.value = error.getString("code") + ": " + error.getString("message");
                answer.settled = true;
            }));
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    /** The last event of this name sent to JS (RCTEventEmitter or RCTDeviceEventEmitter), waiting for it (10 s at most). */
    public static ReactInstanceManager.JSCall event(ReactInstanceManager host, String name) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            for (int j = host.getJSCalls().size() - 1; j >= 0; j--) {
                ReactInstanceManager.JSCall call = host.getJSCalls().get(j);
                if (call.args.length >= 2 && name.equals(call.args[call.args.length - 2])) return call;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + name + " in " + host.getJSCalls());
    }

    /** The data of the last event of this name, as JS receives it. */
    public static ReadableMap data(ReactInstanceManager host, String name) throws InterruptedException {
        ReactInstanceManager.JSCall call = event(host, name);
        return (ReadableMap) call.args[call.args.length - 1];
    }
}
