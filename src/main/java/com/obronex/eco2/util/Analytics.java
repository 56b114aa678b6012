/*
 * Sends analytics events through the app's shared Firebase Analytics instance, each carrying a
 * "category" property taken from a Category display string or a fixed screen marker. Timing events
 * are logged twice under the same name with the same bundle: once when started, with one extra
 * key/value, and once when stopped, with "stop" set to "true". stopTimingEvent must therefore
 * receive the object that startTimingEvent returned. getTimeCategory turns a duration into a
 * bucket label for use as such a property.
 */
package com.obronex.eco2.util;

import android.os.Bundle;

import com.obronex.eco2.base.Eco2Application;

public class Analytics {

    /**
     * Holds the event name and the one Bundle that is reused for both the start log and the stop
     * log.
     */
    public static class TimingEvent {
        private Bundle properties;
        private String name;

        public TimingEvent(Category category, String name) {
            properties = new Bundle();
            properties.putString("category", category.toString());
            this.name = name;
        }

        public Bundle getProperties() {
            return properties;
        }

        public void setProperties(Bundle properties) {
            this.properties = properties;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }


    /**
     * The label becomes the Firebase event name, and the category goes in as a property.
     */
    public static void send(final Category category, final String label) {
        Bundle properties = new Bundle();
        properties.putString("category", category.toString());
        Eco2Application.getFirebaseAnalytics().logEvent(label, properties);
    }

    public static void trackScreen(final String screenName) {
        Bundle properties = new Bundle();
        properties.putString("category", "[SCREEN_APPEARING]");
        Eco2Application.getFirebaseAnalytics().logEvent(screenName, properties);
    }

    public static TimingEvent startTimingEvent(final Category category, final String name, String key, String value) {
        TimingEvent event = new TimingEvent(category, name);
        event.getProperties().putString(key, value);
        Eco2Application.getFirebaseAnalytics().logEvent(name, event.getProperties());
        return event;
    }


    public static void stopTimingEvent(TimingEvent event) {
        // Adds to the start bundle rather than a new one, so the stop log also carries the
        // key/value given at start.
        event.getProperties().putString("stop", "true");
        Eco2Application.getFirebaseAnalytics().logEvent(event.getName(), event.getProperties());
    }

    /**
     * Buckets are tested in ascending order of upper bound, matching the labels in seconds. For
     * example, 75 fails the 30 and 60 tests and returns the one-minute label, 600 and above return
     * "10+ minutes", and negative values return "Undefined".
     */
    public static String getTimeCategory(long time) {

        if (time < 0) {
            return "Undefined";
        } else if (time < 30) {
            return "0 seconds - " + 29 + " seconds";
        } else if (time < 60) {
            return "30 seconds - " + 59 + " seconds";
        } else if (time < 120) {
            return "1 minute - 1 minute " + 59 + " seconds";
        } else if (time < 300) {
            return "2 minutes - 4 minutes " + 59 + " seconds";
        } else if (time < 600) {
            return "5 minutes - 9 minutes " + 59 + " seconds";
        } else {
            return "10+ minutes";
        }
    }

    public enum Category {
        CONNECTED_TIME("Connected mode time"),
        OPEN("Open"),
        PAIRED_COUNT("Paired thermostats count"),
        STATE_CHANGED("State changed"),
        DEMO_MODE_TIME("Time in demo mode"),
        DEMO_MODE("Demo mode"),
        FIRMWARE_UPDATE("Firmware Update"),
        PAIRING("Pairing"),
        THERMOSTAT("Thermostat"),
        FIRMWARE_REQUEST("Firmware endpoint");

        private final String value;

        Category(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }


}
