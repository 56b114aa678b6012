package com.obronex.eco2.activities.intro;

import android.content.Intent;

import com.obronex.eco2.R;

/**
 * Shown when the first pairing is closed without a thermostat (MainActivity has finished). Continue
 * leads to the intro.
 */
public class PreIntroActivity extends IntroActivity {

    @Override
    protected int getTitleId() {
        return R.string.pre_intro_title;
    }

    @Override
    protected int getTextId() {
        return R.string.pre_intro_text;
    }

    @Override
    protected Intent getNextIntent() {
        return new Intent(this, IntroActivity.class);
    }
}
