// Stands in for the device kernel's inotify behind android.os.FileObserver. Robolectric's own shadow maps
// only CREATE, MODIFY and DELETE, so a CLOSE_WRITE observer never hears anything. This one watches the
// directories with java.nio and reports CLOSE_WRITE for a written file once no process of this device
// (same mount namespace) holds it open for writing, read from /proc/<pid>/fd and fdinfo.
package host;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;

import android.os.FileObserver;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(FileObserver.class)
public class ShadowCloseWriteFileObserver {
    private static final Set<Thread> WATCHERS = ConcurrentHashMap.newKeySet();
    @RealObject private FileObserver realObserver;
    private List<File> dirs;
    private int mask;
    private Thread watcher;

    @Implementation
    protected void __constructor__(List<File> files, int mask) {
        this.dirs = files;
        this.mask = mask;
    }

    @Implementation
    protected synchronized void startWatching() {
        if (watcher != null) return;
        WatchService ws;
        try {
            ws = FileSystems.getDefault().newWatchService();
            for (File dir : dirs) dir.toPath().toAbsolutePath().register(ws, ENTRY_CREATE, ENTRY_MODIFY, ENTRY_DELETE);
        } catch (IOException e) {
            return; // a missing directory is not watched, as with inotify
        }
        // weak, as on the device: a collected observer stops hearing events
        WeakReference<FileObserver> observer = new WeakReference<>(realObserver);
        int events = mask;
        watcher = new Thread(() -> watch(ws, observer, events), "FileObserver");
        watcher.setDaemon(true);
        WATCHERS.add(watcher);
        watcher.start();
    }

    @Implementation
    protected synchronized void stopWatching() {
        if (watcher == null) return;
        watcher.interrupt();
        WATCHERS.remove(watcher);
        watcher = null;
    }

    @Resetter
    public static void reset() {
        WATCHERS.forEach(Thread::interrupt);
        WATCHERS.clear();
    }

    private static void watch(WatchService ws, WeakReference<FileObserver> observer, int mask) {
        try (ws) {
            Map<Path, String> written = new LinkedHashMap<>();
            Map<Path, String> reported = new HashMap<>(); // stamp of each file when its CLOSE_WRITE went out
            while (!Thread.currentThread().isInterrupted()) {
                WatchKey key = ws.poll(50, TimeUnit.MILLISECONDS);
                if (key != null) {
                    for (WatchEvent<?> e : key.pollEvents()) {
                        if (!(e.context() instanceof Path)) continue;
                        String name = e.context().toString();
                        Path file = ((Path) key.watchable()).resolve(name);
                        int event = e.kind() == ENTRY_CREATE ? FileObserver.CREATE
                                : e.kind() == ENTRY_DELETE ? FileObserver.DELETE : FileObserver.MODIFY;
                        if (event == FileObserver.DELETE) {
                            written.remove(file);
                        } else if (!stamp(file).equals(reported.get(file))) { // not a late event of a reported write
                            written.put(file, name);
                        }
                        if (!deliver(observer, mask, event, name)) return;
                    }
                    key.reset();
                }
                if (written.isEmpty()) continue;
                Set<Path> open = openForWriting(written.keySet());
                for (Iterator<Map.Entry<Path, String>> it = written.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<Path, String> w = it.next();
                    if (open.contains(w.getKey())) continue;
                    it.remove();
                    reported.put(w.getKey(), stamp(w.getKey()));
                    if (!deliver(observer, mask, FileObserver.CLOSE_WRITE, w.getValue())) return;
                }
            }
        } catch (IOException | InterruptedException | ClosedWatchServiceException e) {
            // stopped, or the directory went away
        }
    }

    private static boolean deliver(WeakReference<FileObserver> observer, int mask, int event, String name) {
        FileObserver o = observer.get();
        if (o == null) return false;
        if ((mask & event) != 0) o.onEvent(event, name);
        return true;
    }

    /** Those of the files that a process in this mount namespace has open for writing. */
    private static Set<Path> openForWriting(Set<Path> files) {
        Set<Path> open = new HashSet<>();
        Path ns = link(new File("/proc/self/ns/mnt"));
        File[] procs = new File("/proc").listFiles((d, n) -> n.chars().allMatch(Character::isDigit));
        for (File proc : procs == null ? new File[0] : procs) {
            File[] fds = new File(proc, "fd").listFiles();
            if (fds == null || ns == null || !ns.equals(link(new File(proc, "ns/mnt")))) continue;
            for (File fd : fds) {
                Path target = link(fd);
                if (target == null || !files.contains(target)) continue;
                try {
                    for (String line : Files.readAllLines(new File(proc, "fdinfo/" + fd.getName()).toPath())) {
                        if (line.startsWith("flags:") && (Integer.parseInt(line.substring(6).trim(), 8) & 3) != 0) {
                            open.add(target);
                        }
                    }
                } catch (IOException e) {
                    // the descriptor was closed meanwhile
                }
            }
        }
        return open;
    }

    private static String stamp(Path file) {
        try {
            BasicFileAttributes a = Files.readAttributes(file, BasicFileAttributes.class);
            return a.lastModifiedTime() + "/" + a.size();
        } catch (IOException e) {
            return "gone";
        }
    }

    private static Path link(File f) {
        try {
            return Files.readSymbolicLink(f.toPath());
        } catch (IOException e) {
            return null; // gone meanwhile
        }
    }
}
