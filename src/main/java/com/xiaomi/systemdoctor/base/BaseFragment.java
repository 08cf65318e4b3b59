/*
 * Fragment base that gives each screen a UI handler and a background thread of its own, each
 * passing messages to a hook the subclass overrides. The background thread starts in onCreate,
 * starts again in onResume if the handler was cleared, and quits in onDestroy. The other hooks are
 * empty defaults for subclasses to fill.
 */
package com.xiaomi.systemdoctor.base;

import android.app.Application;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.view.View;

/**
 * Base of the screens. mBackgroundHandler runs doInBackground on a thread of its own and
 * mUiHandler runs doInMainThread on the main thread; both exist once onCreate has returned.
 */
public class BaseFragment extends Fragment implements View.OnClickListener {
    protected Handler mBackgroundHandler;
    protected Handler mUiHandler;
    private HandlerThread mBackgroundThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound to the main looper explicitly, so it delivers on the main thread whichever thread
        // created it.
        mUiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                doInMainThread(msg);
            }
        };
        startBackgroundThread();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A subclass may quit the background looper and drop the handler in onPause.
        if (mBackgroundHandler == null) {
            startBackgroundThread();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBackgroundThread != null) {
            // quit drops messages still queued, so work posted to mBackgroundHandler just before
            // destroy may never run.
            mBackgroundThread.quit();
        }
    }

    private void startBackgroundThread() {
        // Named after the concrete subclass so each screen's thread can be told apart, and run at
        // background priority.
        mBackgroundThread = new HandlerThread(getClass().getSimpleName(),
                Process.THREAD_PRIORITY_BACKGROUND);
        mBackgroundThread.start();
        // getLooper waits until the new thread has prepared its looper, so the handler is never
        // built on a null looper.
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                doInBackground(msg);
            }
        };
    }

    protected void doInBackground(Message msg) {
    }

    protected void doInMainThread(Message msg) {
    }

    @Override
    public void onClick(View v) {
    }

    protected void initView(View view) {
    }

    protected void initData() {
    }

    protected Application getApplication() {
        // getActivity is null while the fragment is detached, so this works only for an attached
        // fragment.
        return getActivity().getApplication();
    }
}
