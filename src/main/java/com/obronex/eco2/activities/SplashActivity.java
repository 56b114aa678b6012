package com.obronex.eco2.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.obronex.eco2.R;
import com.obronex.eco2.activities.main.MainActivity;

/**
 * Launcher screen. It shows the splash layout briefly, then starts MainActivity and finishes.
 * MainActivity is started only once the splash has been started, so on a cold start it is the
 * second started activity (see Eco2Application) and is not restarted.
 */
public class SplashActivity extends Activity {
    private static final int SPLASH_DURATION = 1000;  // ms
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable showMain = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.postDelayed(showMain, SPLASH_DURATION);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the splash early cancels the hand-over; it is posted again on the next resume.
        handler.removeCallbacks(showMain);
    }
}
