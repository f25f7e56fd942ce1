/*
 * Locates and manages the app's storage. A lazily created single instance holds the ImageStitch
 * cache path, and helpers pick a cache directory, name an external folder, copy a file and delete
 * a file. Other code reaches it through getInstance, so the first call needs the AppApplication
 * instance to be ready.
 */
package bos.consoar.imagestitch.support.util;

import android.content.Context;
import android.os.Environment;

import bos.consoar.imagestitch.AppApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 存储相关功能
 */
public class AppStorage {
    private static final String TAG = Logger.makeTag(AppStorage.class);

    private static AppStorage instance;

    /**
     * Absolute path of the ImageStitch folder inside the chosen cache directory; commonPath is its
     * Common subfolder with a trailing slash.
     */
    private String imageStitchPath;

    private String commonPath;

    private AppStorage() {
        this.imageStitchPath = getCacheDirFile(AppApplication.getInstance().getApplicationContext(), "ImageStitch").getAbsolutePath();

        this.commonPath = this.imageStitchPath + "/Common/";
    }

    public static AppStorage getInstance() {
        if (instance == null) {
            instance = new AppStorage();
        }
        return instance;
    }

    /**
     * 获取缓存文件路径
     *
     * @param context context
     * @param child   The child path
     * @return dir
     */
    public File getCacheDirFile(Context context, String child) {
        String cachePath;

        // Uses the external cache when external storage is mounted or built in, and the internal
        // cache otherwise; the returned directory is not created here.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            cachePath = context.getExternalCacheDir().getPath();
        } else {
            cachePath = context.getCacheDir().getPath();
        }

        // An empty child yields the cache directory path followed by a separator.
        return new File(cachePath + File.separator + child);
    }

    /**
     * 获得app外部文件路径
     *
     * @param context context
     * @return dir
     */
    public File getExternalDir(Context context) {
        File dir = new File(Environment.getExternalStorageDirectory().getPath(), "ImageStitch");
        return dir;
    }

    public void copyFile(File src, File dst) throws IOException {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;

        try {
            bis = new BufferedInputStream(new FileInputStream(src));
            bos = new BufferedOutputStream(new FileOutputStream(dst));

            // Copies in 5 KB chunks; read returns -1 at the end of input, which ends the loop.
            byte[] data = new byte[5 * 1024];
            int retcode = 0;
            while (true) {
                retcode = bis.read(data);
                if (retcode != -1) {
                    bos.write(data, 0, retcode);
                } else {
                    break;
                }
            }
            bos.flush();
        } finally {
            // Both streams are closed even when a read or write fails; if opening the source
            // fails, the destination is never opened or created.
            if (bis != null) {
                bis.close();
            }
            if (bos != null) {
                bos.close();
            }
        }
    }

    public boolean deleteFile(File imageFile){
        boolean flag = false;
        // Directories and missing paths return false without any delete attempt.
        if (imageFile.isFile() && imageFile.exists()) {
            flag = imageFile.delete();
        }
        return flag;
    }
}
