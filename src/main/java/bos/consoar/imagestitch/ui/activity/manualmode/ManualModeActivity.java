/*
 * Lets the user arrange the images held by the application, crop each one, and stitch the crops
 * top to bottom into one bitmap. The list can be dragged to reorder and swiped left to remove
 * items. Tapping an item opens CropImageActivity with request code 1, and onActivityResult stores
 * the returned crop rect on the image with the matching path. Menu item 2 toggles between the list
 * and a zoomable preview, and item 3 saves. Both run StitchTask off the UI thread, which redraws
 * only when no preview is showing, then either shows the preview or saves and finishes with
 * RESULT_OK.
 */
package bos.consoar.imagestitch.ui.activity.manualmode;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import bos.consoar.fi.R;
import bos.consoar.imagestitch.AppApplication;
import bos.consoar.imagestitch.adapter.ManualAdapter;
import bos.consoar.imagestitch.model.ImageBox;
import bos.consoar.imagestitch.support.BitmapCache;
import bos.consoar.imagestitch.support.DividerItemDecoration;
import bos.consoar.imagestitch.support.listener.OnItemClickListener;
import bos.consoar.imagestitch.support.prefs.UserDataStore;
import bos.consoar.imagestitch.support.util.ApiLevel;
import bos.consoar.imagestitch.support.util.BitmapUtils;
import bos.consoar.imagestitch.support.util.DisplayUtils;
import bos.consoar.imagestitch.support.util.ImageUtils;
import bos.consoar.imagestitch.support.util.Logger;
import bos.consoar.imagestitch.support.view.TouchImageView;
import bos.consoar.imagestitch.ui.base.BaseActivity;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;

import java.util.List;

/**
 * 手动长截图拼接
 */
public class ManualModeActivity extends BaseActivity {

	private static final String TAG = Logger.makeTag(ManualModeActivity.class);

	private List<ImageBox> images;

	private TouchImageView previewView;

	private ManualAdapter adapter;
	private RecyclerView recyclerView;
	private RecyclerView.LayoutManager layoutManager;

	private ItemTouchHelper itemTouchHelper;

	private ProgressDialog progressDialog;

	/**
	 * True while the stitched preview replaces the list; it picks the menu title and lets
	 * StitchTask skip redrawing.
	 */
	private boolean previewing = false;
	/**
	 * Either stitchedBitmap itself or a copy scaled to at most 4096 pixels high.
	 */
	private Bitmap previewBitmap;
	/**
	 * Full-size result of the last stitch, reused when saving straight from the preview.
	 */
	private Bitmap stitchedBitmap;

	private BitmapCache bitmapCache;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		loadImages();

		setupToolbarAndViews();

		UserDataStore userDataStore = new UserDataStore(this.getApplicationContext());
		// The list stays hidden until the first-run hint has been dismissed, when
		// onShowcaseViewDidHide shows it again.
		if (userDataStore.isFirstRunManualMode()) {
			userDataStore.setFirstRunManualMode(false);
			recyclerView.setVisibility(View.INVISIBLE);
			showFirstRunHint();
		}
	}

	private void showFirstRunHint() {
		ShowcaseView showcaseView = new ShowcaseView.Builder(this, false)
				.setContentTitle(getString(R.string.first_run_hint))
				.setContentText(Html.fromHtml(getString(R.string.first_run_manualMode_hint_body)))
				.build();
		showcaseView.setButtonText(getString(R.string.ok));
		showcaseView.setOnShowcaseEventListener(new OnShowcaseEventListener() {
			@Override
			public void onShowcaseViewHide(ShowcaseView cv) {
			}

			@Override
			public void onShowcaseViewDidHide(ShowcaseView cv) {
				recyclerView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onShowcaseViewShow(ShowcaseView cv) {
			}
		});
	}

	private void loadImages() {
		if (AppApplication.getInstance().getImages() != null) {
			bitmapCache = BitmapCache.getInstance();
			images = AppApplication.getInstance().getImages();
			for (int i = 0; i < images.size(); i++) {
				BitmapFactory.Options options = BitmapUtils.readTurnedBounds(images.get(i).getPath());
				// Each crop starts as the whole image, turned as loadBitmap turns it.
				Rect rect = new Rect(0, 0, options.outWidth, options.outHeight);
				images.get(i).setCropRect(rect);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void setupToolbarAndViews() {
		final Toolbar toolbar = getToolbar();

		if (ApiLevel.isAtLeastLollipop()) {
			toolbar.setElevation(DisplayUtils.dpToPixels(getApplicationContext(), 4));
		}

		setupList();
		setupPreview();
	}

	private void setupPreview() {
		previewView = (TouchImageView) findViewById(R.id.preview_image);
		previewView.setMaxZoom(6f);
	}

	private void setupList() {
		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		layoutManager = new LinearLayoutManager(getApplicationContext());
		recyclerView.setLayoutManager(layoutManager);

		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.addItemDecoration(new DividerItemDecoration(getApplicationContext(), null));

		adapter = new ManualAdapter(getApplicationContext(), images);

		adapter.setItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// The current crop is sent so the editor starts from it. The previous image's crop
				// is added when there is one; the first image has none.
				Intent intent = new Intent(ManualModeActivity.this, CropImageActivity.class);
				intent.putExtra("uri", images.get(position).getPath());
				intent.putExtra("cropRect", images.get(position).getCropRect());
				if (position > 0) {
					intent.putExtra("preBitmapCropRect", images.get(position - 1).getCropRect());
				}
				// Request code 1 is the one onActivityResult checks.
				startActivityForResult(intent, 1);
			}
		});

		itemTouchHelper = new ItemTouchHelper(
				new ItemTouchHelper.Callback() {
					@Override
					public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
						// Dragging works in all four directions, while only a left swipe removes
						// an item.
						return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT,
								ItemTouchHelper.LEFT);

					}

					@Override
					public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
						boolean result = false;
						int fromPosition = source.getAdapterPosition();
						int toPosition = target.getAdapterPosition();
						// -1 is RecyclerView.NO_POSITION, the value for a holder whose adapter
						// position is not known.
						if (fromPosition != -1 && toPosition != -1) {
							// Removing and then inserting at toPosition moves one item and shifts
							// the ones between, matching notifyItemMoved. For example, moving 0 to
							// 2 in [A, B, C] gives [B, C, A].
							ImageBox temp = images.remove(fromPosition);
							images.add(toPosition, temp);
							// notify the adapter.
							recyclerView.getAdapter().notifyItemMoved(fromPosition, toPosition);
							result = true;
						}
						return result;
					}

					@Override
					public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
						int position = viewHolder.getAdapterPosition();
						if (position != -1) {
							// Only the list entry is dropped; the cached bitmap for that path
							// stays in bitmapCache.
							ManualModeActivity.this.images.remove(position);
							recyclerView.getAdapter().notifyItemRemoved(position);
						}
					}
				});

		itemTouchHelper.attachToRecyclerView(recyclerView);

		recyclerView.setAdapter(adapter);

	}

	@Override
	protected int getLayoutResource() {
		return R.layout.activity_manual;
	}

	@Override
	protected int getTitleResource() {
		return R.string.manual_mode;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time so the first item's title follows previewing;
		// invalidateOptionsMenu triggers this after each switch.
		menu.clear();
		if (!previewing) {
			menu.add(0, 2, 0, getString(R.string.manual_preview)).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
		} else {
			menu.add(0, 2, 0, getString(R.string.manual_exit_preview)).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		menu.add(0, 3, 0, getString(R.string.save)).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// With every image swiped away there is nothing to stitch.
		if ((item.getItemId() == 2 || item.getItemId() == 3) && images.isEmpty()) {
			Toast.makeText(this, getString(R.string.cant_found_image), Toast.LENGTH_SHORT).show();
			return true;
		}
		switch (item.getItemId()) {
			case 2:
				if (!previewing) {
					// false asks for a preview only; onPostExecute shows it when the task ends.
					new StitchTask().execute(false);
				} else {
					// Leaving preview only swaps the views back; stitchedBitmap and previewBitmap
					// are kept.
					previewing = false;
					recyclerView.setVisibility(View.VISIBLE);
					previewView.setVisibility(View.GONE);
					invalidateOptionsMenu();
				}
				break;
			case 3: // 保存
				// Saving while previewing reuses the stitched bitmap without drawing it again.
				new StitchTask().execute(true);
				break;
			case android.R.id.home:
				setResult(RESULT_CANCELED);
				finish();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == RESULT_OK) {

			// The image is found by its path. If no path matches, index stays 0 and the first
			// image takes the rect.
			String uri = data.getStringExtra("uri");
			Rect cropRect = data.getParcelableExtra("cropRect");

			int index = 0;
			for (int i = 0; i < images.size(); i++) {
				if (images.get(i).getPath().equals(uri)) {
					index = i;
					break;
				}
			}

			images.get(index).setCropRect(cropRect);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {

		// Drops listeners, adapter, views and bitmaps so the finished activity no longer
		// references them.
		if (adapter != null) {
			adapter.clearCache();
			adapter.setItemClickListener(null);
			adapter.setItemLongClickListener(null);
			adapter = null;
		}

		if (recyclerView != null) {
			recyclerView.setItemAnimator(null);
			recyclerView.setAdapter(null);
			recyclerView = null;
		}

		if (previewBitmap != null) {
			previewBitmap.recycle();
			previewBitmap = null;
		}

		if (stitchedBitmap != null) {
			stitchedBitmap.recycle();
			stitchedBitmap = null;
		}

		itemTouchHelper = null;
		layoutManager = null;

		// The dialog belongs to this activity, so it is closed if a stitch was still running.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		System.gc();
		super.onDestroy();
	}

	/**
	 * Cached by path; the cached bitmap is the one already rotated by readRotationDegree.
	 */
	private Bitmap loadBitmap(String fileName) {
		Bitmap bitmap = bitmapCache.getBitmap(fileName);
		if (bitmap == null) {
			bitmap = ImageUtils.decodeFull(fileName);
			// The rotation is applied before caching, so later calls get the turned bitmap, and
			// crop rects measured on turned bounds line up with its pixels.
			int rotation = BitmapUtils.readRotationDegree(fileName);
			if (rotation != 0) {
				bitmap = BitmapUtils.rotateBitmap(bitmap, rotation);
			}
			bitmapCache.putBitmap(fileName, bitmap);
		}
		return bitmap;
	}

	/**
	 * Takes one Boolean, true to save. The Boolean result is true only after a successful save,
	 * and false after a preview or an out-of-memory error.
	 */
	public class StitchTask extends AsyncTask<Boolean, Integer, Boolean> {
		/**
		 * Set when any step runs out of memory, so onPostExecute can tell a failure from a
		 * finished preview.
		 */
		boolean outOfMemory;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(ManualModeActivity.this);
			// With a preview already showing, the task will only save, so the saving message is
			// shown from the start.
			if (previewing) {
				progressDialog.setMessage(getString(R.string.image_saving_hint));
			} else {
				progressDialog.setMessage(getString(R.string.image_stitching_hint));
			}
			progressDialog.setCancelable(false);
			progressDialog.show();
			System.gc();
			outOfMemory = false;
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			Boolean result = false;
			try {
				final long startTime = System.currentTimeMillis();

				//mode save
				boolean saveMode = params[0];

				long currentTimeMillis;
				// 预览时不再重新进行绘制
				if (!previewing) {

					//当前裁剪区域的宽度
					int maxWidth = images.get(0).getCropRect().width();
					// The list is non-empty here because onOptionsItemSelected refuses to start
					// the task otherwise. Example: crops of 1080x800 and 720x600 give a 1080x1400
					// bitmap, with the second crop filling x 0 to 720 from y 800.
					int totHeight = 0;

					//累计总高度
					for (int i = 0; i < images.size(); i++) {
						totHeight = totHeight + images.get(i).getCropRect().height();
						// The widest crop sets the width; a narrower one leaves the rest of its band transparent.
						maxWidth = Math.max(maxWidth, images.get(i).getCropRect().width());
					}

					// The previous result is recycled before the new one is allocated, so the two
					// are not held at once.
					if (stitchedBitmap != null) {
						stitchedBitmap.recycle();
					}

					// At four bytes per pixel a 1080x1400 result needs about 6 MB. Larger stitches
					// can throw OutOfMemoryError, which is caught below.
					stitchedBitmap = Bitmap.createBitmap(maxWidth, totHeight, Bitmap.Config.ARGB_8888);

					Logger.log(TAG, "SaveImage Width " + maxWidth + " Height " + totHeight);

					int preHeight = 0;
					for (int k = 0; k < images.size(); k++) {
						// 先获取原图
						Bitmap bitmap = loadBitmap(images.get(k).getPath());

						final Rect cropRect = images.get(k).getCropRect();
						Logger.log(TAG, "k " + k + " cropRect " + cropRect);

						//目标区域
						final Rect destRect = new Rect(0, preHeight, cropRect.width(), preHeight + cropRect.height());

						preHeight = preHeight + cropRect.height();

						// Copies through an int array sized to the crop, so the crop must lie
						// inside the loaded bitmap. The stride is the crop width, so rows pack
						// without gaps.
						int[] pixels = new int[cropRect.width() * cropRect.height()];
						bitmap.getPixels(pixels, 0, cropRect.width(), cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
						stitchedBitmap.setPixels(pixels, 0, cropRect.width(), destRect.left, destRect.top, destRect.width(), destRect.height());
					}

					currentTimeMillis = System.currentTimeMillis() - startTime;
					Logger.log(TAG, "TimeCount: drawImageTime " + String.valueOf(currentTimeMillis));
					currentTimeMillis = System.currentTimeMillis();
				} else {
					// In preview no drawing happens, so the save timing counts from the task's
					// start.
					currentTimeMillis = startTime;
				}

				if (saveMode) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.setMessage(getString(R.string.image_saving_hint));
						}
					});
					// Writes the full stitched bitmap to the temp image path; the smaller preview
					// below is decoded back from that file.
					ImageUtils.saveTempImage(getApplicationContext(), stitchedBitmap);

					currentTimeMillis = System.currentTimeMillis() - currentTimeMillis;
					Logger.log(TAG, "TimeCount: saveImageTime " + String.valueOf(currentTimeMillis));
					currentTimeMillis = System.currentTimeMillis();

					// The preview is decoded within 240 dp and 4096 pixels and stored on the
					// application.
					int maxPreviewSize = DisplayUtils.dpToPixels(getApplicationContext(), 240);
					Bitmap previewImage = ImageUtils.decodeScaledWithin(ImageUtils.getTempImagePath(getApplicationContext()), maxPreviewSize, 4096);
					Logger.log(TAG, "PreviewBitmap Width " + previewImage.getWidth() + " Height " + previewImage.getHeight());
					AppApplication.getInstance().setBitmap(previewImage);

					currentTimeMillis = System.currentTimeMillis() - currentTimeMillis;
					Logger.log(TAG, "TimeCount: processPreviewImageTime " + String.valueOf(currentTimeMillis));
					currentTimeMillis = System.currentTimeMillis();
				} // 在内存中保存一份预览图
				else {
					// The previous preview is recycled unless it is the same object as the current
					// stitched bitmap, which must stay usable.
					if (previewBitmap != stitchedBitmap) {
						if (previewBitmap != null) {
							previewBitmap.recycle();
						}
					}

					//设置上限为4096px
					if (stitchedBitmap.getHeight() > 4096) {
						// Height is capped at 4096 with the width kept in proportion; for example,
						// 1080x8192 becomes 540x4096.
						previewBitmap = BitmapUtils.scaleBitmap(stitchedBitmap, (int) (stitchedBitmap.getWidth() * 4096F / stitchedBitmap.getHeight()), 4096);
					} else {
						previewBitmap = stitchedBitmap;
					}
					Logger.log(TAG, "PreviewBitmap Width " + previewBitmap.getWidth() + " Height " + previewBitmap.getHeight());

				}

				currentTimeMillis = System.currentTimeMillis() - startTime;
				Logger.log(TAG, "TimeCount: totTime " + String.valueOf(currentTimeMillis));

				// Only the save path returns true; a preview run returns false, and onPostExecute
				// then shows the preview.
				result = saveMode;
			} catch (OutOfMemoryError oom) {
				// result stays false here, and the flag makes onPostExecute show the memory hint
				// instead of a preview.
				outOfMemory = true;
			}

			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progressDialog.dismiss();
			if (!result && outOfMemory) {
				Toast.makeText(ManualModeActivity.this, getString(R.string.oom_error_hint), Toast.LENGTH_SHORT).show();
			} else {
				// A completed save closes the screen with RESULT_OK.
				if (result) {
					setResult(RESULT_OK);
					finish();
				} else { // preview mode
					previewing = true;
					// Zoom is reset before the new bitmap is set, so the zoom of an earlier
					// preview does not carry over.
					previewView.resetZoom();
					previewView.setImageBitmap(previewBitmap);
					recyclerView.setVisibility(View.GONE);
					previewView.setVisibility(View.VISIBLE);
					invalidateOptionsMenu();
				}
			}
		}
	}
}
