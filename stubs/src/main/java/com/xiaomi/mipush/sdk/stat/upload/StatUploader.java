// Stand-in for the push connection that carries stat rows to the push server (outside the app).
// It keeps every batch it is given, in order, so a run can see what was sent.
package com.xiaomi.mipush.sdk.stat.upload;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class StatUploader {

    private static final List<List<String>> sBatches = new ArrayList<List<String>>();

    public static synchronized boolean upload(Context context, List<String> rows) {
        sBatches.add(new ArrayList<String>(rows));
        return true;
    }

    public static synchronized List<List<String>> getBatches() {
        return new ArrayList<List<String>>(sBatches);
    }
}
