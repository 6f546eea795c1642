/*
 * Shows a non-cancelable dialog with a title and cancel and OK buttons; OK dismisses and then
 * calls the confirm listener, and with no listener OK is hidden so only cancel remains.
 */
package com.bravofen.beatstation;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import base.BaseDialog;

import app.core.DisplayScaler;

public class ConfirmDialog extends BaseDialog {
    public static interface ConfirmListener {
        void onConfirm();
    }

    public String title;
    public ConfirmListener listener;
    public ConfirmDialog(Context context, ConfirmListener l, String title) {
        super(context, R.style.ExportDialog);
        this.listener = l;
        this.title = title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayScaler.applyDensity(getContext(), "width");
        setContentView(R.layout.dialog_alert);
        // Back presses and outside taps do not close it, so only the two buttons dismiss it.
        setCancelable(false);

        ((Button) findViewById(R.id.cancel_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ((TextView) findViewById(R.id.title_txt)).setText(title);

        Button okBtn = (Button) findViewById(R.id.ok_button);
        if(listener != null) {
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // dismiss is requested before onConfirm runs, so the callback can open another
                    // dialog without this one still showing.
                    dismiss();
                    listener.onConfirm();
                }
            });
        } else {
            okBtn.setVisibility(View.GONE);
        }
    }
}
