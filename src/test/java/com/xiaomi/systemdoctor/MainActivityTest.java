/*
 * Checks the first launch end to end: the consent dialog shows, and accepting it stores both
 * privacy flags. After every tab switch, each fragment's user-visible hint stays in step with its
 * hidden state, and a second launch shows no dialog.
 */
package com.xiaomi.systemdoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstLaunchAsksConsentThenTabsShowTheirScreens() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        SharedPreferences prefs = activity.getSharedPreferences("systemdoctor_privacy_settings", 0);
        // Accepting must set both upload consent and the don't-ask-again flag, each read with a
        // default of false.
        assertTrue(prefs.getBoolean("allow_upload", false));
        assertTrue(prefs.getBoolean("not_prompt", false));

        ActionBar bar = activity.getActionBar();
        for (int i = 0; i < bar.getTabCount(); i++) {
            bar.selectTab(bar.getTabAt(i));
            ShadowLooper.idleMainLooper();
            for (Fragment f : activity.getFragmentManager().getFragments()) {
                // Every fragment, hidden or not, must have a user-visible hint equal to whether it
                // is shown.
                assertEquals(f.getUserVisibleHint(), !f.isHidden());
            }
        }

        // Consent given with "don't ask again": the next launch asks nothing.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
