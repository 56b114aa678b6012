/*
 * Shows user messages for an activity: a snackbar, info dialogs, and dialogs with confirm and
 * cancel buttons. The public info dialog and the button dialogs inflate dialog_layout and fill its
 * icon, title and body views, hiding the title when it is null. The package-private info dialog
 * uses the builder's own title and message instead. Every dialog is built and shown at once.
 */
package com.obronex.eco2.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obronex.eco2.R;
import com.google.android.material.snackbar.Snackbar;

class DialogHelper {

    /**
     * The snackbar attaches to the activity's content view and stays for Snackbar.LENGTH_LONG.
     */
    public static void showQuickInfo(Activity activity, int resId) {
        Snackbar.make(activity.findViewById(android.R.id.content), resId, Snackbar.LENGTH_LONG).show();
    }


    /**
     * The OK button only closes the dialog. onDismissListener, when not null, runs on any
     * dismissal.
     */
    static void showInfoDialog(Context context, String title, String body, DialogInterface.OnDismissListener onDismissListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);
        builder.setMessage(body);

        builder.setPositiveButton(context.getString(R.string.ok), null);
        if (onDismissListener != null) {
            builder.setOnDismissListener(onDismissListener);
        }
        builder.show();
    }

    public static void showInfoDialog(Activity activity, int icon, String title, String body) {
        showInfoDialog(activity, icon, title, body, null);
    }

    /**
     * The icon is always set here, so icon must be a valid drawable id. A null title hides the
     * title view, while body is set as given.
     */
    private static void showInfoDialog(final Activity activity, int icon, String title, String body, DialogInterface.OnDismissListener onDismissListener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_layout, null);
        dialog.setView(dialogView);

        ImageView iconView = (ImageView) dialogView.findViewById(R.id.icon);
        iconView.setImageResource(icon);

        TextView titleView = (TextView) dialogView.findViewById(R.id.title);
        if (title != null) {
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }

        TextView bodyView = (TextView) dialogView.findViewById(R.id.textExplanation);
        bodyView.setText(body);

        dialog.setPositiveButton(activity.getString(R.string.ok), null);
        if (onDismissListener != null) {
            dialog.setOnDismissListener(onDismissListener);
        }
        dialog.show();
    }

    /**
     * Asks whether to leave setup. The positive button shows the setup_close text and calls onYes,
     * and a cancel button only closes the dialog.
     */
    public static void showAbortSetupDialog(Activity activity, DialogInterface.OnClickListener onYes) {
        showButtonsDialog(
                activity,
                R.drawable.icn_update_warning,
                null,
                activity.getString(R.string.setup_abort_setup_body),
                activity.getString(R.string.setup_close),
                onYes);
    }

    private static void showButtonsDialog(Activity activity, int icon, String title, String body, String button, DialogInterface.OnClickListener onPositive) {
        showButtonsDialog(activity, icon, title, body, button, onPositive, null, null);
    }

    /**
     * An icon of -1 hides the icon view. With a negative label the dialog has three buttons:
     * posButton, negButton with onNegative, and a neutral cancel. Without one, cancel takes the
     * negative slot. Cancel buttons have no listener and only close the dialog.
     */
    private static void showButtonsDialog(Activity activity, int icon, String title, String body, String posButton, DialogInterface.OnClickListener onPositive, String negButton, DialogInterface.OnClickListener onNegative) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_layout, null);
        dialog.setView(dialogView);

        ImageView iconView = (ImageView) dialogView.findViewById(R.id.icon);
        if (icon == -1) iconView.setVisibility(View.GONE);
        else {
            iconView.setImageResource(icon);
        }

        TextView titleView = (TextView) dialogView.findViewById(R.id.title);
        if (title != null) {
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }

        TextView bodyView = (TextView) dialogView.findViewById(R.id.textExplanation);
        bodyView.setText(body);

        dialog.setPositiveButton(posButton, onPositive);
        if (negButton != null) {
            dialog.setNegativeButton(negButton, onNegative);
            dialog.setNeutralButton(activity.getString(R.string.cancel), null);
        } else {
            dialog.setNegativeButton(activity.getString(R.string.cancel), null);
        }
        dialog.show();
    }
}
