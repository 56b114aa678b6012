/*
 * Static helpers for views: a one-decimal temperature formatter, a listener that swallows touches,
 * dialog recolouring by platform id names, soft keyboard show and hide, sizing a ListView to its
 * full content, and underline spans on TextView text. Each method works only on the objects passed
 * to it and keeps no state between calls.
 */
package com.obronex.shared.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obronex.shared.R;

import java.text.NumberFormat;

public class ViewUtil {

    /**
     * Uses the default locale with exactly one fractional digit, so 21.46 formats as "21.5" and 20
     * as "20.0" with locale separators.
     */
    public static final NumberFormat TEMPERATURE_FORMATTER = makeTemperatureFormatter();
    static final String DEGREES_CHAR ="\u00B0";

    private static NumberFormat makeTemperatureFormatter() {

        final NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMinimumFractionDigits(1);
        nf.setMaximumFractionDigits(1);
        return nf;
    }

    /**
     * Returning true consumes every touch, so the view's own touch handling never sees the event.
     */
    public static final View.OnTouchListener ON_TOUCH_CONSUME_AND_IGNORE_LISTENER = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }


    };

    /**
     * Looks up the title dividers and title text by platform resource name at runtime, and changes
     * each one only if the dialog actually contains that view.
     */
    public static void uglyDialogColorFix(final AlertDialog d, final Resources r) {
        {
            final int activeRed = r.getColor(R.color.active_red);

            setBackgroundColor(r, d,
                    r.getIdentifier("android:id/titleDivider", null, null),
                    activeRed
            );

            setBackgroundColor(r, d,
                    r.getIdentifier("android:id/titleDividerTop", null, null),
                    activeRed
            );
        }
        {
            // The title's id is resolved through the dialog context's resources, while the colour
            // comes from the passed resources.
            final TextView alertTitle = (TextView) d.findViewById(d.getContext().getResources()
                    .getIdentifier("android:id/alertTitle", null, null));
            if (alertTitle != null) {
                alertTitle.setTextColor(r.getColor(R.color.text_black));
            }
        }
    }

    private static void setBackgroundColor(final Resources r, final Dialog d, final int id, final int color) {
        {

            final View v = d.findViewById(id);
            if (v != null) {
                v.setBackgroundColor(color);
            }
        }
    }

    public static void showKeyboard(final Activity activity, final View focused) {
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED asks for the keyboard even when it would not otherwise be shown implicitly.
        imm.showSoftInput(focused, InputMethodManager.SHOW_FORCED);

    }

    public static void hideKeyboard(final Activity activity, final View visible) {
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token of the given view identifies which window's keyboard to close; flags 0
        // apply no extra conditions.
        imm.hideSoftInputFromWindow(visible.getWindowToken(), 0);
    }

    /**
     * Measures every adapter row and sets the list's height to their total plus the dividers
     * between them, so the list needs no scrolling of its own. For example, three rows of 40 with
     * a divider of 2 give 124. A list without an adapter is left unchanged.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The previous row is passed back as the recycled view, so the adapter may reuse one
            // view for all measurements.
            view = listAdapter.getView(i, view, listView);
            if (i == 0) {
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        // Layout params are reapplied and layout requested only when the height actually differs,
        // which avoids needless layout passes.
        if (listView.getHeight() != params.height) {
            listView.setLayoutParams(params);
            listView.requestLayout();
        }
    }

    public static void underLineLastWord(final TextView tv) {
        final String text = tv.getText().toString();
        final int index = text.lastIndexOf(' ');
        // Nothing changes when the text has no space or ends in one. Otherwise "Buy now"
        // underlines "now".
        if (index >= 0 && index < text.length() - 1) {
            final SpannableString spannableString = new SpannableString(text);
            spannableString.setSpan(new UnderlineSpan(), index + 1, text.length(), 0);
            tv.setText(spannableString);
        }
    }

    /**
     * Removes every underscore and underlines the text between each pair: "a _b_ c" becomes "a b
     * c" with "b" underlined. An unpaired last underscore is removed but starts no underline.
     */
    public static void underLineByUnderscores(final TextView tv) {
        final String text = tv.getText().toString();

        final String underscoreFreeText = text.replace("_", "");
        if (text.length() == underscoreFreeText.length()) {
            return;
        }

        final SpannableString spannableString = new SpannableString(underscoreFreeText);

        int location = 0;
        int offsets = 0;
        while ( location < text.length() ){
            final int start = text.indexOf('_', location);
            if ( start < 0 ){
                break;
            }
            final int end = text.indexOf('_', start + 1);
            if ( end < 0 ){
                break;
            }
            // Each earlier pair removed two characters, so offsets moves the original indices into
            // the stripped string.
            spannableString.setSpan(new UnderlineSpan(), start - offsets, end - 1 - offsets, 0);
            offsets += 2;
            location = end + 1;
        }
        tv.setText(spannableString);
    }


    public static void underLineAll(final TextView tv) {
        final String text = tv.getText().toString();

        final SpannableString spannableString = new SpannableString(text);

        spannableString.setSpan(new UnderlineSpan(), 0, text.length(), 0);

        tv.setText(spannableString);
    }

    public static void setTemperatureText(final TextView t, final double value){
        final String temp = TEMPERATURE_FORMATTER.format(value) + DEGREES_CHAR;
        SpannableString spannable = new SpannableString(temp);
        final float density = t.getResources().getDisplayMetrics().density;
        // The span covers the second-to-last character, the single fractional digit before the
        // degree sign, and shrinks it by 6 density-scaled pixels; for "21.5°" at density 2 with
        // 40px text, "5" is drawn at 28px.
        spannable.setSpan(new AbsoluteSizeSpan((int) (t.getTextSize() - 6f * density)),
                temp.length() - 2,
                temp.length() - 1,
                0);
        t.setText(spannable);


    }
}
