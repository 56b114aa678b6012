/*
 * Base activity that ties each screen to a ConnectionLostHandler and shows a one-time location
 * permission explanation. Every setContentView overload calls onCreateBaseActivity, which creates
 * the handler. That call must happen before onResume, or onResume throws. The lifecycle methods
 * then forward resume, pause, start, stop and destroy to the handler. The handler calls back into
 * lockScreen, setConnectionOk and setSpinnerAnimation on the UI thread, and only while isResumed
 * is true. These hooks do nothing here, so subclasses such as GlassPanedActivity supply the
 * visible behaviour.
 */
package com.obronex.eco2.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.obronex.eco2.R;
import com.obronex.eco2.application.Eco2Model;
import com.obronex.eco2.util.EcoLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public abstract class Eco2Activity extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "Eco2Activity";
    /**
     * Tags the location permission request so onRequestPermissionsResult can tell its answer apart
     * from others.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 232;
    /**
     * Non-null while the location explanation dialog is open; it keeps a second dialog from
     * stacking on the first.
     */
    private AlertDialog alertDialog;
    private ConnectionLostHandler connectionLostHandler;
    /**
     * True between onResume and onPause; the handler reads it to skip UI callbacks when the screen
     * is not in the foreground.
     */
    protected boolean isResumed;
    /**
     * When set, it replaces all other back handling, including handleBackPressed and the default
     * behaviour.
     */
    private Runnable backhandler = null;

    public Eco2Activity() {
    }

    public void setBackhandler(Runnable backhandler) {
        this.backhandler = backhandler;
    }

    /**
     * Each overload creates a fresh handler after the content is set, because subclass overrides
     * of onCreateBaseActivity look up views in that content.
     */
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        this.onCreateBaseActivity();
    }

    public void onUserInteraction() {
        // Any touch or key event restarts the model's idle timer before normal dispatch.
        Eco2Model.restartIdleTimer();
        super.onUserInteraction();
    }

    public void setContentView(View view) {
        super.setContentView(view);
        this.onCreateBaseActivity();
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        this.onCreateBaseActivity();
    }

    protected void onCreateBaseActivity() {
        this.connectionLostHandler = new ConnectionLostHandler();
    }

    protected void onResume() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // A null handler means no setContentView overload ran, so the lifecycle forwarding below
        // would fail.
        if (this.connectionLostHandler == null) {
            throw new IllegalStateException("Subclasses of CumulusBaseActivity must invoke setContentView()");
        } else {
            super.onResume();
            // isResumed is set before handler.resume() so that the handler's update and
            // updateAnimation calls are not skipped.
            this.isResumed = true;
            this.connectionLostHandler.resume();
        }
    }

    protected void onPause() {
        super.onPause();
        this.isResumed = false;
        this.connectionLostHandler.pause();
    }

    protected void onStop() {
        super.onStop();
        this.connectionLostHandler.onStop();
    }

    protected void onStart() {
        super.onStart();
        this.connectionLostHandler.onStart();
    }

    protected void onDestroy() {
        // The handler is told first, while the activity is still fully alive.
        this.connectionLostHandler.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back presses are checked in this order: the installed runnable, then the subclass hook,
        // then the default finish.
        if(backhandler != null) {
            backhandler.run();
        } else {
            if(!handleBackPressed()) {
                super.onBackPressed();
            }
        }
    }

    /**
     * Subclasses return true to consume the back press and stop the default handling.
     */
    protected boolean handleBackPressed() {
        return false;
    }

    public void onHouseChanged() {
        this.connectionLostHandler.onHouseChanged();
    }

    /**
     * Hook with no body here; GlassPanedActivity overrides it to enable its glass pane and
     * spinner.
     */
    protected void lockScreen(boolean isBusy) {
    }

    protected void setConnectionOk(boolean status) {
    }

    protected void setSpinnerAnimation(boolean enabled) {
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        EcoLog.d(TAG,"onConnected() called with: bundle = [" + bundle + "]");
    }

    @Override
    public void onConnectionSuspended(int i) {
        EcoLog.d(TAG,"onConnectionSuspended() called with: i = [" + i + "]");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        EcoLog.d(TAG,"onConnectionFailed() called with: connectionResult = [" + connectionResult + "]");
    }

    public void showLocationPermissionDescription() {
        // A dialog is already showing, so the call is ignored until the permission result clears
        // the field.
        if (alertDialog != null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView textView = new TextView(this);
        int padding = Eco2Activity.dpToPixels(this, 22f);
        textView.setPadding(padding, padding, padding, 0);
        textView.setTextSize(18f);
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        textView.setText(R.string.alerts_location_permission_title);
        builder.setCustomTitle(textView);
        builder.setMessage(R.string.alerts_location_permission_message);
        builder.setPositiveButton(R.string.alerts_location_permission_button_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(Eco2Activity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
            }
        });
        // Not cancelable, so the dialog can only close through the button's permission request and
        // the later result.
        builder.setCancelable(false);

        alertDialog = builder.show();
    }

    /**
     * Converts density-independent pixels to device pixels, and the cast truncates the fraction;
     * for example, 22 dp at density 1.5 gives 33.0 px, which becomes 33.
     */
    private static int dpToPixels(Context context, float dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                context.getResources().getDisplayMetrics());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The dialog is dismissed whether the permission was granted or denied, and clearing the
        // field lets it be shown again later.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            if (alertDialog != null) {
                alertDialog.dismiss();
                alertDialog = null;
            }
        }
    }

    /**
     * Tracks whether the activity has just resumed or changed house, and whether requests are
     * outstanding, then pushes connection and spinner state to the activity's hooks.
     */
    public class ConnectionLostHandler {
        private final boolean aNetworkOk = false;
        /**
         * True after creation, pause or a house change; resume() skips the disconnected update
         * while it is true.
         */
        private boolean aInitial = true;
        private boolean outstandingRequestsExists = false;

        public ConnectionLostHandler() {
        }

        public void update(final boolean state) {
            if (isResumed) {
                // The hooks touch views, so the update is posted to the UI thread; the screen is
                // unlocked before the connection status is applied.
                runOnUiThread(new Runnable() {
                    @SuppressLint("NewApi")
                    public void run() {
                        Eco2Activity.this.lockScreen(false);
                        Eco2Activity.this.setConnectionOk(state);
                    }
                });
            }

        }

        public void updateAnimation() {
            if (isResumed) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Eco2Activity
                                .this.setSpinnerAnimation(outstandingRequestsExists);
                    }
                });
            }

        }

        public void pause() {
            aInitial = true;
        }

        public void resume() {
            // update(false) runs only if no pause or house change has reset the flag since the
            // last resume; the flag is then cleared either way.
            if (!aInitial) {
                this.update(false);
            }

            aInitial = false;
            this.updateAnimation();
        }

        public void onHouseChanged() {
            // Switching house drops any outstanding-request state, marks the connection OK and
            // then stops the spinner, since the flag is now false.
            aInitial = true;
            outstandingRequestsExists = false;
            this.update(true);
            this.updateAnimation();
        }

        public void destroy() {
        }

        public void onStart() {
        }

        public void onStop() {
        }
    }
}
