/*
 * Callback receiving the tapped view and its position in the list.
 */
package bos.consoar.imagestitch.support.listener;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View view,int position);
}
