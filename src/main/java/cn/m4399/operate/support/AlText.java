/*
 * Builds styled text from a format resource and text-style pairs.
 */
package cn.m4399.operate.support;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.util.Pair;

public class AlText {
    /**
     * Formats the string resource with the pairs' texts, then applies each pair's styles over
     * the place where its text landed.
     */
    public static CharSequence spanFormat(int resId, Pair<String, CharacterStyle[]>[] pairs) {
        Object[] texts = new Object[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            texts[i] = pairs[i].first;
        }
        String formatted = Res.getString(resId, texts);
        SpannableString spannable = new SpannableString(formatted);
        int from = 0;
        for (Pair<String, CharacterStyle[]> pair : pairs) {
            // The search starts after the previous match, so equal texts go to separate places:
            // pairs "5" and "5" in "5 of 5" land at 0 and then at 5.
            int start = formatted.indexOf(pair.first, from);
            // A text not found after the previous match gets no style, and the search start stays
            // where it was.
            if (start < 0) {
                continue;
            }
            int end = start + pair.first.length();
            for (CharacterStyle style : pair.second) {
                // Each style is wrapped, so one style object can be set on several ranges; setting
                // the same object again would move its span instead.
                spannable.setSpan(CharacterStyle.wrap(style), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            from = end;
        }
        return spannable;
    }
}
