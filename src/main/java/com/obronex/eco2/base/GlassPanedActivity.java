/*
 * Adds a busy spinner and a glass pane to Eco2Activity's hooks. Once content is set, it requires
 * both views in the layout. lockScreen enables the pane and starts or fades out the spinner.
 * setConnectionOk enables the pane only while the connection is not OK.
 */
package com.obronex.eco2.base;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;

import com.obronex.eco2.R;
import com.obronex.eco2.util.anim.AnimationAdapter;

public abstract class GlassPanedActivity extends Eco2Activity {
    private View requestSpinnerView;
    private Animation busyFadeoutAnim;
    private AnimationSet animationSet;
    private View glassPane;
    public GlassPanedActivity() {
    }

    @Override
    protected void onCreateBaseActivity() {
        // The super call runs first so the connection handler exists; a missing spinner or glass
        // pane view throws at once.
        super.onCreateBaseActivity();
        this.requestSpinnerView = findViewById(R.id.rootview_spinner);
        if(this.requestSpinnerView == null) {
            throw new IllegalStateException("When using CumulusBaseActivity, there must be a rootview_spinner view.");
        } else {
            this.requestSpinnerView.setVisibility(View.INVISIBLE);
            this.glassPane = findViewById(R.id.glassPane);
            if(this.glassPane == null) {
                throw new IllegalStateException("When using CumulusBaseActivity, there must be a rootview_spinner view.");
            }
        }
    }

    /**
     * A new animation set is built each time the spinner starts. The fade-out listener hides the
     * spinner and clears its animation when the fade-out ends.
     */
    private void initAnimations() {
        Animation busyAnim = AnimationUtils.loadAnimation(this, R.anim.busy_anim);
        this.busyFadeoutAnim = AnimationUtils.loadAnimation(this, R.anim.busy_fadeout);
        this.busyFadeoutAnim.setAnimationListener(new AnimationAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                GlassPanedActivity.this.requestSpinnerView.setVisibility(View.INVISIBLE);
                GlassPanedActivity.this.requestSpinnerView.clearAnimation();
            }
        });
        this.animationSet = new AnimationSet(true);
        this.animationSet.setInterpolator(new LinearInterpolator());
        this.animationSet.addAnimation(busyAnim);
    }

    @Override
    public void setSpinnerAnimation(boolean enabled) {
        if (enabled) {
            this.initAnimations();
            this.requestSpinnerView.setVisibility(View.VISIBLE);
            this.requestSpinnerView.startAnimation(this.animationSet);
        } else if(this.animationSet != null) {
            this.animationSet.addAnimation(this.busyFadeoutAnim);
        }

    }

    @Override
    protected void lockScreen(boolean isBusy) {
        super.lockScreen(isBusy);
        // The pane is enabled while busy and disabled otherwise, in step with the spinner.
        this.glassPane.setEnabled(isBusy);
        this.setSpinnerAnimation(isBusy);
    }

    @Override
    protected void setConnectionOk(boolean status) {
        super.setConnectionOk(status);
        this.glassPane.setEnabled(!status);
    }

}
