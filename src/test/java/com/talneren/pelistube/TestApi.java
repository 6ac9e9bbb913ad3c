/*
 * Serves the app's HTTP requests in tests and gives tests helpers to wait for the UI and read it.
 * Constructing one starts a server and repoints ApiResources.serverUrl at it, so every later
 * request the app builds goes there; the test must shut the server down. Responses are registered
 * by path from the test thread and looked up by dispatch on the server's threads.
 */
package com.talneren.pelistube;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talneren.pelistube.utils.ApiResources;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * The API in tests: a MockWebServer that ApiResources points at, answering each path from
 * responses (404 otherwise) and recording the paths asked; /poster.png is a stub poster.
 */
class TestApi extends Dispatcher {

    final MockWebServer server = new MockWebServer();
    /**
     * These are concurrent collections because the test thread writes responses and reads paths
     * while server threads do the reverse.
     */
    final Map<String, MockResponse> responses = new ConcurrentHashMap<>();
    final List<String> paths = new CopyOnWriteArrayList<>();

    TestApi() throws IOException {
        responses.put("/poster.png", new MockResponse().setBody(
                new Buffer().write(Files.readAllBytes(Paths.get("stubs/public/movies.png")))));
        server.setDispatcher(this);
        server.start();
        // This URL ends in a slash, so the movies URL becomes the server root plus movies?page=1.
        // That request arrives with path /movies?page=1, the form the tests register.
        ApiResources.serverUrl = server.url("/").toString();
    }

    String posterUrl() {
        return server.url("/poster.png").toString();
    }

    void respond(String path, int code, String body) {
        // A later call for the same path replaces the earlier answer, so a test can change what a
        // page returns partway through.
        responses.put(path, new MockResponse().setResponseCode(code).setBody(body));
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        paths.add(request.getPath());
        MockResponse response = responses.get(request.getPath());
        return response != null ? response : new MockResponse().setResponseCode(404);
    }

    /** Runs the main looper until the condition holds, for at most about 10 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round idles the main looper for 10 ms and sleeps 10 ms. After 1000 rounds it
        // returns quietly, so callers must assert afterwards.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** The titles of the shown section's list, each bound by its adapter. */
    @SuppressWarnings("unchecked")
    static List<String> titles(Activity activity) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A new holder is created and bound for each entry, so entries scrolled off screen are
            // read too.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            titles.add(((TextView) holder.itemView.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }
}
