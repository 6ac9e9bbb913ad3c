/*
 * Binds a list of media entries to cards inflated from a layout that the constructor chooses,
 * setting each card's title as text and fetching its image over the network. Subclasses pick
 * another layout through the protected constructor and read the entries to bind more fields. Each
 * adapter owns its own Volley request queue and an in-memory bitmap cache, which the image loader
 * consults before downloading.
 */
package com.talneren.pelistube.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.talneren.pelistube.R;
import com.talneren.pelistube.models.MediaItem;

import java.util.List;

/**
 * Grid cards over the fragment's own list: the image loaded from imageUrl and the title below it.
 */
public class MoviesAdapter extends RecyclerView.Adapter<MoviesAdapter.ViewHolder> {

    private final Context context;
    /**
     * Held as given rather than copied, so entries the owner adds are what getItemCount and
     * binding see.
     */
    protected final List<MediaItem> items;
    private final int layout;
    private final ImageLoader imageLoader;

    public MoviesAdapter(Context context, List<MediaItem> items) {
        this(context, items, R.layout.item_card);
    }

    protected MoviesAdapter(Context context, List<MediaItem> items, int layout) {
        this.context = context;
        this.items = items;
        this.layout = layout;
        imageLoader = new ImageLoader(Volley.newRequestQueue(context), new ImageLoader.ImageCache() {
            // LruCache's default sizing counts entries, so this keeps the 50 most recently used
            // bitmaps whatever their pixel size.
            private final LruCache<String, Bitmap> cache = new LruCache<>(50);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; the parent is
        // still passed so the layout's params apply.
        return new ViewHolder(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MediaItem item = items.get(position);
        holder.title.setText(item.getTitle());
        // On a recycled holder, this replaces the previous row's image request with one for this
        // entry's URL.
        holder.image.setImageUrl(item.getImageUrl(), imageLoader);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final NetworkImageView image;
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.title);
        }
    }
}
