package com.talneren.pelistube;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity as the host would, against the API at ApiResources' default
 * address (the stub API, started with npm --prefix stubs start), picks each section from the
 * options menu and prints its title and the titles of its first page. Run it with
 * mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        for (int section : new int[]{R.id.movie, R.id.tv_series, R.id.live_tv}) {
            // Goes through onOptionsItemSelected as a user's pick would. Idling then runs the
            // fragment transaction before titles are read.
            shadowOf(activity).clickMenuItem(section);
            shadowOf(Looper.getMainLooper()).idle();
            // waitFor gives up after about 10 s without failing. The assertFalse below is what
            // fails when a section stays empty.
            TestApi.waitFor(() -> !TestApi.titles(activity).isEmpty());
            List<String> titles = TestApi.titles(activity);
            System.out.println(activity.getTitle() + ": " + String.join(", ", titles));
            assertFalse(activity.getTitle() + " shows nothing", titles.isEmpty());
        }
    }
}
