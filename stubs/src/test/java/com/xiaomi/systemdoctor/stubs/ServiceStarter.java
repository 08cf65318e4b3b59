// Stand-in for the system's part in running the app's services: Robolectric records startService calls and
// starts nothing, so this creates each started service (one instance per class), hands it every start in
// order, and destroys it once it has stopped itself.
package com.xiaomi.systemdoctor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

public class ServiceStarter {
    private final Application mApp;
    private final Map<String, ServiceController<? extends Service>> mRunning = new LinkedHashMap<>();
    private int mStartId;

    public ServiceStarter(Application app) {
        mApp = app;
    }

    /** Runs the starts asked for until every service has stopped (true) or the time is up (false). */
    @SuppressWarnings("unchecked")
    public boolean runUntilStopped(long timeoutMillis) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            ShadowLooper.idleMainLooper();
            for (Intent intent; (intent = shadowOf(mApp).getNextStartedService()) != null; ) {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = mRunning.get(name);
                if (service == null) {
                    Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
                    mRunning.put(name, service = Robolectric.buildService(cls, intent).create());
                }
                service.withIntent(intent).startCommand(0, ++mStartId);
            }
            mRunning.values().removeIf(service -> shadowOf(service.get()).isStoppedBySelf() && service.destroy() != null);
            if (mRunning.isEmpty() && shadowOf(mApp).peekNextStartedService() == null) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(20);
        }
    }
}
