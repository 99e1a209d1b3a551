// Stand-in for React Native's ReactInstanceManager, which boots the JS engine through JNI (impossible on a host JVM).
// This pure-Java class of the same name wins over the AAR's. As React Native does at start, it builds a
// ReactApplicationContext, creates every module and view manager from the packages, and relays activity
// resume/pause/destroy, results and new intents to the context. It runs no JS: every call a module makes on a JS
// module (RCTEventEmitter.receiveEvent, RCTDeviceEventEmitter.emit, ...) is recorded and handed to the listeners.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.devsupport.DisabledDevSupportManager;
import com.facebook.react.devsupport.interfaces.DevSupportManager;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.uimanager.ReactRoot;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.LinkedHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

public class ReactInstanceManager {
    /** One call a module made on a JS module. */
    public static final class JSCall {
        public final String module;
        public final String method;
        public final Object[] args;

        JSCall(String module, String method, Object[] args) {
            this.module = module;
            this.method = method;
            this.args = args == null ? new Object[0] : args;
        }

        @Override
        public String toString() {
            return module + "." + method + Arrays.deepToString(args);
        }
    }

    private final ReactApplicationContext context;
    private final Map<String, NativeModule> modules = new LinkedHashMap<>();
    private final Map<String, ViewManager> viewManagers = new LinkedHashMap<>();
    private final List<JSCall> jsCalls = new CopyOnWriteArrayList<>();
    private final List<Consumer<JSCall>> jsCallListeners = new CopyOnWriteArrayList<>();
    private final List<ReactRoot> roots = new ArrayList<>();
    private DefaultHardwareBackBtnHandler backHandler;

    ReactInstanceManager(Application application, List<ReactPackage> packages) {
        context = new ReactApplicationContext(application);
        context.initializeWithInstance(proxy(CatalystInstance.class, (method, args) -> catalystCall(method, args)));
        for (ReactPackage reactPackage : packages) {
            for (NativeModule module : reactPackage.createNativeModules(context)) modules.put(module.getName(), module);
            for (ViewManager manager : reactPackage.createViewManagers(context)) viewManagers.put(manager.getName(), manager);
        }
        for (NativeModule module : modules.values()) module.initialize();
    }

    public static ReactInstanceManagerBuilder builder() {
        return new ReactInstanceManagerBuilder();
    }

    public ReactContext getCurrentReactContext() {
        return context;
    }

    public Map<String, NativeModule> getNativeModules() {
        return modules;
    }

    public Map<String, ViewManager> getViewManagers() {
        return viewManagers;
    }

    public List<JSCall> getJSCalls() {
        return jsCalls;
    }

    public void addJSCallListener(Consumer<JSCall> listener) {
        jsCallListeners.add(listener);
    }

    /**
     * Creates a view as the UI manager does for JS: through its manager, with a tag and the props, in the
     * current activity's content.
     */
    public View createView(String managerName, int tag, ReadableMap props) {
        Activity activity = context.getCurrentActivity();
        View view = viewManagers.get(managerName).createView(tag, new ThemedReactContext(context, activity),
            new ReactStylesDiffMap(props), null, null);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        return view;
    }

    /**
     * Does nothing in this stub: the context and every module already exist once the constructor
     * returns, whereas React Native builds them in the background when this is called.
     */
    public void createReactContextInBackground() {}

    public void attachRootView(ReactRoot root) {
        roots.add(root);
    }

    public void detachRootView(ReactRoot root) {
        roots.remove(root);
    }

    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler handler) {
        backHandler = handler;
        context.onHostResume(activity);
    }

    public void onHostPause(Activity activity) {
        context.onHostPause();
    }

    public void onHostDestroy(Activity activity) {
        context.onHostDestroy();
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        context.onActivityResult(activity, requestCode, resultCode, data);
    }

    public void onNewIntent(Intent intent) {
        context.onNewIntent(context.getCurrentActivity(), intent);
    }

    /** No JS handles the back button here, so it takes the default path at once. */
    public void onBackPressed() {
        if (backHandler != null) backHandler.invokeDefaultOnBackPressed();
    }

    public void onWindowFocusChange(boolean hasFocus) {
        context.onWindowFocusChange(hasFocus);
    }

    /**
     * Ignores the change, where React Native passes it on to the running context.
     */
    public void onConfigurationChanged(Context updatedContext, Configuration newConfig) {}

    public DevSupportManager getDevSupportManager() {
        // Returns a new disabled manager on each call, while React Native keeps one manager per
        // instance.
        return new DisabledDevSupportManager();
    }

    public void showDevOptionsDialog() {}

    public void destroy() {
        context.destroy();
    }

    private Object catalystCall(java.lang.reflect.Method method, Object[] args) {
        switch (method.getName()) {
            case "getReactQueueConfiguration":
                MessageQueueThread main = proxy(MessageQueueThread.class, (m, a) -> mainQueueCall(m.getName(), a));
                return proxy(ReactQueueConfiguration.class, (m, a) -> m.getName().endsWith("Thread") ? main : null);
            case "getJSModule":
                Class<?> jsModule = (Class<?>) args[0];
                return proxy(jsModule, (m, a) -> {
                    JSCall call = new JSCall(jsModule.getSimpleName(), m.getName(), a);
                    jsCalls.add(call);
                    for (Consumer<JSCall> listener : jsCallListeners) listener.accept(call);
                    return null;
                });
            case "getNativeModule":
                if (args[0] instanceof String) return modules.get(args[0]);
                return findModule((Class<?>) args[0]);
            case "hasNativeModule":
                return findModule((Class<?>) args[0]) != null;
            case "getNativeModules":
                return modules.values();
            case "hasRunJSBundle":
                // Always reports a loaded bundle, although no JS runs here.
                return true;
            default:
                return null;
        }
    }

    private NativeModule findModule(Class<?> type) {
        for (NativeModule module : modules.values()) if (type.isInstance(module)) return module;
        return null;
    }

    /** Every React Native queue is the main looper here. */
    private static Object mainQueueCall(String name, Object[] args) {
        Handler handler = new Handler(Looper.getMainLooper());
        switch (name) {
            case "runOnQueue":
                return handler.post((Runnable) args[0]);
            case "callOnQueue":
                FutureTask<Object> task = new FutureTask<>((java.util.concurrent.Callable<Object>) args[0]);
                handler.post(task);
                return task;
            case "isOnThread":
                return Looper.myLooper() == Looper.getMainLooper();
            case "isIdle":
                // Always reports idle, even when work is still posted to the main looper, unlike
                // React Native's queue, which checks its own queue.
                return true;
            default:
                return null;
        }
    }

    private interface Handling {
        Object call(java.lang.reflect.Method method, Object[] args) throws Throwable;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Handling handling) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals": return self == args[0];
                    case "hashCode": return System.identityHashCode(self);
                    default: return type.getSimpleName() + " stand-in";
                }
            }
            Object result = handling.call(method, args);
            Class<?> returns = method.getReturnType();
            if (result == null && returns.isPrimitive() && returns != void.class) {
                return returns == boolean.class ? Boolean.FALSE : 0;
            }
            return result;
        });
    }
}
