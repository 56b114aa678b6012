/*
 * Application-wide setup and foreground tracking for the thermostat app. onCreate stores a static
 * context, registers lifecycle callbacks, builds and connects one shared Play services location
 * client, and starts Firebase analytics and crash reporting. The callbacks count started
 * activities to see when the app leaves or returns to the foreground. When the last activity stops
 * while a BLE thermostat is connected, that thermostat and a timestamp are saved. If an activity
 * starts again within RECONNECT_TIMEOUT, the app reconnects to that thermostat and returns to
 * MainActivity.
 */
package com.obronex.eco2.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.obronex.eco2.activities.SplashActivity;
import com.obronex.eco2.activities.main.MainActivity;
import com.obronex.eco2.application.Eco2Model;
import com.obronex.eco2.communication.ble.BLEService;
import com.obronex.eco2.model.thermostat.BLEThermostat;
import com.obronex.eco2.util.Analytics;
import com.obronex.eco2.util.AppRater;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Date;

public class Eco2Application extends Application {
    public static final String TAG = "Eco2Application";
    /**
     * Milliseconds allowed between going to the background and coming back for an automatic
     * reconnect (20000 ms, or 20 seconds).
     */
    public static final int RECONNECT_TIMEOUT = 20000;
    private static GoogleApiClient apiClient;
    /**
     * Number of activities that are started but not yet stopped; zero means the app is in the
     * background.
     */
    private int activityCount = 0;
    /**
     * Both fields are set together when the last activity stops with a BLE device attached; the
     * timestamp is cleared on the next start.
     */
    private BLEThermostat lastConnectedThermostat;
    private Date disconnectTimestamp;
    private boolean firstLaunch = true;
    private static Application appContext;
    private static FirebaseAnalytics mFirebaseAnalytics;

    public static GoogleApiClient getApiClient() {
        return apiClient;
    }

    /**
     * Return this application's current context. This can be used in most cases where a context
     * is needed, such as loading UI resources.
     *
     * Do not rely upon current activity as a source of context, rather use this method.
     *
     * @return Context of application, set in {@link #onCreate()}.
     */
    public static Application getAppContext() {
        return appContext;
    }

    /**
     * Used to check if the application has any known thermostats; there may be none if this is the
     * first time the app is launched.
     * @return true, if the BLE service knows any devices, false otherwise
     */
    public static boolean hasKnownThermostats() {
        return !BLEService.getInstance().getKnownDevices().isEmpty();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else so getAppContext returns a value during the rest of
        // initialization.
        appContext = this;
        initializeLifeCycleListener();
        initializePlayService();

        // Obtain the FirebaseAnalytics instance.
        FirebaseApp.initializeApp(this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Analytics.send(Analytics.Category.OPEN,"App opened");
    }

    public static FirebaseAnalytics getFirebaseAnalytics() {
        return mFirebaseAnalytics;
    }

    private void initializePlayService() {
        // The client is static, so it is built only once per process but connect() is called on
        // every onCreate.
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).build();
        }

        apiClient.connect();
    }

    private void initializeLifeCycleListener() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                Log.d(TAG, "onActivityCreated: " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Log.d(TAG, "onActivityStarted: " + activity.getClass().getSimpleName());
                // The rater runs when MainActivity is the first started activity. It also runs
                // once, on first launch, when exactly one other activity is already started. Both
                // cases need at least one known thermostat. Only the second case depends on
                // firstLaunch.
                if ((activityCount == 0 && activity instanceof MainActivity && hasKnownThermostats()) ||
                        (firstLaunch && activityCount == 1 && activity instanceof MainActivity && hasKnownThermostats()))
                {
                    firstLaunch = false;
                    AppRater.appLaunched(activity);
                }
                if (activityCount == 0) {
                    Eco2Model.initialize();
                    // With no saved timestamp the app is starting fresh or went to the background
                    // without a BLE device, so MainActivity is restarted.
                    if (disconnectTimestamp == null) {
                        if (activity instanceof MainActivity) {
                            ((MainActivity) activity).restartMainActivity();
                        }
                    } else {
                        // Example: stopped at time t and started again at t + 15000, and 15000 <
                        // 20000, so the saved thermostat reconnects if the BLE service still knows
                        // it; at t + 25000 nothing reconnects.
                        if (new Date().getTime() - disconnectTimestamp.getTime() < RECONNECT_TIMEOUT) {
                            BLEThermostat thermostat = lastConnectedThermostat;
                            if (thermostat != null && BLEService.getInstance().isThermostatKnown(thermostat)) {
                                Eco2Model.connect(thermostat);
                            }
                            lastConnectedThermostat = null;
                            // A returning screen other than MainActivity or SplashActivity is sent
                            // back to the main screen after a reconnect.
                            if (!(activity instanceof MainActivity) && !(activity instanceof SplashActivity)) {
                                activity.startActivity(MainActivity.getReturnToMainIntent(appContext));
                            }
                        }
                    }
                }
                // Cleared on every start so that a later return to the foreground cannot reuse an
                // old disconnect time.
                disconnectTimestamp = null;
                activityCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Log.d(TAG, "onActivityResumed: " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Log.d(TAG, "onActivityPaused: " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Log.d(TAG, "onActivityStopped: " + activity.getClass().getSimpleName());
                activityCount--;
                // This runs only when the last activity stops while a thermostat is found. The
                // disconnect is announced as expected, and the device is saved for a possible
                // quick reconnect.
                if (Eco2Model.isThermostatFound() && activityCount == 0) {
                    if ((Eco2Model.getThermostat() instanceof BLEThermostat)
                        && ((BLEThermostat)Eco2Model.getThermostat()).getDevice() != null) {
                        lastConnectedThermostat = (BLEThermostat) Eco2Model.getThermostat();
                        disconnectTimestamp = new Date();
                    }
                    Eco2Model.expectedDisconnect();
                    if (!(activity instanceof MainActivity)) {
                        // Other screens are closed so a return to the foreground begins from
                        // MainActivity.
                        activity.finish();
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                Log.d(TAG, "onActivitySaveInstanceState: " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Log.d(TAG, "onActivityDestroyed: " + activity.getClass().getSimpleName());
            }
        });
    }
}
