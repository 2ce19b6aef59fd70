/*
 * Walks the app's first start screen by screen against the local server, beginning at the sign-in
 * screen. For each screen it idles the looper, answers a showing dialog with its positive button,
 * prints every visible non-empty text and saves a PNG of the window. It then follows the next
 * started activity, or clicks skip when nothing was started. The walk ends when a screen starts
 * nothing and has no skip button, or when skip also starts nothing. Native graphics mode makes
 * drawing the decor view produce real pixels.
 */
package com.pellezo.hamrohospital;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the README describes: the replacement server and the launcher under
 * Robolectric, and for each screen a first start passes through (tour, sign-in, after skip the
 * home screen) prints the texts it shows and saves a screenshot under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        TestSupport.startServer();
        Activity screen = Robolectric.buildActivity(BeforeLogin.class).setup().get();
        // Numbers the screenshots so files sort in visiting order, e.g. start-1-BeforeLogin.png.
        int shot = 0;
        while (screen != null) {
            TestSupport.waitFor(() -> true);
            if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
                // The first start asks for the language: English.
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            // The buildDirectory system property picks the folder, with target when it is unset.
            show(screen, new File(System.getProperty("buildDirectory", "target"),
                    "start-" + (++shot) + "-" + screen.getClass().getSimpleName() + ".png"));
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next == null) {
                // Skip leaves the tour and the sign-in screen.
                View skip = screen.findViewById(R.id.btn_skip);
                if (skip == null) {
                    break;
                }
                skip.performClick();
                next = shadowOf(screen).getNextStartedActivity();
            }
            // The next screen is built from the class named in the intent and receives that
            // intent, so its extras reach it.
            screen = next == null ? null : Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }

    private static void show(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        print(root);
        // Uses the decor view's laid-out size; a zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }

    private static void print(View view) {
        // A view that is not visible is skipped together with its whole subtree, so only what is
        // on screen is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
