package com.talneren.pelistube.adapters;

import android.content.Context;
import android.widget.TextView;

import com.talneren.pelistube.R;
import com.talneren.pelistube.models.MediaItem;

import java.util.List;

/**
 * Rows of TV series: the card's image and title, with the series' description beside them.
 */
public class TvSeriesAdapter extends MoviesAdapter {

    public TvSeriesAdapter(Context context, List<MediaItem> items) {
        super(context, items, R.layout.item_tvseries);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Looked up on every bind, since ViewHolder has no description field. item_tvseries must
        // have a TextView with id description, or setText throws a NullPointerException.
        TextView description = holder.itemView.findViewById(R.id.description);
        description.setText(items.get(position).getDescription());
    }
}
