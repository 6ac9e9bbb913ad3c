/*
 * Shows live TV channels in a three-column grid, loading them page by page as JSON arrays from a
 * URL that ApiResources supplies. onViewCreated calls initViews, which wires the views, the
 * adapter and a Volley queue, then requests page 1. Three paths start a request: the first load,
 * reaching the bottom of the list, and pull-to-refresh, which clears the list and starts again at
 * page 1. Each path goes through loadItems, whose handlers parse channels into items and notify
 * the adapter. These paths and handlers share the page and loading fields, and onDestroyView stops
 * the queue that initViews created.
 */
package com.talneren.pelistube.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.talneren.pelistube.R;
import com.talneren.pelistube.adapters.LiveTvAdapter;
import com.talneren.pelistube.utils.ApiResources;
import com.talneren.pelistube.utils.DimensionUtils;
import com.talneren.pelistube.utils.GridSpacingItemDecoration;
import com.talneren.pelistube.utils.AdLoader;
import com.talneren.pelistube.utils.NetworkChecker;
import com.talneren.pelistube.models.MediaItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveTvFragment extends Fragment {


    private RecyclerView recyclerView;
    /**
     * progressBar covers the first load of a view, and itemProgressBar covers loads started from
     * the bottom of the list.
     */
    private ProgressBar progressBar, itemProgressBar;
    /**
     * Handed to the adapter at construction; after each change to the list the adapter is
     * notified.
     */
    private List<MediaItem> items = new ArrayList<>();
    private LiveTvAdapter adapter;
    private ApiResources apiResources;
    private RequestQueue requestQueue;
    private String query = null;
    /**
     * Set only by the scroll listener and cleared by either response handler, so repeated
     * bottom-of-list scroll events start one next-page request at a time.
     */
    private boolean loading = false;
    /**
     * Number of the last page requested. It starts at 1, grows by one per bottom-of-list load and
     * is reset to 1 by a refresh.
     */
    private int page = 1;
    private SwipeRefreshLayout swipeLayout;
    private CoordinatorLayout coordinatorLayout;
    private TextView noItemText;
    private RelativeLayout adView;

    public LiveTvFragment() {
        // Required empty public constructor
    }

    private void loadAds() {
        // The ad is requested only when the shared flag holds exactly the string "1"; any other
        // value skips it.
        if (ApiResources.adStatus.equals("1")) {
            AdLoader.loadAd(getContext(), adView);
        }
    }

    private void initViews(View view) {
        adView = view.findViewById(R.id.adView);
        apiResources = new ApiResources();
        // A new queue is built each time a view is created, and onDestroyView stops it again.
        requestQueue = Volley.newRequestQueue(getContext());
        itemProgressBar = view.findViewById(R.id.item_progress_bar);
        progressBar = view.findViewById(R.id.progressBar);
        swipeLayout = view.findViewById(R.id.swipe_layout);
        coordinatorLayout = view.findViewById(R.id.coordinator_lyt);
        noItemText = view.findViewById(R.id.tv_noitem);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        // Three columns with 10 dp of spacing, converted to pixels for the screen's density before
        // it is passed in.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(3, DimensionUtils.dpToPx(getActivity(), 10), true));
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        adapter = new LiveTvAdapter(getContext(), items);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Fires only when the list cannot scroll further down.
                if (!recyclerView.canScrollVertically(1)) {
                    // Without this guard, every scroll-state change at the bottom would raise page
                    // again before the previous page arrived.
                    if (!loading) {
                        // The page is advanced before the request and rolled back on error, so a
                        // failed page is asked for again on the next scroll.
                        page++;
                        loading = true;
                        itemProgressBar.setVisibility(View.VISIBLE);
                        // The field has already been advanced, so after page 1 has loaded the
                        // first bottom reach requests page 2.
                        loadItems(apiResources.getLiveTvUrl(), page);
                    }
                }
            }
        });

        progressBar.setVisibility(View.VISIBLE);
        progressBar.setMax(100);
        progressBar.setProgress(50);

        // The progress bar is shown before the first page loads; with no network it is hidden
        // again below.
        if (new NetworkChecker(getContext()).isNetworkAvailable()) {
            // This first request is not marked as loading, so only progressBar tracks it.
            loadItems(apiResources.getLiveTvUrl(), page);
        } else {
            // The empty view doubles as the no-connection notice, and it reuses the same text
            // view.
            noItemText.setText(getString(R.string.no_internet));
            progressBar.setVisibility(View.GONE);
            coordinatorLayout.setVisibility(View.VISIBLE);
        }

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                coordinatorLayout.setVisibility(View.GONE);
                page = 1;
                items.clear();
                // Child views are detached at once, so the old rows do not linger until the next
                // layout pass.
                recyclerView.removeAllViews();
                adapter.notifyDataSetChanged();
                if (new NetworkChecker(getContext()).isNetworkAvailable()) {
                    // A next-page request still in flight would append its old page to the new list.
                    requestQueue.cancelAll(LiveTvFragment.this);
                    loadItems(apiResources.getLiveTvUrl(), page);
                } else {
                    // No request is made here, so no response will arrive to stop the refresh
                    // indicator; it is stopped directly.
                    noItemText.setText(getString(R.string.no_internet));
                    progressBar.setVisibility(View.GONE);
                    swipeLayout.setRefreshing(false);
                    coordinatorLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        loadAds();
    }

    private void loadItems(String url, int page) {
        // The page number is appended as text to the end of the URL, so page 3 requests the base
        // URL followed by "3".
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url + page, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Every spinner and the refresh indicator are cleared, whichever path
                        // started the request.
                        swipeLayout.setRefreshing(false);
                        loading = false;
                        itemProgressBar.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);

                        // Each element is parsed on its own. An element that lacks any of the
                        // three keys throws, is skipped and logged, and the rest of the page is
                        // still added.
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject object = response.getJSONObject(i);
                                MediaItem item = new MediaItem();

                                item.setImageUrl(object.getString("poster_url"));
                                item.setTitle(object.getString("tv_name"));
                                // The type is fixed here, not read from the response.
                                item.setVideoType("tv");
                                item.setId(object.getString("live_tv_id"));
                                items.add(item);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The adapter is notified once per page. An empty array adds nothing but
                        // leaves page advanced, so the next bottom reach asks for the following
                        // number.
                        adapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading = false;
                itemProgressBar.setVisibility(View.GONE);
                swipeLayout.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
                // The field is read through the outer instance because the page parameter shadows
                // it. If page 3 fails, the field drops back to 2; if page 1 fails, the empty view
                // appears instead.
                if (LiveTvFragment.this.page == 1)
                    coordinatorLayout.setVisibility(View.VISIBLE);
                else
                    LiveTvFragment.this.page--;
            }
        });

        // One Volley queue serves the fragment's view and is stopped when the view is destroyed;
        // the tag lets a refresh cancel a request still in flight.
        request.setTag(this);
        requestQueue.add(request);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without a parent, and the fragment manager attaches it to the
        // container.
        return inflater.inflate(R.layout.fragment_livetv, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The activity title is set before initViews starts the first request.
        getActivity().setTitle(getResources().getString(R.string.live_tv));

        initViews(view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stopping the queue ends the dispatch of its requests once this view is gone.
        requestQueue.stop();
    }
}
