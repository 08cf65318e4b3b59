/*
 * Declares the hooks that a network layer calls back into the app through: traffic and timing
 * records, per-host access results, the choice to continue a download, and account, login and
 * token-refresh events.
 */
package com.xiaomi.channel.common.network;

import android.content.Context;

public interface NetworkUtilsCallback {
    public int getRecordType(String host);

    public void recordNewTraffic(Context context, long traffic);

    public void recordNetworkCost(int type, String url, long time, long value, Context context);

    public boolean isNeedTracePerf(String url);

    public void recordNetworkAccess(int networkType, String host, boolean result, Context context);

    public boolean continueDownloading(String urlString);

    public void onAccountChanged(Context context);

    public void onLoginFailed(Context context);

    public boolean overrideRefreshToken(Context context);
}
