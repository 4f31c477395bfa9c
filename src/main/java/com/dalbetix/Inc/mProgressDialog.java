/*
 * Wraps a non-cancelable dialog holding a progress bar, an optional title and message text;
 * instances are created and shown only through the static show factory. The wrapper keeps the
 * message view, so later setMessage calls can change the visible text while the dialog stays up.
 */
package com.dalbetix.Inc;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalbetix.waiterapp.R;

public class mProgressDialog {

    private AlertDialog dialog;
    private TextView tvMessage;

    private mProgressDialog(AlertDialog dialog, TextView tvMessage) {
        this.dialog = dialog;
        this.tvMessage = tvMessage;
    }

    public static mProgressDialog show(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_custom_progress, null);
        builder.setView(view);

        ProgressBar progressBar = view.findViewById(R.id.progress_bar);
        TextView tvTitle = view.findViewById(R.id.tv_title);
        TextView tvMessage = view.findViewById(R.id.tv_message);

        // A null title hides the title view; an empty string still shows it, blank.
        if (title != null) {
            tvTitle.setText(title);
            tvTitle.setVisibility(View.VISIBLE);
        } else {
            tvTitle.setVisibility(View.GONE);
        }

        tvMessage.setText(message);

        AlertDialog dialog = builder.create();
        dialog.show();

        // The constructor is private, so every instance wraps a dialog that show has already
        // displayed.
        return new mProgressDialog(dialog, tvMessage);
    }

    public void setMessage(String message) {
        if (tvMessage != null) {
            tvMessage.setText(message);
        }
    }

    /**
     * Dismisses only a showing dialog, so a second call, or a call after the window has closed,
     * does nothing.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }
}
