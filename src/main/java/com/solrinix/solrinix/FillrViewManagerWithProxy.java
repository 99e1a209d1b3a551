/*
 * Provides the same event registration as FillrViewManager, but is built on the proxy-enabled
 * manager and registered as "FillrViewWithProxy", so both views can coexist.
 */
package com.solrinix.solrinix;

import com.facebook.react.common.MapBuilder;
import com.facebook.react.module.annotations.ReactModule;

import java.util.Map;

@ReactModule(name = FillrViewManagerWithProxy.REACT_CLASS)
public class FillrViewManagerWithProxy extends FillrRNCWebViewManagerWithProxy {

    /**
     * REACT_CLASS is a compile-time constant, so this forward reference still yields
     * "FillrViewWithProxy".
     */
    protected static final String JAVASCRIPT_INTERFACE = FillrViewManagerWithProxy.REACT_CLASS;
    public static final String REACT_CLASS = "FillrViewWithProxy";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public Map getExportedCustomBubblingEventTypeConstants() {
        // These event names must match the ones passed to receiveEvent by FillrViewModule.
        return MapBuilder.builder()
                .put(
                        "Fillr.onCartInformationUpdated",
                        MapBuilder.of(
                                "phasedRegistrationNames",
                                MapBuilder.of("bubbled", "onCartInformationUpdated")))
                .put(
                        "Fillr.onFill",
                        MapBuilder.of(
                                "phasedRegistrationNames",
                                MapBuilder.of("bubbled", "onFill")))
                .build();
    }
}
