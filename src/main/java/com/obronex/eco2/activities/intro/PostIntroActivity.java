package com.obronex.eco2.activities.intro;

import android.content.Intent;

import com.obronex.eco2.R;
import com.obronex.eco2.activities.main.MainActivity;

/**
 * End of the intro flow, also shown when the demo is left (MainActivity has finished). Continue
 * returns to the main screen.
 */
public class PostIntroActivity extends IntroActivity {

    @Override
    protected int getTitleId() {
        return R.string.post_intro_title;
    }

    @Override
    protected int getTextId() {
        return R.string.post_intro_text;
    }

    @Override
    protected Intent getNextIntent() {
        return MainActivity.getReturnToMainIntent(this);
    }
}
