package bos.consoar.imagestitch.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import bos.consoar.fi.R;
import bos.consoar.imagestitch.AppApplication;
import bos.consoar.imagestitch.model.ImageBox;
import bos.consoar.imagestitch.support.prefs.AppSettings;
import bos.consoar.imagestitch.support.util.ImageUtils;
import bos.consoar.imagestitch.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the stitched preview from AppApplication. The full result is the temp image: a tap opens
 * it zoomable, doodle edits it, save copies it to the output folder.
 */
public class ResultActivity extends BaseActivity {
    private ImageView imageView;
    private boolean horizontal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        horizontal = getIntent().getBooleanExtra("horizontal", false);
        imageView = (ImageView) findViewById(R.id.result_image);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOnTempImage(TouchImageViewActivity.class);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A saved doodle has replaced the bitmap, and recycled the one shown before.
        imageView.setImageBitmap(AppApplication.getInstance().getBitmap());
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_result;
    }

    @Override
    protected int getTitleResource() {
        return R.string.result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_result, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_doodle:
                openOnTempImage(horizontal ? DoodleImageHorizontalActivity.class : DoodleImageVerticalActivity.class);
                return true;
            case R.id.action_save:
                save();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void openOnTempImage(Class<?> activity) {
        Intent intent = new Intent(this, activity);
        intent.putExtra("uri", ImageUtils.getTempImagePath(this));
        startActivity(intent);
    }

    private void save() {
        AppSettings settings = new AppSettings(this);
        String path = ImageUtils.saveResultImage(this, settings.getOtherOutputDirectory());
        if (path == null) {
            Toast.makeText(this, R.string.save_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, getString(R.string.saved_to, path), Toast.LENGTH_LONG).show();
        if (settings.isDeleteOriginalImageEnabled()) {
            List<ImageBox> images = AppApplication.getInstance().getImages();
            for (ImageBox imageBox : images) {
                ImageUtils.deleteImage(this, imageBox.getPath());
            }
            AppApplication.getInstance().setImages(new ArrayList<ImageBox>());
        }
    }
}
