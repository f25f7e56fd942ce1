/*
 * Lets the user draw over one image and hands a smaller copy of the result back to the caller.
 * onCreate reads the "uri" extra and sets the default brush: 5 dp, Path shape, black, plus a
 * resolved palette. It then wires the toolbar buttons straight to the DoodleSurfaceViewVertical
 * and starts LoadImageTask. That task decodes the image off the main thread into the shared
 * background field, and its onPostExecute pushes the brush settings and bitmap into the surface.
 * Saving runs SaveImageTask, which writes the surface bitmap to a temp file, re-decodes a bounded
 * copy into AppApplication and finishes with RESULT_OK. Both tasks replace the same progressDialog
 * field.
 */
package bos.consoar.imagestitch.ui.activity;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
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
import bos.consoar.imagestitch.support.view.doodle.DoodleSurfaceViewVertical;
import bos.consoar.imagestitch.support.view.doodle.DoodleSurfaceViewVertical.VerticalShapeType;
import bos.consoar.imagestitch.ui.base.BaseActivity;

public class DoodleImageVerticalActivity extends BaseActivity {

    private static final String logTag = Logger.makeTag(DoodleImageVerticalActivity.class);

    /**
     * Path from the "uri" extra; LoadImageTask decodes it and onPostExecute also gives it to the
     * surface.
     */
    private String imageUri;
    /**
     * Written on LoadImageTask's worker thread, read in its onPostExecute and recycled in
     * onDestroy; null means not loaded yet or decode failed.
     */
    private Bitmap background;
    private DoodleSurfaceViewVertical surfaceView;

    private FlatButton editModeButton, colorPickerButton, paintSizeButton, paintTypeButton, eraserButton, undoButton;
    private int paintSize;
    private VerticalShapeType verticalPaintType;
    private int paintColor;
    private int[] paletteColors = new int[]{};
    /**
     * Starts false, matching the surface being set to non-edit mode in initViews; only the
     * edit-mode button flips it.
     */
    private boolean editMode;
    /**
     * Shared by both tasks: each onPreExecute creates a new dialog here, and onDestroy dismisses
     * whichever one is still showing.
     */
    private ProgressDialog progressDialog;
    /**
     * Positions in the size and shape string arrays; initViews reads both to label the buttons, so
     * initState must run first.
     */
    private int paintSizeIndex;
    private int paintTypeIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The intent key is "uri".
        imageUri = getIntent().getStringExtra("uri");

        if (TextUtils.isEmpty(imageUri)) {
            finish();
        }

        // initState has to run before initViews and the load task, because both read the paint
        // fields and palette it fills.
        initState();

        initViews();

        LoadImageTask task = new LoadImageTask();
        task.execute();
    }

    private void initState() {
        paintSizeIndex = 0;
        paintTypeIndex = 0;

        // This 5 dp default is the same value as option 0 in the size dialog, so the initial label
        // and the real brush size agree.
        paintSize = DisplayUtils.dpToPixels(getApplicationContext(), 5.0F);
        verticalPaintType = VerticalShapeType.Path;
        paintColor = getResources().getColor(R.color.material_black);
        // One resolved color per id in ResourceIds.paletteColorIds, in the same order, so the picker
        // shows them as listed.
        paletteColors = new int[ResourceIds.paletteColorIds.length];
        for (int i = 0; i < ResourceIds.paletteColorIds.length; i++) {
            paletteColors[i] = getResources().getColor(ResourceIds.paletteColorIds[i]);
        }
    }

    private void initViews() {
        surfaceView = (DoodleSurfaceViewVertical) findViewById(R.id.doodle_surfaceview_vertical);
        // The surface starts in non-edit mode; only the edit-mode button below changes it.
        surfaceView.setEditModeEnabled(false);

        editModeButton = (FlatButton) findViewById(R.id.edit_mode_switch);
        colorPickerButton = (FlatButton) findViewById(R.id.color_picker);
        paintSizeButton = (FlatButton) findViewById(R.id.paint_picker);
        paintTypeButton = (FlatButton) findViewById(R.id.shape_picker);
        eraserButton = (FlatButton) findViewById(R.id.eraser_picker);
        undoButton = (FlatButton) findViewById(R.id.undo);

        editModeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's label holds the mode: when it reads "look", a tap relabels it
                // "edit" and turns editing on; any other label turns editing off and relabels it
                // "look".
                if (editModeButton.getText().toString().equals(getString(R.string.look))) {
                    editModeButton.setText(getString(R.string.edit));
                    editMode = true;
                } else {
                    editModeButton.setText(getString(R.string.look));
                    editMode = false;
                }

                surfaceView.setEditModeEnabled(editMode);
            }
        });

        colorPickerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPickerDialogDash colorPickerDialogDash = ColorPickerDialogDash.newInstance(
                        R.string.app_name,
                        paletteColors,
                        paintColor,
                        4
                );

                colorPickerDialogDash.show(getFragmentManager(), "colorpick");

                // The listener is attached after show(); it fires only when the user picks a
                // color, updating both the stored paintColor and the surface.
                colorPickerDialogDash.setOnColorSelectedListener(new ColorPickerDialogDash.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        paintColor = color;
                        surfaceView.setColor(color);

                        // The button takes the chosen color as its background, so white gets dark
                        // text and every other color gets light text to keep the label readable.
                        if (color == Color.WHITE) {
                            colorPickerButton.setBackgroundColor(color);
                            colorPickerButton.setTextColor(getResources().getColor(R.color.material_black_87));
                        } else {
                            colorPickerButton.setBackgroundColor(color);
                            colorPickerButton.setTextColor(getResources().getColor(R.color.material_white_87));
                        }
                    }
                });
            }
        });
        // Initial button colors mirror the default black paintColor set in initState.
        colorPickerButton.setBackgroundColor(getResources().getColor(R.color.material_black));
        colorPickerButton.setTextColor(getResources().getColor(R.color.material_white_87));

        // Labels are looked up by the dialog's position, so this array's order must match the
        // cases in the switch below.
        final String[] paintSizeValues = getResources().getStringArray(R.array.paint_size_values);
        paintSizeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialDialog.Builder(DoodleImageVerticalActivity.this).items(R.array.paint_size_values)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                paintSizeIndex = which;
                                paintSizeButton.setText(paintSizeValues[paintSizeIndex]);

                                // Position maps to brush width: 0 gives 5 dp, 1 gives 10 dp, 2
                                // gives 15 dp, each converted to pixels for the current screen.
                                switch (which) {
                                    case 0:
                                        surfaceView.setSize(DisplayUtils.dpToPixels(getApplicationContext(), 5.0F));
                                        break;
                                    case 1:
                                        surfaceView.setSize(DisplayUtils.dpToPixels(getApplicationContext(), 10.0F));
                                        break;
                                    case 2:
                                        surfaceView.setSize(DisplayUtils.dpToPixels(getApplicationContext(), 15.0F));
                                        break;
                                }
                            }
                        }).show();
            }
        });
        paintSizeButton.setText(paintSizeValues[paintSizeIndex]);

        final String[] paintTypeValues = getResources().getStringArray(R.array.paint_type_values);
        paintTypeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialDialog.Builder(DoodleImageVerticalActivity.this).items(R.array.paint_type_values)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                paintTypeIndex = which;
                                paintTypeButton.setText(paintTypeValues[paintTypeIndex]);

                                // Positions 0 to 7 must follow the order of paint_type_values; any
                                // other position falls back to Path.
                                switch (which) {
                                    case 0:
                                        surfaceView.setType(VerticalShapeType.Path);
                                        break;
                                    case 1:
                                        surfaceView.setType(VerticalShapeType.Line);
                                        break;
                                    case 2:
                                        surfaceView.setType(VerticalShapeType.Rect);
                                        break;
                                    case 3:
                                        surfaceView.setType(VerticalShapeType.Circle);
                                        break;
                                    case 4:
                                        surfaceView.setType(VerticalShapeType.FilledRect);
                                        break;
                                    case 5:
                                        surfaceView.setType(VerticalShapeType.FilledCircle);
                                        break;
                                    case 6:
                                        surfaceView.setType(VerticalShapeType.Mosaic);
                                        break;
                                    case 7:
                                        surfaceView.setType(VerticalShapeType.Blur);
                                        break;
                                    default:
                                        surfaceView.setType(VerticalShapeType.Path);
                                        break;
                                }
                            }
                        }).show();
            }
        });
        paintTypeButton.setText(paintTypeValues[paintTypeIndex]);

        undoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // undo() returns false when there is nothing left to undo, and only then is the
                // toast shown.
                boolean canUndo = surfaceView.undo();
                if (!canUndo) {
                    Toast.makeText(getApplicationContext(), getString(R.string.no_op_undo), Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });
    }

    /**
     * Runs on LoadImageTask's worker thread. Bounds are read first without a full decode; an image
     * taller than 7680 px is decoded through decodeScaledToHeight with 7680, and anything shorter
     * at full size.
     */
    private Bitmap loadBitmap(String path) {
        Bitmap bitmap = null;
        if (ImageUtils.readBounds(path).outHeight > 7680) {
            bitmap = ImageUtils.decodeScaledToHeight(path, 7680);
        } else {
            bitmap = ImageUtils.decodeFull(path);
        }
        return bitmap;
    }

    @Override
    protected void onDestroy() {
        // Frees the loaded bitmap and the surface's own bitmaps before the activity goes away, and
        // dismisses a dialog still showing so it does not outlive its window.
        if (background != null) {
            background.recycle();
            background = null;
        }

        surfaceView.recycleBitmaps();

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
        return R.layout.activity_doodle_vertical;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_doodle, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home and cancel both leave with RESULT_CANCELED; save returns RESULT_OK only after
        // SaveImageTask completes.
        boolean handleResult = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.action_save:
                SaveImageTask task = new SaveImageTask();
                task.execute();
                break;
            case R.id.action_cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
            default:
                handleResult = super.onOptionsItemSelected(item);
                break;
        }
        return handleResult;
    }

    @Override
    protected int getTitleResource() {
        return R.string.doodle;
    }

    @Override
    public void onBackPressed() {
        // Back undoes the last stroke; only leaves when there is nothing left to undo
        boolean canUndo = surfaceView.undo();
        if (!canUndo) {
            Toast.makeText(getApplicationContext(), getString(R.string.no_op_undo), Toast.LENGTH_SHORT)
                    .show();
            // Reached only when undo had nothing left, so the activity closes just once every
            // stroke has been removed.
            super.onBackPressed();
        }
    }

    /**
     * Parameters and result are unused; doInBackground always returns null.
     */
    public class LoadImageTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            // Fills the shared field off the main thread; onPostExecute reads it afterwards on the
            // main thread.
            background = loadBitmap(imageUri);
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(DoodleImageVerticalActivity.this);
            progressDialog.setMessage(getString(R.string.initializing));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            // Applies the defaults from initState to the surface once the image is ready.
            surfaceView.setSize(paintSize);
            surfaceView.setColor(paintColor);
            surfaceView.setType(verticalPaintType);
            surfaceView.setImagePath(imageUri);

            // A null bitmap means the decode failed: the user gets a toast, but the dialog is
            // still dismissed and the activity stays open.
            if (background != null) {
                surfaceView.setBackground(background);
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.load_image_error), Toast.LENGTH_SHORT)
                        .show();
            }

            progressDialog.dismiss();
        }

    }

    public class SaveImageTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(DoodleImageVerticalActivity.this);
            progressDialog.setMessage(getString(R.string.saving));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // The drawn bitmap goes to a temp file first, and a bounded copy is decoded back from
            // that file.
            Bitmap bitmap = surfaceView.getBitmap();
            ImageUtils.saveTempImage(getApplicationContext(), bitmap);

            // The bound is 240 dp converted to pixels. The other bound is fixed at 4096.
            int pixelWidth = DisplayUtils.dpToPixels(getApplicationContext(), 240.0F);
            // The scaled copy is stored on the application singleton, where the caller can pick it
            // up after receiving RESULT_OK.
            Bitmap newBitmap = ImageUtils.decodeScaledWithin(ImageUtils.getTempImagePath(getApplicationContext()), pixelWidth, 4096);
            AppApplication.getInstance().setBitmap(newBitmap);

            // The full-size surface bitmap is freed once the scaled copy exists, so only the
            // smaller copy stays in memory.
            if (bitmap != null) {
                bitmap.recycle();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread after the save, closing the dialog before returning
            // RESULT_OK.
            progressDialog.dismiss();

            setResult(RESULT_OK);
            finish();
        }
    }
}
