/*
 * Walks the launch flow by chaining screens. The intent each screen started is read from its
 * shadow and used to build the next screen, until a screen starts nothing. Before each hop the
 * walk idles or clicks as that screen needs. It prints the screen's visible texts and any dialog
 * still showing.
 */
package cn.wellevex.camera3d;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start, with Robolectric as its host: launches the launcher activity as a device would
 * (permissions granted, first run), agrees to the policy, lets the countdown run to the home screen
 * and prints each screen it reaches with its visible texts. Not a test: run it with
 * `bash stubs/run.sh start`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Granted up front so the screens find these permissions already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE);
        Activity screen = Robolectric.buildActivity(FirstActivity.class).setup().get();
        while (screen != null) {
            if (screen instanceof MainActivity) {
                // the home screen's replies come from the server on worker threads
                for (int i = 0; i < 30; i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(100);
                }
            }
            print(screen);
            if (screen instanceof PolicyActivity) {
                System.out.println("> 同意");
                screen.findViewById(R.id.btn_agree).performClick();
            } else if (screen instanceof FirstActivity) {
                // Advances the main looper's clock by three seconds so that delayed posts, such as
                // the countdown, run at once.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            }
            Intent next = shadowOf(screen).getNextStartedActivity();
            // The next screen is built with the very intent that was started, so its extras reach
            // it. setup drives it through create, start and resume.
            screen = next == null ? null : (Activity) Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName());
        printTexts(screen.getWindow().getDecorView());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only the latest dialog is checked, and only while still showing, so a dismissed dialog
        // from an earlier screen is not printed again.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("[对话框] " + shadowOf(dialog).getTitle() + "：" + shadowOf(dialog).getMessage());
        }
    }

    private static void printTexts(View view) {
        // Hidden subtrees are skipped whole, since isShown is false for any view under a hidden
        // parent.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
