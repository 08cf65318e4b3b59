// Stands in for the parts of the system server that Robolectric only records. While a run lets it work
// (runUntil), it hands every service start the app asks for to that service in order (one instance per
// service: onCreate once, then onStartCommand with each intent, onDestroy once it has stopped itself),
// fetches each download the app enqueues to the request's destination and broadcasts DOWNLOAD_COMPLETE with
// its id, and lets time pass on the device clock as it passes here, so that work the app posts with a delay
// comes due. It also runs a scheduled job once its network constraint holds (runJob).
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

public final class Host {
    /** Every service start the app asked for, in order. */
    public final List<Intent> started = new ArrayList<>();

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> mRunning = new LinkedHashMap<>();
    private final Set<Long> mDownloads = new HashSet<>();
    private int mStartId;
    private int mTaken;
    private long mClock = System.nanoTime();

    /** Works until done holds (true) or the time is up (false). */
    public boolean runUntil(BooleanSupplier done, long timeoutMillis) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            long now = System.nanoTime();
            ShadowSystemClock.advanceBy(Duration.ofNanos(now - mClock));
            mClock = now;
            ShadowLooper.idleMainLooper();
            mRunning.values().removeIf(service -> shadowOf(service.get()).isStoppedBySelf() && service.destroy() != null);
            startServices();
            download();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** Works until every started service has stopped itself and no start is waiting. */
    public boolean runUntilStopped(long timeoutMillis) throws Exception {
        return runUntil(() -> mRunning.isEmpty() && shadowOf(mApp).peekNextStartedService() == null, timeoutMillis);
    }

    public boolean isRunning(Class<? extends Service> cls) {
        return mRunning.containsKey(cls.getName());
    }

    /** Works until the app's next start (it must name cls) has been handed to its service; returns its intent. */
    public Intent nextStart(Class<? extends Service> cls) throws Exception {
        runUntil(() -> started.size() > mTaken, 10_000);
        Intent intent = mTaken < started.size() ? started.get(mTaken++) : null;
        if (intent == null || !cls.getName().equals(intent.getComponent().getClassName())) {
            throw new IllegalStateException("expected a start of " + cls.getSimpleName() + ", got " + intent);
        }
        return intent;
    }

    /** Runs the pending job if its network constraint holds: onStartJob of its JobService; a one-off job then leaves the list. */
    public boolean runJob(int jobId) throws ClassNotFoundException {
        JobScheduler scheduler = mApp.getSystemService(JobScheduler.class);
        JobInfo job = scheduler.getPendingJob(jobId);
        if (job == null) {
            throw new IllegalStateException("no pending job " + jobId);
        }
        ConnectivityManager cm = mApp.getSystemService(ConnectivityManager.class);
        NetworkInfo net = cm.getActiveNetworkInfo();
        if (job.getNetworkType() != JobInfo.NETWORK_TYPE_NONE && (net == null || !net.isConnected())
                || job.getNetworkType() == JobInfo.NETWORK_TYPE_UNMETERED && cm.isActiveNetworkMetered()) {
            return false;
        }
        Class<? extends Service> cls = Class.forName(job.getService().getClassName()).asSubclass(Service.class);
        JobService service = (JobService) Robolectric.buildService(cls).create().get();
        service.onStartJob(new JobParameters(null, null, jobId, job.getExtras(), job.getTransientExtras(),
                null, 0, false, false, false, null, null, null));
        if (!job.isPeriodic()) {
            scheduler.cancel(jobId);
        }
        return true;
    }

    private void startServices() throws ClassNotFoundException {
        for (Intent intent; (intent = shadowOf(mApp).getNextStartedService()) != null; ) {
            started.add(intent);
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = mRunning.get(name);
            if (service == null) {
                Class<? extends Service> cls = Class.forName(name).asSubclass(Service.class);
                mRunning.put(name, service = Robolectric.buildService(cls, intent).create());
            }
            service.withIntent(intent).startCommand(0, ++mStartId);
        }
    }

    /** The download manager's part: each new request is fetched, marked and announced. */
    private void download() {
        DownloadManager dm = (DownloadManager) mApp.getSystemService(Context.DOWNLOAD_SERVICE);
        List<Long> ids = new ArrayList<>();
        try (Cursor c = dm.query(new DownloadManager.Query())) {
            while (c.moveToNext()) {
                ids.add(c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)));
            }
        }
        for (long id : ids) {
            if (!mDownloads.add(id)) {
                continue;
            }
            ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(id));
            File destination = new File(request.getDestination().getPath());
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                destination.getParentFile().mkdirs();
                Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
                request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (IOException e) {
                request.setStatus(DownloadManager.STATUS_FAILED);
            }
            mApp.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id).setPackage(mApp.getPackageName()));
        }
    }
}
