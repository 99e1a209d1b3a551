/*
 * Copies spanned text, then swaps each span of the given type for the converter's result over the
 * same start and end.
 */
package com.quatalor.core.utilities;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;

/**
 * Swaps the spans of one kind in a text for spans made from them.
 */
public final class RichTextUtils {
    public interface SpanConverter<A, B> {
        B convert(A span);
    }

    private RichTextUtils() {
    }

    public static <A, B> CharSequence replaceAll(Spanned original, Class<A> sourceType, SpanConverter<A, B> converter) {
        SpannableString result = new SpannableString(original);
        // Spans are listed before any change, so spans added in the loop are not revisited; new
        // spans get exclusive flags whatever the originals had.
        for (A span : result.getSpans(0, result.length(), sourceType)) {
            int start = result.getSpanStart(span);
            int end = result.getSpanEnd(span);
            result.removeSpan(span);
            result.setSpan(converter.convert(span), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }
}
