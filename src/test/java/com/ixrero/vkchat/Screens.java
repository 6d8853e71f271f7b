package com.ixrero.vkchat;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part for tests of screens.
 */
public class Screens {

    /**
     * Static, so it spans tests; closeAll empties it.
     */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /**
     * Builds and shows a screen as the system starts it; closeAll closes it.
     */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs create, start, resume and the rest of the launch steps, as the system does
        // when it starts a screen.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /**
     * Closes the screens a test opened, so that they take no events of the next test.
     */
    public static void closeAll() {
        for (ActivityController<?> controller : opened) {
            // Pause, stop and destroy in the order the system uses; a screen left open would keep
            // taking events.
            controller.pause().stop().destroy();
        }
        opened.clear();
    }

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
        // A hidden view is skipped together with everything under it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field gives its hint instead; a view with neither adds nothing.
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

    /**
     * The root views of the windows shown now: activities, dialogs and popups.
     */
    @SuppressWarnings("unchecked")
    public static List<View> windows() {
        try {
            // The list of root views is not public; it is read by reflection from the singleton
            // and copied, so later changes to the windows do not change the result.
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            java.lang.reflect.Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            return new ArrayList<>((List<View>) views.get(global.getMethod("getInstance").invoke(null)));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The first shown view under these roots that matches, or null.
     */
    public static View find(List<View> roots, Predicate<View> match) {
        for (View root : roots) {
            // A hidden root hides its whole subtree from the search.
            if (root.getVisibility() != View.VISIBLE) {
                continue;
            }
            // Depth first: a matching parent is returned before its children are looked at.
            if (match.test(root)) {
                return root;
            }
            if (root instanceof ViewGroup) {
                List<View> children = new ArrayList<>();
                for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                    children.add(((ViewGroup) root).getChildAt(i));
                }
                View found = find(children, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Idles the main looper until a shown window has a view that matches; fails at the deadline.
     */
    public static View await(Predicate<View> match) throws Exception {
        View[] found = new View[1];
        // windows() is read again on each try, so a dialog or popup that opens while waiting is
        // found; gives up after 10 s.
        if (!Recorder.until(() -> (found[0] = find(windows(), match)) != null, 10000)) {
            throw new AssertionError("no such view is shown");
        }
        return found[0];
    }

    /**
     * A view that reacts to a click and shows this text.
     */
    public static Predicate<View> clickable(String text) {
        // The text is sought in all shown texts under the view, joined by newlines, so a row
        // matches by any of its labels.
        return v -> v.hasOnClickListeners() && String.join("\n", texts(v)).contains(text);
    }
}
