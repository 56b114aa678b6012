/*
 * Drives the main thermostat screen. It reacts to model updates, BLE scan callbacks and
 * alert-queue changes by updating the alert banner, the device drop-down list, the system-name
 * spinner and the set-point selector, and by opening overlay dialogs for the connect, pairing,
 * recovery and firmware flows. Model updates arrive in thermostatUpdated, which posts
 * thermostatUpdatedRunnable to the main looper; that runnable picks a branch, refreshes the alerts
 * and schedules refreshViews. Alerts go into the shared Eco2Model queue, whose modification
 * listener debounces them before updateBanner shows the head alert. onActivityResume and
 * onActivityPause attach and detach the listeners and receivers, so they must be called in pairs.
 */
package com.obronex.eco2.activities.main;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obronex.eco2.R;
import com.obronex.eco2.activities.intro.PostIntroActivity;
import com.obronex.eco2.activities.intro.PreIntroActivity;
import com.obronex.eco2.activities.schedule.EditScheduleActivity;
import com.obronex.eco2.activities.settings.SettingsActivity;
import com.obronex.eco2.application.Eco2Model;
import com.obronex.eco2.base.Eco2Application;
import com.obronex.eco2.communication.ble.BLEService;
import com.obronex.eco2.communication.ble.ScanUpdate;
import com.obronex.eco2.communication.cloud.FirmwareDownloader;
import com.obronex.eco2.model.alerts.AlertQueue;
import com.obronex.eco2.model.alerts.Eco2Alert;
import com.obronex.eco2.model.thermostat.BLEThermostat;
import com.obronex.eco2.model.thermostat.Thermostat;
import com.obronex.eco2.model.thermostat.VirtualThermostat;
import com.obronex.eco2.model.thermostat.properties.Mode;
import com.obronex.eco2.util.Analytics;
import com.obronex.eco2.util.EcoLog;
import com.obronex.eco2.util.TintHelper;
import com.obronex.eco2.view.RootNavigationView;
import com.obronex.eco2.view.adapter.Eco2DeviceListAdapter;
import com.obronex.eco2.view.adapter.TemperatureAdapter;
import com.obronex.eco2.view.overlays.AbstractOverlayDialog;
import com.obronex.eco2.view.overlays.BatteryChangedDialog;
import com.obronex.eco2.view.overlays.InitialPairingDialog;
import com.obronex.eco2.view.overlays.LeavePauseModeDialog;
import com.obronex.eco2.view.overlays.OverlayDialog;
import com.obronex.shared.view.ScrollSelectorView;
import com.obronex.shared.view.mainscreencircle.ScheduleCircleView;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Receives three kinds of callbacks: model changes (thermostatUpdated), scan events
 * (onThermostatFound, onScanStateChange) and banner dismissal (onBannerDismissed). It shares its
 * state across these callbacks through the boolean flags declared below.
 */
public class MainScreenController implements Eco2Model.ThermostatUpdateListener, ScanUpdate, MainScreenAnimation.BannerDismissListener {
    public static final String                     TAG                            = "MainScreenController";
    /**
     * Intent extra key read by handleIntentExtras. The two constants below are its only values
     * with an action; any other value is ignored.
     */
    public static final String                     EXTRA_TYPE                     = "EXTRA_TYPE";
    public static final String                     EXTRA_TYPE_FLOW_INTERMISSION   = "EXTRA_TYPE_FLOW_INTERMISSION";
    public static final String                     EXTRA_TYPE_IDLE_DISCONNECT     = "EXTRA_TYPE_IDLE_DISCONNECT";
    private final       MainScreenAnimation        mainScreenAnimation;
    private final       RootNavigationView         rootView;
    private final       MainActivity               activity;
    private final       MainMenuController         mainMenuController;
    private final       View                       connectionFailBanner;
    private final       TextView                   systemNameView;
    private final       View                       systemNameContainer;
    private final       View                       glassPane;
    private final       View                       mainRoomsButton;
    private final       ViewGroup                  eco2ListView;
    private final       Eco2DeviceListAdapter      eco2DeviceAdapter;
    private final       ImageView                  spinnerView;
    private final       TextView                   settingsButton;
    private final       TextView                   vacationButton;
    private final       TextView                   scheduleButton;
    /**
     * Bound to the main looper. BLE and model callbacks post their UI work here, and it also runs
     * the delayed steps: the 100 ms refresh, the 150 ms firmware overlay, the 200 ms banner
     * debounce and the 1 s flow dialog.
     */
    private final       Handler                    mainHandler                    = new Handler(Looper.getMainLooper());
    private             FirmwareDownloader         firmwareDownloader;
    /**
     * Counts consecutive RSSI broadcasts at or below WEAK_CONNECTION_RSSI_THRESHOLD. Any stronger
     * reading resets it to zero.
     */
    private             int                        weakConnectionCounter          = 0;
    /**
     * While this is true, refreshViews never opens the connect flow. thermostatUpdatedRunnable
     * sets it false for a connected BLE thermostat that is not yet initialized. The delayed
     * refresh sets it true again right after refreshViews has run, so one refresh sees false.
     */
    private             boolean                    connectFlowShown               = true;
    /**
     * Set just before the intro activity is started. It makes thermostatUpdatedRunnable ignore
     * every update until onActivityResume or onBootloadThermostat clears it.
     */
    private             boolean                    isShowingIntroFlow;
    /**
     * True from the moment the initial pairing dialog is prepared until its delegate runs. While
     * it is set, thermostatUpdatedRunnable returns early and shouldShowPairingFlow returns false.
     */
    private             boolean                    isPreparingToShowPairingFlow;
    /**
     * When true, updateMountingModeAlert does not offer the mounting-mode alert again. It is reset
     * on disconnect, on a new connection, when the thermostat reports it is mounted and when a
     * flow result arrives.
     */
    private             boolean                    mountingModeHandled            = false;
    /**
     * The firmware overlay created by beginFirmwareUpdate. startFirmwareUpdate passes it to
     * Eco2Model.startFirmwareUpdate, and a failed download dismisses it.
     */
    private             OverlayDialog              overlayDialog;
    /**
     * Set by onClickDetectedThermostat. It is cleared by startScan, by onActivityPause, and by
     * setSystemNameSpinnerVisible once the model reports a connection.
     */
    private             boolean                    connecting;                    // set while a selected thermostat is being connected

    /**
     * Looks up and wires every view of the screen. It never touches BLE or the model's listeners;
     * those are attached in onActivityResume.
     */
    public MainScreenController(final MainActivity activity, final RootNavigationView rootView) {
        this.rootView = rootView;
        this.activity = activity;

        systemNameContainer = rootView.findViewById(R.id.main_screen_system_name_container);
        systemNameView = (TextView) systemNameContainer.findViewById(R.id.main_screen_system_name);
        // The same listener serves the name header and the blurred background behind the list, so
        // tapping outside an open list toggles it closed.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                toggleDeviceListDropDown();
            }
        };
        systemNameContainer.setOnClickListener(listener);

        rootView.findViewById(R.id.device_list_background_blur).setOnClickListener(listener);

        mainMenuController = new MainMenuController((LinearLayout) rootView.findViewById(R.id.main_menu));

        connectionFailBanner = activity.findViewById(R.id.connection_lost_banner);

        glassPane = rootView.findViewById(R.id.glassPane);

        mainRoomsButton = rootView.findViewById(R.id.main_rooms_button);
        final View mainMenuButton = rootView.findViewById(R.id.main_menu_button);

        // Installed on both glass panes. A touch that lands on the connection-lost banner is
        // consumed, so nothing under the banner reacts. An ACTION_DOWN on the rooms or menu button
        // snaps to that page unless it is already active. Returning false lets every other touch
        // pass through.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent event) {
                if (isInside(connectionFailBanner, event)) {
                    Log.d(TAG, "onTouch: inside conn-lost " + event.toString());
                    return true;
                } else if (isInside(mainRoomsButton, event) && rootView.getActive() != RootNavigationView.MainScreenType.ROOMS) {
                    rootView.snapTo(RootNavigationView.MainScreenType.ROOMS, true);
                    return true;
                } else if (isInside(mainMenuButton, event) && rootView.getActive() != RootNavigationView.MainScreenType.MENU) {
                    rootView.snapTo(RootNavigationView.MainScreenType.MENU, true);
                    return true;
                }
                return false;
            }

            // True only for ACTION_DOWN, so the later events of a gesture always pass through.
            // Bounds are tested in raw screen coordinates and both edges are exclusive. For a view
            // at x 100 with width 50, a raw x of 120 is inside (20 < 50), while 100 and 150 are
            // outside.
            private boolean isInside(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    float rawX = event.getRawX();
                    float rawY = event.getRawY();
                    int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    return rawX > location[0] && rawX - location[0] < view.getWidth() && rawY > location[1] && rawY - location[1] < view.getHeight();
                }
                return false;
            }
        };
        glassPane.setOnTouchListener(touchListener);
        rootView.findViewById(R.id.roomoverview_listview_glasspane).setOnTouchListener(touchListener);

        mainScreenAnimation = new MainScreenAnimation(rootView, activity);
        mainScreenAnimation.setBannerDismissListener(this);

        settingsButton = (TextView) rootView.findViewById(R.id.activity_main_left_settings);
        vacationButton = (TextView) rootView.findViewById(R.id.activity_main_left_vacation);
        scheduleButton = (TextView) rootView.findViewById(R.id.activity_main_left_schedule);
        // Each left-panel button first snaps back to the circle page without animation, so that
        // page is active when the user returns from the action.
        scheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                rootView.snapTo(RootNavigationView.MainScreenType.CIRCLE, false);
                launchScheduleSelectRoomActivity(activity);
            }
        });
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                rootView.snapTo(RootNavigationView.MainScreenType.CIRCLE, false);
                activity.startActivity(new Intent(activity, SettingsActivity.class));
            }
        });
        vacationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                rootView.snapTo(RootNavigationView.MainScreenType.CIRCLE, false);
                mainScreenAnimation.handleVacationModePressed(activity);
            }
        });

        ScheduleCircleView scheduleCircleView = (ScheduleCircleView) rootView.findViewById(R.id.schedule_view);
        scheduleCircleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onScheduleClicked();
            }
        });

        // The alert banner frame starts invisible; MainScreenAnimation shows it once updateBanner
        // has an alert.
        rootView.findViewById(R.id.mainscreen_alert_banner_frame).setVisibility(View.INVISIBLE);

        // A house change snaps back to the circle page with animation and lets the activity reload
        // the house.
        mainMenuController.setOnHouseChangedListener(new Runnable() {
            @Override
            public void run() {
                rootView.snapTo(RootNavigationView.MainScreenType.CIRCLE, true);
                activity.onHouseChanged();
            }
        });

        // Starts with the connection-lost banner hidden and the menu refreshed in its connected
        // state.
        setConnectionOk(true);

        // Keeps the connection-lost banner fixed on screen while the user scrolls left of the
        // circle page. With a circle snap position of 1080 and scrollX 300, the translation is
        // 780; at or past 1080, it is 0.
        rootView.setOnScrollChangeListener(new Runnable() {
            @Override
            public void run() {
                int scrollX = rootView.getScrollX();
                int circleSnapPosition = rootView.getSnapPosition(RootNavigationView.MainScreenType.CIRCLE);
                if (scrollX < circleSnapPosition) {
                    connectionFailBanner.setTranslationX(circleSnapPosition - scrollX);
                } else {
                    connectionFailBanner.setTranslationX(0);
                }
            }
        });

        final TemperatureAdapter adapter = new TemperatureAdapter();
        final ScrollSelectorView setPointSelector = (ScrollSelectorView) activity.findViewById(R.id.set_point_selector);
        setPointSelector.setAdapter(adapter);
        setPointSelector.setOnSelectionListener(new ScrollSelectorView.OnSelectionListener() {
            @Override
            public void itemSelected(final int selectedItem) {
                // The set point is written only while the thermostat is connected and authorized
                // and the selected item exists. The Double item is narrowed to float, and
                // notifying the listeners routes the change back through thermostatUpdated.
                if (Eco2Model.isConnectedAndAuthorized() && adapter.getItem(selectedItem) != null) {
                    Eco2Model.getThermostat().setSetPointTemperature(((Double) adapter.getItem(selectedItem)).floatValue());
                    Eco2Model.notifyThermostatUpdateListeners();
                }
            }
        }, 500);
        // Inflated with glassPane only for layout params (attachToRoot false), then added to
        // glassPane by hand right after the adapter is set.
        eco2ListView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.eco2_list, (ViewGroup) glassPane, false);
        RecyclerView eco2RecyclerView = (RecyclerView) eco2ListView.findViewById(R.id.eco2_list);
        ImageView eco2ListArrow = (ImageView) eco2ListView.findViewById(R.id.eco2_list_arrow);
        eco2RecyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        eco2DeviceAdapter = new Eco2DeviceListAdapter();
        eco2DeviceAdapter.setOptionSelectedListener(deviceListOptionSelectedListener);
        eco2RecyclerView.setAdapter(eco2DeviceAdapter);
        ((ViewGroup) glassPane).addView(eco2ListView);

        // The spinner and the list start hidden. Resume, scan and connect events show them.
        spinnerView = ((ImageView) activity.findViewById(R.id.main_screen_system_name_spinner));
        setSystemNameSpinnerVisible(false);
        eco2ListView.setVisibility(View.GONE);
    }

    /**
     * Clears connecting, so a pending connect no longer keeps the spinner on. The controller
     * subscribes before the scan starts so that it gets the scan-state and found-device callbacks.
     */
    private void startScan() {
        connecting = false;
        BLEService.getInstance().addSubscriber(this);
        BLEService.getInstance().startScan();
    }


    /**
     * Acts only while a scan is running. When no scan runs, the subscriber is left in place;
     * onDestroy and the pairing delegate remove it separately.
     */
    private void stopScan() {
        if (BLEService.getInstance().isScanning()) {
            BLEService.getInstance().stopScan();
            BLEService.getInstance().removeSubscriber(this);
        }
    }

    /**
     * Each call replaces the field with a new downloader. This matters because the no-argument
     * startFirmwareUpdate uses whichever downloader was created last.
     */
    private void initFirmwareDownloader() {
        firmwareDownloader = new FirmwareDownloader(activity);
        firmwareDownloader.setAvailabilityCallback(new FirmwareDownloader.FirmwareAvailabilityCallback() {
            @Override
            public void onAvailable(final FirmwareDownloader.Firmware newestFirmware) {
                // The result may arrive on a background thread, so the UI work moves to the UI
                // thread. The connection is checked again there because the thermostat may have
                // disconnected in the meantime.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!Eco2Model.isConnectedAndAuthorized()) {
                            return;
                        }
                        ((BLEThermostat) Eco2Model.getThermostat()).setFirmwareVerified(true);
                        // Wraps the current revision in a Firmware only to read its version string
                        // for the banner.
                        final FirmwareDownloader.Firmware currentFirmware = new FirmwareDownloader.Firmware(
                                Eco2Model.getThermostat().getFirmwareRevision(),
                                "");
                        showFirmwareUpdateBanner(firmwareDownloader, currentFirmware.getVersion(), newestFirmware.getVersion());
                    }
                });
            }

            @Override
            public void onFailure() {
                EcoLog.w(TAG, "onFailure: firmware download failed!");
            }
        });
        // The cast holds for the shown caller, which checks instanceof BLEThermostat first.
        firmwareDownloader.checkFirmwareAvailable((BLEThermostat) Eco2Model.getThermostat());
    }

    private void showAppUpdateBannerIfAvailable() {
        // The alert is offered only when the queue holds no alert equal to it under
        // Eco2Alert.equals. This keeps repeated thermostat updates from stacking copies of it.
        if (Eco2Model.hasSoftwareUpdate()) {
            Runnable onClickStartUpdate = new Runnable() {
                @Override
                public void run() {
                    final String appPackageName = activity.getPackageName();
                    // Tries the store app's market scheme first. The browser page is used only
                    // when no activity can handle that intent.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Intent intent = new Intent(
                                Intent.ACTION_VIEW, Uri.parse(
                                "https://play.google.com/store/apps/details?id=" + appPackageName));
                        activity.startActivity(intent);
                    }
                }
            };
            Eco2Alert updateAvailable = new Eco2Alert.Builder()
                    .setTitleRes(R.string.alerts_app_update_title)
                    .setSubtitleRes(R.string.alerts_app_update_subtitle)
                    .setBackgroundColor(0xFFFF0000)
                    .setClickAction(onClickStartUpdate)
                    .build();
            if (!Eco2Model.getAlerts().contains(updateAvailable)) {
                Eco2Model.getAlerts().offer(updateAvailable);
            }
        }
    }

    private void showBootloaderBannerIfAvailable() {
        // The bootloader banner needs a connected thermostat. The list of thermostats in
        // bootloader comes from the adapter, which populateDeviceList fills.
        if (Eco2Model.getThermostat() == null || !Eco2Model.getThermostat().isConnected()) {
            return;
        }
        if (!eco2DeviceAdapter.getThermostatsInBootloader().isEmpty()) {
            Runnable onClickBootloadThermostats = new Runnable() {
                @Override
                public void run() {
                    // Closes the list, calls Eco2Model.expectDisconnect and then disconnects the
                    // current BLE thermostat. After that, the connect overlay opens in its
                    // force-recover state with the adapter, so it can see the bootloader devices.
                    closeDeviceList();
                    Eco2Model.expectDisconnect();
                    Thermostat currentThermostat = Eco2Model.getThermostat();
                    if (currentThermostat != null && currentThermostat instanceof BLEThermostat) {
                        ((BLEThermostat) currentThermostat).disconnect();
                    }
                    OverlayDialog overlayDialog = new OverlayDialog();
                    overlayDialog.setEco2DeviceAdapter(eco2DeviceAdapter);
                    overlayDialog.show(activity, OverlayDialog.TYPE_CONNECT, OverlayDialog.STATE_FORCE_RECOVER);
                }
            };
            Eco2Alert updateAvailable = new Eco2Alert.Builder()
                    .setTitleRes(R.string.alert_bootloader_title)
                    .setSubtitleRes(R.string.alert_bootloader_subtitle)
                    .setBackgroundColor(0xFFFF0000)
                    .setClickAction(onClickBootloadThermostats)
                    .setCancellable(false)
                    .build();
            if (!Eco2Model.getAlerts().contains(updateAvailable)) {
                Eco2Model.getAlerts().offer(updateAvailable);
            }
        }
    }


    private void showFirmwareUpdateBanner(final FirmwareDownloader downloader, String currentFirmwareVer, String newestFirmwareVer) {
        // Stores the newest version on the model before the alert is offered.
        Eco2Model.HACK_newFirmwareVersion = newestFirmwareVer;

        Runnable updateStart = new Runnable() {
            @Override
            public void run() {
                beginFirmwareUpdate();
            }
        };

        final Eco2Alert firmwareUpdateAvailable = new Eco2Alert.Builder()
                .setTitleRes(R.string.alerts_firmware_available_title)
                .setSubtitleRes(R.string.alerts_firmware_available_subtitle)
                .setClickAction(updateStart)
                .build();
        // Like the other update alerts, it is added only if the queue holds no equal alert.
        if (!Eco2Model.getAlerts().contains(firmwareUpdateAvailable)) {
            Eco2Model.getAlerts().offer(firmwareUpdateAvailable);
        }
    }

    private void beginFirmwareUpdate() {
        // The list is closed first. The firmware overlay opens 150 ms later and is stored in the
        // field, so startFirmwareUpdate can pass it on or dismiss it.
        closeDeviceList();
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                overlayDialog = new OverlayDialog();
                overlayDialog.show(activity, OverlayDialog.TYPE_FIRMWARE, OverlayDialog.STATE_UPDATE_START);
            }
        }, 150);
    }

    /**
     * Starts the firmware update with the current firmware downloader, if a thermostat is connected.
     */
    public void startFirmwareUpdate(final BLEThermostat bleThermostat) {
        // Returns without action when no thermostat is connected or when initFirmwareDownloader
        // has not yet created a downloader.
        if (!Eco2Model.isConnected() || firmwareDownloader == null) {
            return;
        }

        startFirmwareUpdate(firmwareDownloader, bleThermostat);
    }

    /**
     * The sequence is: download the file, register a receiver for BOOT_DEVICE_FOUND, and switch
     * the thermostat to bootloader. When the bootloader device is announced and appears in the
     * filtered scan results, the scan stops and Eco2Model.startFirmwareUpdate runs with the
     * downloaded file and the firmware overlay.
     */
    public void startFirmwareUpdate(final FirmwareDownloader downloader, final BLEThermostat bleThermostat) {
        // A one-element array, so both anonymous classes can share the path set in the download
        // callback; captured locals must be effectively final.
        final String[] firmwarePath = new String[1];
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                String address = intent.getStringExtra("Address");
                // A broadcast without an address is ignored and the receiver stays registered.
                if (address != null) {
                    if (BLEService.getInstance().getScanResultFiltered(address) != null) {
                        stopScan();

                        Analytics.send(Analytics.Category.FIRMWARE_UPDATE, "Update started");

                        Eco2Model.startFirmwareUpdate(activity, bleThermostat, firmwarePath[0], overlayDialog);
                    }
                    // The receiver unregisters after the first broadcast that has an address,
                    // whether or not that address matched a filtered scan result.
                    activity.unregisterReceiver(this);
                }
            }
        };

        final IntentFilter filter = new IntentFilter();
        filter.addAction(BLEService.BOOT_DEVICE_FOUND);

        downloader.setDownloadCallback(new FirmwareDownloader.FirmwareDownloadCallback() {
            @Override
            public void onFirmwareDownloaded(FirmwareDownloader.Firmware fw, String axFilePath) {
                firmwarePath[0] = axFilePath;
                // On Android O and later, the receiver is registered with the
                // RECEIVER_NOT_EXPORTED flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    activity.registerReceiver(receiver, filter);
                }

                // Runs after registration, so the receiver is already listening when the
                // thermostat enters bootloader.
                Eco2Model.getThermostat().setBootloader(true);
            }

            @Override
            public void onFailure() {
                // A failed download dismisses the firmware overlay that beginFirmwareUpdate
                // opened.
                overlayDialog.dismiss();
            }
        });
        downloader.downloadFirmwareFile();
    }


    private void showPauseModeBanner() {
        // Offered without a contains check, unlike the update alerts.
        Eco2Alert pauseAlert = createPauseModeAlert();
        Eco2Model.getAlerts().offer(pauseAlert);
    }

    private void clearPauseModeAlert() {
        Eco2Alert pauseAlert = createPauseModeAlert();
        // Removal works by equality with a newly built alert, so the title, subtitle and other
        // builder settings must stay identical to those in showPauseModeBanner.
        Eco2Model.getAlerts().remove(pauseAlert);
    }

    private Eco2Alert createPauseModeAlert() {
        return new Eco2Alert.Builder()
                .setTitleRes(R.string.alerts_pause_enabled_title)
                .setSubtitleRes(R.string.alerts_pause_enabled_subtitle)
                .setClickAction(new Runnable() {
                    @Override
                    public void run() {
                        showLeavePauseModeDialog();
                    }
                }).build();
    }

    private void showLeavePauseModeDialog() {
        LeavePauseModeDialog.show(activity, new LeavePauseModeDialog.LeavePauseModeDialogListener() {
            @Override
            public void onDismiss(final boolean quitPause) {
                // Pause mode is left only when the user chose to quit and the thermostat is still
                // connected. Otherwise nothing changes and the pause alert stays.
                if (!quitPause || !Eco2Model.isConnected()) {
                    return;
                }
                Eco2Model.getThermostat().leavePauseMode();
                Eco2Model.notifyThermostatUpdateListeners();
                clearPauseModeAlert();
            }
        });
    }

    private void showLostConnectionAlert() {
        Eco2Model.getAlerts().offer(new Eco2Alert.Builder()
                .setTitleRes(R.string.alerts_lost_connection_title)
                .setSubtitleRes(R.string.alerts_lost_connection_subtitle)
                .setBackgroundColor(0xFFFF0000)
                .build());
        // The spinner is hidden because no connection attempt is running after a lost connection.
        setSystemNameSpinnerVisible(false);
    }

    private void showTimedDisconnectAlert() {
        Eco2Model.getAlerts().offer(new Eco2Alert.Builder()
                .setTitleRes(R.string.alert_idle_title)
                .setSubtitleRes(R.string.alert_idle_subtitle)
                .build());
        setSystemNameSpinnerVisible(false);
    }

    private AlertQueue.ModificationListener alertListener = new AlertQueue.ModificationListener() {
        @Override
        public void onModified(final AlertQueue queue) {
            // Debounces queue changes. Each change cancels the pending update and posts a new one
            // 200 ms later. Offers at 0, 50 and 120 ms produce a single updateBanner at 320 ms.
            mainHandler.removeCallbacks(updateBannerRunnable);
            mainHandler.postDelayed(updateBannerRunnable, 200);
        }
    };

    private Runnable updateBannerRunnable = new Runnable() {
        @Override
        public void run() {
            updateBanner();
        }
    };

    private void updateBanner() {
        // With an empty queue the banner hides. The device list then opens only when there is no
        // thermostat and no thermostat left mid-update.
        if (!Eco2Model.hasAlerts()) {
            mainScreenAnimation.hideBanner();
            if (Eco2Model.getThermostat() == null && !Eco2Model.hasUpdatingThermostat()) {
                showDeviceList();
            }
            return;
        }
        // The head alert is peeked, not removed; onBannerDismissed polls it later.
        showBannerForAlert(Eco2Model.getAlerts().peek());
    }

    private void showBannerForAlert(final Eco2Alert alert) {
        String nextTitle = alert.title;
        // Compared by title, so a new alert with the same title as the one showing causes no
        // change.
        if (alert.title.equals(mainScreenAnimation.getCurrentAlertTitle())) {// already showing same banner
            return;
        }
        // Alerts with the same title as the error-code-10 alert never show as a banner;
        // showBatteryChangedDialogIfNeeded handles that alert as a dialog.
        if (alert.title.equals(Eco2Alert.fromErrorCode(10).title)) {
            return;
        }
        String nextSubtitle = alert.subtitle;

        int nextColor = alert.backgroundColor;
        // Only cancellable alerts get an icon. The arrow appears when the alert has a click action
        // other than noClickAction.
        Drawable nextIcon = alert.cancellable ? alert.icon : null;
        boolean nextShowArrow = alert.clickAction != Eco2Alert.noClickAction;
        // A tap hides the banner before it runs the alert's own action.
        Runnable nextClickAction = new Runnable() {
            @Override
            public void run() {
                mainScreenAnimation.hideBanner();
                alert.clickAction.run();
            }
        };

        mainScreenAnimation.showBanner(nextTitle, nextSubtitle, nextColor, nextIcon, nextClickAction, nextShowArrow);
        // While a banner is shown and the thermostat is disconnected, the list is closed and
        // scanning stops. This matches toggleDeviceListDropDown, which opens nothing in that
        // state.
        if (!Eco2Model.isConnected()) {
            closeDeviceList();
            stopScan();
        }
    }


    private void closeDeviceList() {
        // The arrows are refreshed even when the list is already hidden; only the close animation
        // depends on the list being shown.
        populateDeviceListArrows();
        if (!eco2ListView.isShown()) {
            return;
        }
        mainScreenAnimation.closeDeviceList(eco2ListView);
    }

    private void toggleDeviceListDropDown() {
        // There are four cases. Disconnected with a banner: the list can only close. Disconnected
        // without a banner: it can only open. Connected: it toggles, and scanning stops when the
        // list closes.
        if (!Eco2Model.isConnected() && mainScreenAnimation.getCurrentAlertTitle() != null) {
            if (eco2ListView.isShown()) {
                stopScan();
                closeDeviceList();
            }
        } else if (!Eco2Model.isConnected()) {
            if (!eco2ListView.isShown()) {
                showDeviceList();
            }
        } else if (eco2ListView.isShown()) {
            closeDeviceList();
            stopScan();
        } else {
            showDeviceList();
        }
    }

    private void showDeviceList() {
        populateDeviceListArrows();

        // canShowDeviceList gates every opening. An already visible list is not opened again.
        if (!canShowDeviceList() || eco2ListView.isShown()) {
            return;
        }

        // In demo mode no BLE scan is started; the list is shown from the model alone.
        if (!Eco2Model.isInDemoMode()) {
            startScan();
        }

        boolean connected = Eco2Model.isConnectedAndAuthorized();
        // The animation gets the connected-and-authorized state so it can lay out the list for it.
        // The entries are then filled from known and scanned devices.
        mainScreenAnimation.showDeviceList(eco2ListView, connected);
        populateDeviceList(eco2DeviceAdapter);
    }

    private void populateDeviceListArrows() {
        // The list arrow follows only the connection state. The header arrow also needs
        // canShowDeviceList, so it hides when the list could not open.
        eco2ListView.findViewById(R.id.eco2_list_arrow).setVisibility(Eco2Model.isConnected() ? View.VISIBLE : View.GONE);
        mainRoomsButton.getRootView()
                .findViewById(R.id.main_screen_system_arrow)
                .setVisibility(!canShowDeviceList() ? View.GONE : Eco2Model.isConnected() ? View.VISIBLE : View.GONE);
    }

    private void launchScheduleSelectRoomActivity(MainActivity activity) {
        Intent intent = new Intent(activity, EditScheduleActivity.class);
        activity.startActivity(intent);
    }

    private void onScheduleClicked() {
        Mode mode = Eco2Model.getThermostatMode();
        // Each mode sends the schedule tap to its own handler: SCHEDULE opens the editor, MANUAL
        // and VACATION go through the animation, and PAUSE asks to leave pause. Any other mode
        // does nothing.
        switch (mode) {
            case SCHEDULE:
                launchScheduleSelectRoomActivity(activity);
                break;
            case MANUAL:
                mainScreenAnimation.handleScheduleModePressed(activity);
                break;
            case VACATION:
                mainScreenAnimation.handleVacationModePressed(activity);
                break;
            case PAUSE:
                showLeavePauseModeDialog();
                break;
        }
    }

    /**
     * Detaches from the model and the BLE service. It does not undo the receivers; onActivityPause
     * handles those.
     */
    public void onDestroy() {
        Eco2Model.removeThermostatUpdateListener(this);
        BLEService.getInstance().removeSubscriber(this);
    }

    @Override
    public void thermostatUpdated() {
        // Posts to the main handler, so model updates may come from any thread.
        mainHandler.post(thermostatUpdatedRunnable);
    }

    private final Runnable thermostatUpdatedRunnable = new Runnable() {
        @Override
        public void run() {
            // Logs the full connection state. The detailed block is only for BLE thermostats,
            // because it reads isFirmwareVerified.
            Log.i(TAG, "Did call thermostat update: " + Eco2Model.getThermostat() + " Is Connected: " + (Eco2Model.getThermostat() != null && Eco2Model.getThermostat().isConnected()));
            if (Eco2Model.getThermostat() != null && Eco2Model.getThermostat() instanceof BLEThermostat) {
                Log.i(TAG, " - Is Connected: " + Eco2Model.getThermostat().isConnected() + "\n" +
                        " - Is Initialized: " + Eco2Model.getThermostat().isInitialized() + "\n" +
                        " - Is Found: " + Eco2Model.isThermostatFound() + "\n" +
                        " - Is Connected And Authorized: " + Eco2Model.isConnectedAndAuthorized() + "\n" +
                        " - Mode: " + Eco2Model.getThermostatMode() + "\n" +
                        " - Is BLEThermostat: " + (Eco2Model.getThermostat() instanceof BLEThermostat) + "\n" +
                        " - Firmware Verified: " + ((BLEThermostat) Eco2Model.getThermostat()).isFirmwareVerified() + "\n" +
                        " - Should Be Connected: " + Eco2Model.shouldBeConnected() + "\n" +
                        " - isShowingIntroFlow: " + isShowingIntroFlow + "\n" +
                        " - isPreparingToShowPairingFlow: " + isPreparingToShowPairingFlow);
            }
            // While the pairing dialog is being prepared or the intro flow has started, updates
            // are dropped entirely. The pairing delegate clears the flag and notifies again, so
            // this code runs once more afterwards.
            if (isPreparingToShowPairingFlow || isShowingIntroFlow) {
                return;
            }

            // Stays true only in the last branch: no updating thermostat, none found, no
            // connection expected and no known thermostats. Only then does the delayed step show
            // the initial pairing dialog.
            boolean showInitialPairing = true;
            // A thermostat left mid-update takes priority. Scanning stops and the
            // previous-update-failed overlay opens, unless an overlay is already showing.
            if (Eco2Model.hasUpdatingThermostat()) {
                if (!OverlayDialog.isShowing(activity)) {
                    if (BLEService.getInstance().isScanning()) {
                        BLEService.getInstance().removeSubscriber(MainScreenController.this);
                        BLEService.getInstance().stopScan();
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setSystemNameSpinnerVisible(false);
                            closeDeviceList();

                            OverlayDialog overlayDialog = new OverlayDialog();
                            overlayDialog.setEco2DeviceAdapter(eco2DeviceAdapter);
                            overlayDialog.show(activity, OverlayDialog.TYPE_CONNECT, OverlayDialog.STATE_PREVIOUS_UPDATE_FAILED);
                        }
                    });
                }
                showInitialPairing = false;
            } else if (Eco2Model.isThermostatFound()) {
                // A found thermostat ends the scan unless the user has the list open or an overlay
                // is running. The spinner stays on until the connection is also authorized.
                if (!eco2ListView.isShown() && !OverlayDialog.isShowing(activity)) {
                    stopScan();
                }
                setSystemNameSpinnerVisible(!Eco2Model.isConnectedAndAuthorized());
                // The pause alert follows the current mode on every update, being added in PAUSE
                // and removed otherwise.
                if (Eco2Model.getThermostatMode() == Mode.PAUSE) {
                    showPauseModeBanner();
                } else {
                    clearPauseModeAlert();
                }

                // The firmware check starts once the BLE thermostat is initialized and not yet
                // verified. Verification by initFirmwareDownloader ends the repeats.
                if (Eco2Model.getThermostat().isInitialized() && Eco2Model.getThermostat() instanceof BLEThermostat && !((BLEThermostat) Eco2Model.getThermostat()).isFirmwareVerified()) {
                    initFirmwareDownloader();
                }
                showInitialPairing = false;
            } else {
                mainMenuController.refreshMenu(false);
                // No thermostat found. If a connection was expected, this counts as a lost
                // connection: the list closes, scanning stops and the lost-connection alert is
                // offered. With known thermostats the list opens instead. Without either, pairing
                // stays enabled.
                if (Eco2Model.shouldBeConnected()) {
                    closeDeviceList();
                    stopScan();
                    showLostConnectionAlert();
                    Eco2Model.expectDisconnect();
                    showInitialPairing = false;
                } else if (Eco2Application.hasKnownThermostats()) {
                    showDeviceList();
                    showInitialPairing = false;
                }
            }
            // These alert refreshes run for every update that got past the early return. They run
            // before resetAlertsIfNotInitialized, so an uninitialized thermostat loses them again
            // at once.
            showBootloaderBannerIfAvailable();
            showAppUpdateBannerIfAvailable();
            updateTemporarySetpointAlert();
            updateMountingModeAlert();

            resetAlertsIfNotInitialized();

            // A connected BLE thermostat that is not yet initialized re-arms the mounting alert
            // and the connect flow. Without a PIN, it writes the PIN, refreshes the views directly
            // and returns, skipping the delayed refreshViews. connectFlowShown then stays false
            // until a later update.
            if (Eco2Model.isConnected() && !Eco2Model.getThermostat().isInitialized() && Eco2Model.getThermostat() instanceof BLEThermostat) {
                mountingModeHandled = false;
                if (!Eco2Model.getThermostat().isPinSet()) {
                    // no PIN set yet, write the default PIN code
                    ((BLEThermostat) Eco2Model.getThermostat()).writePinCode(new byte[]{0, 0, 0, 0});

                    mainScreenAnimation.thermostatUpdated();
                    rootView.thermostatUpdated();
                    updateSystemName();
                    updateVacationBadgeVisibility();
                    connectFlowShown = false;
                    return;
                } else {
                    connectFlowShown = false;
                }
            }

            // Copied into a final local so the delayed runnable can read it.
            final boolean finalShowInitialPairing = showInitialPairing;
            // After 100 ms, refreshViews runs while connectFlowShown may still be false. The flag
            // is then set, so the connect flow is offered at most once for each update that
            // cleared it.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshViews();
                    connectFlowShown = true;
                    if (finalShowInitialPairing) {
                        setSystemNameSpinnerVisible(false);
                        showInitialPairingDialogIfNeeded();
                    }
                }
            }, 100);
        }
    };


    private void resetAlertsIfNotInitialized() {
        // A found but uninitialized thermostat empties the whole queue and re-arms the mounting
        // alert, so no alert survives until initialization finishes.
        if (Eco2Model.isThermostatFound() && !Eco2Model.getThermostat().isInitialized()) {
            Eco2Model.getAlerts().clear();
            mountingModeHandled = false;
        }
    }

    private void updateVacationBadgeVisibility() {
        // The badge shows only when a vacation is planned and not yet active. Planned and active
        // gives INVISIBLE; not planned gives INVISIBLE; planned and not active gives VISIBLE.
        int visibility = !Eco2Model.isVacationPlanned() || Eco2Model.isInPlannedVacation()
                ? View.INVISIBLE
                : View.VISIBLE;
        activity.findViewById(R.id.planned_vacation_badge_menu).setVisibility(visibility);
        activity.findViewById(R.id.planned_vacation_badge_item).setVisibility(visibility);
    }

    public void refreshViews() {
        Thermostat thermostat = Eco2Model.getThermostat();
        // While an overlay is open for a thermostat that is not yet initialized, nothing is
        // refreshed, so the overlay's flow keeps the screen as it was.
        if (OverlayDialog.isShowing(activity) && thermostat != null && !thermostat.isInitialized()) {
            return;
        }

        mainScreenAnimation.thermostatUpdated();
        rootView.thermostatUpdated();

        updateSystemName();

        // The battery dialog is checked only after the first two conditions pass. It may show a
        // dialog and set connectFlowShown itself, and in that case the connect flow is skipped.
        if (!OverlayDialog.isShowing(activity) && !connectFlowShown && !showBatteryChangedDialogIfNeeded()) { // show the connect flow
            // The connect flow needs reusable fields or a set PIN. Otherwise the normal refresh
            // below runs.
            if (thermostat != null && (Eco2Model.hasReusableFields() || thermostat.isPinSet())) {
                final OverlayDialog connectFlowDialog = new OverlayDialog();
                connectFlowDialog.setOnFlowIntermissionListener(new OverlayDialog.OnFlowIntermissionListener() {
                    @Override
                    public void onFlowIntermission(int flowType, int flowState) {
                        if (flowState == OverlayDialog.STATE_NONE) {
                            connectFlowShown = true;
                            updateSystemName();
                            connectFlowDialog.setOnFlowIntermissionListener(null);
                            connectFlowDialog.dismiss();

                            stopScan();
                            Eco2Model.addThermostatUpdateListener(MainScreenController.this);
                            thermostatUpdated();
                        } else {
                            connectFlowDialog.setFlowType(flowType).setState(flowState);
                        }
                    }
                });
                int flowState;
                // Reuse vacation picks STATE_REUSE_VACATION, otherwise STATE_REUSE_SCHEDULE. For
                // example, reuse vacation with a PIN set on an uninitialized thermostat ends as
                // STATE_PIN.
                if (Eco2Model.getShouldReuseVacation()) {
                    flowState = OverlayDialog.STATE_REUSE_VACATION;
                } else {
                    flowState = OverlayDialog.STATE_REUSE_SCHEDULE;
                }
                // A thermostat with a PIN but not yet initialized always gets STATE_PIN,
                // overriding the vacation-reuse choice above.
                if (thermostat.isPinSet() && !thermostat.isInitialized()) {
                    flowState = OverlayDialog.STATE_PIN;
                }
                stopScan();
                // Updates are not listened to while the connect flow runs. The listener is added
                // back when STATE_NONE is reached, and thermostatUpdated is then called to catch up
                // on missed changes.
                Eco2Model.removeThermostatUpdateListener(this);
                connectFlowDialog.show(activity, OverlayDialog.TYPE_CONNECT, flowState);
                setSystemNameSpinnerVisible(false);
                // Returns before the selector update, because the flow takes over the screen.
                return;
            }
        }

        ScrollSelectorView setPointSelector = (ScrollSelectorView) activity.findViewById(R.id.set_point_selector);
        if (thermostat != null && Eco2Model.isConnectedAndAuthorized()) {
            // Only in the connected-and-authorized case is the updated thermostat cleared, so
            // showBatteryChangedDialogIfNeeded sees it at most until the next such refresh.
            Eco2Model.clearUpdatedThermostat();

            boolean isPaused = Eco2Model.getThermostatMode() == Mode.PAUSE;

            TintHelper.setViewEnabled(scheduleButton, !isPaused);
            TintHelper.setViewEnabled(vacationButton, !isPaused);

            // PAUSE and VACATION use a fixed range of 0 to 30; other modes use the thermostat's
            // own limits. For MANUAL with min 8 and max 28, the range is 8 to 28. The selection is
            // set from the current temperature.
            boolean wrapAround = isPaused || Eco2Model.getThermostatMode() == Mode.VACATION;
            TemperatureAdapter adapter = (TemperatureAdapter) setPointSelector.getAdapter();
            adapter.update(
                    wrapAround ? 0f : thermostat.getMin(),
                    wrapAround ? 30f : thermostat.getMax());

            setPointSelector.setSelection(adapter.currentValueToIndex(Eco2Model.getThermostat().getCurrentTemperature()));
        } else {
            // With no authorized connection, the schedule and vacation buttons are disabled. The
            // list opens by itself only when there is no thermostat, no banner and nothing
            // mid-update, and it is not already shown.
            TintHelper.setViewEnabled(scheduleButton, false);
            TintHelper.setViewEnabled(vacationButton, false);

            if (!eco2ListView.isShown() && Eco2Model.getThermostat() == null && (mainScreenAnimation.getCurrentAlertTitle() == null) && !Eco2Model.hasUpdatingThermostat()) {
                showDeviceList();
            }
        }

        updateVacationBadgeVisibility();
    }

    private void updateSystemName() {
        // Posted, so the name and arrows are set on the main thread after the current work.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                systemNameView.setVisibility(View.VISIBLE);
                systemNameView.setText(getSelectedHouseDisplayName());
                populateDeviceListArrows();
            }
        });
    }

    private void setSystemNameSpinnerVisible(final boolean show) {
        EcoLog.d(TAG, "setSystemNameSpinnerVisible: " + show);
        // A pending connect keeps the spinner on even when show is false, until the model reports
        // a connection; at that point connecting is cleared.
        if (connecting && Eco2Model.isConnected()) {
            connecting = false;
        }
        if (show || connecting) {
            // The rotation starts only if no animation is running, so repeated calls do not
            // restart it.
            if (spinnerView.getAnimation() == null) {
                Animation rotateAnimation = AnimationUtils.loadAnimation(activity, R.anim.rotate_spinner);
                spinnerView.startAnimation(rotateAnimation);
            }
            spinnerView.setVisibility(View.VISIBLE);
            // The header is not clickable while the spinner runs, so the list cannot be toggled
            // during a scan or connect.
            systemNameContainer.setClickable(false);
        } else {
            spinnerView.clearAnimation();
            spinnerView.setVisibility(View.GONE);
            systemNameContainer.setClickable(true);
        }
    }

    public void setConnectionOk(boolean connectionOk) {
        if (connectionOk) {
            connectionFailBanner.setVisibility(View.GONE);
        } else {
            // The banner shows the same name as the header: the thermostat's name when one is
            // found, the not-connected text otherwise.
            connectionFailBanner.setVisibility(View.VISIBLE);
            TextView viewById = (TextView) connectionFailBanner.findViewById(R.id.connection_lost_name_of_system);
            viewById.setText(getSelectedHouseDisplayName());
        }
        // The menu is refreshed with the same connection flag.
        mainMenuController.refreshMenu(connectionOk);
    }

    private String getSelectedHouseDisplayName() {
        // isThermostatFound is checked before getThermostat is dereferenced.
        if (Eco2Model.isThermostatFound()) {
            return Eco2Model.getThermostat().getName();
        } else {
            return activity.getString(R.string.common_not_connected);
        }
    }

    public void onActivityResume() {
        Eco2Model.onResume();
        // The spinner is shown at once. thermostatUpdated or the scan-state callbacks hide it
        // later.
        setSystemNameSpinnerVisible(true);
        // Clearing this flag lets updates through again after returning from the intro activity.
        isShowingIntroFlow = false;
        Eco2Model.addThermostatUpdateListener(this);
        mainScreenAnimation.onActivityResume();

        closeDeviceList();
        // The RSSI receiver goes through LocalBroadcastManager, while the recovery receiver is
        // registered on the activity. onActivityPause unregisters both.
        LocalBroadcastManager.getInstance(Eco2Application.getAppContext())
                .registerReceiver(rssiBroadcastReceiver,
                        new IntentFilter(BLEThermostat.BROADCAST_RSSI_INTENT));

        IntentFilter filter = new IntentFilter();
        filter.addAction(BLEService.RECOVERABLE_DEVICE_FOUND);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.registerReceiver(recoverReciever, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(recoverReciever, filter);
        }

        rootView.snapTo(RootNavigationView.MainScreenType.CIRCLE, false);

        // Intent extras are handled before updateBanner, so an idle-disconnect alert they add can
        // show at once.
        handleIntentExtras(activity.getIntent());
        updateBanner();

        // Forces one update pass on resume even if the model has not changed.
        thermostatUpdated();

        // The alert listener is attached last; updateBanner above already covered the alerts
        // queued so far.
        Eco2Model.getAlerts().setModificationListener(alertListener);
    }

    public void showInitialPairingDialogIfNeeded() {
        Log.i(TAG, "showInitialPairingDialogIfNeeded with " + Eco2Model.getThermostat());

        // Nothing is shown until the BLE settings check passes.
        if (!BLEService.getInstance().checkAndResolveSettings(activity)) {
            return;
        }

        if (!shouldShowPairingFlow()) {
            return;
        }

        // The flag blocks thermostatUpdatedRunnable and further pairing attempts. The queue is
        // cleared and the banner frame hidden while the dialog is shown; the frame's old
        // visibility is restored once show returns.
        isPreparingToShowPairingFlow = true;
        final View mainscreen_alert_banner_frame = rootView.findViewById(R.id.mainscreen_alert_banner_frame);
        int oldVisibility = mainscreen_alert_banner_frame.getVisibility();
        mainscreen_alert_banner_frame.setVisibility(View.INVISIBLE);
        Eco2Model.getAlerts().clear();

        final InitialPairingDialog pairingDialog = new InitialPairingDialog();
        pairingDialog.setDelegate(new InitialPairingDialog.Delegate() {
            @Override
            public void onDismiss() {
                isPreparingToShowPairingFlow = false;

                // If the thermostat is now connected and authorized, pairing worked. The
                // thermostat joins the known devices, and the paired overlay runs its flow. The
                // mounting alert is checked 100 ms after that flow reaches STATE_NONE.
                if (Eco2Model.isConnectedAndAuthorized()) {
                    // the pairing was successful, so we add the new thermostat to known devices
                    Thermostat currentThermostat = Eco2Model.getThermostat();
                    BLEService.getInstance().addToKnownDevices((BLEThermostat) currentThermostat);

                    stopScan();

                    final OverlayDialog dialog = new OverlayDialog();
                    dialog.show(activity, OverlayDialog.TYPE_PAIRING, OverlayDialog.STATE_PAIRED);
                    dialog.setOnFlowIntermissionListener(new OverlayDialog.OnFlowIntermissionListener() {
                        @Override
                        public void onFlowIntermission(int flowType, int state) {
                            if (state == OverlayDialog.STATE_NONE) {
                                dialog.dismissAllowingStateLoss();
                                mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateMountingModeAlert();
                                    }
                                }, 100);
                            } else {
                                dialog.setFlowType(flowType).setState(state);
                            }
                        }
                    });
                    closeDeviceList();
                } else {
                    // Otherwise, the intro flow replaces this activity, and the flag keeps updates
                    // ignored until the activity finishes.
                    isShowingIntroFlow = true;

                    // start the intro flow
                    stopScan();

                    Intent introActivity = new Intent(activity, PreIntroActivity.class);
                    introActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    activity.startActivity(introActivity);
                    activity.finish();
                }

                // Both paths drop the scan subscription and notify the listeners, so the update
                // logic runs again now that the preparing flag is cleared.
                BLEService.getInstance().removeSubscriber(MainScreenController.this);
                Eco2Model.notifyThermostatUpdateListeners();
            }

            @Override
            public void onBootloadThermostat(BLEThermostat brickedThermostat) {
                // A bricked thermostat ends pairing: both flags are cleared and the delegate is
                // detached. The force-recover overlay opens with the bricked device stored on the
                // model, unless the activity is finishing.
                isShowingIntroFlow = false;

                isPreparingToShowPairingFlow = false;
                pairingDialog.setDelegate(null);
                closeDeviceList();

                if (activity.isFinishing()) {
                    return;
                }

                OverlayDialog overlayDialog = new OverlayDialog();
                overlayDialog.setEco2DeviceAdapter(eco2DeviceAdapter);
                Eco2Model.brickedThermostat = brickedThermostat;
                overlayDialog.show(activity, OverlayDialog.TYPE_CONNECT, OverlayDialog.STATE_FORCE_RECOVER);
            }
        });

        AbstractOverlayDialog.show(activity, pairingDialog);

        mainscreen_alert_banner_frame.setVisibility(oldVisibility);
    }

    private boolean showBatteryChangedDialogIfNeeded() {
        // Returns true only when it shows the dialog; refreshViews then skips the connect flow.
        final Eco2Alert invalidClockAlert = Eco2Alert.fromErrorCode(10);

        BLEThermostat updatedThermostat = Eco2Model.getUpdatedThermostat();
        // If the updated thermostat is the current one, the error-code-10 alert is removed and
        // written back to the thermostat without a dialog.
        if (updatedThermostat != null && updatedThermostat.equals(Eco2Model.getThermostat())) { // automatic recovering
            Eco2Model.getAlerts().remove(invalidClockAlert);
            ((BLEThermostat) Eco2Model.getThermostat()).writeAlertsToThermostat();
            return false;
        }

        if (!Eco2Model.isConnectedAndAuthorized()) {
            return false;
        }

        if (!Eco2Model.getAlerts().contains(invalidClockAlert)) {
            return false;
        }

        // Showing this dialog counts as the connect flow, so refreshViews will not open a second
        // flow.
        connectFlowShown = true;
        BatteryChangedDialog dialog = new BatteryChangedDialog();
        dialog.setDelegate(new BatteryChangedDialog.Delegate() {
            @Override
            public void onDismiss(final boolean switchToSchedule) {
                // On dismissal the thermostat must still be authorized. Choosing schedule sets
                // SCHEDULE mode. The alert is then removed, written to the thermostat, and
                // listeners are notified to refresh.
                if (!Eco2Model.isConnectedAndAuthorized()) {
                    return;
                }

                if (switchToSchedule) {
                    Eco2Model.getThermostat().setMode(Mode.SCHEDULE);
                }
                stopScan();

                Eco2Model.getAlerts().remove(invalidClockAlert);
                ((BLEThermostat) Eco2Model.getThermostat()).writeAlertsToThermostat();
                Eco2Model.notifyThermostatUpdateListeners();
            }
        });

        AbstractOverlayDialog.show(activity, dialog);

        return true;
    }

    @Override
    public void onBannerDismissed() {
        // Polls the head alert, which is the one the banner showed because updateBanner peeks the
        // same head. The remaining queue is written to a connected BLE thermostat.
        Eco2Alert shouldDismissAlert = Eco2Model.getAlerts().poll();
        if (Eco2Model.isConnectedAndAuthorized() && Eco2Model.getThermostat() instanceof BLEThermostat) {
            ((BLEThermostat) Eco2Model.getThermostat()).writeAlertsToThermostat();
        }

        // Dismissing the mounting alert marks it handled only while connected. Dismissing any
        // alert while disconnected re-arms it.
        if (shouldDismissAlert != null && shouldDismissAlert.equals(getMountingModeAlert())) {
            mountingModeHandled = Eco2Model.isConnected();
        } else if (!Eco2Model.isConnected()) {
            mountingModeHandled = false;
        }
    }

    public void onActivityPause() {
        // The order mirrors onActivityResume: receivers are unregistered, scanning stops, the
        // listeners are detached, and any overlay tagged dialog is dismissed with state loss
        // allowed.
        connecting = false;
        Eco2Model.onPause();
        LocalBroadcastManager.getInstance(Eco2Application.getAppContext()).unregisterReceiver(rssiBroadcastReceiver);
        activity.unregisterReceiver(recoverReciever);
        closeDeviceList();
        mainScreenAnimation.onActivityPause();

        stopScan();
        Eco2Model.removeThermostatUpdateListener(this);
        Eco2Model.getAlerts().setModificationListener(null);

        Fragment overlayDialog = getCurrentOverlay();
        if (overlayDialog != null && overlayDialog instanceof DialogFragment) {
            ((DialogFragment) overlayDialog).dismissAllowingStateLoss();
        }

        mainScreenAnimation.handleCloseOverlayPressed();
    }

    /**
     * Readings above -90 count as strong. For example, -89 resets the counter, while -90 counts as
     * weak.
     */
    private static final int                            WEAK_CONNECTION_RSSI_THRESHOLD = -90;
    private final        BroadcastReceiver              rssiBroadcastReceiver          = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A missing extra defaults to Integer.MAX_VALUE, which counts as a strong reading.
            int rssi = intent.getIntExtra(BLEThermostat.EXTRA_RSSI, Integer.MAX_VALUE);

            final Eco2Alert alert = new Eco2Alert.Builder()
                    .setTitleRes(R.string.alerts_weak_connection_title)
                    .setSubtitleRes(R.string.alerts_weak_connection_subtitle)
                    .setBackgroundColor(0xFFFF0000).build();

            if (rssi > WEAK_CONNECTION_RSSI_THRESHOLD) {
                weakConnectionCounter = 0;
                Eco2Model.getAlerts().remove(alert);
            } else {
                weakConnectionCounter++;

                // The fourth consecutive weak reading offers the alert, and so does each weak
                // reading after it. The first strong reading removes it again.
                if (weakConnectionCounter > 3) {
                    Eco2Model.getAlerts().offer(alert);
                }
            }
        }
    };
    private              BroadcastReceiver              recoverReciever                = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Opens the recovery overlay for each RECOVERABLE_DEVICE_FOUND broadcast. STATE_NONE
            // dismisses it, and any other state advances the same dialog.
            final OverlayDialog overlayDialog = new OverlayDialog();
            overlayDialog.setOnFlowIntermissionListener(new OverlayDialog.OnFlowIntermissionListener() {
                @Override
                public void onFlowIntermission(int flowType, int state) {
                    // STATE_NONE ends the recovery flow. The device list reopens 100 ms after the
                    // dialog is dismissed.
                    if (state == OverlayDialog.STATE_NONE) {
                        overlayDialog.dismissAllowingStateLoss();

                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showDeviceList();
                            }
                        }, 100);
                    } else {
                        overlayDialog.setFlowType(flowType).setState(state);
                    }
                }
            });
            overlayDialog.show(activity, OverlayDialog.STATE_RECOVERY);

            // The JSON is parsed with the same @Expose-only Gson setup that
            // onClickRecoverableThermostat uses to write it.
            Eco2Model.brickedThermostat = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(
                    intent.getStringExtra(Eco2Model.BrickedThermostatID),
                    BLEThermostat.class);
        }
    };
    private Eco2DeviceListAdapter.DeviceListOptionSelectedListener deviceListOptionSelectedListener = new Eco2DeviceListAdapter.DeviceListOptionSelectedListener() {

        @Override
        public void onClickExitDemoMode() {
            Intent intent = new Intent(activity, PostIntroActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            activity.startActivity(intent);
            activity.finish();
            closeDeviceList();
            Eco2Model.expectedDisconnect();
        }

        @Override
        public void onClickDetectedThermostat(BLEThermostat deviceToConnect) {
            // Re-arms the mounting alert for the new device and stops the scan before connecting.
            // Setting connecting keeps the spinner running until the model reports the connection.
            mountingModeHandled = false;
            stopScan();
            Eco2Model.connect(deviceToConnect);
            closeDeviceList();
            connecting = true;
        }

        @Override
        public void onClickRecoverableThermostat(BLEThermostat deviceToRecover) {
            // Closes the list and disconnects the current BLE thermostat. The chosen device is
            // then sent as JSON in a RECOVERABLE_DEVICE_FOUND broadcast, which recoverReciever
            // handles while the activity is resumed.
            closeDeviceList();
            Thermostat currentThermostat = Eco2Model.getThermostat();

            if (currentThermostat != null && currentThermostat instanceof BLEThermostat) {
                ((BLEThermostat) currentThermostat).disconnect();
            }

            String json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(deviceToRecover);
            Intent intent = new Intent(BLEService.RECOVERABLE_DEVICE_FOUND);
            intent.putExtra(Eco2Model.BrickedThermostatID, json);
            Eco2Application.getAppContext().sendBroadcast(intent);
        }

        @Override
        public void onClickUndetectedThermostat(BLEThermostat deviceToUpdate) {
        }
    };

    @Override
    public void onThermostatFound(final BLEThermostat bleThermostat) {
        // Scan results arrive off the UI thread. They are dropped unless the list is open, in
        // which case the list is rebuilt in full.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!eco2ListView.isShown()) {
                    return;
                }
                RecyclerView list = (RecyclerView) eco2ListView.findViewById(R.id.eco2_list);
                Eco2DeviceListAdapter adapter = (Eco2DeviceListAdapter) list.getAdapter();
                populateDeviceList(adapter);
            }
        });
    }

    private void populateDeviceList(Eco2DeviceListAdapter adapter) {
        List<Thermostat> list = new ArrayList<>();
        final String unknownName = activity.getString(R.string.firmware_recover_unknown_thermostat);
        // A connected virtual thermostat yields a single null entry, and no BLE devices are
        // listed.
        if (Eco2Model.isConnected() && Eco2Model.getThermostat() instanceof VirtualThermostat) {
            list.add(null);
        } else {
            final Map<String, String> knownDevices = BLEService.getInstance().getKnownDevices();
            final List<String> brokenDevices = BLEService.getInstance().getBrokenDevices();

            // Broken devices come first and are marked as bootloader. Their names come from the
            // known devices or fall back to the unknown-thermostat text.
            for (String mac : brokenDevices) {
                String thermostatName = knownDevices.containsKey(mac) ? knownDevices.get(mac) : unknownName;
                BLEThermostat brokenThermostat = new BLEThermostat();
                brokenThermostat.setBootloader(true);
                brokenThermostat.setMacAddress(mac);
                brokenThermostat.setName(thermostatName);
                list.add(brokenThermostat);
            }

            int numKnownAndDetected = 0;
            // Known devices that are not broken follow. A known device missing from the scan still
            // gets a placeholder entry built from its stored name and MAC.
            for (String mac : knownDevices.keySet()) {
                if (brokenDevices.contains(mac)) {
                    continue;
                }

                BLEThermostat deviceByAddress = BLEService.getInstance().getDeviceByAddress(mac);
                if (deviceByAddress == null) {
                    deviceByAddress = new BLEThermostat();
                    deviceByAddress.setName(knownDevices.get(mac));
                    deviceByAddress.setMacAddress(mac);
                }

                if (Eco2Model.isConnected()) {
                    // the connected thermostat is not listed
                    if (mac.equals(((BLEThermostat) Eco2Model.getThermostat()).getMacAddress())) {
                        continue;
                    }
                }

                // A non-null device means the scan has seen it; only those entries count as
                // detected.
                if (deviceByAddress.getDevice() != null) {
                    numKnownAndDetected++;
                }
                list.add(deviceByAddress);
            }

            // Scanning stops once every listable known device has been seen. With 3 known devices,
            // one of them connected, 2 detected matches 3 - 1 and the scan stops. It keeps running
            // while connected but not authorized.
            boolean shouldStopScanning = numKnownAndDetected == (Eco2Model.isConnected() ? knownDevices.size() - 1 : knownDevices.size());
            boolean connectedButNotAuthorized = Eco2Model.isConnected() && !Eco2Model.isConnectedAndAuthorized();

            if (shouldStopScanning && !connectedButNotAuthorized) {
                stopScan();
            }
        }
        adapter.updateList(list);

        // Any bootloader device not yet cancelled also stops the scan. onScanStateChange then
        // opens the scan-recover overlay.
        if (!adapter.getThermostatsInBootloaderNotCancelled().isEmpty()) {
            stopScan();
        }
    }

    private boolean shouldShowPairingFlow() {
        // Pairing is offered only when none is being prepared, demo mode is off, no thermostat is
        // known and no overlay is showing.
        return !isPreparingToShowPairingFlow && !Eco2Model.isInDemoMode() && !Eco2Application.hasKnownThermostats() && !OverlayDialog.isShowing(
                activity);
    }

    @Override
    public void onScanStateChange(final boolean scanning) {
        EcoLog.v(TAG, "onScanStateChange() called with: scanning = [" + scanning + "]");
        // Posted to the main handler. The spinner follows the scan state, and a scan that ends
        // with uncancelled bootloader devices opens the scan-recover overlay.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                setSystemNameSpinnerVisible(scanning);
                if (!scanning && !eco2DeviceAdapter.getThermostatsInBootloaderNotCancelled().isEmpty()) {
                    closeDeviceList();
                    OverlayDialog overlayDialog = new OverlayDialog();
                    overlayDialog.setEco2DeviceAdapter(eco2DeviceAdapter);
                    overlayDialog.show(activity, OverlayDialog.TYPE_CONNECT, OverlayDialog.STATE_SCAN_RECOVER);
                }
            }
        });
    }

    void handleIntentExtras(Intent onResultIntent) {
        // A missing intent or type does nothing. An unknown type returns before the intent is
        // cleared.
        if (onResultIntent == null) {
            return;
        }
        String type = onResultIntent.getStringExtra(EXTRA_TYPE);
        if (type == null) {
            return;
        }
        switch (type) {
            case EXTRA_TYPE_FLOW_INTERMISSION:
                handleDeviceOverviewResult(onResultIntent);
                break;
            case EXTRA_TYPE_IDLE_DISCONNECT:
                stopScan();
                closeDeviceList();
                showTimedDisconnectAlert();
                break;
            default:
                return;
        }
        // Clearing the activity intent keeps the next resume from handling the same result again.
        activity.setIntent(null);
    }

    private void handleDeviceOverviewResult(final Intent data) {
        // A flow result re-arms the mounting alert before its dialog opens.
        mountingModeHandled = false;
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Without extras, the dialog uses TYPE_NONE and STATE_NONE. It opens after a 1 s
                // delay.
                int flowType = data.getIntExtra("flowType", OverlayDialog.TYPE_NONE);
                int flowState = data.getIntExtra("flowState", OverlayDialog.STATE_NONE);
                new OverlayDialog().show(activity, flowType, flowState);
            }
        }, 1000);
    }

    private Fragment getCurrentOverlay() {
        // Finds the overlay by the fragment tag dialog; onActivityPause dismisses it.
        if (activity == null) {
            return null;
        }
        return activity.getFragmentManager().findFragmentByTag("dialog");
    }

    private boolean canShowDeviceList() {
        // The checks run in order. An overlay blocks even demo mode. Demo mode skips the BLE
        // settings check. A banner while disconnected blocks. No known devices blocks. Connected
        // with a single known device blocks, because the list would be empty. For example,
        // connected with two known devices returns true.
        if (OverlayDialog.isShowing(activity)) {
            return false;
        }

        if (Eco2Model.isInDemoMode()) {
            return true;
        }

        if (!BLEService.getInstance().checkAndResolveSettings(activity)) {
            return false;
        }

        if (!Eco2Model.isConnected() && (mainScreenAnimation.getCurrentAlertTitle() != null)) {
            return false;
        }

        Map<String, String> knownDevices = BLEService.getInstance().getKnownDevices();
        if (knownDevices.isEmpty()) {
            return false;
        }

        boolean onlyContainsConnectedDevice = Eco2Model.isConnected() && knownDevices.size() == 1;
        return !onlyContainsConnectedDevice;
    }

    private Eco2Alert getMountingModeAlert() {
        // Built fresh for each use; offer, remove and the dismissal check in onBannerDismissed
        // match it by equality. Its click action marks it handled before opening the mounting-mode
        // settings screen.
        return new Eco2Alert.Builder()
                .setTitleRes(R.string.alerts_not_installed_title)
                .setSubtitleRes(R.string.alerts_not_installed_subtitle)
                .setClickAction(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, SettingsActivity.class);
                        intent.putExtra(SettingsActivity.EXTRA_INITIAL_SCREEN, SettingsActivity.SCREEN_MOUNTING_MODE);
                        mountingModeHandled = true;
                        activity.startActivity(intent);
                    }
                })
                .build();
    }

    private void updateMountingModeAlert() {
        Thermostat currentThermostat = Eco2Model.getThermostat();
        // No connected thermostat re-arms the alert and changes nothing else.
        if (currentThermostat == null || !currentThermostat.isConnected()) {
            mountingModeHandled = false;
            return;
        }

        Eco2Alert mountingModeAlert = getMountingModeAlert();
        // A mounted thermostat removes the alert and re-arms it. An unmounted one gets it offered
        // again, unless the user has already handled it.
        if (currentThermostat.isMounted()) {
            mountingModeHandled = false;
            Eco2Model.getAlerts().remove(mountingModeAlert);
        } else if (!mountingModeHandled) {
            Eco2Model.getAlerts().offer(mountingModeAlert);
        }
    }

    private void updateTemporarySetpointAlert() {
    }

}
