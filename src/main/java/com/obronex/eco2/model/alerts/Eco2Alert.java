package com.obronex.eco2.model.alerts;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.obronex.eco2.R;
import com.obronex.eco2.base.Eco2Application;

import java.util.Objects;

/**
 * A message shown as the main screen's banner. Alerts are equal when their texts, colour,
 * cancellability and priority are equal; the click action and icon are not compared, so a freshly
 * built alert can remove or find an earlier one in the AlertQueue.
 */
public class Eco2Alert {

    /**
     * The default click action. The banner shows its arrow only for other actions.
     */
    public static final Runnable noClickAction = new Runnable() {
        @Override
        public void run() {
        }
    };

    private static final int DEFAULT_BACKGROUND_COLOR = 0xFF606060;
    private static final int ERROR_BACKGROUND_COLOR = 0xFFFF0000;

    /**
     * Error code 10: the thermostat's clock is invalid, usually after a battery change.
     */
    private static final int ERROR_CODE_INVALID_CLOCK = 10;

    /**
     * Titles of error codes 1 to 16 (code = error-flag bit + 1).
     */
    private static final int[] ERROR_TITLES = {
            R.string.alerts_error_1_title, R.string.alerts_error_2_title, R.string.alerts_error_3_title,
            R.string.alerts_error_4_title, R.string.alerts_error_5_title, R.string.alerts_error_6_title,
            R.string.alerts_error_7_title, R.string.alerts_error_8_title, R.string.alerts_error_9_title,
            R.string.alerts_error_10_title, R.string.alerts_error_11_title, R.string.alerts_error_12_title,
            R.string.alerts_error_13_title, R.string.alerts_error_14_title, R.string.alerts_error_15_title,
            R.string.alerts_error_16_title
    };

    public final String title;
    public final String subtitle;
    public final int backgroundColor;
    /**
     * The dismiss icon, shown only when the alert is cancellable.
     */
    public final Drawable icon;
    public final boolean cancellable;
    public final Runnable clickAction;
    /**
     * The error code the alert stands for (1 to 16, bit priority - 1 of the thermostat's error
     * flags), or 0 for alerts of the app's own.
     */
    public final int priority;

    private Eco2Alert(String title, String subtitle, int backgroundColor, boolean cancellable,
                      Runnable clickAction, int priority) {
        this.title = title;
        this.subtitle = subtitle;
        this.backgroundColor = backgroundColor;
        this.icon = Eco2Application.getAppContext().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        this.cancellable = cancellable;
        this.clickAction = clickAction;
        this.priority = priority;
    }

    /**
     * Returns the alert for the thermostat's error code 1 to 16, i.e. error-flag bit code - 1.
     */
    public static Eco2Alert fromErrorCode(int code) {
        Context context = Eco2Application.getAppContext();
        int subtitleRes = code == ERROR_CODE_INVALID_CLOCK
                ? R.string.alerts_error_10_subtitle : R.string.alerts_error_subtitle;
        return new Eco2Alert(context.getString(ERROR_TITLES[code - 1]), context.getString(subtitleRes),
                ERROR_BACKGROUND_COLOR, true, noClickAction, code);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Eco2Alert)) {
            return false;
        }
        Eco2Alert other = (Eco2Alert) o;
        return backgroundColor == other.backgroundColor
                && cancellable == other.cancellable
                && priority == other.priority
                && Objects.equals(title, other.title)
                && Objects.equals(subtitle, other.subtitle);
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, subtitle, backgroundColor, cancellable, priority);
    }

    public static class Builder {
        private String title;
        private String subtitle;
        private int backgroundColor = DEFAULT_BACKGROUND_COLOR;
        private boolean cancellable = true;
        private Runnable clickAction = noClickAction;

        public Builder setTitleRes(int titleRes) {
            title = Eco2Application.getAppContext().getString(titleRes);
            return this;
        }

        public Builder setSubtitleRes(int subtitleRes) {
            subtitle = Eco2Application.getAppContext().getString(subtitleRes);
            return this;
        }

        public Builder setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder setClickAction(Runnable clickAction) {
            this.clickAction = clickAction;
            return this;
        }

        public Builder setCancellable(boolean cancellable) {
            this.cancellable = cancellable;
            return this;
        }

        public Eco2Alert build() {
            return new Eco2Alert(title, subtitle, backgroundColor, cancellable, clickAction, 0);
        }
    }
}
