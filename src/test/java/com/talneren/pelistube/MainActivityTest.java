/*
 * Checks first launch. With the test API serving one movie on page one, MainActivity must show the
 * movies fragment in the content area, take the movie string as its title and list that entry.
 */
package com.talneren.pelistube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talneren.pelistube.fragments.MoviesFragment;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private TestApi api;

    @After
    public void tearDown() throws Exception {
        // Each test must assign api, since the server is shut down here.
        api.server.shutdown();
    }

    @Test
    public void opensOnMoviesShowingPageOne() throws Exception {
        api = new TestApi();
        api.respond("/movies?page=1", 200, "[{\"thumbnail_url\":\"\",\"title\":\"Alpha\",\"videos_id\":\"1\"}]");

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The response comes back through Volley's threads, so the main looper is run until the
        // list fills.
        TestApi.waitFor(() -> !TestApi.titles(activity).isEmpty());

        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof MoviesFragment);
        assertEquals(activity.getString(R.string.movie), activity.getTitle().toString());
        assertEquals(List.of("Alpha"), TestApi.titles(activity));
    }
}
