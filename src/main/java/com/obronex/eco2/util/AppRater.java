/*
 * Prompts the user to rate the app once a stored due time has passed, keeping that time and the
 * current interval step in a private "apprater" preferences file. appLaunched seeds the schedule
 * on first run and shows the dialog when it is due, and each dialog button writes the next due
 * time before closing. "Rate now" opens the store listing and defers the prompt a year. "Rate
 * later" steps through ten days, thirty days and one year, then back to ten days.
 */
package com.obronex.eco2.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.obronex.eco2.R;

import java.util.Calendar;
import java.util.Date;

public class AppRater {

    private static final String APP_PACKAGE_NAME = "com.obronex.danfosseco";
    private static final String PREFS_PROMPT_DATE = "promptDate";
    private static final String PREFS_PROMPT_TYPE = "promptType";

    /**
     * Stored as ints under PREFS_PROMPT_TYPE; byValue maps an unknown stored int to ThirtyDays.
     */
    private enum PromptDefs {
        TenDays(1), ThirtyDays(2), OneYear(3);

        final int value;

        PromptDefs(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        private static PromptDefs byValue(int value){
            for (PromptDefs pref : PromptDefs.values()) {
                if (pref.value == value)
                    return pref;
            }
            return ThirtyDays;

        }
    }


    public static void appLaunched(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Zero means no due time has been stored yet, which is the case only on first launch, so
        // the first prompt comes ten days later.
        Long promptTime = prefs.getLong(PREFS_PROMPT_DATE, 0);
        if (promptTime == 0) {
            promptTime = calculatePromptDate(PromptDefs.TenDays);

            editor.putLong(PREFS_PROMPT_DATE, promptTime);
            editor.putInt(PREFS_PROMPT_TYPE, PromptDefs.TenDays.getValue());
            editor.apply();
        }

        // Once past due, the dialog is shown on each launch until one of its buttons stores a
        // later time.
        if (System.currentTimeMillis() >= promptTime) {
            showRateDialog(context, prefs, editor);
        }
    }

    private static void showRateDialog(final Context context, final SharedPreferences prefs, final SharedPreferences.Editor editor){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Back presses and outside taps do not dismiss it, so closing goes through a button that
        // stores a new due time.
        builder.setCancelable(false);
        builder.setTitle(context.getString(R.string.app_rating_title));
        builder.setMessage(context.getString(R.string.app_rating_message));
        builder.setPositiveButton(context.getString(R.string.app_rating_button_rate_now), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without an app store the prompt still moves on a year.
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + APP_PACKAGE_NAME)));
                } catch (ActivityNotFoundException e) {
                }

                editor.putLong(PREFS_PROMPT_DATE, calculatePromptDate(PromptDefs.OneYear));
                editor.putInt(PREFS_PROMPT_TYPE, PromptDefs.OneYear.getValue());
                editor.apply();
                dialog.cancel();
            }
        });
        builder.setNegativeButton(context.getString(R.string.app_rating_button_rate_later), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Defaults to TenDays if no type was stored. For example, a stored TenDays moves
                // to ThirtyDays, so the next prompt is thirty days from now, and after OneYear the
                // cycle restarts at TenDays.
                PromptDefs lastType = PromptDefs.byValue(prefs.getInt(PREFS_PROMPT_TYPE, PromptDefs.TenDays.getValue()));
                PromptDefs newType;

                if(lastType.equals( PromptDefs.TenDays)){
                    newType = PromptDefs.ThirtyDays;
                }else if(lastType.equals(PromptDefs.ThirtyDays)){
                    newType = PromptDefs.OneYear;
                }else{
                    newType = PromptDefs.TenDays;
                }

                editor.putLong(PREFS_PROMPT_DATE, calculatePromptDate(newType));
                editor.putInt(PREFS_PROMPT_TYPE, newType.getValue());
                editor.apply();
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns the due time in epoch milliseconds, counted from now. Calendar.add carries days past
     * the month end into later months and years, so ten days from the 25th lands in the next
     * month.
     */
    private static long calculatePromptDate(PromptDefs promptDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());

        switch (promptDate) {
            case TenDays:
                calendar.add(Calendar.DAY_OF_MONTH, 10);
                break;
            case ThirtyDays:
                calendar.add(Calendar.DAY_OF_MONTH, 30);
                break;
            case OneYear:
                calendar.add(Calendar.YEAR, 1);
                break;
        }

        return calendar.getTimeInMillis();
    }
}
