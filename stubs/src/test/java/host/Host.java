// Stands in for the parts of the system server that Robolectric only records: starting the services the
// app asks for (onCreate, then onStartCommand with the intent, letting their own threads finish the work)
// and the job scheduler running a scheduled job once its network constraint holds.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

public final class Host {
    private Host() {
    }

    /** The app's next startService intent, waiting up to 10 s for one sent from the app's threads; it must name cls. */
    public static Intent nextStart(Class<?> cls) throws InterruptedException {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        long end = System.currentTimeMillis() + 10_000;
        Intent intent;
        while ((intent = app.getNextStartedService()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        if (intent == null || intent.getComponent() == null || !cls.getName().equals(intent.getComponent().getClassName())) {
            throw new IllegalStateException("expected a start of " + cls.getSimpleName() + ", got " + intent);
        }
        return intent;
    }

    /** Runs the service that the app's next startService names (it must be cls); a service that stopped itself is destroyed. */
    public static Intent startNext(Class<? extends Service> cls) throws InterruptedException {
        Intent intent = nextStart(cls);
        ServiceController<? extends Service> service = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        if (shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
        }
        return intent;
    }

    /** Runs the pending job if its network constraint holds: onStartJob of its JobService; a one-off job then leaves the list. */
    public static boolean runJob(int jobId) throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        JobInfo job = scheduler.getPendingJob(jobId);
        if (job == null) {
            throw new IllegalStateException("no pending job " + jobId);
        }
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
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
}
