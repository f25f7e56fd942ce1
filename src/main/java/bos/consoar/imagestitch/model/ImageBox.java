/*
 * Holds one source image for stitching. Only the file path and the crop rectangle have accessors,
 * while toString reports every field, including both bitmaps, the size, the scale and the resource
 * id.
 */
package bos.consoar.imagestitch.model;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class ImageBox {
  private Bitmap originalBitmap;
  private String path;
  private int resourceId;
  private Bitmap displayBitmap;
  private int originalHeight;
  private int originalWidth;
  private float scale;
  private Rect cropRect;

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public Rect getCropRect() {
    return cropRect;
  }

  /**
   * The Rect is stored as given, with no copy, so later changes to it show through getCropRect.
   */
  public void setCropRect(Rect cropRect) {
    this.cropRect = cropRect;
  }

  @Override public String toString() {
    return "ImageBox{" + "originalBitmap=" + originalBitmap + ", displayBitmap=" + displayBitmap
        + ", path='" + path + '\'' + ", resourceId=" + resourceId + ", originalHeight="
        + originalHeight + ", originalWidth=" + originalWidth + ", scale=" + scale + ", cropRect="
        + cropRect + '}';
  }
}
