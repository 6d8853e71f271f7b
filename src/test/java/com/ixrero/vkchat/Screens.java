package com.ixrero.vkchat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part for tests of screens.
 */
public class Screens {

    /**
     * HoloEverywhere's inflater asks for these packages, which exist here once a class of each is
     * loaded.
     */
    public static void preload() throws ClassNotFoundException {
        Class.forName("android.webkit.WebView");
        Class.forName("android.support.v4.view.ViewPager");
        Class.forName("org.holoeverywhere.widget.TextView");
    }

    /**
     * The shown texts (or hints of empty fields) of the views under root, in layout order.
     */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                texts.add(shown.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
