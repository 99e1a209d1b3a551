/*
 * Registers the web view manager under the React name "FillrView" and declares the two bubbling
 * events it emits. Each native event name is mapped to the JavaScript prop that receives it.
 */
package com.solrinix.solrinix;

import com.facebook.react.common.MapBuilder;
import com.facebook.react.module.annotations.ReactModule;

import java.util.Map;

@ReactModule(name = FillrViewManager.REACT_CLASS)
public class FillrViewManager extends FillrRNCWebViewManager {

    protected static final String JAVASCRIPT_INTERFACE = FillrViewManager.REACT_CLASS;
    public static final String REACT_CLASS = "FillrView";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public Map getExportedCustomBubblingEventTypeConstants() {
        // FillrViewModule dispatches these event names, so a JavaScript onFill handler receives
        // events sent as "Fillr.onFill".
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
