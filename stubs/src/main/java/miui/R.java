// Stand-in for the vendor OS framework resource class miui.R: its alert-dialog theme maps to the
// platform's light Material alert theme.
package miui;

public final class R {
    public static final class style {
        public static final int Theme_Light_Dialog_Alert = android.R.style.Theme_Material_Light_Dialog_Alert;
    }
}
