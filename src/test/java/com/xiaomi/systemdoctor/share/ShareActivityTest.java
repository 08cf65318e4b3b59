/*
 * Drives the share screen end to end under Robolectric. A QR PNG is written into a temporary
 * folder that a FileMarketServer is given as its root, the activity is started with that code, and
 * the share row's items are clicked to check the intents they launch. The helpers build and set up
 * the activity, open the share menu, and poll background work while draining the main looper. The
 * single test then sets the media provider's full flag and starts a second activity for a code
 * with no image, checking the toast each case leaves instead of an intent.
 */
package com.xiaomi.systemdoctor.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.xiaomi.systemdoctor.R;
import com.xiaomi.systemdoctor.stubs.FileMarketServer;
import com.xiaomi.systemdoctor.stubs.MediaProviderStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void sharesTheQrImageToEachChatComponentOnlyOnceItIsThere() throws Exception {
        // Registered under the "media" authority; its full flag is flipped later so that the save
        // step fails.
        MediaProviderStandIn media = Robolectric.setupContentProvider(MediaProviderStandIn.class, "media");
        File png = new File(folder.getRoot(), "abc/qrcode.png");
        png.getParentFile().mkdirs();
        // An 8x8 opaque black bitmap is all the view needs to end up with a drawable.
        Bitmap qr = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        qr.eraseColor(0xff000000);
        try (FileOutputStream out = new FileOutputStream(png)) {
            qr.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (FileMarketServer server = new FileMarketServer(folder.getRoot())) {
            ShareActivity activity = start("abc");
            ImageView qrView = activity.findViewById(R.id.iv_share_qrcode);
            waitFor(() -> qrView.getDrawable() != null);
            LinearLayout row = openShareRow(activity);
            assertEquals(2, row.getChildCount());
            // Clicks made before the image thread finishes would race its work, so the test waits
            // for the thread to end and drains the looper. Opening the row alone must not have
            // started any activity.
            waitFor(() -> activity.threadImage.getState() == Thread.State.TERMINATED);
            ShadowLooper.idleMainLooper();
            assertNull(shadowOf(activity).getNextStartedActivity());

            String[] targets = {"com.tencent.mm.ui.tools.ShareImgUI", "com.tencent.mm.ui.tools.ShareToTimeLineUI"};
            for (int i = 0; i < 2; i++) {
                // Each child's ll_app_item takes the click. Child 0 must target the first class
                // name and child 1 the second, each with a stream extra.
                row.getChildAt(i).findViewById(R.id.ll_app_item).performClick();
                ShadowLooper.idleMainLooper();
                Intent share = shadowOf(activity).getNextStartedActivity();
                assertEquals(Intent.ACTION_SEND, share.getAction());
                assertEquals(targets[i], share.getComponent().getClassName());
                assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
            }
            // With the provider full, the first item gives the save-failed toast and launches
            // nothing.
            media.full = true;
            row.getChildAt(0).findViewById(R.id.ll_app_item).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(activity.getString(R.string.my_qrcode_save_failed), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivity());

            // A code with no file under the served root never gets an image, so sharing shows the
            // null-info toast instead.
            ShareActivity missing = start("nothing-here");
            LinearLayout missingRow = openShareRow(missing);
            waitFor(() -> missing.threadImage.getState() == Thread.State.TERMINATED);
            missingRow.getChildAt(0).findViewById(R.id.ll_app_item).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(missing.getString(R.string.my_qrcode_null_info), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(missing).getNextStartedActivity());
        }
    }

    private static ShareActivity start(String qrCode) {
        Intent intent = new Intent().putExtra("QRCODE_URL", qrCode);
        // setup() takes the activity through create, start and resume, so its views and menu exist
        // on return.
        return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
    }

    private static LinearLayout openShareRow(ShareActivity activity) {
        // Clicking the share menu item must reveal the horizontal app row, which is returned for
        // the item clicks.
        shadowOf(activity).clickMenuItem(R.id.menu_item_share);
        LinearLayout row = activity.findViewById(R.id.ll_horizontal_apps);
        assertEquals(View.VISIBLE, row.getVisibility());
        return row;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 25 ms, about 5 s in all, idling the main looper each round so
        // posted UI updates land. It never fails on timeout and leaves that to the caller's next
        // assertion. It idles once more at the end.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
    }
}
