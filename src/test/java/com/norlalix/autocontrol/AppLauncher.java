/*
 * Under Robolectric, builds the activity named by the app's launch intent and prints its visible
 * text views as an indented tree, with the latest toast if any. When the login system property is
 * set, it fills in the login form, taps the button, waits for the next started activity and prints
 * that screen instead.
 */
package com.norlalix.autocontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.junit.runner.RunWith;

/**
 * Starts the app as a device does, under Robolectric: the manifest's launcher activity, and prints
 * the screen that opened. With -Dlogin and -Dpassword it also logs in and prints the next screen.
 * Run it as the README says; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup runs the activity through create, start and resume, as launching does.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        print(activity);

        String login = System.getProperty("login");
        // Without -Dlogin, only the first screen is printed.
        if (login != null) {
            ((EditText) activity.findViewById(R.id.editText_login)).setText(login);
            ((EditText) activity.findViewById(R.id.editText_password)).setText(System.getProperty("password", ""));
            activity.findViewById(R.id.button_login).performClick();
            Intent next = null;
            // Polls at most 500 times at 20 ms, about 10 seconds, idling the main looper each time
            // so that callbacks posted by the login's server thread run.
            for (int i = 0; i < 500 && next == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(activity).getNextStartedActivity();
            }
            // No activity started, for example after a failed login, so the login screen is
            // printed again with its toast.
            if (next == null) {
                print(activity);
            } else {
                print(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
            }
        }
    }

    private static void print(Activity activity) {
        // Runs pending main-thread work first, so the printed views and toast are current.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "");
        CharSequence toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            System.out.println("toast: " + toast);
        }
    }

    private static void print(View view, String indent) {
        // Hidden or gone views are skipped along with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so they print with their text and hint.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + " \"" + text.getText() + "\""
                    + (text.getHint() != null ? " (" + text.getHint() + ")" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
