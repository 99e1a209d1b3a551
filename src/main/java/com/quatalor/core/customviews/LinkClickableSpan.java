package com.quatalor.core.customviews;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A link that hands its URL to a listener instead of opening it.
 */
public class LinkClickableSpan extends ClickableSpan {
    public interface OnClickListener {
        void onClick(String url);
    }

    private final String url;
    private final OnClickListener listener;

    public LinkClickableSpan(String url, OnClickListener listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    public void onClick(View widget) {
        listener.onClick(url);
    }
}
