/*
 * A square view that shows a downscaled copy of a bitmap, with its background colour made
 * transparent, and animates a blur over it through the blurryness property. startBlurAnimation
 * shrinks the input, builds original and workingCopy, prepares the RenderScript helper and
 * animates blurryness from 0 to 1. Each change invalidates the view, and onDraw re-blurs
 * workingCopy from original and stretches it back to the input size over a fading-in background
 * fill. removeBlur animates back to 0 and drops original at once, and drops workingCopy when that
 * animation ends. onDraw takes the RenderScript path when hasRenderscriptSupport is true,
 * otherwise a path that layers shrunken copies with random offsets.
 */
package com.obronex.shared.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.obronex.shared.R;

import java.util.Random;

public class BlurImageView extends View {
	
	private static final String TAG = "BlurImageView";

	/**
	 * Downscaled source with its background made transparent; it is non-null exactly while
	 * blurred, and both draw paths only update workingCopy while it is set.
	 */
	private Bitmap original;
	/**
	 * Mutable ARGB_8888 bitmap that is actually drawn; each blur result is written into it.
	 */
	private Bitmap workingCopy;

	/**
	 * Set in makeBackgroundTransparent; used both to pick the pixels made transparent and as the
	 * RGB of the background fill.
	 */
	private int backgroundColor;
	private Paint paint;
	private ObjectAnimator anim;
	/**
	 * ObjectAnimator finds getBlurryness and setBlurryness through the property name "blurryness",
	 * so renaming them breaks the animation even though nothing calls them directly.
	 */
	private float blurryness = 0;

	/**
	 * Size of the bitmap handed in; drawing stretches the smaller workingCopy back to this size.
	 */
	private int inputWidth;
	private int inputHeight;
	
	/**
	 * Built on the first blur and rebuilt only when the source size changes.
	 */
	private BlurHelperApi17 blurHelperApi17 = null;

	/**
	 * 0 - image unchanged, no blur 1 - maximum blur applied to image, or image
	 * not displayed at all, only solid color
	 */
	@SuppressWarnings("unused")
	public float getBlurryness() {
		return blurryness;
	}

	@SuppressWarnings("unused")
	public void setBlurryness(float blurryness) {
		// Each animation frame invalidates the view, and the redraw computes the blur for the new
		// value.
		this.blurryness = blurryness;
		invalidate();
	}

	/**
	 * How many iterations of updateWorkingCopyLegacy() finished
	 */
	private int iterationsCompleted;

	public BlurImageView(Context context) {
		super(context);
	}

	public BlurImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BlurImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Note:
		// We don't want final mask bitmap being too big; blurring and scaling
		// is devil slow

		int displayWidth = getResources().getDisplayMetrics().widthPixels;

		// Image width will be 80% of screen width
		displayWidth = (displayWidth * 8 / 10) & 0xfff8;

		// The parent's specs are ignored. For example, a 1366 px wide screen gives 1366*8/10 =
		// 1092, and masking off the low three bits gives 1088, a multiple of 8.
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(displayWidth,
				MeasureSpec.EXACTLY);

		// The width spec is used for both dimensions, so the view is always square.
		setMeasuredDimension(widthMeasureSpec, widthMeasureSpec);
	}

	/**
	 * Must run before anything is drawn, because onDraw returns early while workingCopy is null.
	 */
	public void startBlurAnimation(Bitmap exactPopupSizeBitmap) {
		// Important when doing a scaled view, otherwise final blurred bitmap
		// will be zoomed
		this.inputWidth = exactPopupSizeBitmap.getWidth();
		this.inputHeight = exactPopupSizeBitmap.getHeight();

		// Scale down to somewhere around <2:1>+ of display density.
		// The more we scale down the faster the blur gets.

		float dens = getResources().getDisplayMetrics().density * 2;
		int w = inputWidth;
		int h = inputHeight;

		// Halves the size while the factor stays below twice the density. At density 2 the limit
		// is 4, so factors 1 and 2 halve and 4 stops, giving a quarter size, e.g. 864 to 432 to
		// 216. The & 0xfffc mask rounds each size down to a multiple of 4.
		for (float scaleFactor = 1; scaleFactor < dens; scaleFactor *= 2) {
			w /= 2;
			h /= 2;
			// Note: the code below needs 4-aligned values of w, h, otherwise ArrayIndexOutOfBoundsException.
			exactPopupSizeBitmap = Bitmap.createScaledBitmap(exactPopupSizeBitmap, w & 0xfffc, h & 0xfffc, true);
		}

		original = makeBackgroundTransparent(exactPopupSizeBitmap);

		paint = new Paint();
		paint.setFilterBitmap(true);
		paint.setAntiAlias(false);
		// SRC_ATOP draws the source only where the destination already has coverage; in the legacy
		// path this keeps the layered copies off pixels of workingCopy that were made transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
		workingCopy = original.copy(Bitmap.Config.ARGB_8888, true);
		iterationsCompleted = 0;
		// A fixed seed makes the random offsets of the legacy path repeat identically on every
		// blur.
		rand = new Random(1);
		// For example, a width of 216 gives 21. The legacy path needs a width of at least 20
		// pixels, because Random.nextInt rejects a bound of zero.
		randMax = original.getWidth() / 20;
		
		if (hasRenderscriptSupport()) {
			// The helper's allocations are sized from the source it is built with, so it is built
			// again for a source of another size, e.g. after a rotation.
			if (blurHelperApi17 == null || blurHelperApi17.input.getType().getX() != original.getWidth()
					|| blurHelperApi17.input.getType().getY() != original.getHeight()) {
				blurHelperApi17 = new BlurHelperApi17();
			}
			// Loads this blur's pixels into the helper's input allocation, whose size the check
			// above has matched to original.
			blurHelperApi17.setSource(original);
		}
		

		// The previous animator is cancelled so two animators do not drive blurryness at once.
		if (anim != null) {
			anim.cancel();
		}
		// Animates from 0 to 1 over 700 ms, decelerating, so the blur grows fast and then settles.
		anim = ObjectAnimator.ofFloat(this, "blurryness", 0.0f, 1.0f);
		anim.setDuration(700);
		anim.setInterpolator(new DecelerateInterpolator(1.5f));
		anim.start();
	}

	/**
	 * Turns false as soon as removeBlur starts, even while the fade-out is still drawing.
	 */
	public boolean isBlurred() {
		return original != null;
	}

	public void removeBlur() {
		if (isBlurred()) {
			// Animates the blur parameter back to zero and drops the working
			// copy once the animation has ended, unless a new blur has started.

			if (anim != null) {
				anim.cancel();
			}
			// Starts from the current value, so removing the blur halfway through fading in fades
			// out from that point over 250 ms.
			anim = ObjectAnimator.ofFloat(this, "blurryness", blurryness, 0.0f);
			anim.setDuration(250);
			anim.setInterpolator(new DecelerateInterpolator(2f / 3));
			anim.start();

			anim.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// If startBlurAnimation ran during the fade-out, original is set again and the
					// new working copy is kept.
					if (!isBlurred()) {
						workingCopy = null;
					}
				}
			});

			// With original null, neither draw path updates workingCopy, so the fade-out redraws
			// the last blurred frame.
			original = null;
		}
	}

	/**
	 * Only pixels exactly equal to the background colour, alpha included, become transparent.
	 * Pixels are processed one row at a time through a single row buffer.
	 */
	private Bitmap makeBackgroundTransparent(Bitmap bitmap) {
		Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);

		backgroundColor = getResources().getColor(R.color.background_color);

		int width = copy.getWidth();
		int[] pixels = new int[width];

		for (int y = 0; y < copy.getHeight(); y++) {
			copy.getPixels(pixels, 0, width, 0, y, width, 1);
			for (int x = 0; x < width; x++) {
				if (pixels[x] == backgroundColor) {
					pixels[x] = Color.TRANSPARENT;
				}
			}
			copy.setPixels(pixels, 0, width, 0, y, width, 1);
		}
		return copy;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn before the first startBlurAnimation or after a fade-out has finished.
		if (workingCopy == null) {
			return;
		}

		if (hasRenderscriptSupport()) {
			onDraw17(canvas);
		} else {
			onDrawLegacy(canvas);
		}
	}

	private void onDrawLegacy(Canvas canvas) {
		if (original != null) {
			updateWorkingCopyLegacy();
		}

		int backgroundAlpha = 255;
		// For example, blurryness 0.3 gives 153; the fill reaches full opacity at 0.5 and stays
		// there.
		int backAlpha = (int) (blurryness * backgroundAlpha * 2);
		if (backAlpha > backgroundAlpha) {
			backAlpha = backgroundAlpha;
		}
		// The alpha goes in the top byte and the background's RGB in the lower 24 bits.
		canvas.drawColor((backAlpha << 24) | (backgroundColor & 0xffffff));

		final int faded = 204;// = 80%
		int blendAlpha;
		// While blurring, the alpha falls from 204 at blurryness 0 to 40 at 1. After removal it
		// runs from 40 down to 0 as blurryness drops.
		if (original != null)
			blendAlpha = (int) (faded * (1 - blurryness * 0.8f));
		else
			blendAlpha = (int) (faded * 0.2 * blurryness);

		paint.setAlpha(blendAlpha);

		Rect src = new Rect(0, 0, workingCopy.getWidth(), workingCopy.getHeight());
		// The destination is the original input size, so the downscaled copy is stretched back to
		// full size.
		Rect dst = new Rect(0, 0, inputWidth, inputHeight);
		canvas.drawBitmap(workingCopy, src, dst, paint);
	}

	private void onDraw17(Canvas canvas) {
		if (original != null) {
			blurHelperApi17.updateWorkingCopyFromApi17();
		}

		int backgroundAlpha = 255;
		int backAlpha = (int) (blurryness * backgroundAlpha * 2);
		if (backAlpha > backgroundAlpha) {
			backAlpha = backgroundAlpha;
		}
		canvas.drawColor((backAlpha << 24) | (backgroundColor & 0xffffff));

		Rect src = new Rect(0, 0, workingCopy.getWidth(), workingCopy.getHeight());
		Rect dst = new Rect(0, 0, inputWidth, inputHeight);
		canvas.drawBitmap(workingCopy, src, dst, paint);
	}

	/**
	 * Holds the RenderScript objects for a blur of a fixed size. Its field initializers read
	 * original, so it must be created after original is assigned, as startBlurAnimation does.
	 * Input and output share one allocation type, so the output can be copied into workingCopy,
	 * which has the same size.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private class BlurHelperApi17 {
		private final RenderScript rs = RenderScript.create(getContext());
		private final Allocation input = Allocation.createFromBitmap(rs, original, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
		private final Allocation output = Allocation.createTyped(rs, input.getType());
		/**
		 * U8_4 means four 8-bit channels, matching the ARGB_8888 bitmaps.
		 */
		private final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

		public void setSource(Bitmap bitmap) {
			input.copyFrom(bitmap);
		}

		private float latestBlurRadius = 0.0f;

		// Re-blurs only when the requested radius changed noticeably
		private void updateWorkingCopyFromApi17() {
			// The radius runs from 0 to 8 as blurryness goes from 0 to 1; for example, 0.5 asks
			// for 4.0.
			float requestedBlurRadius = BlurImageView.this.blurryness * 8;

			float radiusDiff = Math.abs(requestedBlurRadius - latestBlurRadius);
			// A zero radius is never sent to the script. Changes of 0.2 or less are skipped, so
			// going from 3.9 to 4.0 keeps the old image.
			if (requestedBlurRadius > 0.0f && radiusDiff > 0.2f) {
				latestBlurRadius = requestedBlurRadius;

				script.setRadius(requestedBlurRadius);
				script.setInput(input);
				script.forEach(output);

				// Overwrites workingCopy entirely, so each blur starts from the unblurred input
				// and not from the previous result.
				output.copyTo(workingCopy);
			}
		}
	}

	// /////////////////////////////// .. LEGACY DRAW SUPPORT .. //////////////////////////////////

	private Random rand;
	private int randMax;

	/**
	 * iterationsCompleted persists across frames, so each call only adds the layers still missing
	 * up to endAt, and the layers build up in workingCopy.
	 */
	protected void updateWorkingCopyLegacy() {
		final long start = SystemClock.uptimeMillis();

		Canvas canvas = new Canvas(workingCopy);

		final float controlRange = 50; // backoff & number of iterations

		// For example, blurryness 0 targets 5 layers and blurryness 1 targets 55.
		int endAt = (int) (blurryness * controlRange) + 5;

		boolean dirty = false;

		while (iterationsCompleted < endAt) {
			iterationsCompleted++;

			// The copies shrink slowly as layers build up; for example, layer 1 uses 0.298 of the
			// size and layer 50 uses 0.2.
			float scale = 0.3f - iterationsCompleted * 0.1f / controlRange;

			int w = (int) (original.getWidth() * scale);
			int h = (int) (original.getHeight() * scale);

			Bitmap scaled = Bitmap.createScaledBitmap(original, w, h, true);

			Rect src = new Rect(0, 0, scaled.getWidth(), scaled.getHeight());

			// Blend in the scaled bitmap
			float x = iterationsCompleted / controlRange;
			// For example, layer 10 gives x = 0.2, opacity 0.83 and alpha 78, so later layers
			// blend in more faintly.
			double opacity = 1 - x * .85;
			paint.setAlpha((int) (95 * opacity));

			// This floor is applied after the alpha is set, so it only keeps the position jitter
			// from shrinking toward zero.
			if (x < 0.1f) {
				x = 0.1f;
			}

			// Each edge of the target is moved by its own random amount, so every layer lands
			// slightly shifted or resized.
			Rect dst = new Rect(nextScaledRand(x), nextScaledRand(x), workingCopy.getWidth() - nextScaledRand(x), workingCopy.getHeight()
					- nextScaledRand(x));

			Log.d(TAG, "blurryness=" + blurryness + ", iterationsCompleted=" + iterationsCompleted + ", ratio=" + x + ", src=" + src
					+ ", dst=" + dst);

			canvas.drawBitmap(scaled, src, dst, paint);
			dirty = true;
		}

		if (dirty) {
			Log.d(TAG, "updateWorkingCopyLegacy took=" + (SystemClock.uptimeMillis() - start));
		}
	}

	/**
	 * The raw value spans -randMax/2 to randMax-1-randMax/2 before scaling. With randMax 10 and
	 * ratio 0.2 it spans -5 to 4, and truncating toward zero gives -1 to 0.
	 */
	private int nextScaledRand(float scaleRatio) {
		return (int) (scaleRatio * (rand.nextInt(randMax) - randMax/2));
	}

	/**
	 * Returns true in every case, so onDraw always uses onDraw17 and startBlurAnimation always
	 * builds the helper.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private boolean hasRenderscriptSupport() {
		return true;
	}
}
