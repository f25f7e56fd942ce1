/*
 * Shows a dialog with a grid of color swatches, reports the tapped color to a listener and then
 * closes. Callers build it through newInstance, whose setup stores the colors, selected color,
 * column count and title. The title and column count also go into the fragment arguments, while
 * the colors and selected color are kept across recreation by onSaveInstanceState. onCreateDialog
 * restores both, inflates the grid and calls refreshGrid, which builds the inner adapter once the
 * fragment is added and binds it to the grid once the grid exists.
 */
package bos.consoar.imagestitch.support.dashclockpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import bos.consoar.fi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 颜色选择对话框
 */
public class ColorPickerDialogDash extends DialogFragment {
    /**
     * Receives the tapped color; may stay null, in which case a tap only dismisses the dialog.
     */
    protected OnColorSelectedListener listener;

    private GridView gridView;
    private ColorAdapter adapter;

    protected int titleId = R.string.app_name;
    protected int selectedColor;
    /**
     * Starts empty so onAttach can test its length before setup has run.
     */
    private int[] colors = new int[0];
    private int initialIndex = 0;
    private int columns = 5;

    private int itemLayoutId = R.layout.dash_grid_item_color;

    public static ColorPickerDialogDash create() {
        return new ColorPickerDialogDash();
    }

    public static ColorPickerDialogDash newInstance(int titleId, int[] colors, int selectedColor, int columns) {
        ColorPickerDialogDash dialog = create();
        dialog.setup(titleId, colors, selectedColor, columns);
        return dialog;
    }

    public void saveArguments(int title, int columns){
        Bundle b = new Bundle();
        b.putInt("title_id", title);
        b.putInt("columns", columns);
        setArguments(b);
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    public void setup(int titleId, int[] colors, int selectedColor, int columns) {
        this.colors = colors;
        this.columns = columns;
        this.selectedColor = selectedColor;

        // Zero or a negative id keeps the current title resource, which is the app name by
        // default.
        if(titleId > 0){
            this.titleId = titleId;
        }

        // Only the title and columns go into the arguments; the color array and the selection are
        // saved separately in onSaveInstanceState.
        saveArguments(this.titleId, this.columns);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Builds the adapter early when colors were given before attachment; the grid itself is
        // bound later in onCreateDialog.
        if(this.colors.length > 0){
            refreshGrid();
        }
    }

    private class ColorAdapter extends BaseAdapter {
        private List<Integer> colors = new ArrayList<Integer>();
        private int selectedColor;

        @Override
        public Object getItem(int i) {
            return getColorAt(i);
        }

        private ColorAdapter() {
            // Copies the outer colors once; refreshGrid reuses this adapter, so a later change to
            // the outer array does not reach the grid.
            for (int color : ColorPickerDialogDash.this.colors) colors.add(color);
        }

        @Override
        public int getCount() { return colors.size(); }

        public Integer getColorAt(int index) { return colors.get(index); }

        /**
         * The color value itself serves as the item id, so duplicate colors share an id.
         */
        @Override
        public long getItemId(int index) { return colors.get(index); }

        @Override
        public View getView(int index, View convertView, ViewGroup viewGroup) {
            View v = convertView;
            if (v == null) {
                v = LayoutInflater.from(getActivity())
                        .inflate(itemLayoutId, viewGroup, false);
            }
            int color = getColorAt(index);
            View colorView = v.findViewById(R.id.color_view);
            tintView(colorView, color);
            // Only a swatch equal to the selected color gets the highlight background; every other
            // view, recycled ones included, is set back to transparent.
            v.setBackgroundColor(color == selectedColor ? 0x6633B5E5 : Color.TRANSPARENT);
            return v;
        }

        public void setSelectedColor(int selectedColor) {
            // Redraws the grid only when the value actually changes.
            if (this.selectedColor != selectedColor) {
                this.selectedColor = selectedColor;
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dash_dialog_colors, null);

        // Arguments override the fields, so the title and columns come back after recreation even
        // though setup is not called again.
        if(getArguments() != null) {
            this.titleId = getArguments().getInt("title_id");
            this.columns = getArguments().getInt("columns");
        }

        // After recreation the colors and selection come back from the saved state; the grid is
        // not inflated yet at this point, so refreshGrid can only build the adapter here.
        if(savedInstanceState != null) {
            this.colors = savedInstanceState.getIntArray("colors");
            this.selectedColor = (Integer) savedInstanceState.getSerializable("selected_color");
            refreshGrid();
        }

        gridView = (GridView) view.findViewById(R.id.color_grid);
        gridView.setNumColumns(this.columns);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the color through the adapter, so position indexes its copied list.
                if (listener != null) listener.onColorSelected(adapter.getColorAt(position));
                dismiss();
            }
        });

        refreshGrid();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);

        return builder.create();
    }

    private void refreshGrid() {
        if (isAdded()) {
            // The adapter is created at most once, and only while the fragment is added.
            if (adapter == null) adapter = new ColorAdapter();
        }
        // Binding waits for the grid, which exists only after onCreateDialog has inflated the
        // layout.
        if(adapter != null && gridView != null){
            adapter.setSelectedColor(this.selectedColor);
            gridView.setAdapter(adapter);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntArray("colors", this.colors);
        // Stored as a Serializable and cast back to Integer on restore.
        outState.putSerializable("selected_color", this.selectedColor);
    }

    public interface OnColorSelectedListener {
        public void onColorSelected(int color);
    }

    // Fills an ImageView with a round swatch of the color, or colors a TextView's text.
    private static void tintView(View view, int color) {
        if(view instanceof ImageView) {
            ImageView imageView = (ImageView)view;

            GradientDrawable drawable;
            Drawable d = imageView.getDrawable();
            // Reuses a GradientDrawable already set on the view so its existing shape settings
            // stay; otherwise a plain oval is made.
            if(d != null && d instanceof GradientDrawable) {
                drawable = (GradientDrawable)d;
            } else {
                drawable = new GradientDrawable();
                drawable.setShape(GradientDrawable.OVAL);
            }

            drawable.setColor(color);

            imageView.setImageDrawable(drawable);
        }else if (view instanceof TextView) {
            TextView textView = (TextView)view;
            textView.setTextColor(color);
        }
    }
}
