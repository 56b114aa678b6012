package com.obronex.eco2.view.overlays;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.obronex.eco2.R;
import com.obronex.eco2.application.Eco2Model;
import com.obronex.eco2.util.EcoLog;
import com.obronex.eco2.util.anim.AnimUtil;
import com.obronex.shared.view.BlurImageView;

/**
 * Base for full-screen overlays: a fixed frame layout with a blurred background, holding the
 * subclass's content layout. Subclasses fill in the content in initialize().
 */
public abstract class AbstractOverlayDialog extends DialogFragment {

    private static final String TAG = "AbstractOverlayDialog";

    private int contentLayout;

    /**
     * Standard constructor setting content layout.
     *
     * @param contentLayout the overlay content layout.
     */
    public AbstractOverlayDialog(int contentLayout) {
        // Inflated into the frame's content area in onCreateView.
        this.contentLayout = contentLayout;
    }

    /**
     * Shows a dialog with the provided argument, replacing any previously shown overlay.
     *
     * @param activity the activity to show the dialog in.
     * @param dialog   the dialog to show.
     */
    public static void show(Activity activity, AbstractOverlayDialog dialog) {
        // All overlays share the tag "dialog", so at most one is shown per activity. The previous
        // one is removed in the same transaction that adds the new one.
        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment previousOverlay = fm.findFragmentByTag("dialog");
        if (previousOverlay != null) {
            transaction.remove(previousOverlay);
        }
        dialog.show(transaction, "dialog");
    }

    /**
     * Initializes the fragment, setting initial dialog mode.
     *
     * @param savedInstanceState the current state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the app theme with STYLE_NORMAL, so the overlay is styled like the app rather than
        // as a default dialog.
        setStyle(STYLE_NORMAL, R.style.AppTheme);
    }

    /**
     * When dialog is dismissed, restarts the idle timer of Eco2Model.
     *
     * @param dialog The dialog being dismissed.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Pairs with stopIdleTimer in onCreateView, so the idle timer is paused exactly while an
        // overlay is visible.
        Eco2Model.restartIdleTimer();
    }

    /**
     * Inflates the overlay frame and the content layout, stops the idle timer and blurs the background.
     *
     * @param inflater           standard
     * @param container          standard
     * @param savedInstanceState standard
     * @return standard
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_overlay_dialog, container, false);
        ViewGroup contentFrame = (ViewGroup) root.findViewById(R.id.overlay_dialog_content);
        // Because attachToRoot is true, inflate returns contentFrame itself, so initialize
        // receives the frame holding the content rather than the content layout's own root.
        View contentView = inflater.inflate(contentLayout, contentFrame, true);
        // Stopped before initialize runs; onDismiss restarts it.
        Eco2Model.stopIdleTimer();
        initialize(contentView);
        // Blurring is deferred until after layout, so it does not hold up view creation.
        blurBackground(root);
        AnimUtil.fadeIn(contentView, R.anim.fadein_1000_delay_0);

        return root;
    }

    /**
     * Replaces the overlay background with a blurred screenshot of the current screen once layout
     * has completed.
     */
    private void blurBackground(final View root) {

        try {
            // take the screenshot of the whole screen only once layout has been done. A recreated
            // overlay is laid out before the screen behind it, so it waits for that screen's layout.
            final View behind = getActivity().getWindow().getDecorView();
            final View screen = behind.getWidth() == 0 ? behind : root.getRootView();
            screen.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Unregistered first so the screenshot and blur happen only once, not on every
                    // later layout pass.
                    screen.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    BlurImageView background = (BlurImageView) root.findViewById(R.id.overlay_dialog_background);
                    Bitmap screenshot = AnimUtil.takeScreenShot(getActivity(), null);
                    background.startBlurAnimation(screenshot);
                    screenshot.recycle();
                }
            });

        } catch (Exception e) {
            EcoLog.e(TAG, "Could not blur background!", e);
            // Only a failure while registering the listener reaches here; the background is then
            // set to a fixed colour.
            root.setBackgroundColor(Color.MAGENTA);
        }
    }

    /**
     * Initializes the view. For subclasses only.
     *
     * @param contentView the contentView inflated.
     */
    protected abstract void initialize(View contentView);
}
