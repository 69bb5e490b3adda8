package com.leo.privacyshare.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;

import com.leo.privacyshare.base.ContentsDetailViewPager;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.basedetail.BaseDetailActivity;

import java.util.IllegalFormatException;

/**
 * The text of a chat message: web addresses become links, and a card or a share links to its base
 * or its file, in the given colour.
 */
public class MessageFormatter {

    /** A text with its web addresses as links. */
    public static CharSequence format(Activity activity, String content, int colorId) {
        SpannableString text = new SpannableString(content == null ? "" : content);
        Linkify.addLinks(text, Linkify.WEB_URLS);
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, colorId)),
                    text.getSpanStart(span), text.getSpanEnd(span), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

    /** A card of a base: the whole text opens the base. */
    public static CharSequence format(Activity activity, SpannableStringBuilder content, String baseId, int colorId) {
        MyBaseBean base = new MyBaseBean();
        base.setId(baseId);
        Bundle bundle = new Bundle();
        bundle.putSerializable("baseInfo", base);
        Intent intent = new Intent(activity, BaseDetailActivity.class);
        intent.putExtras(bundle);
        intent.putExtra("baseFrom", 1);
        return link(activity, content, intent, colorId);
    }

    /** A share, report or file card: the whole text opens the file. */
    public static CharSequence format(Activity activity, String content, String baseId, String fileId, String baseName, int colorId) {
        Intent intent = new Intent(activity, ContentsDetailViewPager.class);
        intent.putExtra("from", 1);
        intent.putExtra("fileid", fileId);
        intent.putExtra("baseid", baseId);
        intent.putExtra("basename", baseName);
        return link(activity, new SpannableStringBuilder(content == null ? "" : content), intent, colorId);
    }

    /** The text with its format specifiers filled in; text that is no format comes back as it is. */
    public static CharSequence format(String text, String first, String second) {
        if (text == null) {
            return "";
        }
        try {
            return String.format(text, first, second);
        } catch (IllegalFormatException e) {
            return text;
        }
    }

    private static CharSequence link(final Activity activity, SpannableStringBuilder text, final Intent intent, int colorId) {
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                activity.startActivity(intent);
            }
        }, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, colorId)), 0, text.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }
}
