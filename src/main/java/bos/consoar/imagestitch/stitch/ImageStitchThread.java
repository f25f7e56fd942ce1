/*
 * Builds a tall image from a sequence of frames on a worker thread. It takes the whole first
 * frame, then only a strip of the last rows of each later frame, and stacks them top to bottom.
 * Uniform borders are measured once on the first frame by comparing mirrored rows and columns, and
 * those thicknesses are trimmed from every frame. The strip size comes from the stored movie area
 * setting. The output is sized from image bounds before any pixels are copied through the shared
 * BitmapCache. The result is saved, a preview of the saved file goes to AppApplication, and the
 * Handler receives progress as what=1 messages and completion as empty message 0.
 */
package bos.consoar.imagestitch.stitch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import bos.consoar.imagestitch.AppApplication;
import bos.consoar.imagestitch.model.ImageBox;
import bos.consoar.imagestitch.support.BitmapCache;
import bos.consoar.imagestitch.support.prefs.UserDataStore;
import bos.consoar.imagestitch.support.util.BitmapUtils;
import bos.consoar.imagestitch.support.util.ColorUtils;
import bos.consoar.imagestitch.support.util.DisplayUtils;
import bos.consoar.imagestitch.support.util.ImageUtils;
import bos.consoar.imagestitch.support.util.Logger;

import java.util.List;

public class ImageStitchThread extends Thread {
    private static final String logTag = Logger.makeTag(ImageStitchThread.class);

    /**
     * Average per-pixel colour difference above which a mirrored pair of rows or columns counts as
     * different, which ends the border scan.
     */
    private static double DIFF_THRESHOLD = 0.0050;

    private UserDataStore settings;

    /* 輸入的資料 */
    private List<ImageBox> images;
    private Context context;
    private Handler handler;

    /* 解析度 */
    private int imageWidth;
    /**
     * Taken from the first frame in run before detectBlackBorders, because rowDifference and
     * columnDifference index the pixel arrays with this width and height.
     */
    private int imageHeight;

    /**
     * Border thickness trimmed from each side: top and bottom for the height, left and right for
     * the width. It is 0 when the measured border is under 5 dp.
     */
    private int blackLineHeight;
    private int blackLineWidth;
    private Bitmap firstBitmap;

    /* 合成圖片相關 */
    private Bitmap stitchedBitmap;
    private Paint paint;

    private BitmapCache bitmapCache;

    /**
     * Fraction of a frame's border-trimmed height that each later frame contributes. initialize
     * sets it to getMovieArea()/30, so e.g. 3 gives 0.1.
     */
    private double overlapRatio = 0.1;

    public ImageStitchThread(Context context, Handler handler,
                             List<ImageBox> images) {
        this.images = images;
        this.handler = handler;
        this.context = context;
        bitmapCache = BitmapCache.getInstance();
        initialize();
    }

    private void initialize() {
        settings = new UserDataStore(context.getApplicationContext());
        overlapRatio = settings.getMovieArea() / 30d;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        blackLineHeight = 0;
        blackLineWidth = 0;
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();
        long runStartTime = startTime;
        sendProgress(0);

        // 取得第一張影像進行資訊的分析
        Bitmap bitmap = loadBitmap(images.get(0).getPath());
        // imageWidth and imageHeight have to be set before detectBlackBorders, which scans the
        // first frame using these sizes.
        int sourceWidth = bitmap.getWidth();
        int sourceHeight = bitmap.getHeight();
        imageWidth = sourceWidth;
        imageHeight = sourceHeight;

        // 計算上下黑邊
        detectBlackBorders();

        // 計算圖片總高度&計算圖片最大寬度
        int maxWidth = 0;
        int totalHeight = 0;

        for(int i = 0; i < images.size(); i++){
            BitmapFactory.Options sourceOption = ImageUtils.readBounds(images.get(i).getPath());
            sourceWidth = sourceOption.outWidth;
            sourceHeight = sourceOption.outHeight;
            int tempRotation = BitmapUtils.readRotationDegree(images.get(i).getPath());

            // At 90 or 270 degrees the bounds are swapped to match the rotated bitmaps that
            // loadBitmap returns in the drawing loop.
            if(tempRotation == 90 || tempRotation == 270){
                sourceWidth = sourceOption.outHeight;
                sourceHeight = sourceOption.outWidth;
            }

            // The top and bottom borders are removed before the overlap fraction is applied.
            sourceHeight = sourceHeight - blackLineHeight - blackLineHeight;
            int tempOverlapHeight = (int) Math.ceil(sourceHeight * overlapRatio);

            // The first frame counts in full and each later one only its strip: e.g. three
            // 1920-row frames with no border and ratio 0.1 give 1920 + 192 + 192 = 2304 rows.
            if(i == 0){
                totalHeight += sourceHeight;
            } else {
                totalHeight += tempOverlapHeight;
            }

            if(sourceWidth > maxWidth){
                maxWidth = sourceWidth;
            }
        }

        // Output width is the widest frame minus the left and right borders.
        int saveImageWidth = maxWidth - blackLineWidth - blackLineWidth;
        int saveImageHeight = totalHeight;

        stitchedBitmap = Bitmap.createBitmap(saveImageWidth, saveImageHeight, Bitmap.Config.ARGB_8888);
        Logger.log(logTag, "SaveImage" + " Width " + saveImageWidth + " Height " + saveImageHeight);

        int heightPosition = 0;
        for (int i = 0; i < images.size(); i++) {
            Bitmap tempBitmap = loadBitmap(images.get(i).getPath());
            int tempHeight = tempBitmap.getHeight();
            Rect drawImageRect;

            // The first frame keeps everything inside the borders. Later frames take overlapHeight
            // rows ending just above the bottom border, rounded up with ceil as in the sizing
            // loop, so the strips add up to the height computed above.
            if(i == 0){
                drawImageRect = new Rect(blackLineWidth, blackLineHeight, tempBitmap.getWidth() - blackLineWidth, tempBitmap.getHeight() - blackLineHeight);
            } else {
                int overlapHeight = (int) Math.ceil((tempHeight - blackLineHeight - blackLineHeight) * overlapRatio);
                drawImageRect = new Rect(blackLineWidth, tempBitmap.getHeight() - overlapHeight - blackLineHeight, tempBitmap.getWidth() - blackLineWidth, tempBitmap.getHeight() - blackLineHeight);
            }

            // Strips are placed at x 0, one under another, and heightPosition is the next free
            // row: in the example above the strips start at rows 0, 1920 and 2112.
            Rect saveImageRect = new Rect(0, heightPosition, tempBitmap.getWidth() - blackLineWidth - blackLineWidth, (drawImageRect.height()) + heightPosition);
            heightPosition += drawImageRect.height();

            // getPixels uses the strip width as its stride, so colors holds exactly one strip, row
            // after row, and setPixels copies it back with the same stride.
            int[] colors = new int[drawImageRect.width() * drawImageRect.height()];
            tempBitmap.getPixels(colors, 0, drawImageRect.width(), drawImageRect.left, drawImageRect.top, drawImageRect.width(), drawImageRect.height());
            stitchedBitmap.setPixels(colors, 0, drawImageRect.width(), saveImageRect.left, saveImageRect.top, saveImageRect.width(), saveImageRect.height());
            // Drawing reports 60..90 percent: with 3 frames it sends 70, 80 and 90.
            sendProgress((int) (60 + (30.0 * (i + 1) / images.size())));
        }
        long endTime = System.currentTimeMillis();
        long drawImageTime = endTime - startTime;

        startTime = System.currentTimeMillis();
        Logger.log(logTag, "TimeCount: drawImageTime " + String.valueOf(drawImageTime));

        // 緩存圖片儲存
        ImageUtils.saveTempImage(context, stitchedBitmap);

        endTime = System.currentTimeMillis();
        long saveImageTime = endTime - startTime;

        startTime = System.currentTimeMillis();
        Logger.log(logTag, "TimeCount: saveImageTime " + String.valueOf(saveImageTime));

        // 縮圖功能
        int previewImageHeight = DisplayUtils.dpToPixels(context, 240);
        // The preview is decoded from the saved file, so saving must finish first. It is given the
        // pixel value of 240 dp and 4096.
        Bitmap previewBitmap = ImageUtils.decodeScaledWithin(ImageUtils.getTempImagePath(context), previewImageHeight, 4096);

        Logger.log(logTag, "PreviewBitmap" + " Width " + previewBitmap.getWidth() + " Height " + previewBitmap.getHeight());

        // 設置輸出影像
        AppApplication.getInstance().setBitmap(previewBitmap);

        // Recycled after the preview is set, releasing the full-size pixels before completion is
        // reported.
        stitchedBitmap.recycle();
        stitchedBitmap = null;

        sendProgress(99);

        endTime = System.currentTimeMillis();
        long processOutputImageTime = endTime - startTime;
        endTime = System.currentTimeMillis();

        Logger.log(logTag, "TimeCount: processPreviewImageTime "
                + String.valueOf(processOutputImageTime));
        long totTime = endTime - runStartTime;

        Logger.log(logTag, "TimeCount: totTime " + String.valueOf(totTime));

        System.gc();

        // Empty message 0 is sent only after the image is saved and the preview is set.
        this.handler.sendEmptyMessage(0);
    }

    /**
     * Returns the cached bitmap for a path if there is one. Otherwise it decodes the image fully,
     * rotates it by the degrees read for that path, and caches the rotated copy, so the first
     * frame decoded in run is reused here.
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
     * Each measured thickness is then adjusted: below 5 dp it becomes 0, otherwise one is
     * subtracted, which turns the index-plus-one result into the count of matching pairs. E.g. if
     * rows 0 to 39 match their mirrored rows and row 40 does not, the scan returns 41 and the
     * border becomes 40 rows.
     */
    private void detectBlackBorders() {
        firstBitmap = loadBitmap(images.get(0).getPath());
        blackLineHeight = measureBlackHeight(firstBitmap);
        blackLineWidth = measureBlackWidth(firstBitmap);
        int fiveDpInPixels = DisplayUtils.dpToPixels(context, 5);

        if(blackLineHeight < fiveDpInPixels){
            blackLineHeight = 0;
        } else {
            blackLineHeight--;
        }

        if(blackLineWidth < fiveDpInPixels){
            blackLineWidth = 0;
        } else {
            blackLineWidth--;
        }

        Logger.log(logTag, "verticalBlackLineHeight: " + blackLineHeight + " horizontalBlackLineWidth: " + blackLineWidth);
    }

    /**
     * Compares row i with row height-1-i from the outside in, up to the middle. It returns the
     * index of the first pair that differs plus one, or half the height if no pair does.
     */
    private int measureBlackHeight(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] firstColors = new int[width * height];
        bitmap.getPixels(firstColors, 0, width, 0, 0, width, height);
        int blackLineHeight = 0;
        for (int i = 0; i < height / 2; i++) {
            if (rowDifference(firstColors, firstColors, i, bitmap.getHeight() - 1 - i, 1) > DIFF_THRESHOLD) {
                blackLineHeight++;
                break;
            }
            blackLineHeight++;
        }
        return blackLineHeight;
    }

    /**
     * Same scan as measureBlackHeight, but over columns: it compares column i with column
     * width-1-i and returns the first differing index plus one, or width/2 if every pair stays
     * within the threshold.
     */
    private int measureBlackWidth(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] firstColors = new int[width * height];
        bitmap.getPixels(firstColors, 0, width, 0, 0, width, height);
        int blackLineWidth = 0;
        for (int i = 0; i < width / 2; i++) {
            if (columnDifference(firstColors, firstColors, i, bitmap.getWidth() - 1 - i, 1) > DIFF_THRESHOLD) {
                blackLineWidth++;
                break;
            }
            blackLineWidth++;
        }
        return blackLineWidth;
    }

    /**
     * Averages colorDifference over every pixelsToCheck-th pixel of row topY in the first array
     * and row bottomY in the second. Both arrays are read with imageWidth pixels per row. The
     * border scans pass the same array twice with a step of 1.
     */
    private double rowDifference(int[] firstPixels, int[] secondPixels, int topY, int bottomY, int pixelsToCheck) {
        int checkedPixels = 0;
        double diff = 0.0;
        for (int i = 0; i < imageWidth; i += pixelsToCheck) {
            diff += ColorUtils.colorDifference(firstPixels[topY * imageWidth + i], secondPixels[bottomY * imageWidth + i]);
            checkedPixels++;
        }

        return diff / checkedPixels;
    }

    /**
     * Column counterpart of rowDifference: it walks imageHeight rows and compares column leftX
     * with column rightX.
     */
    private double columnDifference(int[] firstPixels, int[] secondPixels, int leftX, int rightX, int pixelsToCheck) {
        int checkedPixels = 0;
        double diff = 0.0;
        for (int i = 0; i < imageHeight; i += pixelsToCheck) {
            diff += ColorUtils.colorDifference(firstPixels[i * imageWidth + leftX], secondPixels[i * imageWidth + rightX]);
            checkedPixels++;
        }

        return diff / checkedPixels;
    }

    /**
     * Capped at 99, so only the empty message 0 from run marks completion.
     */
    void sendProgress(int progress){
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
