/*
 * Pixelates a region of a bitmap by cutting it into square blocks and painting each block with the
 * color of its center pixel. The result is a new ARGB_8888 bitmap, and the source is only read.
 * addMosaic validates the input, clamps the block size and walks the grid of blocks; fillBlock
 * paints one block into the shared pixel array.
 */
package bos.consoar.imagestitch.support.util;

import android.graphics.Bitmap;
import android.graphics.Rect;

import bos.consoar.imagestitch.AppApplication;

/**
 * 马赛克处理工具
 *
 */
public class MosaicUtils {

    /**
     * Block size bounds in pixels, 4 dp and 32 dp at the device density, computed once when the
     * class loads.
     */
    private static final int minSize = DisplayUtils.dpToPixels(AppApplication.getInstance().getApplicationContext(), 4.0f);
    private static final int maxSize = DisplayUtils.dpToPixels(AppApplication.getInstance().getApplicationContext(), 32.0f);

    /**
     * 为Bitmap添加马赛克
     */
    public static Bitmap addMosaic(Bitmap origin, Rect rect, int size) throws OutOfMemoryError{

        // A null, empty or recycled bitmap raises a RuntimeException instead of returning.
        if (origin == null || origin.getWidth() == 0 || origin.getHeight() == 0 || origin.isRecycled()) {
            throw new RuntimeException("bad bitmap to add mosaic");
        }

        if (size < minSize){
            size = minSize;
        }

        if (size > maxSize){
            size = maxSize;
        }

        if(rect == null){
            rect = new Rect();
        }

        final int oriWidth = origin.getWidth();
        final int oriHeight = origin.getHeight();

        // A null or empty rect means the whole bitmap.
        if (rect.isEmpty()){
            rect.set(0, 0, oriWidth, oriHeight);
        }

        final int width = rect.width();
        final int height = rect.height();

        // 像素点阵
        int[] pix = new int[oriWidth * oriHeight];

        // 获得原图像的像素
        origin.getPixels(pix, 0, oriWidth, 0, 0, oriWidth, oriHeight);

        // 计算可分块的横/纵数量
        int rows = (int)Math.ceil((float)height/size);
        int cols = (int)Math.ceil((float)width/size);

        // Counts are rounded up so a partial strip at the right or bottom still gets a block; a
        // 100x50 rect with size 32 gives 4 columns and 2 rows.
        for(int r = 0; r < rows; r++){
            for(int c = 0; c < cols; c++){
                int posX = rect.left + c * size;
                int posY = rect.top + r * size;

                fillBlock(pix, posX, posY, size, oriWidth, oriHeight);
            }
        }

        Bitmap result = Bitmap.createBitmap(pix, oriWidth, oriHeight,
                Bitmap.Config.ARGB_8888);

        return result;
    }

    /**
     * 填充马赛克色块
     */
    private static void fillBlock(int[] pix, int posX, int posY, int size, int oriWidth, int oriHeight){

        int endX = posX + size;
        int endY = posY + size;

        int maxX = oriWidth -1;
        int maxY = oriHeight -1;

        // Ends are clamped to the last column and row; with width 100, posX 96 and size 8, endX
        // 104 becomes 99.
        if(endX > maxX) endX = maxX;
        if(endY > maxY) endY = maxY;

        // 以块的中央像素点颜色为块的填充色
        int cposX = posX + size/2;
        int cposY = posY + size/2;

        //防止越界
        if(cposX > maxX) cposX = maxX;
        if(cposY > maxY) cposY = maxY;

        // Every pixel in the block takes this one center color.
        int color = pix[cposY * oriWidth + cposX];

        for(int y = posY; y <= endY; y++){
            for (int x = posX; x <= endX; x++) {
                int index = y * oriWidth + x;
                pix[index] = color;
            }
        }
    }

}
