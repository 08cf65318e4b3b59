/*
 * Exercises the app's file helpers against real files under a fixed folder. It packs files into a
 * zip and unzips them back. It checks MD5 digests and requires an archive entry that climbs out of
 * the target folder to be refused. It also trims the outbox to its five newest reports, sums sizes
 * in KB and GB, saves and reads back a text file, and checks the two date formats used in names.
 * Each part deletes its folder before building inputs with the write helpers, so leftovers from an
 * earlier run cannot satisfy the existence checks.
 */
package com.xiaomi.systemdoctor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileHelpersTest {
    private final File dir = new File("/data/device/files");

    @Test
    public void packedZipUnzipsToTheSameFilesAndAnEntryOutsideTheTargetIsRefused() throws Exception {
        // Starts from an empty folder, so an out/report.zip or unzipped copy left by a previous
        // run cannot make the checks below pass.
        FileUtil.deleteFile(dir);
        File log = write("src/diagnose.log", "wakelock held 12s\n");
        File trace = write("src/trace.txt", "cpu0 1804800\n");
        assertTrue(Utils.packToZip(new File[]{log, trace}, dir + "/out", "report", false));
        File zip = new File(dir, "out/report.zip");
        // Packing must leave only the finished archive behind: a report.tmp beside it after
        // packToZip returns fails the test.
        assertFalse(new File(dir, "out/report.tmp").exists());

        // Creates the extraction root and the later target folder in one call, so the escaping
        // entry below would land at unzipped/escaped.txt, the file the last check requires to be
        // absent.
        new File(dir, "unzipped/target").mkdirs();
        // The copies are looked up by base name directly under unzipped, so the archive must keep
        // only each file's name and drop its src/ folder.
        Utils.UnZipFolder(zip.getPath(), dir + "/unzipped", false);
        for (File original : new File[]{log, trace}) {
            File copy = new File(dir, "unzipped/" + original.getName());
            // Compares both the raw bytes and fileMD5, so the digest helper is also required to
            // agree for identical content.
            assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(copy.toPath()));
            assertEquals(Utils.fileMD5(original), Utils.fileMD5(copy));
        }
        // Pins getMd5 to the lower-case hex form of the well-known MD5 digest of "abc": 32
        // characters for 16 bytes.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.getMd5("abc"));

        // An ordinary archive may hold files in folders without entries of their own.
        File nested = new File(dir, "nested.zip");
        // The archive holds only the file entry, with no "logs/" or "logs/kernel/" entries, so
        // extraction must create the missing parent folders itself.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(nested))) {
            out.putNextEntry(new ZipEntry("logs/kernel/last_kmsg"));
            out.write("panic\n".getBytes());
        }
        Utils.UnZipFolder(nested.getPath(), dir + "/unzipped", false);
        assertEquals("panic\n", FileUtil.getFileString(dir + "/unzipped/logs/kernel/last_kmsg"));

        File evil = new File(dir, "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(evil))) {
            // The entry name starts with "../", so resolved against unzipped/target it points to
            // unzipped/escaped.txt, one level above the target.
            out.putNextEntry(new ZipEntry("../escaped.txt"));
            out.write("x".getBytes());
        }
        try {
            Utils.UnZipFolder(evil.getPath(), dir + "/unzipped/target", false);
            // fail() throws AssertionError, which the IOException catch below does not take, so
            // silently extracting the entry fails the test.
            fail();
        } catch (IOException expected) {
            // The refusal must be an IOException whose message contains "outside of target", and
            // no file may be written at the escaped location.
            assertTrue(expected.getMessage().contains("outside of target"));
            assertFalse(new File(dir, "unzipped/escaped.txt").exists());
        }
    }

    @Test
    public void outboxSizesAndDates() throws Exception {
        File outbox = new File(Utils.getOutboxPath());
        FileUtil.deleteFile(outbox);
        for (int i = 0; i < 6; i++) {
            // The modification times are 1,000,000 ms times (i + 1), so report0.zip is the oldest
            // at 1,000,000 and report5.zip the newest at 6,000,000.
            write(outbox, "report" + i + ".zip", "zip " + i).setLastModified(1_000_000L * (i + 1));
        }
        write(outbox, "report6.tmp", "partial");
        // Seven files exist but the count must be six, so the partial .tmp file may not be counted
        // as a report.
        assertEquals(6, Utils.getOutboxCount());
        Utils.checkOutboxSize();
        // After trimming, five reports must remain: the oldest, report0.zip, is removed by its
        // modification time, and the stray .tmp file is removed as well.
        assertEquals(5, Utils.getOutboxCount());
        assertFalse(new File(outbox, "report0.zip").exists());
        assertFalse(new File(outbox, "report6.tmp").exists());

        FileUtil.deleteFile(dir);
        // A string of 1024 NUL chars encodes to 1024 bytes, because NUL takes one byte in the
        // default charset; the 512-char file below likewise gives 512 bytes.
        write("sizes/a.bin", new String(new char[1024]));
        write("sizes/deeper/b.bin", new String(new char[512]));
        // The 1024 bytes plus the 512 bytes in the nested folder make 1536 bytes, and 1536 / 1024
        // = 1.5 KB exactly. The nested file must be included, so the sum has to recurse.
        assertEquals(1.5, FileSizeUtils.getFileOrFolderSize(dir + "/sizes", FileSizeUtils.TYPE_KB), 0);
        try (RandomAccessFile big = new RandomAccessFile(new File(dir, "big.bin"), "rw")) {
            // 3L << 30 is 3,221,225,472 bytes. The long literal matters, because the int 3 << 30
            // overflows past Integer.MAX_VALUE. Divided by 1024^3 this gives exactly 3.0 GB.
            big.setLength(3L << 30);
        }
        assertEquals(3.0, FileSizeUtils.getFileOrFolderSize(dir + "/big.bin", FileSizeUtils.TYPE_GB), 0);
        // The folder "new" does not exist yet, so saving must create the parent folder before
        // writing.
        assertTrue(FileUtil.saveFileString(dir + "/new/state.txt", "ok".getBytes()));
        assertEquals("ok", FileUtil.getFileString(dir + "/new/state.txt"));
        assertTrue(FileUtil.deleteFile(dir.getPath()));

        Calendar cal = Calendar.getInstance();
        cal.set(2024, Calendar.MARCH, 5, 14, 7, 9);
        // Calendar.set leaves the current time's milliseconds in place, so this assertion holds
        // only because the feedback format drops them. It joins hour, minute and second without
        // separators, and MARCH, being zero-based, prints as 03.
        assertEquals("2024-03-05-140709", Utils.formatDateStringForFeedback(cal.getTimeInMillis()));
        // Report names carry the milliseconds, so two reports within one second get two names.
        cal.set(Calendar.MILLISECOND, 123);
        // With the milliseconds fixed at 123, every field including them is dash-separated, giving
        // three extra digits at the end.
        assertEquals("2024-03-05-14-07-09-123", Utils.formatDateString(cal.getTimeInMillis()));
    }

    private File write(String name, String text) throws IOException {
        return write(dir, name, text);
    }

    /**
     * Creates any missing parent folders, writes the text's bytes in the platform default charset,
     * and returns the file so a caller can set its modification time.
     */
    private static File write(File parent, String name, String text) throws IOException {
        File file = new File(parent, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }
}
