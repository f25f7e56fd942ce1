/*
 * Runs on its own thread to stitch a list of same-sized scrolling screenshots into one tall
 * bitmap, reporting to a Handler. It first finds header and footer rows that stay fixed between
 * the first image and every other one, then, with three or more images, extra header rows shared
 * by the later images, then for each adjacent pair the longest run where the bottom of one image
 * matches the top of the next. These heights live in instance fields and decide which rows of each
 * image are copied into the output, which is saved as the temp image and reloaded scaled as the
 * preview. Handler messages use what 1 for progress, 0 for done, 2 for inconsistent heights and 3
 * for out of memory.
 */
package bos.consoar.imagestitch.stitch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import bos.consoar.imagestitch.AppApplication;
import bos.consoar.imagestitch.model.ImageBox;
import bos.consoar.imagestitch.model.StitchParams;
import bos.consoar.imagestitch.support.BitmapCache;
import bos.consoar.imagestitch.support.prefs.AppSettings;
import bos.consoar.imagestitch.support.util.BitmapUtils;
import bos.consoar.imagestitch.support.util.ColorUtils;
import bos.consoar.imagestitch.support.util.DisplayUtils;
import bos.consoar.imagestitch.support.util.ImageUtils;
import bos.consoar.imagestitch.support.util.Logger;

import java.util.List;

public class StitchTask extends Thread {

  private final static String TAG = Logger.makeTag(StitchTask.class);
  /**
   * Static, so each constructor call replaces the thresholds seen by every StitchTask, including
   * one already running; diffThreshold bounds diffSum totals and overlapRatio bounds rowDiff
   * averages.
   */
  private static int diffThreshold = 4000;
  private static double overlapRatio = 0.05;

  private Handler handler;
  private List<ImageBox> images;
  private Context context;
  /**
   * 比较基准
   */
  private Bitmap baseBitmap;

  /**
   * Holds the second image of the pair being measured in calcHeadAndFoot and calcHeadExtra; both
   * bitmaps come from the shared cache.
   */
  private Bitmap compareBitmap;
  /**
   * 结果Bitmap
   */
  private Bitmap output;

  /**
   * Top rows cut from every image after the first, measured by calcHeadAndFoot and possibly
   * enlarged by margin.
   */
  private int headHeight;

  /**
   * Bottom rows cut from every image except the last.
   */
  private int footHeight;

  /**
   * 算法系数 0影像向上滚动 1影像向下滚动
   */
  private int mode;

  /**
   * Added to headHeight only when the measured header is taller than the status bar.
   */
  private int margin;

  /**
   * 头部高度比较模式起始位置
   */
  private int startOffset;

  private BitmapCache bitmapCache;

  private AppSettings prefs;

  private Paint paint;

  /**
   * Further header rows below headHeight that the images after the first share; measured only with
   * three or more images.
   */
  private int headHeightExtra;

  /**
   * Set to 0 by calcHeadExtra and not changed anywhere else, so it takes part in the height
   * arithmetic only as zero.
   */
  private int footHeightExtra;

  /**
   * Entry i is the overlap between images i and i+1; slots stay null until filled, which the
   * parallel progress count relies on.
   */
  private Integer[] overlaps;

  /**
   * Taken from the first image; every pixel buffer and row offset assumes all images share these
   * dimensions.
   */
  private int imageWidth;
  private int imageHeight;

  private boolean multiThread = false;
  private boolean useHeadCrop = false;
  private boolean useFootCrop = false;
  /**
   * Set by worker threads on OutOfMemoryError and checked after await, so run can rethrow on its
   * own thread.
   */
  private boolean outOfMemory;

  public StitchTask(Context context, Handler handler, List<ImageBox> images, StitchParams params) {
    this.handler = handler;
    this.context = context;
    this.images = images;
    this.startOffset = params.getStartOffset();
    this.mode = params.getMode();
    this.margin = params.getMargin();
    // Truncated to int; this and overlapRatio go into the static fields, the other settings into
    // this instance.
    diffThreshold = (int) params.getDiffThreshold();
    overlapRatio = params.getOverlapRatio();

    init();
  }

  /**
   * 初始化
   */
  private void init() {
    headHeight = 0;
    footHeight = 0;

    headHeightExtra = 0;
    footHeightExtra = 0;

    bitmapCache = BitmapCache.getInstance();
    // Preferences are read once here, so a setting changed after construction does not affect this
    // task.
    prefs = new AppSettings(context.getApplicationContext());
    multiThread = prefs.isMultithreadEnabled();
    useHeadCrop = prefs.isCutStatusBarEnabled();
    useFootCrop = prefs.isCutNavigationBarEnabled();

    paint = new Paint();
    paint.setAntiAlias(true);
    paint.setFilterBitmap(true);
    paint.setDither(true);
  }

  /**
   * 执行图片合并
   */
  @Override public void run() {
    try {
      long st = System.currentTimeMillis();
      long startTime = st;

      // Only the first image's size is used here; the variable is reused for each image while
      // composing.
      Bitmap bitmap = loadBitmap(images.get(0).getPath());
      imageWidth = bitmap.getWidth();
      imageHeight = bitmap.getHeight();
      // 0%-20%
      calcHeadAndFoot();
      // Example: with a 63px status bar, a measured header of 150 and margin 10 become 160, while
      // a header of 50 stays 50.
      if (headHeight > DisplayUtils.getStatusBarHeight(context)) {
        headHeight += margin;
      }

      headHeight = headHeight > imageHeight ? imageHeight : headHeight;
      footHeight = footHeight > imageHeight ? imageHeight : footHeight;
      // Both equal the full height when the images match row for row; dropping the footer keeps
      // head plus foot within the height, so the check below passes.
      if (headHeight == footHeight && footHeight == imageHeight) {
        footHeight = 0;
      }
      long t1 = System.currentTimeMillis() - st;
      st = System.currentTimeMillis();
      Logger.log(TAG, "TimeCount: calcHeadAndFootTime " + String.valueOf(t1));

      // A header and footer that overlap leave no rows to match, so the task reports 2 and stops.
      if (headHeight + footHeight > bitmap.getHeight()) {
        // 出了问题
        handler.sendEmptyMessage(2);
        return;
      }

      // 20%-40%
      if (images.size() > 2) {
        // Needs images 1 and 2; with two images the 20-40% range is skipped by reporting 40 at
        // once.
        calcHeadExtra();
      } else {
        // 只有两张图片，现默认没有 footExtra
        sendProgress(20 + 20);
      }

      t1 = System.currentTimeMillis() - st;
      st = System.currentTimeMillis();
      Logger.log(TAG, "TimeCount: calcHeadExtraAndFootExtraTime " + String.valueOf(t1));

      // One slot per adjacent pair, so n images give n-1 overlaps.
      overlaps = new Integer[images.size() - 1];
      // 40%-60%
      if (!multiThread) {
        Logger.log(TAG, "MultiThreadProcess Disabled");
        for (int i = 0; i <= images.size() - 2; i++) {
          // 加载第i，i+1张图片
          Bitmap bitmap1 = loadBitmap(images.get(i).getPath());
          Bitmap bitmap2 = loadBitmap(images.get(i + 1).getPath());

          // Example with five images: progress is 45 after pair 0 and 60 after pair 3.
          overlaps[i] = calcOverlap(i, bitmap1, bitmap2);
          // 进度0.4-0.6
          sendProgress((int) (20.0 * (i + 1) / (images.size() - 1) + 40));
        }
      } else {
        Logger.log(TAG, "MultiThreadProcess Enabled");
        // 多线程处理
        ParallelTask<List<ImageBox>, Integer> parallelTask =
            new ParallelTask<List<ImageBox>, Integer>(images, overlaps) {

              // Each worker walks its own index range of pairs and hands each result to
              // storeResult with its pair index.
              @Override protected void processRange(List<ImageBox> imageBoxes, int rangeStart,
                  int rangeEnd) {
                for (int i = rangeStart; i <= rangeEnd; ++i) {
                  try {
                    // 加载第i，i+1张图片
                    Bitmap bitmap = loadBitmap(images.get(i).getPath());
                    Bitmap bitmap2 = loadBitmap(images.get(i + 1).getPath());

                    int overlap = calcOverlap(i, bitmap, bitmap2);
                    // Counts the slots filled before this result is stored, so +1 includes the
                    // current pair; with workers running at once the reported value can repeat or
                    // jump.
                    int count = 0;
                    for (int j = 0; j < overlaps.length; j++) {
                      if (overlaps[j] != null) {
                        count++;
                      }
                    }
                    // 进度0.4-0.6
                    sendProgress((int) (20.0 * (count + 1) / (images.size() - 1) + 40));

                    storeResult(i, overlap);
                  } catch (OutOfMemoryError e) {
                    outOfMemory = true;
                    break;
                  }
                }
              }
            };
        outOfMemory = false;
        parallelTask.splitAndRun(Runtime.getRuntime().availableProcessors());
        try {
          parallelTask.await();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }

        // Rethrown so the outer catch reports 3 and frees output.
        if (outOfMemory) {
          throw new OutOfMemoryError();
        }
      }

      t1 = System.currentTimeMillis() - st;
      st = System.currentTimeMillis();
      Logger.log(TAG, "TimeCount: calContentOverlayOffsetTime " + String.valueOf(t1));

      long calTime = System.currentTimeMillis() - startTime;
      Logger.log(TAG, "TimeCount: calTime " + String.valueOf(calTime));

      // 60%-90%
      int totalHeight =
          bitmap.getHeight() * (images.size()) - (headHeight * (images.size() - 1)) - (footHeight * (
              images.size() - 1)) - (headHeightExtra * (images.size() - 1)) - (footHeightExtra * (
              images.size() - 1));
      // totalHeight starts as n full heights less the header and footer cuts for n-1 joins; each
      // overlap and then the bar crops are subtracted. Example: three images of 2000 rows, head
      // 200, foot 150, overlaps 300 and 400, status bar 60 give 6000-400-300-700-60 = 4540.
      for (int i = 0; i < overlaps.length; i++) {
        totalHeight -= overlaps[i];
      }

      int statusBarHeight = useHeadCrop ? DisplayUtils.getStatusBarHeight(context) : 0;
      int navigationBarHeight = useFootCrop ? DisplayUtils.getNavigationBarHeight(context) : 0;
      totalHeight = totalHeight - statusBarHeight - navigationBarHeight;
      // Rechecked with the extra heights included; 2 means the cuts exceed one image.
      if (headHeight + footHeight + headHeightExtra + footHeightExtra > bitmap.getHeight()) {
        handler.sendEmptyMessage(2);
        return;
      } else {
        Rect rect, rect2;
        // The height equals the sum of the crop rects below, so rows are written back to back with
        // no gap.
        output = Bitmap.createBitmap(bitmap.getWidth(), totalHeight, Bitmap.Config.ARGB_8888);
        Logger.log(TAG, "SaveImage Width " + bitmap.getWidth() + " Height " + totalHeight);

        int cumY = 0;
        for (int i = 0; i < images.size(); i++) {
          bitmap = loadBitmap(images.get(i).getPath());

          // Mode 0 drops each overlap from the top of the later image. With the numbers above,
          // image 0 keeps rows 60-1850 (1790), image 1 keeps 500-1850 (1350) and image 2 keeps
          // 600-2000 (1400), summing to 4540.
          if (mode == 0) {
            if (i == 0) {
              rect = new Rect(0, statusBarHeight, bitmap.getWidth(),
                  bitmap.getHeight() - footHeight - footHeightExtra);
            } else if (i == images.size() - 1) {
              rect = new Rect(0, (headHeight + headHeightExtra + overlaps[i - 1]),
                  bitmap.getWidth(), (bitmap.getHeight() - navigationBarHeight));
            } else {
              rect =
                  new Rect(0, (headHeight + headHeightExtra + overlaps[i - 1]), bitmap.getWidth(),
                      (bitmap.getHeight() - footHeight - footHeightExtra));
            }
          } else {
            // Mode 1 drops each overlap from the bottom of the earlier image instead; each join
            // loses the same number of rows, so totalHeight still matches.
            if (i == 0) {
              rect = new Rect(0, statusBarHeight, bitmap.getWidth(),
                  bitmap.getHeight() - footHeight - footHeightExtra - overlaps[i]);
            } else if (i == images.size() - 1) {
              rect = new Rect(0, headHeight + headHeightExtra, bitmap.getWidth(),
                  bitmap.getHeight() - navigationBarHeight);
            } else {
              rect = new Rect(0, headHeight + headHeightExtra, bitmap.getWidth(),
                  bitmap.getHeight() - footHeight - footHeightExtra - overlaps[i]);
            }
          }

          // A negative height means the cuts cross inside this image; the partial output is freed
          // and 2 is sent.
          if (rect.top > rect.bottom) {
            handler.sendEmptyMessage(2);
            output.recycle();
            output = null;
            return;
          }

          // destination rect in the output bitmap
          rect2 = new Rect(0, cumY, rect.width(), rect.height() + cumY);
          // update cumY
          cumY += rect.height();

          // Rows are copied unscaled, row-major with stride equal to the rect width, starting at
          // output row cumY.
          int[] pixels = new int[rect.width() * rect.height()];
          bitmap.getPixels(pixels, 0, rect.width(), rect.left, rect.top, rect.width(),
              rect.height());

          output.setPixels(pixels, 0, rect2.width(), rect2.left, rect2.top, rect2.width(),
              rect2.height());

          // 60%-90%
          sendProgress((int) (30.0 * (i + 1) / images.size() + 60));
        }

        long drawImageTime = System.currentTimeMillis() - st;
        st = System.currentTimeMillis();
        Logger.log(TAG, "TimeCount: drawImageTime " + String.valueOf(drawImageTime));

        // The full image goes to the temp file first; the preview is decoded back from that file,
        // not from output.
        ImageUtils.saveTempImage(context, output);

        long saveImageTime = System.currentTimeMillis() - st;
        st = System.currentTimeMillis();
        Logger.log(TAG, "TimeCount: saveImageTime " + String.valueOf(saveImageTime));

        // processing preview
        int size = DisplayUtils.dpToPixels(context, 240.0F);
        // Decoded from the saved file and scaled to 240dp, then handed to the application object.
        Bitmap newBmp =
            ImageUtils.decodeScaledWithin(ImageUtils.getTempImagePath(context), size,
                4096);
        Logger.log(TAG, "PreviewBitmap" + " Width " + newBmp.getWidth() + " Height " + newBmp.getHeight());
        AppApplication.getInstance().setBitmap(newBmp);

        // Freed once the preview exists; from here the full result lives only in the temp file.
        output.recycle();
        output = null;

        // sendProgress caps at 99, so 100 is never reported; message 0 marks completion.
        sendProgress(99);

        long processPreviewImageTime = System.currentTimeMillis() - st;
        st = System.currentTimeMillis();
        Logger.log(TAG,
            "TimeCount: processPreviewImageTime " + String.valueOf(processPreviewImageTime));

        long totalTime = System.currentTimeMillis() - startTime;
        Logger.log(TAG, "TimeCount: totTime " + String.valueOf(totalTime));
        System.gc();

        handler.sendEmptyMessage(0);
      }
    } catch (OutOfMemoryError e) {
      // Any OutOfMemoryError from loading, measuring or composing ends here with message 3.
      handler.sendEmptyMessage(3);
      if (output != null) {
        output.recycle();
        output = null;
      }
    }
  }

  /**
   * 计算两张图片重叠的高度
   *
   * @param bitmap 图片1
   * @param bitmap2 图片2
   * @return 重叠的高度
   */
  private int calcOverlap(int p, Bitmap bitmap, Bitmap bitmap2) {
    // Searches from the largest possible overlap downward. It returns the first length i for which
    // the last i rows above the first image's footer match, row by row, the i rows below the
    // second image's header, or 0 if no length matches.
    try {
      int baseY, comY, count;
      // With footHeightExtra fixed at 0, both branches compare the same rows.
      if (p == 0) {
        baseY = footHeight;
        comY = headHeight + headHeightExtra;
        // The overlap cannot exceed the rows between header and footer in either image.
        count = Math.min(bitmap.getHeight() - headHeight - footHeight,
            bitmap2.getHeight() - headHeight - footHeight - headHeightExtra);
      } else {
        baseY = footHeight + footHeightExtra;
        comY = headHeight + headHeightExtra;
        count = Math.min(bitmap.getHeight() - headHeight - footHeight,
            bitmap2.getHeight() - headHeight - footHeight - headHeightExtra - footHeightExtra);
      }

      int step;
      int width = this.imageWidth;
      int height = this.imageHeight;
      // Whole images are copied into two int arrays; at 1080x2400 that is 2,592,000 ints each,
      // which is where OutOfMemoryError is most likely.
      int[] pixels = new int[width * height];
      int[] comparePixels = new int[width * height];
      bitmap.getPixels(pixels, 0, this.imageWidth, 0, 0, this.imageWidth, this.imageHeight);
      bitmap2.getPixels(comparePixels, 0, this.imageWidth, 0, 0, this.imageWidth, this.imageHeight);

      if (diffThreshold > 0) {
        final double thresholdBase = 4000.0;
        final double ratioBase = 0.15;
        final double ratioStep = 0.05;
        final double thresholdStep = 2000.0;
        // Step grows with width and shrinks with threshold: threshold 4000 gives ratio 0.15 and
        // 4000 / 0.15 / 765 ≈ 34.9, so width 1080 samples every 30th column. The step is clamped
        // to 10..40; a threshold of 0 or less compares every column.
        double ratio = ratioBase + (diffThreshold - thresholdBase) / thresholdStep * ratioStep;
        int sampleStep = (int) (imageWidth / (diffThreshold / ratio / 765.0));
        Logger.log(TAG, "calcContentOverlayOffsetFast Step " + sampleStep);
        if (sampleStep < 10) {
          sampleStep = 10;
        } else if (sampleStep > 40) {
          sampleStep = 40;
        }

        step = sampleStep;
      } else {
        step = 1;
      }


      // Up to about count*count/2 row comparisons in the worst case, cut short by diffSum's early
      // exit.
      for (int i = count; i > 0; i--) {
        int sumDiff = 0;
        // sY starts the last i rows above the first image's footer; eY starts just below the
        // second image's header.
        int sY = bitmap.getHeight() - baseY - i;
        int eY = comY;
        // Stops at the first row whose sum exceeds diffThreshold; sumDiff then holds that row's
        // value, so the check below rejects this i.
        for (int j = 0; j < i; j++) {
          sumDiff = diffSum(pixels, comparePixels, sY + j, eY + j, step);
          if (sumDiff > diffThreshold) {
            break;
          }
        }
        // Example: with count 900, if every length from 900 down to 421 fails on some row and all
        // 420 rows pass at 420, the result is 420.
        if (sumDiff <= diffThreshold) {
          return i;
        }
      }

      // Reached when even a single row fails, so the next image is appended whole below its
      // header.
      return 0;
    } catch (OutOfMemoryError e) {
      e.printStackTrace();
      throw e;
    }
  }

  /**
   * Counts matching rows upward from the last row and stops at the first row whose average colour
   * difference exceeds overlapRatio.
   */
  private int calcFootOverlap(Bitmap bitmap, Bitmap bitmap2) {
    try {
      int width = this.imageWidth;
      int height = this.imageHeight;
      int i = this.imageHeight - 1;
      int[] pixels = new int[width * height];
      int[] comparePixels = new int[width * height];

      bitmap.getPixels(pixels, 0, this.imageWidth, 0, 0, this.imageWidth, this.imageHeight);
      bitmap2.getPixels(comparePixels, 0, this.imageWidth, 0, 0, this.imageWidth, this.imageHeight);

      int result = 0;
      for (; i >= 0; i--) {
        if (rowDiff(pixels, comparePixels, i, i, 1) > overlapRatio) {
          break;
        }
        result++;
      }

      return result;
    } catch (OutOfMemoryError e) {
      e.printStackTrace();
      throw e;
    }
  }

  /**
   * Applies the same row test from startOffset downward, and rows above startOffset count without
   * any comparison. Example: with startOffset 0, rows 0-119 matching and row 120 differing, the
   * result is 120.
   */
  private int calcHeadOverlap(Bitmap bitmap, Bitmap bitmap2) {
    try {
      int width = this.imageWidth;
      int height = this.imageHeight;
      int i = startOffset;
      int result = startOffset;
      int[] pixels = new int[width * height];
      int[] comparePixels = new int[width * height];

      bitmap.getPixels(pixels, 0, this.imageWidth, 0, 0, this.imageWidth, this.imageHeight);
      bitmap2.getPixels(comparePixels, 0, this.imageWidth, 0, 0, this.imageWidth, this.imageHeight);

      for (; i < imageHeight; i++) {
        if (rowDiff(pixels, comparePixels, i, i, 1) > overlapRatio) {
          break;
        }
        result++;
      }

      return result;
    } catch (OutOfMemoryError e) {
      e.printStackTrace();
      throw e;
    }
  }

  /**
   * Counts rows below headHeight whose diffSum, sampling every second column, stays within
   * diffThreshold.
   */
  private int calcHeadExtraOverlap(Bitmap bitmap, Bitmap bitmap2) {
    try {
      int width = this.imageWidth;
      int height = this.imageHeight;
      int i = headHeight;
      int[] pixels = new int[width * height];
      int[] comparePixels = new int[width * height];
      int result = 0;

      bitmap.getPixels(pixels, 0, this.imageWidth, 0, 0, this.imageWidth, this.imageHeight);
      bitmap2.getPixels(comparePixels, 0, this.imageWidth, 0, 0, this.imageWidth, this.imageHeight);

      // i always equals headHeight + result, so the loop ends once headHeight + 2*result reaches
      // imageHeight - footHeight; with 2000, 200 and 100 the result is at most 850.
      while (i < imageHeight - footHeight - result) {
        if (diffSum(pixels, comparePixels, i, i, 2) > diffThreshold) {
          break;
        }
        result++;
        i++;
      }

      return result;
    } catch (OutOfMemoryError e) {
      e.printStackTrace();
      throw e;
    }
  }

  /**
   * 计算抬头高度
   */
  private void calcHeadAndFoot() {
    // 加载第一张，第二张图片
    baseBitmap = loadBitmap(images.get(0).getPath());
    // Compares image 0 with every later image and keeps the smallest header and footer, so only
    // rows fixed across the whole set are cut; needs at least two images. The loop's first pass
    // repeats pair 0,1, which leaves the minimum unchanged.
    compareBitmap = loadBitmap(images.get(1).getPath());
    // 计算头部高度
    headHeight = calcHeadOverlap(baseBitmap, compareBitmap);
    // 计算注脚高度
    footHeight = calcFootOverlap(baseBitmap, compareBitmap);

    // 比较其他图片
    for (int i = 0; i <= images.size() - 2; i++) {
      // 加载第i+1张图片
      compareBitmap = loadBitmap(images.get(i + 1).getPath());
      // 计算头部高度
      int _headHeight = calcHeadOverlap(baseBitmap, compareBitmap);
      // 计算注脚高度
      int _footHeight = calcFootOverlap(baseBitmap, compareBitmap);
      if (headHeight > _headHeight) {
        headHeight = _headHeight;
      }
      if (footHeight > _footHeight) {
        footHeight = _footHeight;
      }

      // 进度0-0.2
      sendProgress((int) (20.0 * (i + 1) / (images.size() - 1)));
    }

    // Heights of 5dp or less are set to 0 as noise.
    int sH = DisplayUtils.dpToPixels(context, 5.0F);
    if (headHeight <= sH) {
      headHeight = 0;
    }
    if (footHeight <= sH) {
      footHeight = 0;
    }

    Logger.log(TAG, "headHeight: " + headHeight + " footHeight: " + footHeight);
  }

  /**
   * 扩大Head刀页范围
   */
  private void calcHeadExtra() {
    // 加载第二张，第三张图片
    baseBitmap = loadBitmap(images.get(1).getPath());
    // Uses image 1 as the base against images 2 onward and keeps the minimum. Image 0 keeps its
    // rows from the status-bar crop down in any case, so this cut applies only to later images.
    compareBitmap = loadBitmap(images.get(2).getPath());
    // 计算头部高度
    headHeightExtra = calcHeadExtraOverlap(baseBitmap, compareBitmap);

    // 比较其他图片
    for (int i = 1; i <= images.size() - 2; i++) {
      // 加载第i+1张图片
      compareBitmap = loadBitmap(images.get(i + 1).getPath());
      // 计算头部高度
      int _headHeight = calcHeadExtraOverlap(baseBitmap, compareBitmap);
      if (headHeightExtra > _headHeight) {
        headHeightExtra = _headHeight;
      }

      // 进度0.2-0.4
      sendProgress((int) (20.0 * (i + 1) / (images.size() - 1)) + 20);
    }
    // Same 5dp cutoff as in calcHeadAndFoot.
    int sH = DisplayUtils.dpToPixels(context, 5.0F);
    if (headHeightExtra <= sH) {
      headHeightExtra = 0;
    }
    footHeightExtra = 0;

    Logger.log(TAG, "headHeightExtra: " + headHeightExtra + " footHeightExtra: " + footHeightExtra);
  }

  /**
   * 比较两行像素颜色
   */
  private double rowDiff(int[] p1, int[] p2, int r1, int r2, int step) {
    // Mean of ColorUtils.colorDifference over the sampled columns; callers compare it with
    // overlapRatio, not diffThreshold.
    double result = 0;
    int k = 0;
    for (int x = 0; x < this.imageWidth; x += step) {
      result += ColorUtils.colorDifference(p1[this.imageWidth * r1 + x], p2[this.imageWidth * r2 + x]);
      k++;
    }
    return result / k;
  }

  /**
   * 比较两行像素颜色
   */
  private int diffSum(int[] p1, int[] p2, int r1, int r2, int step) {
    // Stops once the sum passes diffThreshold, so any returned value above it means only "over
    // threshold", not the true total.
    int sumDiff = 0;
    for (int x = 0; x < this.imageWidth; x += step) {
      sumDiff = sumDiff + ColorUtils.colorDiffInt(p1[this.imageWidth * r1 + x], p2[this.imageWidth * r2 + x]);
      if (sumDiff > diffThreshold) {
        break;
      }
    }
    return sumDiff;
  }

  private Bitmap loadBitmap(String path) {
    // Each path is decoded and rotated once, then served from BitmapCache, so later calls reuse
    // the rotated bitmap.
    Bitmap bitmap = bitmapCache.getBitmap(path);
    if (bitmap == null) {
      bitmap = ImageUtils.decodeFull(path);
      int orientation = BitmapUtils.readRotationDegree(path);
      if (orientation != 0) bitmap = BitmapUtils.rotateBitmap(bitmap, orientation);
      bitmapCache.putBitmap(path, bitmap);
    }
    return bitmap;
  }

  void sendProgress(int progress) {
    // Clamped to 99 so progress never reaches 100 before message 0.
    int p = progress > 99 ? 99 : progress;
    Message msg = new Message();
    Bundle bundle = new Bundle();
    // Progress travels under the key "process" in the message data.
    msg.what = 1;
    bundle.putInt("process", p);
    msg.setData(bundle);
    handler.sendMessage(msg);
  }
}
