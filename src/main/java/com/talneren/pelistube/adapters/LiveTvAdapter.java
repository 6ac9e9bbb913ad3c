package com.talneren.pelistube.adapters;

import android.content.Context;

import com.talneren.pelistube.models.MediaItem;

import java.util.List;

/**
 * Grid cards of live TV channels: the channel's logo and name, shown as the movie cards are.
 */
public class LiveTvAdapter extends MoviesAdapter {

    /**
     * Adds nothing: the movie card layout and binding are used unchanged.
     */
    public LiveTvAdapter(Context context, List<MediaItem> items) {
        super(context, items);
    }
}
