/*
 * Checks that MiliaoAccountManager signs in with the pass token set up by ChatServer.account and
 * copies the returned uuid, sid and token. A refused refresh must leave the earlier token in
 * place. Each test first clears the singleton's static field by reflection, so no session carries
 * over from another test.
 */
package com.xiaomi.systemdoctor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import example.chat.ChatServer;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MiliaoAccountManagerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() throws Exception {
        // the manager is a process-wide singleton; each test starts as a fresh process would
        Field instance = MiliaoAccountManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // The field is static, so set takes a null target. Renaming mInstance makes
        // getDeclaredField throw NoSuchFieldException here, before any test runs.
        instance.set(null, null);
    }

    @Test
    public void logsInWithTheStoredPassTokenElseKeepsUuidZero() {
        // The pass token argument is null, so login must fail, and the manager keeps uuid "0" and
        // no token.
        ChatServer.account(ctx, "1001", null, "sid-1001", "tok-1001");
        MiliaoAccountManager am = MiliaoAccountManager.getInstance();
        assertFalse(am.login(ctx));
        assertEquals("0", am.getUuid());
        assertNull(am.getToken());

        // The same account now carries pass-1001, so the same manager instance signs in and takes
        // 1001, sid-1001 and tok-1001.
        ChatServer.account(ctx, "1001", "pass-1001", "sid-1001", "tok-1001");
        assertTrue(am.login(ctx));
        assertEquals("1001", am.getUuid());
        assertEquals("sid-1001", am.getSid());
        assertEquals("tok-1001", am.getToken());
    }

    @Test
    public void refusedLoginKeepsThePreviousSession() {
        ChatServer.account(ctx, "1001", "pass-1001", "sid-1001", "tok-1001");
        MiliaoAccountManager am = MiliaoAccountManager.getInstance();
        assertTrue(am.refreshSidToken(ctx));
        // The account is set up again without sid and token, so the refresh fails, and tok-1001
        // from the first refresh must survive.
        ChatServer.account(ctx, "1001", "pass-1001", null, null);
        assertFalse(am.refreshSidToken(ctx));
        assertEquals("tok-1001", am.getToken());
    }
}
