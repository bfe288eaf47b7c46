/*
 * Starts the app the way its launcher would and prints the visible text of the first screen.
 * `launch` asks the package manager for the launch intent and loads that intent's component class
 * as an `Activity`. It then builds and sets up the activity with Robolectric. `print` walks the
 * window's view tree depth-first and prints one line per `TextView`.
 */
package com.alrotia;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: scripts/start.sh runs it to start the app from its launcher and print what the
 * first screen shows.
 */
public class Launch extends TestSupport {

    @Test
    public void launch() throws ClassNotFoundException {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.alrotia");
        // `asSubclass` throws `ClassCastException` if the launcher component is not an `Activity`.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();

        System.out.println("== " + launcher.getSimpleName() + " shows:");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden or gone view is skipped together with its whole subtree, so only what a user
        // could see is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Empty text falls back to the hint in brackets; for example, hint "Email" prints
            // "[Email]". A view with neither text nor hint prints nothing.
            String text = textView.getText().length() > 0 ? textView.getText().toString() : "";
            if (text.isEmpty() && textView.getHint() != null) {
                text = "[" + textView.getHint() + "]";
            }
            if (!text.isEmpty()) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + text);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
