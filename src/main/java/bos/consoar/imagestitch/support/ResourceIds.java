package bos.consoar.imagestitch.support;

import bos.consoar.fi.R;

/**
 * Colour resource ids of the doodle palette, in the order the picker shows them.
 */
public class ResourceIds {
    public static final int[] paletteColorIds = new int[]{
            R.color.material_black, R.color.material_white, R.color.material_grey,
            R.color.material_brown, R.color.material_red, R.color.material_pink,
            R.color.material_purple, R.color.material_indigo, R.color.material_blue,
            R.color.material_cyan, R.color.material_teal, R.color.material_green,
            R.color.material_lime, R.color.material_yellow, R.color.material_orange,
            R.color.material_deep_orange
    };
}
