package com.quatalor.browsersdk;

/**
 * Content types the SDK serves to web views.
 */
public enum FillrContentType {
    HTML_CONTENT("text/html");

    private final String mime;

    FillrContentType(String mime) {
        this.mime = mime;
    }

    public String getMime() {
        return mime;
    }
}
