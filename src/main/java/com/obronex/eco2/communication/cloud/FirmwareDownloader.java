/*
 * Talks to the firmware server in two steps that share foundFirmware. checkFirmwareAvailable
 * builds its query from the thermostat on the caller's thread; a new thread then asks the server
 * through requestNewest and stores the answer. downloadFirmwareFile takes the stored answer and
 * streams the file into the app's cache directory on another new thread. A download therefore
 * needs an earlier check that found a firmware, and each new check replaces what a download will
 * fetch. Each step sends an Analytics event with its outcome and reports through whichever
 * callback is set when it finishes.
 */
package com.obronex.eco2.communication.cloud;

import android.content.Context;

import com.obronex.eco2.R;
import com.obronex.eco2.model.thermostat.BLEThermostat;
import com.obronex.eco2.util.Analytics;
import com.obronex.eco2.util.EcoLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the firmware server (R.string.firmware_server_url) for a newer firmware and downloads it.
 * GET {base}firmware?model=M&revision=R&token=T answers 204 when there is nothing newer, or 200
 * with two lines: the version and the file's address (absolute or relative to base). For
 * recovery the revision is left out, so the server answers its newest firmware.
 * Both callbacks are called on a background thread.
 */
public class FirmwareDownloader {

    /**
     * Also used as the name of every worker thread.
     */
    private static final String TAG = "FirmwareDownloader";
    /**
     * Applied separately to connecting and to each read, so a whole download can take longer than
     * 15 s.
     */
    private static final int TIMEOUT_MS = 15000;

    public interface FirmwareAvailabilityCallback {
        /** A newer firmware exists; for recovery a version of null means there is none at all. */
        void onAvailable(Firmware newestFirmware);

        void onFailure();
    }

    public interface FirmwareDownloadCallback {
        void onFirmwareDownloaded(Firmware firmware, String filePath);

        void onFailure();
    }

    /**
     * Only the version is exposed; the path stays inside for downloadFirmwareFile.
     */
    public static class Firmware {
        private final String version;
        // Address of the firmware file on the server.
        private final String path;

        public Firmware(String version, String path) {
            this.version = version;
            this.path = path;
        }

        public String getVersion() {
            return version;
        }
    }

    private final Context context;
    private final String serverUrl;
    /**
     * Read by the worker threads when they finish, not when the request starts, so the callback
     * set at that moment decides who hears the result.
     */
    private FirmwareAvailabilityCallback availabilityCallback;
    private FirmwareDownloadCallback downloadCallback;
    // The firmware found by the last check, fetched by downloadFirmwareFile.
    private volatile Firmware foundFirmware;

    public FirmwareDownloader(Context context) {
        this.context = context.getApplicationContext();
        // Every request URL is resolved against this base.
        this.serverUrl = context.getString(R.string.firmware_server_url);
    }

    public void setAvailabilityCallback(FirmwareAvailabilityCallback availabilityCallback) {
        this.availabilityCallback = availabilityCallback;
    }

    public void setDownloadCallback(FirmwareDownloadCallback downloadCallback) {
        this.downloadCallback = downloadCallback;
    }

    public void checkFirmwareAvailable(BLEThermostat thermostat) {
        checkFirmwareAvailable(thermostat, false);
    }

    /**
     * Each value is URL-encoded as UTF-8 and a null becomes empty; a model of "A B" gives a query
     * starting firmware?model=A+B.
     */
    public void checkFirmwareAvailable(BLEThermostat thermostat, final boolean forRecovery) {
        // The thermostat's values are read on the calling thread.
        final String query = "firmware?model=" + encode(thermostat.getModelNumber())
                + (forRecovery ? "" : "&revision=" + encode(thermostat.getFirmwareRevision()))
                + "&token=" + encode(thermostat.base64EncodedUpdateToken());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Firmware found;
                try {
                    // Resolution keeps the base path only up to its last slash: with a trailing
                    // slash "firmware" is appended, without one it replaces the last segment.
                    found = requestNewest(new URL(new URL(serverUrl), query));
                } catch (IOException e) {
                    EcoLog.e(TAG, "Firmware check failed", e);
                    Analytics.send(Analytics.Category.FIRMWARE_REQUEST, "Check failed");
                    if (availabilityCallback != null) availabilityCallback.onFailure();
                    return;
                }
                // Stored even when null, so a check that finds nothing clears an earlier result
                // and a download after it fails.
                foundFirmware = found;
                Analytics.send(Analytics.Category.FIRMWARE_REQUEST, found != null ? "Firmware available" : "Firmware up to date");
                // A normal check that finds nothing calls neither callback; only a recovery check
                // reports the empty Firmware.
                if (found != null) {
                    if (availabilityCallback != null) availabilityCallback.onAvailable(found);
                } else if (forRecovery) {
                    if (availabilityCallback != null) availabilityCallback.onAvailable(new Firmware(null, null));
                }
            }
        }, TAG).start();
    }

    public void downloadFirmwareFile() {
        // Read on the calling thread, so a check that finishes later does not change this
        // download.
        final Firmware firmware = foundFirmware;
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = null;
                try {
                    // The missing result is turned into an IOException so it takes the same
                    // failure path as a network error.
                    if (firmware == null) {
                        throw new IOException("No firmware found by a check");
                    }
                    // Characters other than letters, digits, '.', '_' and '-' become '_': version
                    // 1.2/3 is saved as firmware_1.2_3.cyacd, and a later download of the same
                    // version overwrites that file.
                    file = new File(context.getCacheDir(), "firmware_" + firmware.version.replaceAll("[^A-Za-z0-9._-]", "_") + ".cyacd");
                    // An absolute path from the server replaces the base; a relative one is
                    // resolved against it.
                    HttpURLConnection connection = open(new URL(new URL(serverUrl), firmware.path));
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        // read returns -1 at the end of the stream; a non-2xx answer has already
                        // thrown from getInputStream.
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    EcoLog.e(TAG, "Firmware download failed", e);
                    // A partly written file is removed; file is still null when the failure came
                    // before the file was named.
                    if (file != null) file.delete();
                    Analytics.send(Analytics.Category.FIRMWARE_REQUEST, "Download failed");
                    if (downloadCallback != null) downloadCallback.onFailure();
                    return;
                }
                Analytics.send(Analytics.Category.FIRMWARE_REQUEST, "Download succeeded");
                if (downloadCallback != null) downloadCallback.onFirmwareDownloaded(firmware, file.getAbsolutePath());
            }
        }, TAG).start();
    }

    /**
     * Returns the firmware the server names, or null when it answers 204 (nothing newer).
     */
    private static Firmware requestNewest(URL url) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            // getResponseCode sends the request; a 204 answer ends here without reading any body.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
                return null;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            // Only the first two lines are read; anything after them is ignored.
            String version = reader.readLine();
            String path = reader.readLine();
            if (version == null || path == null || version.trim().isEmpty() || path.trim().isEmpty()) {
                throw new IOException("Malformed firmware answer");
            }
            return new Firmware(version.trim(), path.trim());
        } finally {
            // Runs on every exit, both returns and throws.
            connection.disconnect();
        }
    }

    /**
     * getInputStream throws for answers other than 2xx.
     */
    private static HttpURLConnection open(URL url) throws IOException {
        // Nothing is sent yet; the request goes out on the first call that needs the response.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }

    private static String encode(String value) {
        try {
            // UnsupportedEncodingException is an IOException, which is why the catch compiles;
            // UTF-8 is always supported on Java platforms.
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }
}
