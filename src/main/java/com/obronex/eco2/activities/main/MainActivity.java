/*
 * Hosts the main screen. On creation it inflates the layout, prepares the root navigation view and
 * builds a MainScreenController around it, then forwards lifecycle, new-intent, lock and
 * connection-state events to both. Between onResume and onPause a RepeatedUpdateTimer runs every
 * 15 minutes; pausing cancels and drops it, and resuming creates a fresh one. Back presses first
 * bring the navigation view back to the CIRCLE screen, and only on that screen does the base
 * activity handle them.
 */
package com.obronex.eco2.activities.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.obronex.eco2.R;
import com.obronex.eco2.application.Eco2Model;
import com.obronex.eco2.application.RepeatedUpdateTimer;
import com.obronex.eco2.base.GlassPanedActivity;
import com.obronex.eco2.util.InsetHelper;
import com.obronex.eco2.view.RootNavigationView;

public class MainActivity extends GlassPanedActivity
{
    private static final int REPEATED_UPDATE_INTERVAL = 15;  // minutes
    /**
     * Non-null only between startRepeatedUpdateTimer and stopRepeatedUpdateTimer; stopping cancels
     * and clears it, so a cancelled timer is not started again.
     */
    private RepeatedUpdateTimer updateTimer;

    private MainScreenController mainScreenController;
    private RootNavigationView  rootNavigationView;

    /**
     * Set and read by other classes through the two accessors at the end; nothing in this class
     * reads it.
     */
    private boolean enableBluetoothInProgress;


    /**
     * Get an Intent which can be used to return to the main activity. Takes care of resetting flags and
     * starting instance.
     */
    public static Intent getReturnToMainIntent(Context context)
    {
        Intent intent = new Intent(context, MainActivity.class);

        // NEW_TASK lets the intent be started from a Context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With CLEAR_TOP, activities above an existing MainActivity are removed, and with
        // SINGLE_TOP that instance is kept and receives the intent through onNewIntent instead of
        // being recreated.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
    }


    /**
     * Builds the return intent first, finishes this instance, then starts the main activity again
     * with it.
     */
    public void restartMainActivity()
    {
        Intent returnToMainIntent = getReturnToMainIntent(this);
        finish();
        startActivity(returnToMainIntent);
    }


    /**
     * Null until onCreate has built the controller.
     */
    public MainScreenController getMainScreenController()
    {
        return mainScreenController;
    }


    /*** Activity lifecycle *******************************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        rootNavigationView = findViewById(R.id.main_root_navigation_view);
        // onActivityCreate runs on the navigation view before the MainScreenController receives
        // it.
        rootNavigationView.onActivityCreate();

        // Remove background
        getWindow().setBackgroundDrawable(null);

        mainScreenController = new MainScreenController(this, rootNavigationView);

        InsetHelper.applyWindowInsets(getWindow(), R.color.background_color);
    }

    /**
     * Delegates unchanged to the base class.
     */
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs)
    {
        return super.onCreateView(parent, name, context, attrs);
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The controller is torn down after the base activity's own onDestroy.
        mainScreenController.onDestroy();
    }


    @Override
    protected void onPause()
    {
        super.onPause();
        mainScreenController.onActivityPause();

        // Cancelling here keeps the periodic update from running while the activity is paused.
        stopRepeatedUpdateTimer();
    }


    @Override
    protected void onNewIntent(Intent intent)
    {
        // Reached only for an intent delivered to this running instance, for example one from
        // getReturnToMainIntent; onCreate does not pass its intent to the controller.
        super.onNewIntent(intent);

        // Handle the extras of the new intent
        mainScreenController.handleIntentExtras(intent);
    }


    @Override
    protected void onResume()
    {
        super.onResume();

        rootNavigationView.onActivityResume();
        mainScreenController.onActivityResume();
        // Each resume starts in the connected state, which also disables the room overview glass
        // pane.
        setConnectionOk(true);

        startRepeatedUpdateTimer();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Whatever the result, Eco2Model is asked to notify its thermostat update listeners, such
        // as MainMenuController, so they can refresh.
        Eco2Model.notifyThermostatUpdateListeners();
    }


    private void startRepeatedUpdateTimer()
    {
        // Reuses an existing timer if onResume runs twice without onPause, so only one timer is
        // created.
        if (updateTimer == null)
        {
            updateTimer = new RepeatedUpdateTimer();
        }

        updateTimer.updateEveryXMinutes(REPEATED_UPDATE_INTERVAL);
    }


    private void stopRepeatedUpdateTimer()
    {
        if (updateTimer == null)
        {
            return;
        }

        updateTimer.cancel();
        updateTimer = null;
    }


    @Override
    public void setConnectionOk(boolean ok)
    {
        super.setConnectionOk(ok);

        mainScreenController.setConnectionOk(ok);

        // The glass pane is enabled only when the connection is not ok; passing true disables it.
        findViewById(R.id.roomoverview_listview_glasspane).setEnabled(!ok);
    }


    @Override
    protected boolean handleBackPressed()
    {
        // On any screen other than CIRCLE, back snaps to CIRCLE and returns true here instead of
        // delegating to the base class.
        if (rootNavigationView.getActive() != RootNavigationView.MainScreenType.CIRCLE)
        {
            rootNavigationView.snapTo(RootNavigationView.MainScreenType.CIRCLE, true);
            return true;
        }

        return super.handleBackPressed();
    }


    @Override
    protected void lockScreen(boolean lock)
    {
        super.lockScreen(lock);
        // The navigation view is disabled while the screen is locked and enabled again on unlock.
        rootNavigationView.setEnabled(!lock);
    }

    public void setEnableBluetoothInProgress(boolean enableBluetoothInProgress)
    {
        this.enableBluetoothInProgress = enableBluetoothInProgress;
    }

    public boolean isEnableBluetoothInProgress()
    {
        return enableBluetoothInProgress;
    }
}
