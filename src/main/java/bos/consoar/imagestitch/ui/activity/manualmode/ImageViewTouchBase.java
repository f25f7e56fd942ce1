/*
 * Shows one bitmap through an image matrix built from two parts. baseMatrix rotates the bitmap and
 * fits it, centered, into the view, and supportMatrix holds the user's zoom and pan on top of
 * that. getImageViewMatrix joins them into displayMatrix, and each change to either part is pushed
 * to the view with setImageMatrix. setImageState needs a laid-out view, so before layout it parks
 * itself in pendingLayoutTask, and onLayout runs it once the size is known. A bitmap that a
 * different one replaces is handed to the optional BitmapRecycler.
 */
package bos.consoar.imagestitch.ui.activity.manualmode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ImageView;

public abstract class ImageViewTouchBase extends ImageView {

	protected Matrix baseMatrix = new Matrix();
	protected Matrix supportMatrix = new Matrix();
	private final Matrix displayMatrix = new Matrix();
	private final float[] matrixValues = new float[9];
	public final RotatableBitmap imageHolder = new RotatableBitmap(null);
	float maxZoom;
	int viewWidth = -1;
	int viewHeight = -1;
	protected int imageRotation = 0;
	protected Handler handler = new Handler();
	/**
	 * Holds at most one deferred setImageState call; a second call before layout overwrites the
	 * first.
	 */
	private Runnable pendingLayoutTask = null;
	private BitmapRecycler bitmapRecycler;

	public ImageViewTouchBase(final Context context) {
		super(context);
		init();
	}

	public ImageViewTouchBase(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void setRecycler(final BitmapRecycler recycler){
		this.bitmapRecycler = recycler;
	}

	@Override
	protected void onLayout (final boolean changed, final int left, final int top, final int right, final int bottom){
		super.onLayout(changed, left, top, right, bottom);

		viewWidth = right - left;
		viewHeight = bottom - top;

		// clear the pending task before running it, it may schedule a new one
		final Runnable task = pendingLayoutTask;
		if (null != task) {
			pendingLayoutTask = null;
			task.run();
		}

		// Refits only the base matrix to the new size; supportMatrix is left alone, so zoom and
		// pan survive a relayout.
		if (imageHolder.getBitmap() != null) {
			computeBaseMatrix(imageHolder, baseMatrix);
			setImageMatrix(getImageViewMatrix());
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean result;
		// Back while zoomed in returns to scale 1 and consumes the key, instead of passing it on.
		if (keyCode == KeyEvent.KEYCODE_BACK && getScale() > 1.0f) {
			zoomToCenter(1.0f);
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void setImageBitmap(final Bitmap bitmap) {
		applyBitmap(bitmap, 0);
	}

	/**
	 * Shows the bitmap and records it with its rotation in imageHolder. The previous bitmap goes
	 * to the recycler only when it is a different object, so setting the same bitmap again does
	 * not recycle what is on screen.
	 */
	private void applyBitmap(final Bitmap bitmap, final int rotation) {
		super.setImageBitmap(bitmap);
		final Drawable d = getDrawable();
		if (d != null) {
			d.setDither(true);
		}

		final Bitmap old = imageHolder.getBitmap();
		imageHolder.setBitmap(bitmap);
		imageHolder.setRotation(rotation);

		if (old != null && old != bitmap && bitmapRecycler != null) {
			bitmapRecycler.recycle(old);
		}
	}

	public void setBitmap(final Bitmap bitmap,final boolean reset) {
		setImageState(new RotatableBitmap(bitmap), reset);
	}

	public void setImageState(final RotatableBitmap rotatable, final boolean resetSupport) {
		// Before layout getWidth is 0, which would make the fit scale 0, so the call is replayed
		// from onLayout instead.
		if (getWidth() <= 0) {
			pendingLayoutTask = new Runnable() {
				@Override
				public void run() {
					setImageState(rotatable, resetSupport);
				}
			};
			return;
		}

		if (rotatable.getBitmap() != null) {
			computeBaseMatrix(rotatable, baseMatrix);
			applyBitmap(rotatable.getBitmap(), rotatable.getRotation());
		} else {
			baseMatrix.reset();
			setImageBitmap(null);
		}

		if (resetSupport) {
			supportMatrix.reset();
		}
		setImageMatrix(getImageViewMatrix());
		// maxZoom depends on the bitmap just stored in imageHolder, so it is computed last.
		maxZoom = computeMaxZoom();
	}

	/**
	 * Centers the image in the view along the requested axes.
	 *
	 */
	public void centerImage(final boolean isHorizontal,final boolean isVertical) {
		// Maps the bitmap bounds through the full matrix to find where the image sits on screen,
		// then shifts supportMatrix. An image smaller than the view is centered, and a larger one
		// is pulled so no gap shows at an edge.
		if(imageHolder.getBitmap()!=null){
			final Matrix m = getImageViewMatrix();
			final RectF rect = new RectF(0,0,imageHolder.getBitmap().getWidth(),imageHolder.getBitmap().getHeight());
			m.mapRect(rect);

			final float height = rect.height();
			final float width = rect.width();

			float deltaX = 0, deltaY = 0;
			if (isVertical) {
				final int viewHeight = getHeight();
				//We want to center
				if (height < viewHeight) {

					// Example: an image 1000 high in a 1920 view with its top at 100 gives deltaY
					// = (1920 - 1000) / 2 - 100 = 360.
					deltaY = (viewHeight - height)/2 - rect.top;

				}else if (rect.top > 0) {
					deltaY = -rect.top;

				}else if (rect.bottom < viewHeight) {
					deltaY = getHeight() - rect.bottom;
				}
			}

			if (isHorizontal) {
				final int viewWidth = getWidth();
				//We want to center
				if (width < viewWidth) {
					deltaX = (viewWidth - width)/2 - rect.left;
				}else if (rect.left > 0) {
					deltaX = -rect.left;
				}else if (rect.right < viewWidth) {
					deltaX = viewWidth - rect.right;
				}
			}

			translateBy(deltaX, deltaY);
			setImageMatrix(getImageViewMatrix());
		}
	}

	private void init() {
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	/**
	 * Reuses the one matrixValues array for every read instead of allocating a new array per call.
	 */
	protected float getMatrixValue(final Matrix matrix, final int valueIndex) {
		matrix.getValues(matrixValues);
		return matrixValues[valueIndex];
	}

	protected float getMatrixScale(final Matrix matrix) {
		return getMatrixValue(matrix, Matrix.MSCALE_X);
	}

	/**
	 * Reports only the user zoom from supportMatrix, so 1 means the fitted base size.
	 */
	public float getScale() {
		return getMatrixScale(supportMatrix);
	}

	/**
	 * Uses the display width and height, so sizes are after rotation; buildMatrix's rotation goes
	 * in first, then scale, then centering. Scale is the smaller fit ratio, each ratio capped at
	 * 2. Example: a 540x3000 bitmap in a 1080x1920 view gives widthScale 2, heightScale 0.64 and
	 * scale 0.64, then a shift of (1080 - 345.6) / 2 = 367.2 across and 0 down.
	 */
	private void computeBaseMatrix(final RotatableBitmap rotatable, final Matrix matrix) {
		final float viewWidth = getWidth();
		final float viewHeight = getHeight();
		final float w = rotatable.getDisplayWidth();
		final float h = rotatable.getDisplayHeight();

		matrix.reset();

		final float widthScale = Math.min(viewWidth / w, 2.0f);
		final float heightScale = Math.min(viewHeight / h, 2.0f);
		final float scale = Math.min(widthScale, heightScale);

		matrix.postConcat(rotatable.buildMatrix());
		//center the rotated bitmap to the view with the correct scale
		matrix.postScale(scale, scale);
		matrix.postTranslate((viewWidth - w * scale) / 2F, (viewHeight - h * scale) / 2F);

	}

	protected Matrix getImageViewMatrix() {
		// Base first, then support, so user zoom and pan act in view coordinates on the already
		// fitted image.
		displayMatrix.set(baseMatrix);
		displayMatrix.postConcat(supportMatrix);
		return displayMatrix;
	}

	/**
	 * Allows zoom up to four times the image-to-view ratio on the larger axis, and never below 1.
	 * Example: a 2160x1920 image in a 1080x1920 view gives max(2, 1) * 4 = 8.
	 */
	protected float computeMaxZoom() {
		if (imageHolder.getBitmap() == null) {
			return 1F;
		}

		float fw = (float) imageHolder.getDisplayWidth() / viewWidth;
		float fh = (float) imageHolder.getDisplayHeight() / viewHeight;
		float max = Math.max(fw, fh) * 4;
		if (max < 1) {
			max = 1F;
		}
		return max;
	}

	/**
	 * Only the upper bound is clamped. supportMatrix is scaled by the ratio of the target to the
	 * current scale around the given point, then recentred so no gaps remain.
	 */
	protected void zoomToPoint(float scale, final float pointX, final float pointY) {
		if (scale > maxZoom) {
			scale = maxZoom;
		}
		final float oldScale = getScale();
		final float deltaScale = scale / oldScale;
		supportMatrix.postScale(deltaScale, deltaScale, pointX, pointY);
		setImageMatrix(getImageViewMatrix());
		centerImage(true, true);
	}

	/**
	 * Moves the scale linearly from its current value to the target, reposting itself on the
	 * handler each frame. Elapsed time is capped at durationMs, so the last step lands on the
	 * target, which zoomToPoint may still clamp.
	 */
	protected void zoomToAnimated(final float scale, final float centerX, final float centerY, final float durationMs) {
		final float incrementPerMs = (scale - getScale()) / durationMs;
		final float oldScale = getScale();
		final long startTime = System.currentTimeMillis();

		handler.post(new Runnable() {

			@Override
			public void run() {
				long now = System.currentTimeMillis();
				float currentMs = Math.min(durationMs, now - startTime);
				float target = oldScale + (incrementPerMs * currentMs);
				zoomToPoint(target, centerX, centerY);

				if (currentMs < durationMs) {
					handler.post(this);
				}
			}
		});
	}

	protected void zoomToCenter(final float scale) {
		zoomToPoint(scale, getWidth() / 2F, getHeight() / 2F);
	}

	/**
	 * Changes only supportMatrix; the caller must apply the matrix afterwards, as translateImage
	 * does.
	 */
	protected void translateBy(final float deltaX, final float deltaY) {
		supportMatrix.postTranslate(deltaX, deltaY);
	}

	protected void translateImage(final float deltaX, final float deltaY) {
		translateBy(deltaX, deltaY);
		setImageMatrix(getImageViewMatrix());
	}

	//manage the bitmap recycling

	public interface BitmapRecycler {
		/**
		 * Receives each bitmap that applyBitmap replaced with a different one.
		 */
		void recycle(Bitmap bitmap);
	}
}
