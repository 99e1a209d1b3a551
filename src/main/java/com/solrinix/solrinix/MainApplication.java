/*
 * Builds the React Native host and, on process start, wires up Braze in-app messages and the chat
 * SDK. The host serves the listed packages with index as the JS entry. onCreate registers the
 * Braze activity callbacks and sets the gatekeeper listener. It also sets a wrapper factory that
 * builds every in-app view as a CustomInAppMessageViewWrapper. It then initialises DranebexCore
 * from string resources and finally calls ReactNativeFlipper with the host's instance manager.
 */
package com.solrinix.solrinix;

import android.app.Application;
import android.net.Uri;
import android.view.View;
import android.view.animation.Animation;

import com.braze.BrazeActivityLifecycleCallbackListener;
import com.dranebex.core.DranebexCore;
import com.dranebex.core.DranebexCoreOptions;
import com.dranebex.core.utils.log.KusLogLevel;
import com.braze.configuration.BrazeConfigurationProvider;
import com.braze.models.inappmessage.IInAppMessage;
import com.braze.ui.inappmessage.BrazeInAppMessageManager;
import com.braze.ui.inappmessage.IInAppMessageViewWrapper;
import com.braze.ui.inappmessage.IInAppMessageViewWrapperFactory;
import com.braze.ui.inappmessage.listeners.IInAppMessageViewLifecycleListener;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // With developer support off, React Native runs the JS bundle packaged with the app
            // instead of fetching one from a development server.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // AppPackage carries the app's own modules and view managers, including the Fillr and
            // card form views.
            return Arrays.<ReactPackage>asList(
                new AdjustBridgePackage(),
                new InMobileBridgePackage(),
                new PushProvisioningPackage(),
                new SplashScreenBridgePackage(),
                new AppPackage()
            );
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate() {
        super.onCreate();
        // Braze sessions and the in-app message manager follow the activities.
        registerActivityLifecycleCallbacks(new BrazeActivityLifecycleCallbackListener());
        BrazeInAppMessageManager inAppMessageManager = BrazeInAppMessageManager.getInstance();
        // BrazeIAMGatekeeper.INSTANCE receives the manager's in-app message callbacks as its
        // custom manager listener.
        inAppMessageManager.setCustomInAppMessageManagerListener(BrazeIAMGatekeeper.INSTANCE);
        inAppMessageManager.setCustomInAppMessageViewWrapperFactory(new IInAppMessageViewWrapperFactory() {
            @Override
            public IInAppMessageViewWrapper createInAppMessageViewWrapper(View inAppMessageView, IInAppMessage inAppMessage,
                    IInAppMessageViewLifecycleListener lifecycleListener, BrazeConfigurationProvider configurationProvider,
                    Animation openingAnimation, Animation closingAnimation, View clickableInAppMessageView) {
                // The overload without buttons passes null for both the button list and the close
                // button.
                return new CustomInAppMessageViewWrapper(inAppMessageView, inAppMessage, lifecycleListener, configurationProvider,
                    openingAnimation, closingAnimation, clickableInAppMessageView, null, null);
            }

            @Override
            public IInAppMessageViewWrapper createInAppMessageViewWrapper(View inAppMessageView, IInAppMessage inAppMessage,
                    IInAppMessageViewLifecycleListener lifecycleListener, BrazeConfigurationProvider configurationProvider,
                    Animation openingAnimation, Animation closingAnimation, View clickableInAppMessageView,
                    List<? extends View> buttons, View closeButton) {
                // The wildcard list is cast to List<View>, the unchecked cast that the annotation
                // on onCreate silences.
                return new CustomInAppMessageViewWrapper(inAppMessageView, inAppMessage, lifecycleListener, configurationProvider,
                    openingAnimation, closingAnimation, clickableInAppMessageView, (List<View>) buttons, closeButton);
            }
        });
        // The chat SDK: the org's key and the chat server's address come from the resources.
        String chatUrl = getString(R.string.dranebex_api_base_url);
        // The same URL supplies both the host given as the first option and the full API base; the
        // SDK logs only at Error level.
        DranebexCore.Companion.init(this, getString(R.string.DRANEBEX_ANDROID_API_KEY),
            new DranebexCoreOptions.Builder(Uri.parse(chatUrl).getHost(), KusLogLevel.Error).apiBaseUrl(chatUrl).build());
        // Called last, after the SDKs are set up; getReactInstanceManager builds the instance
        // manager on first use.
        ReactNativeFlipper.initializeFlipper(this, getReactNativeHost().getReactInstanceManager());
    }
}
