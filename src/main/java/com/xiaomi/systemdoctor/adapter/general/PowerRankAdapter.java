/*
 * Draws one battery-consumer row per BatterySipperTemp: display name, share as a percentage, a
 * progress bar and an icon. The base list adapter asks getLayoutId for the row layout and calls
 * convert to fill it. getAppIcon separately resolves an icon from a package name.
 */
package com.xiaomi.systemdoctor.adapter.general;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ProgressBar;

import com.xiaomi.systemdoctor.R;
import com.xiaomi.systemdoctor.adapter.ViewHolder;
import com.xiaomi.systemdoctor.adapter.base.BaseListAdapter;
import com.xiaomi.systemdoctor.bean.base.BatterySipperTemp;
import com.xiaomi.systemdoctor.bean.kernel.BatterySipperResourceHelper;
import com.xiaomi.systemdoctor.util.PkgInfoHelper;

public class PowerRankAdapter extends BaseListAdapter<BatterySipperTemp> {
    private String systemTime;

    public PowerRankAdapter(Callback callback) {
        super(callback);
    }

    @Override
    protected void convert(ViewHolder vh, BatterySipperTemp item, int position) {
        vh.setText(android.R.id.title, BatterySipperResourceHelper.getDisplayName(vh.getContext(), item));
        // The ratio is read as a percentage from 0 to 100, matching the bar maximum. For example,
        // 12.46 is shown as "12.5%" and Math.round gives progress 12.
        double percent = item.getRatio();
        vh.setText(android.R.id.text1, String.format("%.1f%%", percent));
        ProgressBar progressBar = (ProgressBar) vh.getView(android.R.id.progress);
        progressBar.setMax(100);
        progressBar.setProgress((int) Math.round(percent));
        Drawable drawable = BatterySipperResourceHelper.getIcon(vh.getContext(), item);
        // When the helper finds no icon, the package manager's default activity icon is used, so
        // the row never keeps a stale image.
        if (drawable != null)
            vh.setImage(android.R.id.icon, drawable);
         else
            vh.setImage(android.R.id.icon, vh.getContext().getPackageManager().getDefaultActivityIcon());
    }

    public Drawable getAppIcon(Context context, String packageName) {
        Drawable drawable = null;
        try {
            // The two system labels get the default activity icon, and any other name is looked up
            // through PkgInfoHelper. Any exception is printed and null is returned.
            if ("Android OS" .equals(packageName))
                drawable = context.getPackageManager().getDefaultActivityIcon();
            else if ("Android 系统" .equals(packageName))
                drawable = context.getPackageManager().getDefaultActivityIcon();
            else
                drawable = PkgInfoHelper.getAppIcon(context, packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return drawable;
    }

    @Override
    protected int getLayoutId(int position, BatterySipperTemp entity) {
        return com.xiaomi.systemdoctor.R.layout.item_list_power_rank;
    }

    public void setSystemTime(String time) {
        this.systemTime = time;
    }
}
