/*
 * Shows TV series as a single-column list, loading them page by page as JSON arrays from the
 * series URL in ApiResources. The flow matches the other grids: onViewCreated calls initViews,
 * which sets up the views, the adapter and a Volley queue, then requests page 1. Further pages are
 * requested from the bottom of the list, and a pull-to-refresh restarts at page 1 after cancelling
 * tagged requests. loadItems builds each request. Its response handler turns array elements into
 * items with thumbnail, poster and description; its error handler resets the spinners and either
 * shows the empty view or steps page back.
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
import com.talneren.pelistube.adapters.TvSeriesAdapter;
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

public class TvSeriesFragment extends Fragment {

    private RecyclerView recyclerView;
    /**
     * progressBar spans the first load, and itemProgressBar spans loads triggered at the end of
     * the list.
     */
    private ProgressBar progressBar, itemProgressBar;
    /**
     * Passed to the adapter when it is created; the adapter is notified after the list changes.
     */
    private List<MediaItem> items = new ArrayList<>();
    private TvSeriesAdapter adapter;
    private ApiResources apiResources;
    private RequestQueue requestQueue;
    private String query = null;
    /**
     * Raised by the scroll listener and lowered by either handler, so only one next-page request
     * runs from scrolling at a time.
     */
    private boolean loading = false;
    /**
     * Last page number requested: 1 at start and after refresh, plus one per bottom-of-list load.
     */
    private int page = 1;
    private SwipeRefreshLayout swipeLayout;
    private CoordinatorLayout coordinatorLayout;
    private TextView noItemText;
    private RelativeLayout adView;

    public TvSeriesFragment() {
        // Required empty public constructor
    }

    private void loadAds() {
        // An ad is requested only when the shared flag is exactly "1".
        if (ApiResources.adStatus.equals("1")) {
            AdLoader.loadAd(getContext(), adView);
        }
    }

    private void initViews(View view) {
        apiResources = new ApiResources();
        // One queue per created view, stopped again in onDestroyView.
        requestQueue = Volley.newRequestQueue(getContext());
        adView = view.findViewById(R.id.adView);
        itemProgressBar = view.findViewById(R.id.item_progress_bar);
        progressBar = view.findViewById(R.id.progressBar);
        swipeLayout = view.findViewById(R.id.swipe_layout);
        coordinatorLayout = view.findViewById(R.id.coordinator_lyt);
        noItemText = view.findViewById(R.id.tv_noitem);
        recyclerView = view.findViewById(R.id.recyclerView);
        // One column with 0 dp spacing, so rows sit edge to edge.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1));
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(1, DimensionUtils.dpToPx(getActivity(), 0), true));
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        adapter = new TvSeriesAdapter(getContext(), items);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (!recyclerView.canScrollVertically(1)) {
                    if (!loading) {
                        // The empty view is hidden before the next page is tried.
                        coordinatorLayout.setVisibility(View.GONE);
                        // Incremented before loading and decremented on failure, so a failed page is
                        // retried by scrolling.
                        page++;
                        loading = true;
                        itemProgressBar.setVisibility(View.VISIBLE);
                        // The advanced field is passed, so the first bottom reach after page 1
                        // asks for page 2.
                        loadItems(apiResources.getTvSeriesUrl(), page);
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
            // A new fragment still has page at 1 here, so this requests the first page.
            loadItems(apiResources.getTvSeriesUrl(), page);
        } else {
            noItemText.setText(getResources().getString(R.string.no_internet));
            progressBar.setVisibility(View.GONE);
            coordinatorLayout.setVisibility(View.VISIBLE);
        }

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                page = 1;
                coordinatorLayout.setVisibility(View.GONE);
                items.clear();
                // The old rows are detached at once instead of after the next layout.
                recyclerView.removeAllViews();
                adapter.notifyDataSetChanged();

                if (new NetworkChecker(getContext()).isNetworkAvailable()) {
                    // A next-page request still in flight would append its old page to the new list.
                    requestQueue.cancelAll(TvSeriesFragment.this);
                    loadItems(apiResources.getTvSeriesUrl(), page);
                } else {
                    noItemText.setText(getResources().getString(R.string.no_internet));
                    progressBar.setVisibility(View.GONE);
                    // With no request made, nothing else would stop the refresh indicator.
                    swipeLayout.setRefreshing(false);
                    coordinatorLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        loadAds();
    }

    private void loadItems(String url, int page) {
        // The page is appended as text, so page 5 requests the series URL followed by "5".
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url + page, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        loading = false;
                        itemProgressBar.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        // The refresh indicator is cleared here too, because a refresh also ends
                        // in this handler.
                        swipeLayout.setRefreshing(false);

                        // Each element is handled alone. One lacking any of the five keys read
                        // below is logged and skipped, and the others are still added.
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject object = response.getJSONObject(i);
                                MediaItem item = new MediaItem();

                                item.setImageUrl(object.getString("thumbnail_url"));
                                item.setPosterUrl(object.getString("poster_url"));
                                item.setTitle(object.getString("title"));
                                // The type is fixed per endpoint rather than taken from the
                                // response.
                                item.setVideoType("tvseries");
                                item.setDescription(object.getString("description"));
                                item.setId(object.getString("videos_id"));
                                items.add(item);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The adapter is notified once after the whole page. An empty page adds
                        // nothing but keeps page advanced.
                        adapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading = false;
                itemProgressBar.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                swipeLayout.setRefreshing(false);
                // The outer field is read because the page parameter shadows it. A failure on page
                // 1 shows the empty view, and a failure on page 3 sets the field back to 2.
                if (TvSeriesFragment.this.page == 1)
                    coordinatorLayout.setVisibility(View.VISIBLE);
                else
                    TvSeriesFragment.this.page--;
            }
        });

        // The tag is what lets cancelAll(TvSeriesFragment.this) in the refresh listener drop this
        // request.
        request.setTag(this);
        requestQueue.add(request);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without a parent, and the fragment manager attaches it to the
        // container.
        return inflater.inflate(R.layout.fragment_tvseries, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The activity title is set before initViews begins the first request.
        getActivity().setTitle(getResources().getString(R.string.tv_series));

        initViews(view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The queue created for this view is stopped with it, and a new view builds a fresh one.
        requestQueue.stop();
    }
}
