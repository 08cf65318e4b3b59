package com.xiaomi.systemdoctor.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportBasicData {

    /**
     * Adds operator name, network type and phone type codes, then lets fillWholeSendParam add the
     * rest. A JSONException skips the remaining telephony fields only.
     */
    public static JSONObject writeToJson(Context context, int appId, boolean needAccount) {

        TelephonyManager localTelephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        JSONObject js = new JSONObject();
        try {
            js.put("networkName", localTelephonyManager.getNetworkOperatorName());
            js.put("networkType", localTelephonyManager.getNetworkType());
            js.put("phoneType", localTelephonyManager.getPhoneType());
        } catch (JSONException e) {
        }
        Utils.fillWholeSendParam(context, js, appId, needAccount);
        return js;

    }
}
