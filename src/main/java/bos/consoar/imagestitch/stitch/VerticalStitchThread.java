/*
 * Stacks a list of images top to bottom on a worker thread and reports to a Handler. run first
 * reads only the bounds of every image to size the output. It then decodes each image through the
 * shared BitmapCache, with rotation applied, and appends its rows below the previous one,
 * optionally dropping status bar and navigation bar rows from every image. The result is saved as
 * the temp image, a scaled preview of that file is handed to AppApplication, and the full output
 * is recycled. Progress goes out as what=1 messages, completion as empty message 0, and a caught
 * OutOfMemoryError as empty message 3.
 */
package bos.consoar.imagestitch.stitch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import bos.consoar.imagestitch.AppApplication;
import bos.consoar.imagestitch.model.ImageBox;
import bos.consoar.imagestitch.support.BitmapCache;
import bos.consoar.imagestitch.support.prefs.AppSettings;
import bos.consoar.imagestitch.support.util.BitmapUtils;
import bos.consoar.imagestitch.support.util.DisplayUtils;
import bos.consoar.imagestitch.support.util.ImageUtils;
import bos.consoar.imagestitch.support.util.Logger;

import java.util.List;

public class VerticalStitchThread extends Thread {
	private static final String logTag = Logger.makeTag(VerticalStitchThread.class);

	private AppSettings settings;

	/* 是否裁切掉上方(通知)bar */
	private boolean cutStatusBar = false;

	/* 是否裁切掉下方(導航)bar */
	private boolean cutNavigationBar = false;

	/**
	 * Master switch for this mode: the status bar and navigation bar cuts apply only when it and
	 * the matching flag above are both set.
	 */
	private boolean cutStatusAndNav = false;

	/* 輸入的資料 */
	private List<ImageBox> images;
	private Context context;
	private Handler handler;

	/* 合成圖片相關 */
	private Bitmap output;
	private Paint paint;

	private BitmapCache bitmapCache;

	// Constructor
	public VerticalStitchThread(Context context, Handler handler,
			List<ImageBox> images) {
		this.images = images;
		this.handler = handler;
		this.context = context;
		bitmapCache = BitmapCache.getInstance();
		initialize();
	}

	// 初始化
	private void initialize() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);

		// The settings are read once, in the constructor, so run uses the values from when the
		// thread was built.
		settings = new AppSettings(this.context.getApplicationContext());
		cutStatusBar = settings.isCutStatusBarEnabled();
		cutNavigationBar = settings.isCutNavigationBarEnabled();
		cutStatusAndNav = settings.isSimpleStitchCutStatusBarAndNavigationBarEnabled();
	}

	/**
	 * run [生命週期]
	 */
	@Override
	public void run() {
		try{
			long startTime = System.currentTimeMillis();
			long runStartTime = startTime;
			sendProgress(0);

			int totalSourceWidth = 0;
			int totalSourceHeight = 0;

			for(int i = 0; i < images.size(); i++){
				BitmapFactory.Options sourceOption = ImageUtils.readBounds(images.get(i).getPath());
				int tempSourceWidth = sourceOption.outWidth;
				int tempSourceHeight = sourceOption.outHeight;
				int tempRotation = BitmapUtils.readRotationDegree(images.get(i).getPath());

				// At 90 or 270 degrees the sizes are swapped, because loadBitmap returns the
				// bitmap already rotated and the output must match that shape.
				if(tempRotation == 90 || tempRotation == 270){
					tempSourceWidth = sourceOption.outHeight;
					tempSourceHeight = sourceOption.outWidth;
				}

				// Heights add up and the width is the widest image: e.g. 1080x1920 and 720x1280
				// give a 1080x3200 output before cuts.
				totalSourceHeight += tempSourceHeight;

				if(tempSourceWidth > totalSourceWidth){
					totalSourceWidth = tempSourceWidth;
				}
			}

			int cutTop = 0;
			int cutDown = 0;

			if(cutStatusBar && cutStatusAndNav)
				cutTop = DisplayUtils.getStatusBarHeight(context);

			if(cutNavigationBar && cutStatusAndNav)
				cutDown = DisplayUtils.getNavigationBarHeight(context);

			int saveImageWidth = totalSourceWidth;
			// The cuts come off every image: e.g. two 1920-row images with cutTop 60 and cutDown
			// 120 give 3840 - 120 - 240 = 3480 rows.
			int saveImageHeight = totalSourceHeight - (cutTop * images.size()) - (cutDown * images.size());

			output = Bitmap.createBitmap(saveImageWidth, saveImageHeight, Bitmap.Config.ARGB_8888);
			Logger.log(logTag, "SaveImage" + " Width " + saveImageWidth + " Height " + saveImageHeight);

			int moveDistance = 0;

			for (int i = 0; i < images.size(); i++) {
				Bitmap tempBitmap = loadBitmap(images.get(i).getPath());
				// Only the rows from cutTop to height-cutDown are copied, so each image
				// contributes its height minus both cuts.
				int[] colors = new int[tempBitmap.getWidth() * (tempBitmap.getHeight() - cutTop - cutDown)];
				tempBitmap.getPixels(colors, 0, tempBitmap.getWidth(), 0, cutTop, tempBitmap.getWidth(), tempBitmap.getHeight() - cutTop - cutDown);
				output.setPixels(colors, 0, tempBitmap.getWidth(), 0, moveDistance, tempBitmap.getWidth(), tempBitmap.getHeight() - cutTop - cutDown);
				// Advances by the kept strip height, so the next image starts right under this
				// one: in the example above the second strip starts at row 1740.
				moveDistance = (tempBitmap.getHeight() + moveDistance) - cutTop - cutDown;
				// Drawing maps to 0..90 percent: e.g. 3 images report 30, 60 and 90. Saving and
				// the preview bring it to 99.
				sendProgress((int) (90.0 * (i + 1) / images.size()));
			}
			long endTime = System.currentTimeMillis();
			long drawImageTime = endTime - startTime;

			startTime = System.currentTimeMillis();
			Logger.log(logTag, "TimeCount: drawImageTime " + String.valueOf(drawImageTime));

			// 緩存圖片儲存
			ImageUtils.saveTempImage(this.context, output);

			endTime = System.currentTimeMillis();
			long saveImageTime = endTime - startTime;

			startTime = System.currentTimeMillis();
			Logger.log(logTag, "TimeCount: saveImageTime " + String.valueOf(saveImageTime));

			// 縮圖功能
			int previewImageHeight = DisplayUtils.dpToPixels(context, 240);
			// The preview is decoded from the saved file, not scaled from output, so saving must
			// come first. It is given the pixel value of 240 dp and 4096.
			Bitmap previewBitmap = ImageUtils.decodeScaledWithin(ImageUtils.getTempImagePath(context), previewImageHeight, 4096);

			Logger.log(logTag, "PreviewBitmap" + " Width " + previewBitmap.getWidth() + " Height " + previewBitmap.getHeight());

			// 設置輸出影像
			AppApplication.getInstance().setBitmap(previewBitmap);

			// Recycled only after the preview exists, which releases the full-size pixels before
			// the completion message is sent.
			output.recycle();
			output = null;

			sendProgress(99);

			endTime = System.currentTimeMillis();
			long processOutputImageTime = endTime - startTime;
			endTime = System.currentTimeMillis();

			Logger.log(logTag, "TimeCount: processPreviewImageTime "
					+ String.valueOf(processOutputImageTime));
			long totTime = endTime - runStartTime;

			Logger.log(logTag, "TimeCount: totTime " + String.valueOf(totTime));

			System.gc();

			this.handler.sendEmptyMessage(0);
		}catch (OutOfMemoryError e){
			// Only OutOfMemoryError is caught here. The handler gets empty message 3, and the
			// partly built output is recycled if it was already allocated.
			this.handler.sendEmptyMessage(3);
			if (output != null) {
				output.recycle();
				output = null;
			}
		}
	}

	/**
	 * Returns the cached bitmap for a path if there is one. Otherwise it decodes the image fully,
	 * rotates it by the degrees read for that path, and caches the rotated copy, so later lookups
	 * skip both steps.
	 */
	private Bitmap loadBitmap(String imagePath) {
		Bitmap bitmap;
		bitmap = bitmapCache.getBitmap(imagePath);
		if (bitmap == null) {
			bitmap = ImageUtils.decodeFull(imagePath);
			int rotation = BitmapUtils.readRotationDegree(imagePath);
			if (rotation != 0) { // rotate if needed
				bitmap = BitmapUtils.rotateBitmap(bitmap, rotation);
			}
			bitmapCache.putBitmap(imagePath, bitmap);
		}
		return bitmap;
	}

	/**
	 * send the stat of run
	 */
	void sendProgress(int progress){
		// Capped at 99, so a progress message never reports 100; completion is signalled only by
		// the empty message 0 from run.
		if (progress > 99)
			progress = 99;

		Message message = new Message();
		Bundle message_bundle = new Bundle();

		message.what = 1;

		message_bundle.putInt("process", progress);
		message.setData(message_bundle);

		handler.sendMessage(message);
	}
}
