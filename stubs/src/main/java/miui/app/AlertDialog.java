// Stand-in for the vendor OS framework class miui.app.AlertDialog: a platform AlertDialog that can carry a
// check box below its message. The Builder makes this class (not a plain platform dialog), so callers may
// cast the DialogInterface their button listeners get back to it.
package miui.app;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;

public class AlertDialog extends android.app.AlertDialog {
    private CheckBox mCheckBox;

    protected AlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public boolean isChecked() {
        return mCheckBox != null && mCheckBox.isChecked();
    }

    public static class Builder {
        private final Context mContext;
        private final int mTheme;
        private int mTitle;
        private int mMessage;
        private boolean mChecked;
        private CharSequence mCheckText;
        private int mPositiveText;
        private int mNegativeText;
        private DialogInterface.OnClickListener mPositive;
        private DialogInterface.OnClickListener mNegative;

        public Builder(Context context, int themeResId) {
            mContext = context;
            mTheme = themeResId;
        }

        public Builder setTitle(int titleId) {
            mTitle = titleId;
            return this;
        }

        public Builder setMessage(int messageId) {
            mMessage = messageId;
            return this;
        }

        public Builder setCheckBox(boolean checked, CharSequence text) {
            mChecked = checked;
            mCheckText = text;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            mPositiveText = textId;
            mPositive = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            mNegativeText = textId;
            mNegative = listener;
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(mContext, mTheme);
            if (mTitle != 0) {
                dialog.setTitle(mTitle);
            }
            if (mMessage != 0) {
                dialog.setMessage(mContext.getText(mMessage));
            }
            if (mCheckText != null) {
                dialog.mCheckBox = new CheckBox(dialog.getContext());
                dialog.mCheckBox.setChecked(mChecked);
                dialog.mCheckBox.setText(mCheckText);
                dialog.setView(dialog.mCheckBox);
            }
            if (mPositiveText != 0) {
                dialog.setButton(BUTTON_POSITIVE, mContext.getText(mPositiveText), mPositive);
            }
            if (mNegativeText != 0) {
                dialog.setButton(BUTTON_NEGATIVE, mContext.getText(mNegativeText), mNegative);
            }
            return dialog;
        }
    }
}
