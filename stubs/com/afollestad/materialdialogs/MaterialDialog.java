/*
 * Stand-in for Material Dialogs' MaterialDialog, whose served AAR needs Android support libraries
 * that no registry here serves. Only the members that this app calls, built on AlertDialog.
 */
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

public class MaterialDialog extends AlertDialog {
    private EditText inputEditText;
    private OnShowListener showListener;

    protected MaterialDialog(Context context) {
        super(context);
        // The listener is read when the dialog shows, so one set just after show() still runs.
        super.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (showListener != null) {
                    showListener.onShow(dialog);
                }
            }
        });
    }

    @Override
    public void setOnShowListener(OnShowListener listener) {
        showListener = listener;
    }

    public EditText getInputEditText() {
        return inputEditText;
    }

    public interface InputCallback {
        void onInput(MaterialDialog dialog, CharSequence input);
    }

    public static class Builder {
        private final Context context;
        private final MaterialDialog dialog;
        private int inputType;
        private InputCallback inputCallback;

        public Builder(Context context) {
            this.context = context;
            this.dialog = new MaterialDialog(context);
        }

        public Builder title(int titleRes) {
            dialog.setTitle(titleRes);
            return this;
        }

        public Builder content(int contentRes, Object... formatArgs) {
            dialog.setMessage(context.getString(contentRes, formatArgs));
            return this;
        }

        public Builder inputType(int type) {
            inputType = type;
            return this;
        }

        /**
         * allowEmptyInput is ignored here, unlike Material Dialogs, where false keeps the positive
         * button disabled while the input is empty; inputType is also read at this call, so a
         * later inputType() has no effect, whereas the library applies it when the dialog is
         * built.
         */
        public Builder input(CharSequence hint, CharSequence prefill, boolean allowEmptyInput, InputCallback callback) {
            EditText editText = new EditText(context);
            editText.setInputType(inputType);
            editText.setHint(hint);
            editText.setText(prefill);
            dialog.inputEditText = editText;
            dialog.setView(editText);
            inputCallback = callback;
            return this;
        }

        public Builder positiveText(int textRes) {
            dialog.setButton(BUTTON_POSITIVE, context.getText(textRes), new OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    if (inputCallback != null) {
                        inputCallback.onInput(dialog, dialog.inputEditText.getText());
                    }
                }
            });
            return this;
        }

        public Builder negativeText(int textRes) {
            dialog.setButton(BUTTON_NEGATIVE, context.getText(textRes), (OnClickListener) null);
            return this;
        }

        public MaterialDialog show() {
            dialog.show();
            return dialog;
        }
    }
}
