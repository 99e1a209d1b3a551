// Stand-in for React Native's ReactInstanceManagerBuilder: keeps the application and the packages, and builds the
// pure-Java ReactInstanceManager stand-in. The JS engine, bundle and developer settings have nothing to act on here.
package com.facebook.react;

import android.app.Application;
import com.facebook.react.bridge.JSIModulePackage;
import com.facebook.react.bridge.JavaScriptExecutorFactory;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.common.SurfaceDelegateFactory;
import com.facebook.react.devsupport.DevSupportManagerFactory;
import com.facebook.react.devsupport.interfaces.DevLoadingViewManager;
import com.facebook.react.devsupport.interfaces.RedBoxHandler;
import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManagerBuilder {
    private final List<ReactPackage> packages = new ArrayList<>();
    private Application application;

    public ReactInstanceManagerBuilder setApplication(Application application) {
        this.application = application;
        return this;
    }

    public ReactInstanceManagerBuilder addPackage(ReactPackage reactPackage) {
        packages.add(reactPackage);
        return this;
    }

    /**
     * build() makes no checks here. React Native's build() fails when no application was set, or
     * when developer support is off and no bundle file or asset was given.
     */
    public ReactInstanceManager build() {
        return new ReactInstanceManager(application, packages);
    }

    /**
     * Each setter from here down ignores its argument and only returns the builder. React Native's
     * builder keeps these values for build().
     */
    public ReactInstanceManagerBuilder setJSMainModulePath(String path) { return this; }
    public ReactInstanceManagerBuilder setJSBundleFile(String file) { return this; }
    public ReactInstanceManagerBuilder setBundleAssetName(String name) { return this; }
    public ReactInstanceManagerBuilder setUseDeveloperSupport(boolean use) { return this; }
    public ReactInstanceManagerBuilder setDevSupportManagerFactory(DevSupportManagerFactory factory) { return this; }
    public ReactInstanceManagerBuilder setDevLoadingViewManager(DevLoadingViewManager manager) { return this; }
    public ReactInstanceManagerBuilder setRequireActivity(boolean require) { return this; }
    public ReactInstanceManagerBuilder setSurfaceDelegateFactory(SurfaceDelegateFactory factory) { return this; }
    public ReactInstanceManagerBuilder setLazyViewManagersEnabled(boolean enabled) { return this; }
    public ReactInstanceManagerBuilder setRedBoxHandler(RedBoxHandler handler) { return this; }
    public ReactInstanceManagerBuilder setJavaScriptExecutorFactory(JavaScriptExecutorFactory factory) { return this; }
    public ReactInstanceManagerBuilder setJSIModulesPackage(JSIModulePackage jsiModulePackage) { return this; }
    public ReactInstanceManagerBuilder setInitialLifecycleState(LifecycleState state) { return this; }
    public ReactInstanceManagerBuilder setReactPackageTurboModuleManagerDelegateBuilder(
            ReactPackageTurboModuleManagerDelegate.Builder builder) { return this; }
    public ReactInstanceManagerBuilder setJSEngineResolutionAlgorithm(JSEngineResolutionAlgorithm algorithm) { return this; }
}
