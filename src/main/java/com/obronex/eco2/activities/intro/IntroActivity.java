package com.obronex.eco2.activities.intro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obronex.eco2.R;
import com.obronex.eco2.base.Eco2Activity;
import com.obronex.eco2.util.InsetHelper;

/**
 * Introduction to the app, opened from Settings > Help and from PreIntroActivity. Continue leads on
 * to PostIntroActivity; back returns to the opening screen. The pre- and post-intro screens reuse
 * this one with their own texts and next screen.
 */
public class IntroActivity extends Eco2Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        InsetHelper.applyWindowInsets(getWindow(), R.color.background_color);

        ((TextView) findViewById(R.id.intro_title)).setText(getTitleId());
        ((TextView) findViewById(R.id.intro_text)).setText(getTextId());
        findViewById(R.id.intro_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each screen of the flow is finished when it hands over, so none stays behind.
                startActivity(getNextIntent());
                finish();
            }
        });
    }

    protected int getTitleId() {
        return R.string.intro_title;
    }

    protected int getTextId() {
        return R.string.intro_text;
    }

    protected Intent getNextIntent() {
        return new Intent(this, PostIntroActivity.class);
    }
}
