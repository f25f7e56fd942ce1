/*
 * Callback receiving the long-pressed view and its position in the list.
 */
package bos.consoar.imagestitch.support.listener;

import android.view.View;

public interface OnItemLongClickListener {
    void onItemLongClick(View view,int position);
}
