/*
 * Serializable row of a name, a value and a text color, built through two static factories; the
 * shorter factory fills the color from an app resource.
 */
package com.xiaomi.systemdoctor.bean;

import com.xiaomi.systemdoctor.R;
import com.xiaomi.systemdoctor.base.BaseApplication;

import java.io.Serializable;

public class AttributeInfoBean implements Serializable {
    private static final long serialVersionUID = 1L;
    public String attributeName;
    public String attributeValue;
    public int textColor;
    public String attributeTitle;

    public static AttributeInfoBean createInfoBean(String title, String value, int color) {
        AttributeInfoBean infoBean = new AttributeInfoBean();
        infoBean.attributeName = title;
        infoBean.attributeValue = value;
        infoBean.textColor = color;
        return infoBean;
    }

    public static AttributeInfoBean createInfoBean(String title, String value) {
        // Resources.getColor turns the R.color.main_black id into an ARGB int, so here textColor
        // holds a resolved color, not a resource id.
        return createInfoBean(title, value, BaseApplication.context().getResources().getColor(R.color.main_black));
    }
}
