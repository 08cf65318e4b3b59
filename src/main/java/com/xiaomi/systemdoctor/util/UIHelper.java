/*
 * Shows a toast and returns for the anonymous user, id 0 with the name "匿名" compared ignoring
 * case. Any other user's id and name go into a Bundle.
 */
package com.xiaomi.systemdoctor.util;

import android.content.Context;
import android.os.Bundle;

import com.xiaomi.systemdoctor.AppContext;

public class UIHelper {
    /**
     * 显示用户中心
     */
    public static void showUserCenter(Context context, int hisuid, String hisname) {
        // hisname is read only when hisuid is 0, so a null name causes no failure for a nonzero
        // id.
        if (hisuid == 0 && hisname.equalsIgnoreCase(
                "匿名")) {
            AppContext.showToast("提醒你，该用户为非会员");
            return;
        }
        Bundle args = new Bundle();
        args.putInt("his_id", hisuid);
        args.putString("his_name", hisname);
    }
}
