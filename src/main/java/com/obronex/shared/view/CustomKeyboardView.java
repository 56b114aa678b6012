/*
 * An on-screen numeric keypad inflated from a layout. Each button carries an Integer key code as
 * its tag, and one shared listener turns a click into a key press sent to whichever view has focus
 * in the hosting Activity's window. Outside edit mode the Context must be an Activity, because the
 * listener is built from a cast.
 */
package com.obronex.shared.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obronex.shared.R;

public class CustomKeyboardView extends RelativeLayout {

    private View container;

    public CustomKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    public CustomKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public CustomKeyboardView(Context context) {
        super(context);
        initialize(context);
    }

    // button id, label, key code
    private int keypad[] =
            {
                    R.id.button0, 1, KeyEvent.KEYCODE_1,
                    R.id.button1, 2, KeyEvent.KEYCODE_2,
                    R.id.button2, 3, KeyEvent.KEYCODE_3,
                    R.id.button3, 4, KeyEvent.KEYCODE_4,
                    R.id.button4, 5, KeyEvent.KEYCODE_5,
                    R.id.button5, 6, KeyEvent.KEYCODE_6,
                    R.id.button6, 7, KeyEvent.KEYCODE_7,
                    R.id.button7, 8, KeyEvent.KEYCODE_8,
                    R.id.button8, 9, KeyEvent.KEYCODE_9,
                    R.id.button10, 0, KeyEvent.KEYCODE_0,
            };

    public void initialize(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);

        // With this view as the root, the layout is attached as its children and inflate returns
        // this view, so container is the keypad itself.
        container = inflater.inflate(R.layout.customkeyboard, this);

        // In the layout editor there is no Activity, so only the layout is shown and no listeners
        // are wired.
        if (isInEditMode())
            return;

        // don't do DELETE & OK
        View.OnClickListener listener = new KeyboardButtonOnClickListener((Activity) context);
        // Walks the table three entries at a time: button id, digit label, key code. For example,
        // the last triple gives button10 the label "0" and the code KEYCODE_0.
        for (int i = 0; i < keypad.length; i += 3) {
            initButton(listener, (TextView) container.findViewById(keypad[i]), "" + keypad[i + 1], keypad[i + 2]);
        }

        // The OK button gets its label from a string resource and sends ENTER.
        initButton(listener, (TextView) container.findViewById(R.id.button11), context.getString(R.string.ok), KeyEvent.KEYCODE_ENTER);
        // This button keeps the label it has in the layout and is only given the listener and the
        // DEL code.
        View button9 = container.findViewById(R.id.button9);
        button9.setOnClickListener(listener);
        button9.setTag(KeyEvent.KEYCODE_DEL);
    }

    public void initButton(View.OnClickListener listener, TextView button, String label, int keyCode) {
        button.setText(label);
        button.setOnClickListener(listener);
        button.setHapticFeedbackEnabled(true);
        button.setSoundEffectsEnabled(true);
        // onClick unboxes this tag, so every view that uses the listener needs an Integer tag.
        button.setTag(keyCode);
    }

    private static class KeyboardButtonOnClickListener implements View.OnClickListener {
        private final Activity activity;

        public KeyboardButtonOnClickListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            // With nothing focused, the click is ignored.
            View focusView = activity.getWindow().getCurrentFocus();
            if (focusView != null) {

                int keyCode = (Integer) view.getTag();

                focusView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                // A down event and then an up event make one complete key press for the focused
                // view.
                focusView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
                focusView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
            }
        }
    }

    /**
     * Touches that land between or around the buttons are consumed, so they never reach views
     * underneath.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // consume all touches on the keypad
        return true;
    }
}
