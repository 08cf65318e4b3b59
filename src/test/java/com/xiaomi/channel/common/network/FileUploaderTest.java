/*
 * Robolectric tests that run FileUploader against a local ChatServer. setUp registers account 1001
 * and refreshes its sid and token, then writes a 51200-byte random file to the cache dir. The
 * tests cover a full upload checked by download, a repeat upload that the server does not store
 * twice, resuming after the server refuses a block, and restarting once the server has lost the
 * partial file.
 */
package com.xiaomi.channel.common.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.xiaomi.systemdoctor.util.MiliaoAccountManager;

import example.chat.ChatServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileUploaderTest {
    private static final String FIRST = "http://upload.files.example/v3/upload/first";
    private static final String NEXT = "http://upload.files.example/v3/upload/next";
    private final Context ctx = RuntimeEnvironment.getApplication();
    private ChatServer server;
    private File file;
    private byte[] bytes = new byte[50 * 1024];

    @Before
    public void setUp() throws Exception {
        server = new ChatServer(ctx);
        ChatServer.account(ctx, "1001", "pass-1001", "sid-1001", "tok-1001");
        MiliaoAccountManager.getInstance().refreshSidToken(ctx);
        // Fresh random content per test keeps any digest from an earlier test from matching.
        new Random().nextBytes(bytes);
        file = File.createTempFile("upload", ".bin", ctx.getCacheDir());
        Files.write(file.toPath(), bytes);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void uploadsBlocksTheServerAssemblesAndSkipsAKnownDigest() throws Exception {
        FileUploader up = new FileUploader(ctx, "1002");
        assertTrue(up.uploadFullFile(FIRST, NEXT, file, "application/octet-stream", null, null, true));
        File back = new File(ctx.getCacheDir(), "back.bin");
        // Fetching the file back by resId and link and comparing the bytes shows that the server
        // assembled the blocks in order.
        assertTrue(Utils.downloadMediaFile(ctx, up.getResId(), up.getLink(), back, null, false, false));
        assertArrayEquals(bytes, Files.readAllBytes(back.toPath()));

        FileUploader again = new FileUploader(ctx, "1002");
        assertTrue(again.uploadFullFile(FIRST, NEXT, file, "application/octet-stream", null, null, true));
        assertEquals(up.getLink(), again.getLink());
        // A single stored file shows that the second upload got the existing link without storing
        // a copy.
        assertEquals(1, server.files.size());
    }

    @Test
    public void resumesAfterAnInterruptedBlock() throws Exception {
        // 40960 is 40 KiB into the 51200-byte file, so the first attempt fails partway through.
        server.refuseOffset = 40960;
        assertFalse(new FileUploader(ctx, "1002").uploadFullFile(FIRST, NEXT, file, "image/png", null, null, false));
        server.refuseOffset = -1;
        FileUploader up = new FileUploader(ctx, "1002");
        assertTrue(up.uploadFullFile(FIRST, NEXT, file, "image/png", null, null, false));
        // One entry means the retry finished the interrupted upload rather than opening a second
        // one.
        assertEquals(1, server.files.size());
        assertArrayEquals(bytes, server.files.get(up.getResId()).data);
    }

    @Test
    public void startsOverWhenTheServerLostTheTempFile() throws Exception {
        server.refuseOffset = 40960;
        assertFalse(new FileUploader(ctx, "1002").uploadFullFile(FIRST, NEXT, file, "image/png", null, null, false));
        server.refuseOffset = -1;
        // The interrupted attempt left exactly one entry, whose key is its resId.
        String lost = server.files.keySet().iterator().next();
        server.files.clear();
        FileUploader up = new FileUploader(ctx, "1002");
        assertTrue(up.uploadFullFile(FIRST, NEXT, file, "image/png", null, null, false));
        // A different resId shows that the uploader began a new upload instead of resuming one the
        // server no longer has.
        assertNotEquals(lost, up.getResId());
        assertArrayEquals(bytes, server.files.get(up.getResId()).data);
    }
}
