package com.solrinix.solrinix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Plays the person in front of the screens: those MainActivity starts for a result, for the tests and the launcher, and those the launcher opens. */
final class Screens {
    private Screens() {}

    /**
     * Runs the screen MainActivity started last: the person taps `button` (or only waits, when null) until the
     * screen finishes; its result goes back to MainActivity. Returns false when no screen was started.
     */
    @SuppressWarnings("unchecked")
    static boolean runStarted(Activity main, String button) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        if (started == null) return false;
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(started.intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, started.intent).setup().get();
        if (button != null) tap(shown(activity, null), button);
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(main).receiveResult(started.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /**
     * Starts an activity the way another app does: by class name, or else by action, with a JSON object's
     * strings, booleans and integers as string, boolean and int extras. Returns the running screen.
     */
    static Activity open(Context app, String target, JSONObject extras) throws Exception {
        Intent intent = new Intent(target);
        try {
            intent.setClass(app, Class.forName(target));
            intent.setAction(null);
        } catch (ClassNotFoundException byAction) {
            ResolveInfo found = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (found == null) throw new IllegalArgumentException("no activity for " + target);
            intent.setClassName(found.activityInfo.packageName, found.activityInfo.name);
        }
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = extras.get(key);
            if (value instanceof Boolean) intent.putExtra(key, (Boolean) value);
            else if (value instanceof Integer) intent.putExtra(key, (Integer) value);
            else intent.putExtra(key, String.valueOf(value));
        }
        return start(intent);
    }

    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) throws Exception {
        // The screens' layout listeners ask for a frame on every layout: frames run only as the clock moves.
        ShadowChoreographer.setPaused(true);
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Runs the services that were started, as the system does. */
    @SuppressWarnings("unchecked")
    static void runServices(Application app) throws Exception {
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
            System.out.println("service started: " + service.getSimpleName());
            Robolectric.buildService(service, started).create().startCommand(0, 1);
        }
    }

    /** What the person sees: the screen's views (or the given view's), then the dialog open over them, in order. */
    static List<View> shown(Activity screen, View view) {
        List<View> shown = new ArrayList<>();
        if (screen == null) {
            if (view != null) collect(view, shown);
            return shown;
        }
        collect(screen.getWindow().getDecorView(), shown);
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (!dialogs.get(i).isShowing()) continue;
            shown.add(null);
            collect(dialogs.get(i).getWindow().getDecorView(), shown);
            break;
        }
        return shown;
    }

    private static void collect(View view, List<View> shown) {
        if (view.getVisibility() != View.VISIBLE) return;
        shown.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), shown);
        }
    }

    private static String label(View view) {
        CharSequence label = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        return label == null ? "" : label.toString().trim();
    }

    /** What the person can reach: an open dialog's views alone, as it keeps the screen behind it from taps. */
    private static List<View> reachable(List<View> shown) {
        return shown.subList(shown.lastIndexOf(null) + 1, shown.size());
    }

    /** Focuses the n-th text field (1-based) and types the text into it, so its watchers and focus listeners run. */
    static EditText type(List<View> shown, int n, String text) {
        List<EditText> fields = new ArrayList<>();
        for (View view : reachable(shown)) if (view instanceof EditText) fields.add((EditText) view);
        if (n < 1 || n > fields.size()) throw new IllegalArgumentException("there are " + fields.size() + " text fields");
        EditText field = fields.get(n - 1);
        field.requestFocus();
        field.setText(text);
        return field;
    }

    /** Taps what shows the text: the view, or the nearest one around it that takes taps. */
    static void tap(List<View> shown, String text) {
        for (View view : reachable(shown)) {
            if (view instanceof EditText || !label(view).equals(text)) continue;
            while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
            view.performClick();
            return;
        }
        throw new IllegalArgumentException("nothing shows \"" + text + "\"");
    }

    /** Prints what the screen shows (texts, text fields with their values, buttons, an open dialog), or its result once finished. */
    static void print(Activity screen, List<View> shown) {
        if (screen.isFinishing()) {
            int code = shadowOf(screen).getResultCode();
            Intent result = shadowOf(screen).getResultIntent();
            StringBuilder extras = new StringBuilder();
            if (result != null && result.getExtras() != null) {
                for (String key : result.getExtras().keySet()) extras.append(' ').append(key).append('=').append(result.getExtras().get(key));
            }
            System.out.println("finished: " + (code == Activity.RESULT_OK ? "RESULT_OK" : code == Activity.RESULT_CANCELED ? "RESULT_CANCELED" : code) + extras);
            return;
        }
        System.out.println("screen " + screen.getClass().getSimpleName() + ":");
        int field = 0;
        for (View view : shown) {
            if (view == null) {
                System.out.println("dialog:");
                field = 0;
            } else if (view instanceof EditText) System.out.println("  field " + ++field + ": \"" + label(view) + "\""
                + (((EditText) view).getHint() == null ? "" : " (" + ((EditText) view).getHint() + ")"));
            else if (view instanceof Button || view instanceof ImageButton) System.out.println("  button: " + label(view));
            else if (view instanceof TextView && !label(view).isEmpty()) System.out.println("  text: " + label(view));
        }
    }
}
