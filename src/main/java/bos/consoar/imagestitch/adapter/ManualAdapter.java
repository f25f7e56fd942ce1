/*
 * Shows each ImageBox cut to its crop rectangle as a thumbnail decoded off the UI thread.
 * bindHolder sets the ImageView height to match the thumbnail's aspect ratio and shows the error
 * bitmap, then starts a LoadTask. The task decodes the full image through the shared BitmapCache,
 * crops and scales it, stores the result in thumbnailCache under the item position, and sets it on
 * the view once back on the UI thread. clearCache and the tasks synchronize on the same map, so a
 * clear never interleaves with a task's cache update.
 */
package bos.consoar.imagestitch.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import bos.consoar.fi.R;
import bos.consoar.imagestitch.AppApplication;
import bos.consoar.imagestitch.model.ImageBox;
import bos.consoar.imagestitch.support.BitmapCache;
import bos.consoar.imagestitch.support.listener.OnItemClickListener;
import bos.consoar.imagestitch.support.listener.OnItemLongClickListener;
import bos.consoar.imagestitch.support.util.BitmapUtils;
import bos.consoar.imagestitch.support.util.ImageUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManualAdapter extends RecyclerView.Adapter
{

    private Context context;
    private List<ImageBox> items;
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;
    /**
     * Process-wide cache of full decoded, rotated images keyed by file path, so rebinding the same
     * file decodes it once.
     */
    private BitmapCache bitmapCache;
    /**
     * Maps each position to its latest scaled thumbnail; written from background tasks, so every
     * access synchronizes on this map.
     */
    private Map<Integer, Bitmap> thumbnailCache;
    /**
     * Decoded once here and shown in every holder at bind until its thumbnail arrives.
     */
    private Bitmap errorBitmap;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createHolder(parent, viewType);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder)
    {
        onViewAttachedHolder((ManualViewHolder) holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindHolder((ManualViewHolder) holder, position);
    }

    public ManualAdapter(Context context, List<ImageBox> items)
    {
        this.context = context;
        this.items = items;
        bitmapCache = BitmapCache.getInstance();
        thumbnailCache = new HashMap<>();
        errorBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_error);
    }

    public void onViewAttachedHolder(ManualViewHolder holder)
    {
        super.onViewAttachedToWindow(holder);
    }


    public ManualViewHolder createHolder(ViewGroup parent, int viewType)
    {
        View inflateView = LayoutInflater.from(parent.getContext()).inflate(R.layout.manual_item, parent, false);
        ManualViewHolder holder = new ManualViewHolder(inflateView, clickListener, longClickListener);
        return holder;
    }


    /**
     * The ImageBox must have a crop rectangle. A null entry or a null path returns early and
     * leaves the holder's previous image.
     */
    public void bindHolder(final ManualViewHolder holder, final int position)
    {
        ImageBox imageBox = items.get(position);
        if (imageBox == null || imageBox.getPath() == null)
            return;
        holder.thumbnail.setImageBitmap(errorBitmap);
        Rect cropRect = imageBox.getCropRect();
        // Thumbnail width: half the display width, but no more than half the crop width
        double layoutWidth = AppApplication.getInstance().getDisplayWidth() / 2.0;
        layoutWidth = layoutWidth > (cropRect.width() / 2) ? (cropRect.width() / 2) : layoutWidth;
        // Only the height is set; the width comes from the layout. Example: display width 1080
        // gives 540, a crop of 800x1200 gives 800 / 2 = 400 (integer division), so 400 is used and
        // the height is 400 / 800 * 1200 = 600.
        int thumbnailHeight = (int) (layoutWidth / cropRect.width() * cropRect.height());
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.thumbnail.getLayoutParams();
        layoutParams.height = thumbnailHeight;
        holder.thumbnail.setLayoutParams(layoutParams);
        // The task keeps this ImageView; if the holder is rebound before the task ends, the task
        // that finishes last sets the image.
        new LoadTask(holder.thumbnail, position).execute(imageBox.getPath());
    }

    /**
     * Thumbnails still shown in an ImageView are recycled too, so this belongs after the list
     * stops drawing them.
     */
    public void clearCache()
    {
        synchronized (thumbnailCache) {
            for (Map.Entry<Integer, Bitmap> bitmapEntry : thumbnailCache.entrySet()) {
                bitmapEntry.getValue().recycle();
            }
            thumbnailCache.clear();
        }
    }

    @Override
    public int getItemCount()
    {
        return items == null ? 0 : items.size();
    }

    public static class ManualViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener
    {
        public ImageView thumbnail;
        private OnItemClickListener clickListener;
        private OnItemLongClickListener longClickListener;

        public ManualViewHolder(View itemView, OnItemClickListener clickListener,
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
                clickListener.onItemClick(view, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View view)
        {
            if (longClickListener != null) {
                longClickListener.onItemLongClick(view, getAdapterPosition());
            }
            return true;
        }
    }

    public void setItemClickListener(OnItemClickListener clickListener)
    {
        this.clickListener = clickListener;
    }

    public void setItemLongClickListener(OnItemLongClickListener itemLongClickListener)
    {
        this.longClickListener = itemLongClickListener;
    }

    /**
     * Runs on the task's background thread. The rotated image is cached, so crop rectangles apply
     * to the rotated orientation.
     */
    private Bitmap decodeBitmap(String path)
    {
        Bitmap bitmap = bitmapCache.getBitmap(path);
        if (bitmap == null) {
            bitmap = ImageUtils.decodeFull(path);
            int rotate = BitmapUtils.readRotationDegree(path);
            if (rotate != 0)
                bitmap = BitmapUtils.rotateBitmap(bitmap, rotate);
            bitmapCache.putBitmap(path, bitmap);
        }
        return bitmap;
    }


    /**
     * Inner class so it can read items, call decodeBitmap and share thumbnailCache with the
     * adapter.
     */
    class LoadTask extends AsyncTask<String, Void, Bitmap> {

        private ImageView imageView;
        /**
         * Fixed at bind time; used to look up the ImageBox again in the background and as the
         * thumbnail cache key.
         */
        private int position;
        // Shared with clearCache, so the cache never changes while it is being cleared.
        private final Object lock = thumbnailCache;

        @Override
        protected Bitmap doInBackground(String... paths)
        {
            return loadImage(paths);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            showResult(bitmap);
        }

        public LoadTask(ImageView imageView, int position)
        {
            this.imageView = imageView;
            this.position = position;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        /**
         * Uses the same width rule as bindHolder, but takes the height ratio from the cropped
         * bitmap. A crop of 800x1200 on a 1080-wide display gives a 400x600 thumbnail, matching
         * the height bindHolder already set.
         */
        protected Bitmap loadImage(String... paths)
        {
            ImageBox imageBox = items.get(position);
            Rect cropRect = imageBox.getCropRect();
            Bitmap bitmap = ManualAdapter.this.decodeBitmap(paths[0]);
            bitmap = BitmapUtils.cropBitmap(bitmap, cropRect);

            double layoutWidth = AppApplication.getInstance().getDisplayWidth() / 2.0;
            layoutWidth = layoutWidth > (cropRect.width() / 2) ? (cropRect.width() / 2) : layoutWidth;
            int thumbnailWidth = (int) layoutWidth;
            int thumbnailHeight = (int) (layoutWidth / bitmap.getWidth() * bitmap.getHeight());

            Bitmap scaleBitmap = BitmapUtils.scaleBitmap(bitmap, thumbnailWidth, thumbnailHeight);
            // Once scaled, the cropped bitmap is recycled in both branches. A thumbnail already
            // stored for this position is also recycled before it is replaced, so each position
            // holds one thumbnail.
            synchronized (lock) {
                if (thumbnailCache.get(position) == null) {
                    bitmap.recycle();
                    thumbnailCache.put(position, scaleBitmap);
                } else {
                    bitmap.recycle();
                    Bitmap prev = thumbnailCache.get(position);
                    prev.recycle();
                    thumbnailCache.put(position, scaleBitmap);
                }
            }
            return scaleBitmap;
        }

        /**
         * Called on the UI thread from onPostExecute; a null result leaves the error bitmap in
         * place.
         */
        protected void showResult(Bitmap bitmap)
        {
            super.onPostExecute(bitmap);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
