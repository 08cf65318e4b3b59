/*
 * Drives MainActivity under Robolectric with native rendering and asserts nothing; it only prints
 * and saves. The launch test accepts a consent dialog if one is showing. Then, for each action-bar
 * tab, it selects the tab and lets the main looper and other threads run. It prints the
 * container's visible text through the recursive text helper and draws the decor view into a PNG.
 */
package com.xiaomi.systemdoctor;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command: the host's part only. Builds MainActivity, confirms the consent dialog,
 * walks the tabs, prints each visible screen's text and writes a PNG of it under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // getLatestDialog gives null when no dialog was shown, and then the tabs are walked
        // directly.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null) {
            System.out.println("[dialog] " + text(dialog.getWindow().getDecorView()));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        ActionBar bar = activity.getActionBar();
        for (int i = 0; i < bar.getTabCount(); i++) {
            bar.selectTab(bar.getTabAt(i));
            // Twenty rounds of 100 ms looper time plus a 50 ms real sleep give each tab 2 s of
            // simulated time and about 1 s of wall time, so work finished on other threads can be
            // posted back before the capture.
            for (int n = 0; n < 20; n++) {
                ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
                Thread.sleep(50);
            }
            View root = activity.getWindow().getDecorView();
            System.out.println("[" + bar.getTabAt(i).getText() + "] " + text(activity.findViewById(R.id.container)));
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // A tab at index 2 titled "Foo bar" is saved as 2-Foo_bar.png.
            File png = new File(dir, i + "-" + bar.getTabAt(i).getText().toString().replace(' ', '_') + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  -> " + png);
        }
    }

    /**
     * Depth-first over visible views only: a null or hidden subtree adds nothing, each non-empty
     * TextView adds its text and " | ", and a group joins its children's results in child order.
     */
    private static String text(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            return t.length() == 0 ? "" : t + " | ";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                sb.append(text(group.getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
