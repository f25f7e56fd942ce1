/*
 * Decodes large images at reduced size and manages the app's temporary and saved result images.
 * The decode helpers first read only the bounds, then pick a target size and let
 * calculateSampleSize choose how many source pixels collapse into one. The temp-image helpers map
 * the output quality setting to a name in the cache directory: temp.png for 0, temp.jpg for 1 and
 * temp.png for anything else. saveTempImage, getTempImagePath, deleteTempImage and saveResultImage
 * therefore agree on the file only while the setting stays the same between calls.
 */
package bos.consoar.imagestitch.support.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import bos.consoar.imagestitch.support.prefs.AppSettings;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 用于读取大图片的工具类
 */
public class ImageUtils {

    private static final String TAG = ImageUtils.class.getSimpleName();

    /**
     * 获得图片的宽高信息
     */
    public static BitmapFactory.Options readBounds(String pathName){
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile fills outWidth and outHeight and returns no
        // bitmap.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, opts);
        return opts;
    }

    /**
     * 解码采样得到Bitmap
     * @return RGB_565 type
     */
    public static Bitmap decodeSampled(String pathName, int targetWidth, int targetHeight){
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 drops alpha and uses two bytes per pixel instead of four.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inJustDecodeBounds = true;

        // 获取这个图片的宽和高，注意此处的bitmap为null
        BitmapFactory.decodeFile(pathName, options);
        // The sample size depends on the bounds just read, so this step must follow the
        // bounds-only decode and come before the real decode.
        options.inSampleSize = calculateSampleSize(options, targetWidth, targetHeight);

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(pathName, options);
    }

    /**
     * Bitmap
     * @return ARGB_8888 type
     */
    public static Bitmap decodeFull(String pathName){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(pathName, options);
    }

    public static Bitmap decodeScaledToHeight(String pathName, int height) {
        BitmapFactory.Options opts = readBounds(pathName);

        Logger.log(TAG, "ORIImage Width " + opts.outWidth + " Height " + opts.outHeight);

        Bitmap bitmap = null;
        // Only images taller than the requested height are reduced, and the width keeps the aspect
        // ratio: a 2000x3000 image asked for height 1500 gets a 1000x1500 target. An image at or
        // below that height is decoded whole as ARGB_8888.
        if(opts.outHeight > height){
            int width = (int) ((float) opts.outWidth * height / opts.outHeight);
            bitmap = decodeSampled(pathName, width, height);
        }else{
            bitmap = decodeFull(pathName);
        }

        // A file that can't be decoded gives null, which is returned as it is.
        if (bitmap != null) {
            Logger.log(TAG, "SmallImage Width " + bitmap.getWidth() + " Height " + bitmap.getHeight());
        }

        return bitmap;
    }

    public static Bitmap decodeScaledWithin(String pathName, int screenWidth, int screenHeight) {
        BitmapFactory.Options opts = readBounds(pathName);

        Logger.log(TAG, "ORIImage Width " + opts.outWidth + " Height " + opts.outHeight);

        int oriWidth = opts.outWidth;
        int oriHeight = opts.outHeight;

        // Width is capped at the screen width and never enlarged.
        int destWidth = screenWidth > oriWidth ? oriWidth : screenWidth;

        //计算缩放后的目标图片高度
        int destHeight = (int) ((float) oriHeight * destWidth / oriWidth);

        //如果目标图片高度大于手机高度则缩放比例
        if(destHeight > screenHeight) {
            // Scales both sides down so the height fits. For example, a 2000x4000 image on a
            // 1080x1920 screen first gives width 1080 and height 2160, then width
            // 1080*1920/2160=960 and height 1920.
            destWidth = (int) ((float) destWidth * screenHeight / destHeight);
            destHeight = screenHeight;
        }

        // The targets only steer an integer sample size, so the decoded bitmap can be larger than
        // destWidth by destHeight.
        Bitmap bitmap = decodeSampled(pathName, destWidth, destHeight);

        // A file that can't be decoded gives null, which is returned as it is.
        if (bitmap != null) {
            Logger.log(TAG, "SmallImage Width " + bitmap.getWidth() + " Height " + bitmap.getHeight());
        }

        return bitmap;
    }

    /**
     * 计算采样比例
     */
    private static int calculateSampleSize(BitmapFactory.Options options, int targetWidth, int targetHeight){
        // 原始图片的宽和高
        int height = options.outHeight;
        int width = options.outWidth;
        int sampleWidth = 1, sampleHeight = 1;

        // 数值越高，图片像素越低
        if (height > targetHeight || width > targetWidth) {
            // sampleWidth here holds the rounded-up height ratio and sampleHeight the width ratio,
            // and the smaller one is kept. For example, a 4000x3000 image with a 1000x500 target
            // gives ratios 6 and 4 and returns 4.
            sampleWidth = (int) Math.ceil((float) height / targetHeight);
            sampleHeight = (int) Math.ceil((float) width / targetWidth);
            // 取较小值
            sampleWidth = sampleWidth >= sampleHeight ? sampleHeight : sampleWidth;
        }
        // Returns 1 when the image already fits both targets, which decodes it at full size.
        return sampleWidth;
    }

    /** 删除临时文件*/
    public static boolean deleteTempImage(Context context) {
        File imageDir = AppStorage.getInstance().getCacheDirFile(context, "");
        File imageFile;

        AppSettings appSettings = new AppSettings(context);
        switch ((int)appSettings.getOtherOutputImageQuality()) {
            case 0:
                imageFile = new File(imageDir, "temp.png");
                break;
            case 1:
                imageFile = new File(imageDir, "temp.jpg");
                break;
            default:
                imageFile = new File(imageDir, "temp.png");
                break;
        }

        boolean result;
        // Returns false both when the file is missing and when the deletion fails.
        if (imageFile.exists() && imageFile.delete()) {
            result = true;
            Logger.log(TAG, "Delete Image Temporary Success");
        } else {
            result = false;
            Logger.log(TAG, "Delete Image Temporary Error");
        }

        return result;
    }

    /** 获得临时文件路径*/
    public static String getTempImagePath(Context context) {
        File imageDir = AppStorage.getInstance().getCacheDirFile(context, "");
        File imageFile;

        AppSettings appSettings = new AppSettings(context);
        switch ((int)appSettings.getOtherOutputImageQuality()) {
            case 0:
                imageFile = new File(imageDir, "temp.png");
                break;
            case 1:
                imageFile = new File(imageDir, "temp.jpg");
                break;
            default:
                imageFile = new File(imageDir, "temp.png");
                break;
        }

        // Only builds the path; the file may not exist yet.
        return imageFile.toString();
    }

    /** 将结果Bitmap临时保存*/
    public static String saveTempImage(Context context, Bitmap result) {
        File imageDir = AppStorage.getInstance().getCacheDirFile(context, "");
        // mkdir creates only the last level, so the cache directory's parent must already exist.
        if (!imageDir.exists()) {
            imageDir.mkdir();
        }

        File imageFile;
        AppSettings appSettings = new AppSettings(context);
        switch ((int)appSettings.getOtherOutputImageQuality()) {
            case 0:
                imageFile = new File(imageDir, "temp.png");
                // The encoding follows the same setting as the name, so the suffix matches the
                // written format.
                BitmapUtils.saveAsPng(imageFile, result);
                break;
            case 1:
                imageFile = new File(imageDir, "temp.jpg");
                BitmapUtils.saveAsJpeg(imageFile, result);
                break;
            default:
                imageFile = new File(imageDir, "temp.png");
                BitmapUtils.saveAsPng(imageFile, result);
                break;
        }

        return imageFile.toString();
    }

    /** 保存Bitmap*/
    public static String saveImageToPath(Context context, Bitmap result, String path) {
        File imageDir = AppStorage.getInstance().getCacheDirFile(context, "");
        if (!imageDir.exists()) {
            imageDir.mkdir();
        }

        // Writes PNG to the given path whatever its extension; the cache directory is prepared
        // here even though the file goes to path.
        File imageFile = new File(path);
        BitmapUtils.saveAsPng(imageFile, result);

        return imageFile.toString();
    }

    /** 保存到目标文件*/
    public static String saveResultImage(Context context, String dirPath) {
        File tempImage;
        File srcDir = AppStorage.getInstance().getCacheDirFile(context, "");

        File dstDir = new File(dirPath);
        if (!dstDir.exists()) {
            dstDir.mkdir();
        }

        File dstImage;

        int quality = (int)new AppSettings(context).getOtherOutputImageQuality();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        Date date = new Date(System.currentTimeMillis());
        // The timestamp has second resolution, so two saves into one folder within the same second
        // share a name.
        String timeStr = sdf.format(date);

        switch (quality) {
            case 0:
                tempImage = new File(srcDir, "temp.png");
                dstImage = new File(dstDir, "result-" + timeStr + ".png");
                break;
            case 1:
                tempImage = new File(srcDir, "temp.jpg");
                dstImage = new File(dstDir, "result-" + timeStr + ".jpg");
                break;
            default:
                tempImage = new File(srcDir, "temp.png");
                dstImage = new File(dstDir, "result-" + timeStr + ".png");
                break;
        }

        try {
            // Expects a temp image written by saveTempImage under the same quality setting; a copy
            // failure is printed and yields null.
            AppStorage.getInstance().copyFile(tempImage, dstImage);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        Uri uri = Uri.fromFile(dstImage);
        // Asks the media scanner to index the new file so it appears in galleries.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

        return dstImage.toString();
    }

    /** 删除文件*/
    public static boolean deleteImage(Context context, String dirPath) {
        boolean result = false;
        File imageFile = new File(dirPath);
        if (imageFile.isFile() && imageFile.exists()) {
            result = imageFile.delete();
            // The media store row whose data column equals the path is removed only after the file
            // itself was deleted.
            if (result) {
                context.getContentResolver()
                        .delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[] { dirPath });
            }
        }

        return result;
    }
}
