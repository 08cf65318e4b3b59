/*
 * Builds the basic JSON report: carrier name plus the integer network and phone type codes from
 * TelephonyManager. The object is then passed to Utils.fillWholeSendParam with appId and
 * needAccount before being returned.
 */
package com.xiaomi.systemdoctor.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportBasicData {

    public static JSONObject writeToJson(Context context, int appId, boolean needAccount) {

        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        JSONObject js = new JSONObject();
        try {
            // A JSONException keeps the keys already put and skips the rest; the object is still
            // filled and returned.
            js.put("networkName", telephonyManager.getNetworkOperatorName());
            js.put("networkType", telephonyManager.getNetworkType());
            js.put("phoneType", telephonyManager.getPhoneType());
        } catch (JSONException e) {
        }
        Utils.fillWholeSendParam(context, js, appId, needAccount);
        return js;

    }
}
