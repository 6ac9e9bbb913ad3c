/*
 * Shows movies in a three-column grid, loading them page by page as JSON arrays from the movies
 * URL in ApiResources. initViews runs from onViewCreated. It builds the views, the adapter over
 * items and a per-view Volley queue, then requests the first page. Later pages are requested when
 * the list cannot scroll further down. A pull-to-refresh empties items, resets page to 1, cancels
 * this fragment's tagged requests and reloads. loadItems is the single place that issues requests,
 * and its two handlers reset the shared loading flag and the spinners. The error handler also
 * decides between showing the empty view and stepping page back.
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
import com.talneren.pelistube.adapters.MoviesAdapter;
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

public class MoviesFragment extends Fragment {

    private RecyclerView recyclerView;
    /**
     * The full-screen progressBar is for the first page, and itemProgressBar is for pages added at
     * the bottom.
     */
    private ProgressBar progressBar, itemProgressBar;
    /**
     * The adapter receives this list at construction and is notified after each batch of changes.
     */
    private List<MediaItem> items = new ArrayList<>();
    private MoviesAdapter adapter;
    private ApiResources apiResources;
    private RequestQueue requestQueue;
    private String query = null;
    /**
     * True from a bottom-of-list request until its response or error arrives. It keeps a second
     * next-page request from starting meanwhile.
     */
    private boolean loading = false;
    /**
     * page holds the number of the last page requested and returns to 1 on refresh.
     */
    private int page = 1, offset = 0;
    private SwipeRefreshLayout swipeLayout;
    private CoordinatorLayout coordinatorLayout;
    private TextView noItemText;
    private RelativeLayout adView;

    public MoviesFragment() {
        // Required empty public constructor
    }

    private void loadAds() {
        // The ad loads only when the shared flag equals the string "1".
        if (ApiResources.adStatus.equals("1")) {
            AdLoader.loadAd(getContext(), adView);
        }
    }

    private void initViews(View view) {
        apiResources = new ApiResources();
        // Each created view gets its own queue, and onDestroyView stops it.
        requestQueue = Volley.newRequestQueue(getContext());
        adView = view.findViewById(R.id.adView);
        itemProgressBar = view.findViewById(R.id.item_progress_bar);
        progressBar = view.findViewById(R.id.progressBar);
        swipeLayout = view.findViewById(R.id.swipe_layout);
        coordinatorLayout = view.findViewById(R.id.coordinator_lyt);
        noItemText = view.findViewById(R.id.tv_noitem);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        // Three columns with 5 dp of spacing, converted to pixels for this screen.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(3, DimensionUtils.dpToPx(getActivity(), 5), true));
        // The RecyclerView is told that adapter changes do not alter its own size, so item updates
        // skip a full relayout of the list itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        adapter = new MoviesAdapter(getContext(), items);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (!recyclerView.canScrollVertically(1)) {
                    if (!loading) {
                        // The empty view is hidden before the next page is tried; if that page
                        // fails, it stays hidden and only page steps back.
                        coordinatorLayout.setVisibility(View.GONE);
                        // The page is incremented before the request and decremented on error, so
                        // after an error the next scroll asks for the failed page again.
                        page++;
                        loading = true;
                        itemProgressBar.setVisibility(View.VISIBLE);
                        // The already advanced field is passed in, so the first bottom reach after
                        // page 1 requests page 2.
                        loadItems(apiResources.getMoviesUrl(), page);
                    }
                }
            }
        });
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setMax(100);
        // The first-page spinner is shown before the network check decides whether a request is
        // made.
        progressBar.setProgress(50);

        // The progress bar is shown before the first page loads; with no network it is hidden
        // again below.
        if (new NetworkChecker(getContext()).isNetworkAvailable()) {
            // The first request of a view uses the current page field, which is 1 for a new
            // fragment.
            loadItems(apiResources.getMoviesUrl(), page);
        } else {
            noItemText.setText(getResources().getString(R.string.no_internet));
            progressBar.setVisibility(View.GONE);
            coordinatorLayout.setVisibility(View.VISIBLE);
        }

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                coordinatorLayout.setVisibility(View.GONE);
                page = 1;
                items.clear();
                // Rows are detached immediately instead of waiting for the adapter change to be
                // laid out.
                recyclerView.removeAllViews();
                adapter.notifyDataSetChanged();
                if (new NetworkChecker(getContext()).isNetworkAvailable()) {
                    // A next-page request still in flight would append its old page to the new list.
                    requestQueue.cancelAll(MoviesFragment.this);
                    loadItems(apiResources.getMoviesUrl(), page);
                } else {
                    // The no-connection message goes into the same text view that the empty view
                    // shows.
                    noItemText.setText(getResources().getString(R.string.no_internet));
                    progressBar.setVisibility(View.GONE);
                    // No response will come to stop the refresh indicator, so it is stopped here.
                    swipeLayout.setRefreshing(false);
                    coordinatorLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        loadAds();
    }

    private void loadItems(String url, int page) {
        // The page is appended as text, so page 2 requests the movies URL followed by "2".
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url + page, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        loading = false;
                        itemProgressBar.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        // The refresh indicator is stopped on every response, whether a refresh or
                        // a scroll started the request.
                        swipeLayout.setRefreshing(false);

                        // Elements are parsed one at a time. One missing thumbnail_url, title or
                        // videos_id throws, is logged and skipped, and the remaining elements are
                        // still added.
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject object = response.getJSONObject(i);
                                MediaItem item = new MediaItem();

                                item.setImageUrl(object.getString("thumbnail_url"));
                                item.setTitle(object.getString("title"));
                                // Every item from this endpoint gets the fixed type "movie".
                                item.setVideoType("movie");
                                item.setId(object.getString("videos_id"));
                                items.add(item);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // The adapter is notified once per page. An empty array adds nothing, yet
                        // page stays advanced.
                        adapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                swipeLayout.setRefreshing(false);
                loading = false;
                itemProgressBar.setVisibility(View.GONE);
                // Only a failure on page 1 shows the empty view; later page errors stop the
                // spinners, leave the list in place and step the page back.
                if (MoviesFragment.this.page == 1)
                    coordinatorLayout.setVisibility(View.VISIBLE);
                else
                    MoviesFragment.this.page--;
            }
        });

        // A response after detach still touches the views.
        request.setTag(this);
        // The tag ties the request to cancelAll(MoviesFragment.this) in the refresh listener.
        requestQueue.add(request);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without a parent, and the fragment manager attaches it to the
        // container.
        return inflater.inflate(R.layout.fragment_movies, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The activity title is set first, then initViews starts loading.
        getActivity().setTitle(getResources().getString(R.string.movie));

        initViews(view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The queue built in initViews is stopped along with the view.
        requestQueue.stop();
    }
}
