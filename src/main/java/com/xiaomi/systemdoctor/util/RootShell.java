/*
 * Runs shell commands through su from a lazily created singleton that owns one daemon worker
 * thread. run only queues the command. The worker starts su, reads its merged output to the end,
 * waits for the exit code and logs both. Commands therefore run strictly in submission order, and
 * one that never ends blocks every later command.
 */
package com.xiaomi.systemdoctor.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs shell commands as root through the device's su. Commands run one at a time on a thread of
 * their own, so a caller on the main thread never waits for them.
 */
public class RootShell {
    private static final String TAG = "RootShell";
    private static RootShell sInstance;

    /**
     * With a single thread the queue is FIFO. Because the thread is a daemon, pending commands do
     * not keep the process alive.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, TAG);
        t.setDaemon(true);
        return t;
    });

    private RootShell() {
    }

    public static synchronized RootShell getInstance() {
        if (sInstance == null) {
            sInstance = new RootShell();
        }
        return sInstance;
    }

    /**
     * Queues cmd for "su -c". Failures are only logged.
     */
    public void run(final String cmd) {
        mExecutor.execute(() -> {
            try {
                // cmd is one argument to su -c, so the shell splits and interprets it, quotes and
                // pipes included.
                Process p = new ProcessBuilder("su", "-c", cmd).redirectErrorStream(true).start();
                StringBuilder out = new StringBuilder();
                // Draining the output before waitFor keeps the child from blocking on a full pipe.
                try (InputStream in = p.getInputStream()) {
                    byte[] buf = new byte[1024];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.append(new String(buf, 0, n));
                    }
                }
                Log.d(TAG, cmd + " -> " + p.waitFor() + " " + out);
            } catch (IOException e) {
                Log.e(TAG, "su " + cmd + " failed", e);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the executor sees the interruption.
                Thread.currentThread().interrupt();
            }
        });
    }
}
