/*
 * Shows each ImageBox in a list as a center-cropped thumbnail that Picasso loads from the item's
 * file path. The RecyclerView callbacks cast the holder and forward to createHolder, bindHolder
 * and onViewAttachedHolder. Each holder copies the click and long-click listeners when it is
 * created and reports taps with its adapter position. Listeners must therefore be set before
 * holders are created, because holders made earlier keep whatever listener references they
 * received.
 */
package bos.consoar.imagestitch.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import bos.consoar.fi.R;
import bos.consoar.imagestitch.model.ImageBox;
import bos.consoar.imagestitch.support.listener.OnItemClickListener;
import bos.consoar.imagestitch.support.listener.OnItemLongClickListener;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class GridAdapter extends RecyclerView.Adapter
{

    private Context context;
    private List<ImageBox> items;
    /**
     * Passed into each new holder by createHolder; changing it later reaches only holders created
     * afterwards.
     */
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createHolder(parent, viewType);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder)
    {
        onViewAttachedHolder((GridViewHolder) holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindHolder((GridViewHolder) holder, position);
    }

    /**
     * The list is kept by reference, so later changes to it show only after the adapter is
     * notified; a null list counts as empty.
     */
    public GridAdapter(Context context, List<ImageBox> items)
    {
        this.context = context;
        this.items = items;
    }

    public void onViewAttachedHolder(GridViewHolder holder)
    {
        super.onViewAttachedToWindow(holder);
    }


    public GridViewHolder createHolder(ViewGroup parent, int viewType)
    {
        View inflateView = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item, parent, false);
        GridViewHolder holder = new GridViewHolder(inflateView, itemClickListener, itemLongClickListener);
        return holder;
    }


    /**
     * A null entry or a null path returns before any load, so a recycled holder keeps the image it
     * last showed. Otherwise Picasso shows the loading drawable, waits for the view to be measured
     * because of fit, then center-crops the file into it, or shows the error drawable if loading
     * fails.
     */
    public void bindHolder(final GridViewHolder holder, int position)
    {
        ImageBox imageBox = items.get(position);
        if (imageBox == null || imageBox.getPath() == null)
            return;
        File file = new File(imageBox.getPath());
        Picasso.with(context)
                .load(file)
                .placeholder(R.drawable.loading)
                .error(R.drawable.default_error)
                .fit()
                .centerCrop()
                .into(holder.thumbnail);
    }


    @Override
    public int getItemCount()
    {
        // A null list reports zero items, so the RecyclerView shows nothing instead of throwing.
        return items == null ? 0 : items.size();
    }

    public static class GridViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener,
            View.OnLongClickListener
    {
        public ImageView thumbnail;
        private OnItemClickListener clickListener;
        private OnItemLongClickListener longClickListener;

        public GridViewHolder(View itemView, OnItemClickListener clickListener,
                              OnItemLongClickListener longClickListener)
        {
            super(itemView);

            thumbnail = (ImageView) itemView.findViewById(R.id.image);
            this.clickListener = clickListener;
            this.longClickListener = longClickListener;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view)
        {
            if (clickListener != null) {
                // The position can be RecyclerView.NO_POSITION (-1) while the item is being
                // removed or a layout is pending; it is passed to the listener unchecked.
                clickListener.onItemClick(view, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View view)
        {
            if (longClickListener != null) {
                longClickListener.onItemLongClick(view, getAdapterPosition());
            }
            // Returning true consumes the long press, so no ordinary click is also sent for the
            // same touch.
            return true;
        }
    }

    public void setItemClickListener(OnItemClickListener itemClickListener)
    {
        this.itemClickListener = itemClickListener;
    }

    public void setItemLongClickListener(OnItemLongClickListener itemLongClickListener)
    {
        this.itemLongClickListener = itemLongClickListener;
    }
}
