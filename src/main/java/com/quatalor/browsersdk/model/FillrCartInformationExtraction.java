package com.quatalor.browsersdk.model;

/**
 * Cart extraction: the cart found in a page, as JSON, handed to the listener with the raw WebView.
 */
public class FillrCartInformationExtraction {
    public interface FillrCartInformationExtractionListener {
        void onCartDetected(Object webView, FillrCartInformation fillrCartInformation);
    }

    public static class FillrCartInformation {
        public final String json;

        public FillrCartInformation(String json) {
            this.json = json;
        }
    }
}
