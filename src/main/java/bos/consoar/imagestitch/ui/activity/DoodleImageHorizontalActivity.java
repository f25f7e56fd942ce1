/*
 * Hosts a horizontal doodle editor over one image whose path arrives in the "uri" intent extra.
 * onCreate sets default colour, size and shape, wires the toolbar buttons to the
 * DoodleSurfaceViewHorizontal, then starts LoadImageTask, which decodes the image off the UI
 * thread into background and hands it with the defaults to the view. Button handlers and list
 * dialogs change the view's colour, stroke size, shape type and edit mode as the user picks them.
 * Saving runs SaveDoodleTask, which stores a reduced copy of the drawing in the AppApplication
 * instance and finishes with RESULT_OK; up and cancel finish with RESULT_CANCELED, and back first
 * tries to undo.
 */
package bos.consoar.imagestitch.ui.activity;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import bos.consoar.fi.R;
import bos.consoar.imagestitch.AppApplication;
import bos.consoar.imagestitch.support.ResourceIds;
import bos.consoar.imagestitch.support.dashclockpicker.ColorPickerDialogDash;
import bos.consoar.imagestitch.support.util.DisplayUtils;
import bos.consoar.imagestitch.support.util.ImageUtils;
import bos.consoar.imagestitch.support.util.Logger;
import bos.consoar.imagestitch.support.view.FlatButton;
import bos.consoar.imagestitch.support.view.doodle.DoodleSurfaceViewHorizontal;
import bos.consoar.imagestitch.ui.base.BaseActivity;

public class DoodleImageHorizontalActivity extends BaseActivity {
    private static final String TAG = Logger.makeTag(DoodleImageHorizontalActivity.class);

    private FlatButton editModeButton;
    private FlatButton colorButton;
    private FlatButton paintSizeButton;
    private FlatButton shapeButton;
    private FlatButton eraserButton;
    private FlatButton undoButton;
    private DoodleSurfaceViewHorizontal doodleView;

    /**
     * Positions in paint_type_values and paint_size_values; both start at 0 so the first button
     * labels match the Path type and 5 dp size chosen in initDefaults.
     */
    private int paintTypeIndex;
    private int paintSizeIndex;

    /**
     * Shared by both tasks and onDestroy; each task replaces it with a new non-cancelable dialog
     * and dismisses it in onPostExecute.
     */
    private ProgressDialog progressDialog;

    /**
     * Defaults held here until LoadImageTask.onPostExecute pushes them to the view; color is also
     * updated by the picker so the next dialog opens on the current choice.
     */
    private DoodleSurfaceViewHorizontal.HorizontalShapeType drawType;
    private String imagePath;
    private int strokeSize;
    private int color;
    private boolean editMode;
    private int[] paletteColors = {};
    /**
     * Decoded image, assigned on LoadImageTask's background thread and recycled in onDestroy.
     */
    private Bitmap background;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the up arrow, whose clicks arrive in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Without a path the activity is asked to finish.
        imagePath = getIntent().getStringExtra("uri");
        if (TextUtils.isEmpty(imagePath)) {
            finish();
        }

        // Defaults come first because initViews labels the size and shape buttons from the index
        // fields and the colour dialog reads paletteColors.
        initDefaults();
        initViews();

        // The view gets its size, colour, type and image only when this task finishes, not here.
        new LoadImageTask().execute();


    }

    private void initDefaults() {
        paintSizeIndex = 0;
        paintTypeIndex = 0;

        // 5 dp is the same value as the first size option, so paintSizeIndex 0 and the real stroke
        // agree.
        strokeSize = DisplayUtils.dpToPixels(getApplicationContext(), 5.0F);
        drawType = DoodleSurfaceViewHorizontal.HorizontalShapeType.Path;
        color = getResources().getColor(R.color.material_black);

        // The palette holds colour resource IDs; each is resolved to a colour int in the same
        // order for the colour picker.
        int[] sourceColors = ResourceIds.paletteColorIds;
        paletteColors = new int[sourceColors.length];
        for (int i = 0; i < sourceColors.length; i++) {
            paletteColors[i] = getResources().getColor(sourceColors[i]);
        }
    }

    private void initViews() {
        doodleView = (DoodleSurfaceViewHorizontal) findViewById(R.id.doodle_surfaceview_horizontal);
        // Editing starts off, matching editMode's default of false.
        doodleView.setEditModeEnabled(false);

        editModeButton = (FlatButton) findViewById(R.id.edit_mode_switch);
        colorButton = (FlatButton) findViewById(R.id.color_picker);
        paintSizeButton = (FlatButton) findViewById(R.id.paint_picker);
        shapeButton = (FlatButton) findViewById(R.id.shape_picker);
        eraserButton = (FlatButton) findViewById(R.id.eraser_picker);
        undoButton = (FlatButton) findViewById(R.id.undo);
        editModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button label doubles as the toggle state: a label reading the look string
                // switches the view to editing and relabels it edit; any other label switches
                // editing off and relabels it look.
                if (editModeButton.getText().toString().equals(getString(R.string.look))) {
                    editModeButton.setText(getString(R.string.edit));
                    editMode = true;
                } else {
                    editModeButton.setText(getString(R.string.look));
                    editMode = false;
                }
                doodleView.setEditModeEnabled(editMode);

            }
        });


        colorButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The picker opens with the current colour selected; the chosen colour is stored
                // both here and in the view.
                final ColorPickerDialogDash colorDialog = ColorPickerDialogDash.newInstance(R.string.app_name, paletteColors, color, 4);
                colorDialog.show(getFragmentManager(), "colorpick");

                colorDialog.setOnColorSelectedListener(new ColorPickerDialogDash.OnColorSelectedListener() {

                    @Override
                    public void onColorSelected(int selectedColor) {
                        color = selectedColor;
                        doodleView.setColor(selectedColor);

                        // White gets dark text and every other colour light text, so the label
                        // stays readable on its new background.
                        if (selectedColor == Color.WHITE) {
                            colorButton.setBackgroundColor(selectedColor);
                            colorButton.setTextColor(getResources().getColor(R.color.material_black_87));
                        } else {
                            colorButton.setBackgroundColor(selectedColor);
                            colorButton.setTextColor(getResources().getColor(R.color.material_white_87));
                        }
                    }
                });
            }
        });
        // Initial look matches the default black colour from initDefaults.
        colorButton.setBackgroundColor(getResources().getColor(R.color.material_black));
        colorButton.setTextColor(getResources().getColor(R.color.material_white_87));

        // The same array feeds the dialog items and the label, so the selected position indexes
        // its own label directly.
        final String[] paintSizeValues = getResources().getStringArray(R.array.paint_size_values);
        paintSizeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new MaterialDialog.Builder(DoodleImageHorizontalActivity.this).items(R.array.paint_size_values).itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int which, CharSequence charSequence) {
                        paintSizeIndex = which;

                        paintSizeButton.setText(paintSizeValues[paintSizeIndex]);
                        // Positions 0, 1 and 2 map to 5, 10 and 15 dp converted to pixels; any
                        // other position changes the label but leaves the view's size as it was.
                        switch (which) {
                            case 0:
                                doodleView.setSize(DisplayUtils.dpToPixels(getApplicationContext(), 5.0F));
                                break;
                            case 1:
                                doodleView.setSize(DisplayUtils.dpToPixels(getApplicationContext(), 10.0F));
                                break;
                            case 2:
                                doodleView.setSize(DisplayUtils.dpToPixels(getApplicationContext(), 15.0F));
                                break;
                        }
                    }
                }).show();
            }
        });
        paintSizeButton.setText(paintSizeValues[paintSizeIndex]);

        // As with sizes, one array gives both the dialog rows and the button label.
        final String[] paintTypeValues = getResources().getStringArray(R.array.paint_type_values);
        shapeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new MaterialDialog.Builder(DoodleImageHorizontalActivity.this).items(R.array.paint_type_values).itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int which, CharSequence charSequence) {
                        paintTypeIndex = which;

                        shapeButton.setText(paintTypeValues[paintTypeIndex]);
                        // Positions 0 to 7 follow the row order of paint_type_values; an
                        // unexpected position falls back to Path.
                        switch (which) {
                            case 0:
                                doodleView.setType(DoodleSurfaceViewHorizontal.HorizontalShapeType.Path);
                                break;
                            case 1:
                                doodleView.setType(DoodleSurfaceViewHorizontal.HorizontalShapeType.Line);
                                break;
                            case 2:
                                doodleView.setType(DoodleSurfaceViewHorizontal.HorizontalShapeType.Rect);
                                break;
                            case 3:
                                doodleView.setType(DoodleSurfaceViewHorizontal.HorizontalShapeType.Circle);
                                break;
                            case 4:
                                doodleView.setType(DoodleSurfaceViewHorizontal.HorizontalShapeType.FilledRect);
                                break;
                            case 5:
                                doodleView.setType(DoodleSurfaceViewHorizontal.HorizontalShapeType.FilledCircle);
                                break;
                            case 6:
                                doodleView.setType(DoodleSurfaceViewHorizontal.HorizontalShapeType.Mosaic);
                                break;
                            case 7:
                                doodleView.setType(DoodleSurfaceViewHorizontal.HorizontalShapeType.Blur);
                                break;
                            default:
                                doodleView.setType(DoodleSurfaceViewHorizontal.HorizontalShapeType.Path);
                                break;
                        }
                    }
                }).show();
            }
        });
        shapeButton.setText(paintTypeValues[paintTypeIndex]);

        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // undo returns false when there was nothing to undo, and the user is told so.
                if (!doodleView.undo()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.no_op_undo), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Reads only the image bounds first, then decodes: an image taller than 7680 px is requested
     * scaled to a height of 7680 (for example 12000 becomes 7680), while one of 7680 or less is
     * decoded at full size. Called on LoadImageTask's background thread.
     */
    private Bitmap decodeBitmap(String imagePath) {
        BitmapFactory.Options options = ImageUtils.readBounds(imagePath);
        //限制画布的最大尺寸
        int maxHeight = 7680;
        Bitmap bitmap = null;
        if (options.outHeight > maxHeight) {
            bitmap = ImageUtils.decodeScaledToHeight(imagePath, maxHeight);
        } else {
            bitmap = ImageUtils.decodeFull(imagePath);
        }
        return bitmap;
    }

    @Override
    protected void onDestroy() {

        // Recycles the decoded image and the view's bitmaps to free their pixel memory, and clears
        // the field afterwards.
        if (background != null) {
            background.recycle();
            background = null;
        }
        doodleView.recycleBitmaps();

        // A dialog still showing is dismissed, since a dialog left open when its activity is
        // destroyed leaks its window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        System.gc();
        super.onDestroy();
    }


    @Override
    public void finish() {
        super.finish();
    }


    @Override
    protected int getLayoutResource() {
        return R.layout.activity_doodle_horizontal;
    }

    @Override
    protected int getTitleResource() {
        return R.string.doodle;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_doodle, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Up and cancel both end with RESULT_CANCELED; save leaves finishing to SaveDoodleTask,
        // which sets RESULT_OK; other items go to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.action_save:
                new SaveDoodleTask().execute();
                break;
            case R.id.action_cancel:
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
    public void onBackPressed() {

        // Back acts as undo first; only when there is nothing left to undo is the user told so and
        // the default back handling runs.
        if (!doodleView.undo()) {
            Toast.makeText(getApplicationContext(), getString(R.string.no_op_undo), Toast.LENGTH_SHORT).show();
            super.onBackPressed();
        }
    }

    //异步加载原生位图
    public class LoadImageTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            // A non-cancelable dialog keeps the user from drawing while the image decodes.
            progressDialog = new ProgressDialog(DoodleImageHorizontalActivity.this);
            progressDialog.setMessage(getString(R.string.initializing));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // The decoded image is passed through the background field, not the return value,
            // which stays null.
            background = decodeBitmap(imagePath);
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(String result) {

            // Runs on the UI thread after decoding and pushes the defaults from initDefaults and
            // the image path to the view; a null background means decoding failed, so only an
            // error toast is shown instead of setting it.
            doodleView.setSize(strokeSize);
            doodleView.setColor(color);
            doodleView.setType(drawType);
            doodleView.setImagePath(imagePath);
            if (background != null) {
                doodleView.setBackground(background);
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.load_image_error), Toast.LENGTH_SHORT).show();
            }
            progressDialog.dismiss();
        }
    }

    // Async saving doodle in background
    public class SaveDoodleTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            // Same dialog field as LoadImageTask, now reporting that the save is in progress.
            progressDialog = new ProgressDialog(DoodleImageHorizontalActivity.this);
            progressDialog.setMessage(getString(R.string.saving));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Takes the view's composed bitmap, writes it to the temp image file, decodes that
            // file back within the bounds 4096 and 240 dp in pixels, and stores the reduced copy
            // in the AppApplication instance.
            Bitmap src = doodleView.getBitmap();

            ImageUtils.saveTempImage(getApplicationContext(), src);
            int expectedHeight = DisplayUtils.dpToPixels(getApplicationContext(), 240.0F);
            Bitmap result = ImageUtils.decodeScaledWithin(ImageUtils.getTempImagePath(getApplicationContext()), 4096, expectedHeight);
            AppApplication.getInstance().setBitmap(result);

            // The full-size bitmap is recycled only after the temp file and reduced copy have been
            // made from it.
            if (src != null) {
                src.recycle();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(String result) {

            // On the UI thread the dialog closes and the activity finishes with RESULT_OK, after
            // the reduced copy has been stored.
            progressDialog.dismiss();
            setResult(RESULT_OK);
            finish();
        }
    }
}
