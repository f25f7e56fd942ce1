/*
 * Shows one image full screen with pinch zoom. onCreate decodes the file named by the "uri" extra
 * and turns it by the rotation read from the file. A result taller than 3840 px is shrunk to that
 * height before it goes to a TouchImageView capped at 6x zoom. onDestroy recycles both the decoded
 * and the scaled bitmap.
 */
package bos.consoar.imagestitch.ui.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;

import bos.consoar.fi.R;
import bos.consoar.imagestitch.support.util.BitmapUtils;
import bos.consoar.imagestitch.support.util.ImageUtils;
import bos.consoar.imagestitch.support.view.TouchImageView;
import bos.consoar.imagestitch.ui.base.BaseActivity;

/**
 * 图片预览
 */
public class TouchImageViewActivity extends BaseActivity {
    private TouchImageView imageView;
    /**
     * originalBitmap holds the decoded, rotated image; scaledBitmap is set only when the height
     * exceeds 3840.
     */
    private Bitmap originalBitmap, scaledBitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        this.imageView = (TouchImageView) findViewById(R.id.touchimageview);

        String uri = this.getIntent().getStringExtra("uri");

        imageView.setMaxZoom(6);
        originalBitmap = loadBitmap(uri);
        if (originalBitmap != null) {
            // Keeps the aspect ratio: a 1080×7680 image becomes 540×3840, since 1080 × 3840 / 7680
            // = 540.
            if (originalBitmap.getHeight() > 3840) {
                int height = 3840;
                int width = (int) (originalBitmap.getWidth() * (double) height / originalBitmap.getHeight());

                scaledBitmap = BitmapUtils.scaleBitmap(originalBitmap, width, height);
                imageView.setImageBitmap(scaledBitmap);
            } else {
                imageView.setImageBitmap(originalBitmap);
            }
        } else {
            // A failed decode closes the preview instead of showing an empty view.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (originalBitmap != null) {
            originalBitmap.recycle();
            originalBitmap = null;
        }
        if (scaledBitmap != null) {
            scaledBitmap.recycle();
            scaledBitmap = null;
        }

        super.onDestroy();
    }

    private Bitmap loadBitmap(String path) {
        Bitmap bitmap = ImageUtils.decodeFull(path);
        // A value of 0 keeps the decoded bitmap as it is; any other value replaces it with a
        // rotated one.
        int degrees = BitmapUtils.readRotationDegree(path);
        if (degrees != 0) {
            bitmap = BitmapUtils.rotateBitmap(bitmap, degrees);
        }
        return bitmap;
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_preview;
    }

    @Override
    protected int getTitleResource() {
        return R.string.manual_preview;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handleResult = true;
        switch (item.getItemId()) {
            // The home arrow just closes the preview and sets no result.
            case android.R.id.home:
                finish();
                break;
            default:
                handleResult = super.onOptionsItemSelected(item);
                break;
        }
        return handleResult;
    }

}
