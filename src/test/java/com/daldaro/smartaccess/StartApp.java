/*
 * Starts the local building server, launches the activity, runs the main looper's queued work so
 * the first screen is built, then prints the window's visible text by walking the view tree depth
 * first.
 */
package com.daldaro.smartaccess;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the launcher does (MainActivity under Robolectric) and prints what its first
 * screen shows. Run by the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppRun.startServer();
        System.out.println("Building server stand-in (stubs/) answering at " + AppRun.serverUrl());
        MainActivity activity = AppRun.launch();
        // Idling runs every task queued on the main looper, so views added by startup callbacks
        // are in place before printing.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("=== " + activity.getString(R.string.app_name) + ": first screen ===");
        print(activity.getWindow().getDecorView());
    }

    /**
     * A view that is not VISIBLE is skipped along with all its children, because the return comes
     * before the child loop. An EditText prints as [hint: text] even when empty, while other
     * TextViews, buttons included, print only non-empty text, and children follow in index order.
     */
    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            System.out.println("[" + field.getHint() + ": " + field.getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
