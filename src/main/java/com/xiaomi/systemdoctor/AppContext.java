/*
 * Application class of the app. It adds a debug flag and static helpers that reach resources and
 * toasts through the context kept by BaseApplication.
 */
package com.xiaomi.systemdoctor;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.xiaomi.systemdoctor.base.BaseApplication;

public class AppContext extends BaseApplication {
    /**
     * Turns on debug logging.
     */
    public static boolean DEBUG = false;

    /**
     * May be called from any thread; the toast is shown on the main thread.
     */
    public static void showToast(final String msg) {
        // A new Handler on the main looper for each call is enough, since it is only used to post.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static String getResString(int resId) {
        // Needs BaseApplication.onCreate to have run, because context() returns null before that;
        // the toast in showToast has the same need.
        return context().getResources().getString(resId);
    }
}
